/*
 * Releases ImageSaver's latch when Back is pressed in the save dialog, leaving confirmed false so
 * the save is abandoned.
 */
package unnamed;

import android.content.DialogInterface;
import android.view.KeyEvent;

class SaveDialogKeyListener implements DialogInterface.OnKeyListener {
    final ImageSaver owner;

    SaveDialogKeyListener(ImageSaver k) {
        owner = k;
    }

    @Override
    public boolean onKey(DialogInterface d, int code, KeyEvent e) {
        if (e.getAction() == KeyEvent.ACTION_DOWN) {
            switch (code) {
                case KeyEvent.KEYCODE_BACK:
                    ImageSaver.latch.countDown();
                    break;
            }
        }
        // Returning false lets the dialog also handle the key itself.
        return false;
    }
}
