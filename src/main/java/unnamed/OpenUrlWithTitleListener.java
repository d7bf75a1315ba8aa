package unnamed;

import android.view.View;

import jp.syvomex.androidsdk.CloudActivityD;

public final class OpenUrlWithTitleListener implements View.OnClickListener {
    private CloudActivityD activity;
    private final UrlOpener urlOpener;
    private final String url;
    private final String title;

    public OpenUrlWithTitleListener(CloudActivityD cloudActivityD, UrlOpener urlOpener, String url, String title) {
        this.activity = cloudActivityD;
        this.urlOpener = urlOpener;
        this.url = url;
        this.title = title;
    }

    @Override
    public final void onClick(View view) {
        this.urlOpener.launchApp(this.url, this.title, this.activity);
        this.activity.finish();
    }
}
