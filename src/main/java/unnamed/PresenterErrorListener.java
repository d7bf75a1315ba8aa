/*
 * MediaPlayer error callback attached by AudioPresenter; it only logs the error code and returns
 * false, so MediaPlayer goes on to call the completion listener.
 */
package unnamed;

import android.media.MediaPlayer;
import android.util.Log;

class PresenterErrorListener
    implements MediaPlayer.OnErrorListener
{
    final AudioPresenter presenter;
    PresenterErrorListener(AudioPresenter player)
    {
        presenter = player;
    }

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e("AndroidAudioPresenter", "AndroidAudioPresenter ERROR:"+what);
		return false;
	}
}
