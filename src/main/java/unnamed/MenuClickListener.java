/*
 * Loads the panel's menuUrl into its WebView on click. WebPanel attaches it only when the menu URL
 * was non-empty, which leaves bit 2 of buttonMask set.
 */
package unnamed;

import android.view.View;

/**
 * Menu Button Click Listener
 * <p>
 * Buttonを押した際の処理
 */
class MenuClickListener implements View.OnClickListener {
    final WebPanel panel;

    /**
     * コンストラクタ
     * 
     * @param pane
     *            WebPanel
     */
    MenuClickListener(WebPanel pane) {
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
        panel.webView.loadUrl(panel.menuUrl);
    }
}
