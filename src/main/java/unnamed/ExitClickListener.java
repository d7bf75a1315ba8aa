/*
 * Closes a WebPanel when its exit button is clicked. dispose removes the layout, destroys the
 * WebView and turns key handling back on.
 */
package unnamed;

import android.util.Log;
import android.view.View;

/**
 * Exit Button Click Listener
 * <p>
 * Buttonを押した際の処理
 */
class ExitClickListener implements View.OnClickListener {
    final WebPanel panel;

    /**
     * コンストラクタ
     * 
     * @param pane
     *            WebPanel
     */
    ExitClickListener(WebPanel pane) {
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
        // dispose sets panel.webView to null, so no other listener of this panel may run after
        // this call.
        panel.dispose();
        Log.d("DebugMessage", "Webview Exit");
    }
}
