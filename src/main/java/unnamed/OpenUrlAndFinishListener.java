package unnamed;

import android.view.View;

import jp.syvomex.androidsdk.CloudActivityD;

public final class OpenUrlAndFinishListener implements View.OnClickListener {
    private final String url;
    private final UrlOpener urlOpener;
    private CloudActivityD activity;

    public OpenUrlAndFinishListener(CloudActivityD cloudActivityD, UrlOpener urlOpener, String url) {
        this.activity = cloudActivityD;
        this.urlOpener = urlOpener;
        this.url = url;
    }

    @Override
    public final void onClick(View view) {
        this.urlOpener.openUrl(this.url, this.activity);
        this.activity.finish();
    }
}
