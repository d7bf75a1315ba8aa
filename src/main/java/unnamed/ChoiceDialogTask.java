/*
 * Shows a titled list dialog with an info icon on the main activity. Tapping an item makes
 * ChoiceClickListener write its index to selection[0] and release the latch, and cancelling is
 * handled by ChoiceDialogCancelListener.
 */
package unnamed;

import android.app.AlertDialog;

import java.util.concurrent.CountDownLatch;

final class ChoiceDialogTask implements Runnable {

    final String title;
    final CountDownLatch latch;
    final String[] items;
    /**
     * Shared with the caller, so element 0 carries the chosen index back once the latch opens.
     */
    final int[] selection;

    ChoiceDialogTask(String s, CountDownLatch l, String[] it, int[] sel) {
        title = s;
        latch = l;
        items = it;
        selection = sel;
    }

    @Override
    public void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(DojaSystem.activity);
        builder.setTitle(this.title);
        builder.setOnCancelListener(new ChoiceDialogCancelListener(this));
        builder.setItems(this.items, new ChoiceClickListener(this));
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.show();
    }
}
