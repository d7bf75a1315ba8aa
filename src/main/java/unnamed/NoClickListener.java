/*
 * Handles the NO button of an AlertDialogTask by storing 8 in the shared result and releasing the
 * latch.
 */
package unnamed;

import android.content.DialogInterface;

class NoClickListener implements DialogInterface.OnClickListener {

    final AlertDialogTask owner;

    NoClickListener(AlertDialogTask r) {
        owner = r;
    }

    @Override
    public void onClick(DialogInterface arg0, int arg1) {
        owner.result[0] = 8;
        owner.latch.countDown();
    }
}
