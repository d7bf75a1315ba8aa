/*
 * Builds an alert dialog from a NamedItem on the main activity and shows it, choosing its buttons
 * and icon by the item's key. Before showing, it writes a default answer into result[0]. Each
 * button listener overwrites that value and counts down the shared latch, and so does the cancel
 * listener, so a waiting caller can then read result[0].
 */
package unnamed;

import android.app.AlertDialog;

import java.util.concurrent.CountDownLatch;

/**
 * Displays an alert dialog
 */
final class AlertDialogTask implements Runnable {

    final NamedItem info;
    final CountDownLatch latch;
    final int[] result;

    AlertDialogTask(NamedItem o, CountDownLatch l, int[] r) {
        info = o;
        latch = l;
        result = r;
    }

    @Override
    public void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(DojaSystem.activity);
        builder.setTitle(info.name);
        builder.setMessage(info.title + "\n                        ");
        builder.setOnCancelListener(new AlertCancelListener(this));

        // Keys 4 and 3 give YES/NO dialogs. Key 4 adds CANCEL and presets 2, while key 3 presets
        // 8, the same value NO writes.
        if (info.key == 4
                || info.key == 3) {
            builder.setPositiveButton("YES", new YesClickListener(this));
            builder.setNegativeButton("NO", new NoClickListener(this));

            if (info.key == 4) {
                result[0] = 2;
                builder.setNeutralButton("CANCEL", new CancelClickListener(this));
            } else {
                result[0] = 8;
            }
        } else {
            // Every other key gets a single OK button, which writes the same 1 as this preset.
            result[0] = 1;
            builder.setPositiveButton("OK", new OkClickListener(this));
        }

        // Keys 2, 1 and 0 each choose an icon, and any other key shows none.
        if (info.key == 2) {
            builder.setIcon(android.R.drawable.ic_delete);
        }

        if (info.key == 1) {
            builder.setIcon(android.R.drawable.ic_dialog_alert);
        }

        if (info.key == 0) {
            builder.setIcon(android.R.drawable.ic_dialog_info);
        }

        builder.show();
    }
}
