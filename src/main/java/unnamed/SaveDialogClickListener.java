/*
 * Only the positive button marks the save as confirmed, but every click releases the latch that
 * ImageSaver.save waits on.
 */
package unnamed;

import android.content.DialogInterface;

class SaveDialogClickListener implements DialogInterface.OnClickListener {
    final ImageSaver owner;

    SaveDialogClickListener(ImageSaver k) {
        owner = k;
    }

    @Override
    public void onClick(DialogInterface d, int what) {
        if (what == DialogInterface.BUTTON_POSITIVE) {
            ImageSaver.confirmed = true;
        }
        ImageSaver.latch.countDown();
    }
}
