package unnamed;

import android.content.DialogInterface;

class ChoiceDialogCancelListener implements DialogInterface.OnCancelListener {

    final ChoiceDialogTask owner;

    ChoiceDialogCancelListener(ChoiceDialogTask task) {
        owner = task;
    }

    @Override
    public void onCancel(DialogInterface arg0) {
        // Cancelling leaves selection[0] unchanged, so the waiter sees whatever default it stored.
        owner.latch.countDown();
    }
}
