/*
 * Builds a full-screen browsing panel: a WebView with a bar of next, back, menu, reload and exit
 * buttons and, in landscape, an optional banner. The constructor stores the URLs, derives
 * buttonMask from which of them are non-empty, loads button images from drawables, downloads the
 * banner link and image, and disables key handling. run creates and attaches the views, so it
 * belongs on the UI thread and must follow the constructor. The listener classes and
 * WebPanelClient read the package-private fields, and dispose undoes run and re-enables keys.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

/**
 * WebView操作パネルクラス
 * 
 * <p>
 * WebView上にパネル操作ボタンを作成します。
 */
public class WebPanel implements Runnable {

	WebView webView;// WebView

	LinearLayout rootLayout, buttonBar, bannerLayout;// Layout

	String baseUrl;// WebView表示のURL

	/**
	 * These sizes are fixed at construction from the screen size at that moment.
	 */
	private final int matchParent, wrapContent;
	private final int buttonWidth, sideButtonWidth, buttonHeight, sideButtonHeight;
	private final int bannerHeight;
	private final int horizontal, vertical;

	Button backButton, reloadButton, nextButton, exitButton, menuButton, bannerButton;

	/**
	 * Created in run; WebPanelClient shows it when a page starts loading and hides it when the
	 * page finishes.
	 */
	Dialog loadingDialog = null;

	String reloadUrl;// Reload URL
	String menuUrl;// Menu URL
	String nextUrl;// Next URL
	String bannerUrl;
	/**
	 * Filled by WebPanelClient from a payment URL just before it asks the billing service to
	 * purchase.
	 */
	String productId = "";	// Google Store 購入ID
	String paymentType = "";
	/**
	 * Bit 1 is reload, bit 2 is menu and bit 4 is next. It starts at 7 with all three enabled, and
	 * the constructor clears the bits for empty URLs.
	 */
	int buttonMask = Integer.parseInt("0111",2);		// ボタンマスク

	/**
	 * Indices 0 to 4 are the active images for next, reload, back, exit and menu; indices 5, 6, 7
	 * and 9 are the inactive images for next, reload, back and menu.
	 */
	Drawable[] buttonImages;// 各ボタンイメージ
	Drawable[] bannerImages;

	boolean isLandscape;// 横画面フラグ
	private boolean showBanner = true;

	/**
	 * コンストラクタ
	 * 
	 * @param baseUrl
	 *            コンテンツURL
	 * @param menu
	 *            メニューURL
	 * @param next
	 *            進むURL
	 * @param reload
	 *            更新URL
	 * @param showBanner
	 *            バナー表示
	 * @throws FileNotFoundException
	 *            ボタン画像が見つからない場合
	 */
	public WebPanel(String baseUrl, String menu, String next, String reload, boolean showBanner) throws FileNotFoundException {
		matchParent = ViewGroup.LayoutParams.MATCH_PARENT;
		wrapContent = ViewGroup.LayoutParams.WRAP_CONTENT;
		// In portrait the buttons are a fifth of the screen width square, and in landscape the
		// side buttons are a fifth of the height. Example: a 480x800 screen gives 96-pixel buttons
		// in portrait.
		buttonWidth = DojaSystem.instance().getScreenWidth() / 5;
		buttonHeight = DojaSystem.instance().getScreenWidth() / 5;
		sideButtonWidth = DojaSystem.instance().getScreenHeight() / 5;
		sideButtonHeight = DojaSystem.instance().getScreenHeight() / 5;
		// The banner height equals the full screen height.
		bannerHeight = DojaSystem.instance().getScreenHeight() / 1; // /1でフルに
		horizontal = LinearLayout.HORIZONTAL;
		vertical = LinearLayout.VERTICAL;
		this.showBanner = showBanner;

		
		Log.d("DebugMessage", "DebugMessage:WebView Create");
		this.baseUrl = baseUrl;
		this.menuUrl = menu;
		this.nextUrl = next;
		this.reloadUrl = reload;
		// Only the first line of the response is kept, as the banner's link target.
		bannerUrl = readLines("http://android.portal.example/?act=ensign&clps=CLPS_KEY")[0];
		
		// URLs must be non-null, and an empty string means absent. Example: empty reload and next
		// give 7&6=6, then 6&3=2, so only menu stays live.
		if(reload.equals("")){
			buttonMask &= 6;
		}
		if(menu.equals("")){
			buttonMask &= 5;
		}
		if(next.equals("")){
			buttonMask &= 3;
		}
		
		System.out.println("画面遷移："+buttonMask);
		System.out.println("url:" + baseUrl.toString());

		Context context = DojaSystem.activity;
		Resources resources = context.getResources();

		// フル解像度
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;

		// ボタン画像を読み込み
		final Bitmap[] BtnBmaps = new Bitmap[10];
		final Drawable[] BtnDrawable = new Drawable[10];
		buttonImages = new Drawable[10];
		bannerImages = new Drawable[1];
		// Loads bt_1 to bt_10. The country-specific name bt_N_country is tried first; if it is
		// missing the NotFoundException is caught and the plain bt_N is used. A failure of that
		// fallback lookup is not caught here.
		for (int i = 0; i < BtnBmaps.length; i++) {
			try {
				BtnDrawable[i] = resources.getDrawable(resources.getIdentifier("bt_" + ((i + 1) + "_" + DojaSystem.country), "drawable",
						context.getPackageName()));
			} catch (Resources.NotFoundException nfe) {
			}
			if (BtnDrawable[i] == null) {
				BtnDrawable[i] = resources.getDrawable(resources.getIdentifier("bt_" + (i + 1), "drawable", context.getPackageName()));
			}

			if (BtnDrawable[i] != null) {
				buttonImages[i] = BtnDrawable[i];
			} else {
				// Converts the zero-based index into the file number, so index 4 is reported as
				// bt_5.
				i += 1;
				throw new FileNotFoundException("ImageFile bt_" + i + " not found.");
			}
		}

		// Downloaded at construction time; loadDrawable yields null when the download fails.
		bannerImages[0] = loadDrawable("http://android.portal.example/bar/ensign.jpg");
		final Drawable img = bannerImages[0];
		// 横画面判定
		if (DojaSystem.instance().getScreenHeight() < DojaSystem.instance().getScreenWidth()) {
			isLandscape = true;
		} else {
			isLandscape = false;
		}

		// Key disable
		if (KeyHandler.instance != null)
			KeyHandler.instance.setEnabled(false);
	}

