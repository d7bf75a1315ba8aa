package unnamed;

import android.content.DialogInterface;

final class NoOpDialogListener implements DialogInterface.OnClickListener {
    NoOpDialogListener(AdLoadTask task) {
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
    }
}
