/*
 * Handles an AlertDialogTask's CANCEL button by storing 2 in the shared result and releasing the
 * waiting latch.
 */
package unnamed;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {

    final AlertDialogTask owner;

    CancelClickListener(AlertDialogTask r) {
        owner = r;
    }

    @Override
    public void onClick(DialogInterface arg0, int arg1) {
        owner.result[0] = 2;
        owner.latch.countDown();
    }
}
