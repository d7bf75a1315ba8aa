/*
 * Handles a WebPanel's back button by moving its WebView one step back in its history and logging
 * each click. WebPanel.run attaches it only while at least one bit of buttonMask is set.
 */
package unnamed;

import android.util.Log;
import android.view.View;

/**
 * Back Button Click Listener
 * <p>
 * Buttonを押した際の処理
 */
class BackClickListener implements View.OnClickListener {
    final WebPanel panel;

    /**
     * コンストラクタ
     * 
     * @param pane
     *            WebPanel
     */
    BackClickListener(WebPanel pane) {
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
        Log.d("DebugMessage", "Webview Back");
        // When the WebView has no earlier history entry, the click only writes the log line.
        if (panel.webView.canGoBack())
            panel.webView.goBack();
    }
}
