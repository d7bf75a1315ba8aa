package unnamed;

import android.app.ProgressDialog;
import android.content.Context;

import jp.syvomex.androidsdk.ProgressActivity;

public final class ProgressDialogView extends ProgressDialog {
    public ProgressDialogView(ProgressActivity progressActivity, Context context) {
        super(context);
        this.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        this.setMax(ProgressActivity.getMaxTime(progressActivity));
        this.setProgress(ProgressActivity.a(progressActivity));
        this.setCancelable(false);
    }
}
