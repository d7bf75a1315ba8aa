/*
 * Loads the panel's reloadUrl on click. It is attached only while bit 1 of buttonMask is set,
 * which means the reload URL was non-empty.
 */
package unnamed;

import android.view.View;

/**
 * Reload Button Click Listener
 * <p>
 * Buttonを押した際の処理
 */
class ReloadClickListener implements View.OnClickListener {
	final WebPanel panel;

	/**
	 * コンストラクタ
	 * 
	 * @param pane
	 *            WebPanel
	 */
	ReloadClickListener(WebPanel pane) {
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
		panel.webView.loadUrl(panel.reloadUrl);
	}
}
