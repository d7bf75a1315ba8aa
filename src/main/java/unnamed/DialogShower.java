/*
 * Runnable that creates and shows an AlertDialog from a prepared builder, then optionally moves
 * focus to a given view.
 */
package unnamed;

import android.app.AlertDialog;
import android.view.View;

public class DialogShower implements Runnable {
    private AlertDialog.Builder builder;
    private View focusView;

    public DialogShower(AlertDialog.Builder builder) {
        this(builder, null);
    }

    public DialogShower(AlertDialog.Builder builder, View focusView) {
        this.builder = builder;
        this.focusView = focusView;
    }

    @Override
    public void run() {
        this.builder.create();
        this.builder.show();
        // Focus is requested only after the dialog is shown, and only when a view was given; the
        // one-argument constructor passes null.
        if (this.focusView != null) {
            this.focusView.requestFocus();
        }
    }
}
