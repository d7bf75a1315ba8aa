/*
 * Runs on a worker thread to log the activity in with an id and auth token read from system
 * properties, then builds a registration or shop URL from the activity's flags and the language
 * setting. A caller can wait on the shared CountDownLatch, which is counted down once the work
 * ends, also after an interrupted sleep. Only the registration-required path starts an activity;
 * the free-registration path hands its URL to Platform command 14.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.nortedex.app.AndroidNanaokActivity;

import java.util.concurrent.CountDownLatch;

public class ShopLaunchTask implements Runnable {
	final AndroidNanaokActivity nanaokActivity;
	final Activity activity;
	final CountDownLatch latch;

	public ShopLaunchTask(AndroidNanaokActivity nanaokActivity, Activity activity, CountDownLatch latch) {
		super();
		this.nanaokActivity = nanaokActivity;
		this.activity = activity;
		this.latch = latch;
	}

	@Override
	public void run() {
		try {
			// Waits half a second before reading properties and logging in.
			Thread.sleep(500);
			String authToken = System.getProperty("galnenia.authToken");
			String galneniaId = System.getProperty("galnenia.id");
			Intent intent = new Intent();
			// The flags are read only after login, so any state it updates is seen below.
			this.nanaokActivity.login(galneniaId, authToken);
			if (this.nanaokActivity.noticePending)
				GameLog.logAndFlush(Strings.get(7));
			// Precedence: the registrationRequired URL overwrites the free-registration one when
			// both apply, and the en block then replaces either with its own host.
			String registerUrl = "";
			if (!this.nanaokActivity.freeRegistered)
				registerUrl = "https://android.game.example/register_free?platform_code=android&galnenia_id="
								+ galneniaId + "&galnenia_token=" + UrlBuilder.urlEncode(authToken);
			if (this.nanaokActivity.registrationRequired)
				registerUrl = "https://android.game.example/register?platform_code=android&galnenia_id="
								+ galneniaId
								+ "&galnenia_token="
								+ UrlBuilder.urlEncode(authToken)
								+ "&scheme="
								+ this.nanaokActivity.getAppCallPath();
			if (LanguageSettings.getLanguageCode().equals("en")) {
				if (!this.nanaokActivity.freeRegistered) {
					registerUrl = "http://android.en.game.example/register_free?platform_code=android&galnenia_id="
									+ galneniaId + "&galnenia_token=" + UrlBuilder.urlEncode(authToken);
				}
				if (this.nanaokActivity.registrationRequired) {
					registerUrl = "http://android.en.game.example/register?platform_code=android&galnenia_id="
									+ galneniaId
									+ "&galnenia_token="
									+ UrlBuilder.urlEncode(authToken)
									+ "&scheme="
									+ this.nanaokActivity.getAppCallPath();
				}
			}
			intent.setAction("android.intent.action.VIEW");
			if (this.nanaokActivity.registrationRequired) {
				// Falls back to a second package name when the first yields an empty uid.
				String uid = new UidReporter(this.activity, "com.galnenia.celes_alpha").getUid(this.activity);
				if (uid.length() <= 0) {
					uid = new UidReporter(this.activity, "com.galnenia.celes_alpha2").getUid(this.activity);
				}
				// The d parameter depends on DojaSystem.platform; the eqssid uid is added only on
				// this path.
				if (DojaSystem.platform.equals("galnenia"))
					intent.setData(Uri.parse(registerUrl + "&eqssid=" + uid + "&d=asobimo&p=android"));
				else
					intent.setData(Uri.parse(registerUrl + "&eqssid=" + uid + "&d=googleplay&p=android"));
				this.nanaokActivity.startActivity(intent);
			} else {
				if (!this.nanaokActivity.freeRegistered) {
					String fullUrl;
					if (DojaSystem.platform.equals("galnenia"))
						fullUrl = registerUrl + "&d=asobimo&p=android";
					else
						fullUrl = registerUrl + "&d=googleplay&p=android";
					intent.setData(Uri.parse(fullUrl));
					// Command 14 receives the full URL in slot 0 followed by three empty strings.
					String[] commandArgs = { fullUrl, "", "", "" };
					Platform.getInstance().handleCommand(14, commandArgs);
				} else if (LanguageSettings.getLanguageCode().equals("en"))
					intent.setData(Uri.parse(new StringBuilder()
							.append("http://android.en.game.example/shop.php?act=login&l=index&a=").append(galneniaId).append("&s=").append(authToken).toString()));
				else
					intent.setData(Uri.parse(new StringBuilder()
							.append("https://android.game.example/shop.php?act=login&l=index&a=").append(galneniaId).append("&s=").append(authToken).toString()));
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Placed outside the try so waiting callers are released even after an
		// InterruptedException.
		this.latch.countDown();
	}
}