    /**
     * Returns every line of the response body in order. On IOException it prints the trace and
     * returns the lines read so far, possibly none.
     */
    private String[] readLines(String urlString) {
        Vector v = new Vector();
        try {
            URL url = new URL(urlString);
            URLConnection con = url.openConnection();
            InputStreamReader in = new InputStreamReader(con.getInputStream());
            BufferedReader bin = new BufferedReader(in);
            String line = null;
            while ((line = bin.readLine()) != null) {
                v.add(line);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        String[] lines = new String[v.size()];
        for (int i = 0; i < v.size(); i++) {
            lines[i] = (String) v.elementAt(i);
        }

        return lines;
    }
    
    /**
     * Returns null on IOException, and also when Drawable.createFromStream cannot decode the data.
     */
    private Drawable loadDrawable(String imageUrl) {
        Drawable d = null;
        try {
            URL url = new URL(imageUrl);
            InputStream is = url.openStream();
            d = Drawable.createFromStream(is, "webimg");
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return d;
    }
	/**
	 * WebViewPane を解放
	 */
	public void dispose() {
		// Viewを解放
		rootLayout.removeAllViews();
		// Webviewをdestroy
		webView.stopLoading();
		// Clients are detached before destroy, so no page callback reaches WebPanelClient or this
		// panel during teardown.
		webView.setWebChromeClient(null);
		webView.setWebViewClient(null);
		webView.destroy();
		// From here on the listeners and WebPanelClient see a null webView, so the panel cannot be
		// reused and run must not be called again.
		webView = null;

		// 各メンバ変数解放
		baseUrl = null;
		loadingDialog = null;
		backButton = null;
		reloadButton = null;
		nextButton = null;
		exitButton = null;
		menuButton = null;
		bannerButton = null;
		rootLayout = null;
		buttonBar = null;

		// Key enable
		if (KeyHandler.instance != null)
			KeyHandler.instance.setEnabled(true);
	}

	/**
	 * Builds all views from constructor state and adds them over the activity's existing content
	 * with addContentView. Creating a Dialog and views requires the UI thread.
	 */
	@Override
	public void run() {

		// ロード中Dialog
		loadingDialog = new Dialog(DojaSystem.activity);
		if (loadingDialog != null) {
			// Clearing FLAG_DIM_BEHIND keeps the page behind the loading dialog from being
			// darkened.
			loadingDialog.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			loadingDialog.setTitle("Now Loading");
			loadingDialog.hide();
			loadingDialog.show();
		}

		// WebView
		webView = new WebView(DojaSystem.activity);
		webView.getSettings().setJavaScriptEnabled(true);
		// The script collects the href of every anchor that starts with baseUrl and shows them,
		// comma-joined, in a JavaScript alert. baseUrl is embedded inside single quotes, so a
		// quote in it would break the script.
		final String javaScript = "javascript:var elems=document.getElementsByTagName('a');var urls=new Array();" +
				"for(var i = 0 ; i < elems.length ; i++){if(elems[i] && elems[i].href && elems[i].href.toString().indexOf('"+baseUrl+"') == 0){" +
				"urls.push(elems[i].href.toString());}};alert(urls.join(','));";
		webView.loadUrl(javaScript);
		webView.loadUrl(baseUrl);
		LinearLayout.LayoutParams l1 = new LinearLayout.LayoutParams(wrapContent, wrapContent);
		// The right and bottom margins come from Screen, leaving room outside the page area.
		l1.setMargins(0, 0, Screen.getMarginRight(), Screen.getMarginBottom());
		webView.setLayoutParams(l1);
		// From here WebPanelClient controls link handling, the loading dialog and certificate
		// errors.
		webView.setWebViewClient(new WebPanelClient(this));// WebViewClient更新
		webView.setVerticalScrollbarOverlay(true);
		webView.requestFocus(View.FOCUS_DOWN);
		webView.setBackgroundColor(0xFFFFFFFF);
		final JsBridge bridge = new JsBridge(this);
		// Page scripts reach the bridge as the global object celes; JavaScript was enabled above.
		webView.addJavascriptInterface(bridge, "celes");

		final Resources resources = DojaSystem.activity.getResources();

		// ボタン更新
		// 戻る
		backButton = new Button(DojaSystem.activity);
		// buttonMaskとAND演算でボタンの設定
		backButton.setBackgroundDrawable((buttonMask & 7) != 0 ? buttonImages[2] : buttonImages[7]);
		if((buttonMask & 7) != 0){
			// 戻る機能
			final OnClickListener backListener = new BackClickListener(this);
			// backButton OnClickListener
			backButton.setOnClickListener(backListener);
		}
		
		// 更新
		reloadButton = new Button(DojaSystem.activity);
		// buttonMaskとAND演算でボタンの設定
		reloadButton.setBackgroundDrawable((buttonMask & 1) != 0 ? buttonImages[1] : buttonImages[6]);
		final String _productId = productId;
		final String _paymentType = paymentType;
		if((buttonMask & 1) != 0){
			// 更新機能
			final OnClickListener reloadListener = new ReloadClickListener(this);
			// Reload OnClickListener
			reloadButton.setOnClickListener(reloadListener);
		}

		// 進む
		nextButton = new Button(DojaSystem.activity);
		// buttonMaskとAND演算でボタンの設定
		nextButton.setBackgroundDrawable((buttonMask & 4) != 0 ? buttonImages[0] : buttonImages[5]);
		if((buttonMask & 4) != 0){
			// 進む機能
			final OnClickListener nextListener = new NextClickListener(this);
			// Next OnClickListener
			nextButton.setOnClickListener(nextListener);
		}

		// 終了
		exitButton = new Button(DojaSystem.activity);
		// Exit is always active, whatever the mask.
		exitButton.setBackgroundDrawable(buttonImages[3]);
		final OnClickListener exitListener = new ExitClickListener(this);
		// ExitButton OnClickListener
		exitButton.setOnClickListener(exitListener);

		// メニュー
		menuButton = new Button(DojaSystem.activity);
		// buttonMaskとAND演算でボタンの設定
		menuButton.setBackgroundDrawable((buttonMask & 2) != 0 ? buttonImages[4] : buttonImages[9]);
		if((buttonMask & 2) != 0){
			// メニュー機能
			final OnClickListener menuListener = new MenuClickListener(this);
			// Menu OnClickListener
			menuButton.setOnClickListener(menuListener);
		}

		// Banner
		bannerButton = new Button(DojaSystem.activity);
		// The banner image may be null when its download failed; it is only laid out in landscape
		// with showBanner.
		bannerButton.setBackgroundDrawable(bannerImages[0]);
		final OnClickListener bannerListener = new BannerClickListener(this);
		// Banner OnClickListener
		bannerButton.setOnClickListener(bannerListener);

		rootLayout = new LinearLayout(DojaSystem.activity);
		buttonBar = new LinearLayout(DojaSystem.activity);
		bannerLayout = new LinearLayout(DojaSystem.activity);

		ViewGroup.LayoutParams webParam, buttonBarParam;

		// 縦画面
		if (!isLandscape) {
			LinearLayout.LayoutParams buttonLParam = new LinearLayout.LayoutParams(buttonWidth, buttonHeight);
			buttonBar.setBackgroundColor(0xFFFFFFFF);
			bannerLayout.setBackgroundColor(0xFFFFFFFF);

			rootLayout.setOrientation(vertical);

			// The WebView height is the screen height minus the button row minus 40 pixels.
			// Example: 800 - 96 - 40 = 664.
			webParam = new ViewGroup.LayoutParams(wrapContent, DojaSystem.instance().getScreenHeight() - buttonHeight - 40);
			rootLayout.addView(webView, webParam);

			buttonBar.setOrientation(horizontal);
			// Buttons are ordered next, back, menu, reload, exit in both orientations.
			buttonBar.addView(nextButton, buttonLParam);
			buttonBar.addView(backButton, buttonLParam);
			buttonBar.addView(menuButton, buttonLParam);
			buttonBar.addView(reloadButton, buttonLParam);
			buttonBar.addView(exitButton, buttonLParam);

			buttonBarParam = new ViewGroup.LayoutParams(wrapContent, wrapContent);
			rootLayout.addView(buttonBar, buttonBarParam);

			// 横画面
		} else {
			final Drawable img = bannerImages[0];
			int bWidth = img.getIntrinsicWidth();// 縦横サイズ保持
			int bHeight = img.getIntrinsicHeight();// 縦横サイズ保持
			float rate = bWidth / bHeight;
			// The banner is scaled to bannerHeight while keeping its aspect ratio. Example: a
			// 100x300 image on an 800x480 screen gives 100*480/300 = 160 wide.
			bWidth = (bWidth * bannerHeight) / bHeight;
			LinearLayout.LayoutParams buttonLParam = new LinearLayout.LayoutParams(sideButtonWidth, sideButtonHeight);
			LinearLayout.LayoutParams bannerLParam = new LinearLayout.LayoutParams(bWidth, bannerHeight);
			ViewGroup.LayoutParams bannerLayoutParam;
			buttonBar.setBackgroundColor(0xFFFFFFFF);
			bannerLayout.setBackgroundColor(0xFFFFFFFF);

			rootLayout.setOrientation(horizontal);
			buttonBar.setOrientation(vertical);
			buttonBar.addView(nextButton, buttonLParam);
			buttonBar.addView(backButton, buttonLParam);
			buttonBar.addView(menuButton, buttonLParam);
			buttonBar.addView(reloadButton, buttonLParam);
			buttonBar.addView(exitButton, buttonLParam);

			buttonBarParam = new ViewGroup.LayoutParams(wrapContent, wrapContent);
			rootLayout.addView(buttonBar, buttonBarParam);

			if (showBanner) {
				// WebViewの幅はボタン列とバナーを除いた残り
				webParam = new ViewGroup.LayoutParams(DojaSystem.instance().getScreenWidth() - sideButtonWidth - bWidth, wrapContent);
				rootLayout.addView(webView, webParam);

				bannerLayout.setOrientation(vertical);
				bannerLayout.addView(bannerButton, bannerLParam);
				bannerLayoutParam = new ViewGroup.LayoutParams(wrapContent, wrapContent);
				rootLayout.addView(bannerLayout, bannerLayoutParam);
			} else {
				int webWidth = DojaSystem.instance().getScreenWidth() - sideButtonWidth;
				// Without the banner the WebView just wraps its content next to the button column.
				webParam = new ViewGroup.LayoutParams(wrapContent, wrapContent);
				rootLayout.addView(webView, webParam);
			}

		}

		if (!isLandscape) {
		}

		// WebPanel_Layout更新
		DojaSystem.activity.addContentView(rootLayout, new LinearLayout.LayoutParams(wrapContent, wrapContent));

		// ロード中Dialog更新
		if (loadingDialog != null) {
			// Moves the dialog down by half the WebView's layout height plus half the dialog's own
			// height attribute. In portrait that is 332 plus half the dialog height for a
			// 664-pixel WebView.
			loadingDialog.getWindow().getAttributes().y = webView.getLayoutParams().height / 2 + loadingDialog.getWindow().getAttributes().height
					/ 2;
		}

	}

}
