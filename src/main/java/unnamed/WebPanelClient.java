/*
 * Controls the panel's WebView. It shows the loading dialog while a page loads and cancels any
 * load with a certificate error. It routes every navigation through shouldOverrideUrlLoading,
 * which dispatches on the URL prefix to mail, closing the panel, in-app billing, an external shop
 * page or the store's subscription screen. Any other URL is loaded in the same WebView.
 */
package unnamed;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebViewPaneClass
 * <p>
 * WebView動作を制御します
 */
class WebPanelClient extends WebViewClient {
	final WebPanel panel;

	/**
	 * コンストラクタ
	 * 
	 * @param panel
	 *            WebPanel
	 */
	WebPanelClient(WebPanel panel) {
		this.panel = panel;
	}
	
	/**
	 * WebView読み込みエラー時に呼ばれる
	 * 
	 * @param view
	 *            WebView
	 * @param errorCode
	 *            エラーコード
	 * @param description
	 *            エラーコードの説明文
	 * @param failingUrl
	 *            読み込みに失敗したURL
	 */
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	}

	/**
	 * WebView読み込み開始時に呼ばれる
	 * 
	 * @param webView
	 *            WebView
	 * @param url
	 *            読み込み対象URL
	 * @param favicon
	 *            ページのFavicon
	 */
	@Override
	public void onPageStarted(WebView webView, String url, Bitmap favicon) {
		// The dialog is null before run creates it and after dispose, hence the check.
		if (panel.loadingDialog != null)
			panel.loadingDialog.show();
	}

	/**
	 * WebView読み込み終了時に呼ばれる
	 * 
	 * @param webView
	 *            WebView
	 * @param url
	 *            読み込み対象URL
	 */
	@Override
	public void onPageFinished(WebView webView, String url) {
		if (panel.loadingDialog != null)
			panel.loadingDialog.hide();
	}

	/**
	 * Https証明書エラー時は読み込みを中止
	 * 
	 * @param webView
	 *            WebView
	 * @param handler
	 *            SslErrorHandler
	 * @param error
	 *            SslError
	 */
	@Override
	public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error) {
		// Any certificate error aborts the load instead of proceeding.
		handler.cancel();
	}

	/**
	 * URL読み込み制御
	 * 
	 * @param webView
	 *            WebView
	 * @param url
	 *            読み込み対象URL
	 * @return Boolean
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView webView, String url) {
		// IntentをUrlスキームによって変更させます。
		Intent intent = null;
		
		System.out.println("url:" + url.toString());
		// Prefixes are tested in order and the first match wins.
		if (url.startsWith("mailto:")) {
			// mailto(デフォルトメーラ)
			intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
		}else if (url.startsWith("com.galnenia.celes_alpha")) {
			// Closes the panel; no intent is built for this prefix.
			panel.dispose();
		}else if (url.startsWith("asobimopayment:")){
			String idLine = url.substring(17);
			// A colon must follow the product id; without one, substring(0, -1) throws.
			int pendingLock = idLine.indexOf(":");
			// Product ID
			panel.productId = idLine.substring(0, pendingLock);
			
			idLine = idLine.substring(idLine.indexOf(":") + 1);
			// Only the exact text subscription_payment selects "subs", and anything else becomes
			// "inapp".
			if (idLine.equals("subscription_payment")) {
				// Subscription Payment
				panel.paymentType = "subs";
			} else {
				// InApp Payment
				panel.paymentType = "inapp";
			}
			
			// GoogleStore
			if (!DojaSystem.billingService.requestPurchase(panel.productId, panel.paymentType, ""))
				return true;			
			// Both outcomes of requestPurchase return true without loading, so the payment URL
			// never reaches the WebView and the reload below is skipped.
			return true;
		}else if (url.startsWith("gmoney:")) {
			// Everything after "gmoney:" is the item id.
			String itemId = url.substring(7);
			String accessToken = new String();
			accessToken = GameTuusinUtil.authToken;
			// The account id comes from a system property, and the token is read from
			// GameTuusinUtil.
			String galneniaId =System.getProperty("galnenia.id");

			// When DojaSystem.initialized is true the test shop host is chosen, otherwise the
			// regular one.
			String base_url = DojaSystem.initialized
					? "http://test-android.portal.example/shop.php?act=login&l=gmoney&item_id="
					: "http://android.portal.example/shop.php?act=login&l=gmoney&item_id=";
			// Each query value is escaped with Uri.encode before it is joined into the link.
			String linkUrl = base_url+Uri.encode(itemId)+"&a="+Uri.encode(galneniaId)+"&s="+Uri.encode(accessToken);
			System.out.println("Link："+linkUrl);
			Uri uri = Uri.parse(linkUrl);
			// The shop page opens in an external viewing activity, not inside the panel.
			intent=new Intent(Intent.ACTION_VIEW,uri);
		}else if (url.startsWith("subscriptioncancel:")){
			//Android Marketへ移動
			intent = new Intent("com.google.android.finsky.VIEW_MY_DOWNLOADS");
			// An explicit class name sends the intent straight to the store app's activity.
			intent.setClassName("com.android.vending", "com.android.vending.AssetBrowserActivity");
			
		}
		
		// View-LayoutがかわるIntent
		if (intent != null) {
			// After handing off to another activity the current page is reloaded.
			DojaSystem.activity.startActivity(intent);
			webView.reload();
		} else {
			// Every other URL, including plain http ones, loads in the panel's own WebView rather
			// than a browser.
			webView.loadUrl(url);
		}		
		// Always returning true tells WebView that the app has handled the navigation itself.
		return true;
	}
}
