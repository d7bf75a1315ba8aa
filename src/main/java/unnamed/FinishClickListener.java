package unnamed;

import android.view.View;

import jp.syvomex.androidsdk.CloudActivityD;

public final class FinishClickListener implements View.OnClickListener {
    private CloudActivityD activity;

    public FinishClickListener(CloudActivityD cloudActivityD) {
        this.activity = cloudActivityD;
    }

    @Override
    public final void onClick(View view) {
        this.activity.finish();
    }
}
