package unnamed;

import android.view.View;

final class AdImageClickListener implements View.OnClickListener {
    private AdLoadTask task;
    private final AdRequester client;
    private final String url;
    private final UrlOpener opener;

    AdImageClickListener(AdLoadTask task, AdRequester client, String url, UrlOpener opener) {
        this.task = task;
        this.client = client;
        this.url = url;
        this.opener = opener;
    }

    @Override
    public final void onClick(View view) {
        try {
            String targetUrl = client.getHeaderValue(
                    0, url, "x-eqs-url");
            opener.openUrl(targetUrl, task.request.activity);

        } catch (Exception e) {
        }
    }
}
