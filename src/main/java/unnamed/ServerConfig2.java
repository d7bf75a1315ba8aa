/*
 * Overrides the base server configuration with fixed screen limits and a mode-driven table of
 * endpoints. applyServerConfig reads the static GameConfig.mode string and takes the first branch
 * that matches. That branch writes CDN, server, startup and shop URLs into shared static fields of
 * GameConfig, and sometimes GameEngine. It must run after mode is set (and, for the English
 * branches, GameConfig.authToken) and before other code reads those fields. It returns true when a
 * branch matched and false otherwise, in which case no field is written.
 */
package unnamed;

/**
 * サーバーコンフィグ
 */
public class ServerConfig2 extends ServerConfig {
	@Override
	public int getWidthLimit(int level) {
		// Level 1 maps to 20, level 2 to 30, and every other level, including 0 and negatives,
		// falls back to 10.
		return level == 1 ? 20 : level == 2 ? 30 : 10;
	}

	@Override
	public int getHeightLimit(int arg1) {
		// The argument is ignored; the limit is 100 for every input.
		return 100;
	}

	@Override
	public boolean applyServerConfig(String accountId, String session) {
		// Stays false unless a branch matches; every matching branch returns true directly, so
		// this value is only returned when nothing matched.
		boolean result = false;
		// The wide-screen flag becomes 0 or 1 so it can be appended as the horizontal query
		// parameter, e.g. a wide screen yields horizontal=1.
		int isWideScreen = Colors.isWideScreen ? 1 : 0;
		// The session is encoded once here and reused in every URL of the two android_alpha
		// branches; the English branches ignore it and encode GameConfig.authToken instead.
		session = UrlBuilder.urlEncode(session);
		if (GameConfig.mode.startsWith("android_alpha_test")) {
			GameConfig.cdnUrl = "http://gs2.game.example/TEST_PATH_KEY/";
			GameConfig.dataUrl = "http://gs1.game.example/TEST_PATH_KEY/";
			GameConfig.serverUrl = "http://gs1.game.example/t_game_ls1/?guid=on&uid=NULLGWDOCOMO";
			GameConfig.fallbackUrl = "http://gs2.game.example/t_ad_game_ls1/?guid=on&uid=NULLGWDOCOMO";
			GameConfig.startupUrl = "http://gs2.game.example/ifs-alfa-ad-test/ifs.php?DCMPAKEHO=ON&ref=app";
			GameConfig.region = "android_alpha_test";
			// Built the same way whatever the store flag; only the shop, inquiry, index and point
			// URLs below depend on GameEngine.isGooglePlay.
			GameConfig.country = "http://test-android.game.example/shop.php?act=login&l=stamprally&a="
							+ accountId + "&s=" + session
							+ "&d=galnenia&p=android&horizontal="
							+ isWideScreen;
			// The two sub-branches differ only in the d parameter value and the point-addition
			// action name, so edits to one should be mirrored in the other.
			if (!GameEngine.isGooglePlay) {
				GameConfig.ticket = "http://test-android.game.example/shop.php?act=login&l=shop&a="
								+ accountId + "&s=" + session
								+ "&d=galnenia&p=android&horizontal="
								+ isWideScreen;
				GameConfig.sessionKey = "http://test-android.game.example/shop.php?act=login&l=inquiry&a="
								+ accountId + "&s=" + session
								+ "&d=galnenia&p=android&horizontal="
								+ isWideScreen;
				GameConfig.gameId = "http://test-android.game.example/shop.php?act=login&l=index&a="
								+ accountId + "&s=" + session
								+ "&d=galnenia&p=android&horizontal="
								+ isWideScreen;
				GameConfig.locale = "http://test-android.game.example/shop.php?act=addPoint&horizontal="
								+ isWideScreen;
			} else {
				GameConfig.ticket = "http://test-android.game.example/shop.php?act=login&l=shop&a="
								+ accountId + "&s=" + session
								+ "&d=googleplay&p=android&horizontal="
								+ isWideScreen;
				GameConfig.sessionKey = "http://test-android.game.example/shop.php?act=login&l=inquiry&a="
								+ accountId + "&s=" + session
								+ "&d=googleplay&p=android&horizontal="
								+ isWideScreen;
				GameConfig.gameId = "http://test-android.game.example/shop.php?act=login&l=index&a="
								+ accountId + "&s=" + session
								+ "&d=googleplay&p=android&horizontal="
								+ isWideScreen;
				GameConfig.locale = "http://test-android.game.example/shop.php?act=addPointGooglePlay&horizontal="
								+ isWideScreen;
			}
			// Runs after the common test settings, so for this exact mode it replaces serverUrl
			// and then limits allowedPrefixes to that replaced URL alone.
			if (GameConfig.mode.equals("android_alpha_test6")) {
				GameConfig.serverUrl = "http://gs2.game.example/t_ad_game_gs7/?guid=on&uid=NULLGWDOCOMO";
				GameConfig.clientVersion = 11062208;
				GameConfig.allowedPrefixes = new String[] { GameConfig.serverUrl };
			}
			return true;
		} else if (GameConfig.mode.equals("android_alpha")) {
			GameConfig.cdnUrl = "http://gs2.game.example/RELEASE_PATH_KEY/";
			GameConfig.serverUrl = "http://gs1.game.example/game_ls1/?guid=on&uid=NULLGWDOCOMO";
			GameConfig.startupUrl = "http://gs2.game.example/ifs-alfa-ad/ifs.php?DCMPAKEHO=ON&ref=app";
			GameConfig.country = "http://android.game.example/shop.php?act=login&l=stamprally&a="
							+ accountId + "&s=" + session
							+ "&d=galnenia&p=android&horizontal="
							+ isWideScreen;
			if (!GameEngine.isGooglePlay) {
				GameConfig.ticket = "http://android.game.example/shop.php?act=login&l=shop&a="
								+ accountId + "&s=" + session
								+ "&d=galnenia&p=android&horizontal="
								+ isWideScreen;
				GameConfig.sessionKey = "http://android.game.example/shop.php?act=login&l=inquiry&a="
								+ accountId + "&s=" + session
								+ "&d=galnenia&p=android&horizontal="
								+ isWideScreen;
				GameConfig.gameId = "http://android.game.example/shop.php?act=login&l=index&a="
								+ accountId + "&s=" + session
								+ "&d=galnenia&p=android&horizontal="
								+ isWideScreen;
				GameConfig.locale = "http://android.game.example/shop.php?act=addPoint&horizontal="
								+ isWideScreen;
			} else {
				GameConfig.ticket = "http://android.game.example/shop.php?act=login&l=shop&a="
								+ accountId + "&s=" + session
								+ "&d=googleplay&p=android&horizontal="
								+ isWideScreen;
				GameConfig.sessionKey = "http://android.game.example/shop.php?act=login&l=inquiry&a="
								+ accountId + "&s=" + session
								+ "&d=googleplay&p=android&horizontal="
								+ isWideScreen;
				GameConfig.gameId = "http://android.game.example/shop.php?act=login&l=index&a="
								+ accountId + "&s=" + session
								+ "&d=googleplay&p=android&horizontal="
								+ isWideScreen;
				GameConfig.locale = "http://android.game.example/shop.php?act=addPointGooglePlay&horizontal="
								+ isWideScreen;
			}
			GameConfig.region = "android_alpha";
			return true;
		} else if (GameConfig.mode.startsWith("android_test_en")) {
			// 英語版テスト環境
			System.out.println("しぇっく");
			GameConfig.cdnUrl = "http://ugs1.game.example/TEST_PATH_KEY/";
			GameConfig.serverUrl = "http://ugs1.game.example/t_us_game_ls1/?guid=on&uid=NULLGWDOCOMO";
			GameConfig.startupUrl = "http://ugs1.game.example/ifs-alfa-ad-test/ifs.php?DCMPAKEHO=ON&ref=app";
			// No horizontal parameter and a fixed d value regardless of GameEngine.isGooglePlay;
			// country is not set in this branch either.
			GameConfig.ticket = "http://test-android.en.game.example/shop.php?act=login&l=shop&a="
							+ accountId + "&s=" + UrlBuilder.urlEncode(GameConfig.authToken)
							+ "&d=googleplay&p=android";
			GameConfig.sessionKey = "http://test-android.en.game.example/shop.php?act=login&l=inquiry&a="
							+ accountId + "&s="
							+ UrlBuilder.urlEncode(GameConfig.authToken)
							+ "&d=googleplay&p=android";
			GameConfig.gameId = "http://test-android.en.game.example/shop.php?act=login&l=index&a="
							+ accountId + "&s="
							+ UrlBuilder.urlEncode(GameConfig.authToken)
							+ "&d=googleplay&p=android";
			// Left empty, so this region has no point-addition URL.
			GameConfig.locale = "";
			// The region label is the same one the android_alpha_test branch uses.
			GameConfig.region = "android_alpha_test";
			// The English and Chinese branches all switch vibration off.
			GameEngine.vibrationEnabled = false;
			return true;
		} else if (GameConfig.mode.equals("android_en")) {
			// 英語版本番環境
			GameConfig.cdnUrl = "http://ugs1.game.example/RELEASE_PATH_KEY/";
			GameConfig.serverUrl = "http://ugs1.game.example/us_game_ls1/?guid=on&uid=NULLGWDOCOMO";
			GameConfig.startupUrl = "http://ugs1.game.example/ifs-alfa-ad/ifs.php?DCMPAKEHO=ON&ref=app";
			GameConfig.ticket = "http://android.en.game.example/shop.php?act=login&l=shop&a="
							+ accountId + "&s=" + UrlBuilder.urlEncode(GameConfig.authToken)
							+ "&d=googleplay&p=android";
			GameConfig.sessionKey = "http://android.en.game.example/shop.php?act=login&l=inquiry&a="
							+ accountId + "&s="
							+ UrlBuilder.urlEncode(GameConfig.authToken)
							+ "&d=googleplay&p=android";
			GameConfig.gameId = "http://android.en.game.example/shop.php?act=login&l=index&a="
							+ accountId + "&s="
							+ UrlBuilder.urlEncode(GameConfig.authToken)
							+ "&d=googleplay&p=android";
			GameConfig.locale = "";
			GameConfig.region = "android_alpha_en";
			GameEngine.vibrationEnabled = false;
			return true;
		} else if (GameConfig.mode.equals("android_test_cn")) {
			// 中国版テスト環境
			GameConfig.cdnUrl = "http://203.0.113.119/cn-test/";
			// The Chinese branches set only CDN, server and startup URLs, so every shop-related
			// field keeps its previous value.
			GameConfig.serverUrl = "http://203.0.113.119/t_cn_game_gs1/?guid=on&uid=NULLGWDOCOMO";
			GameConfig.startupUrl = "http://203.0.113.119/ifs-cn-test/ifs.php?DCMPAKEHO=ON&ref=app";
			GameConfig.region = "android_alpha_test";
			GameConfig.region = "android_alpha_test";
			GameEngine.vibrationEnabled = false;
			return true;
		} else if (GameConfig.mode.equals("android_cn")) {
			// 中国版本番環境
			GameConfig.cdnUrl = "http://203.0.113.119/cn-release/";
			// The production server uses a different host address from the CDN and startup URLs.
			GameConfig.serverUrl = "http://203.0.113.121/cn_game_ls1/?guid=on&uid=NULLGWDOCOMO";
			GameConfig.startupUrl = "http://203.0.113.119/ifs-cn/ifs.php?DCMPAKEHO=ON&ref=app";
			GameConfig.region = "android_alpha_test";
			GameConfig.region = "android_alpha_en";
			GameEngine.vibrationEnabled = false;
			return true;
		}
		// Reached only when no mode matched, returning false with no configuration applied.
		return result;
	}
}
