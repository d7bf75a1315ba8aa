/*
 * Stores the index of the tapped list item in ChoiceDialogTask's selection array, then releases
 * its latch.
 */
package unnamed;

import android.content.DialogInterface;

class ChoiceClickListener implements DialogInterface.OnClickListener {

    final ChoiceDialogTask owner;

    ChoiceClickListener(ChoiceDialogTask task) {
        owner = task;
    }

    @Override
    public void onClick(DialogInterface arg0, int n) {
        owner.selection[0] = n;
        owner.latch.countDown();
    }
}
