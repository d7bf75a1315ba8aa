/*
 * Loads the panel's bannerUrl into its WebView when the banner is clicked; the constructor reads
 * that URL once.
 */
package unnamed;

import android.view.View;

class BannerClickListener implements View.OnClickListener {
    final WebPanel panel;

    BannerClickListener(WebPanel pane) {
        super();
        panel = pane;
    }

    @Override
    public void onClick(View v) {
        panel.webView.loadUrl(panel.bannerUrl);
    }
}
