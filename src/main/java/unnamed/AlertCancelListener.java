/*
 * Counts down an AlertDialogTask's latch when its dialog is cancelled, so the result value it set
 * in advance stands.
 */
package unnamed;

import android.content.DialogInterface;

class AlertCancelListener implements DialogInterface.OnCancelListener {

    final AlertDialogTask owner;

    AlertCancelListener(AlertDialogTask r) {
        owner = r;
    }

    @Override
    public void onCancel(DialogInterface arg0) {
        owner.latch.countDown();
    }
}
