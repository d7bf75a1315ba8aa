/*
 * Logs each click and loads the panel's nextUrl into its WebView. WebPanel attaches it only while
 * bit 4 of buttonMask is set, which means the next URL was non-empty.
 */
package unnamed;

import android.util.Log;
import android.view.View;

/**
 * Next Button Click Listener
 * <p>
 * Buttonを押した際の処理
 */
class NextClickListener implements View.OnClickListener {
    final WebPanel panel;

    /**
     * コンストラクタ
     * 
     * @param pane
     *            WebPanel
     */
    NextClickListener(WebPanel pane) {
        super();
        panel = pane;
    }

    /**
     * Botton Clickイベントを処理
     * 
     * @param v
     *            Button View
     */
    @Override
    public void onClick(View v) {
        Log.d("DebugMessage", "Webview Next");
        panel.webView.loadUrl(panel.nextUrl);
    }
}
