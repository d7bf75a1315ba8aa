package unnamed;

import android.os.Handler;
import android.os.Message;

import jp.syvomex.androidsdk.ProgressActivity;

public final class ProgressHandler extends Handler {
    private ProgressActivity activity;

    public ProgressHandler(ProgressActivity progressActivity) {
        this.activity = progressActivity;
    }

    @Override
    public final void handleMessage(Message message) {
        this.activity.progressDialog.setProgress(ProgressActivity.a(this.activity));
        ProgressActivity.setProgressCount(this.activity,
                ProgressActivity.a(this.activity) + ProgressActivity.getStep(this.activity));
        if (ProgressActivity.a(this
                .activity) < ProgressActivity.getMaxTime(this.activity)) {
            this.sendEmptyMessageDelayed(1, ProgressActivity.getStep(this.activity));
            return;
        }
        if (this.activity.progressDialog != null && this.activity.progressDialog.isShowing()) {
            this.activity.progressDialog.dismiss();
        }
        this.activity.finish();
    }
}
