/*
 * Handles the OK button of an AlertDialogTask by storing 1 in the shared result and releasing the
 * latch.
 */
package unnamed;

import android.content.DialogInterface;

class OkClickListener implements DialogInterface.OnClickListener {

    final AlertDialogTask owner;

    OkClickListener(AlertDialogTask r) {
        owner = r;
    }

    @Override
    public void onClick(DialogInterface arg0, int arg1) {
        owner.result[0] = 1;
        owner.latch.countDown();
    }
}
