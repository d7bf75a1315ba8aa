/*
 * Handles the YES button of an AlertDialogTask by storing 4 in the shared result and releasing the
 * latch.
 */
package unnamed;

import android.content.DialogInterface;

class YesClickListener implements DialogInterface.OnClickListener {

    final AlertDialogTask owner;

    YesClickListener(AlertDialogTask r) {
        owner = r;
    }

    @Override
    public void onClick(DialogInterface arg0, int arg1) {
        owner.result[0] = 4;
        owner.latch.countDown();
    }
}
