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
			Thread.sleep(500);
			String str = System.getProperty("galnenia.authToken");
			String str2 = System.getProperty("galnenia.id");
			Intent localIntent = new Intent();
			this.nanaokActivity.login(str2, str);
			if (this.nanaokActivity.noticePending)
				GameLog.logAndFlush(Strings.get(7));
			String str3 = "";
			if (!this.nanaokActivity.freeRegistered)
				str3 = "https://android.game.example/register_free?platform_code=android&galnenia_id="
								+ str2 + "&galnenia_token=" + str;
			if (this.nanaokActivity.registrationRequired)
				str3 = "https://android.game.example/register?platform_code=android&galnenia_id="
								+ str2
								+ "&galnenia_token="
								+ str
								+ "&scheme="
								+ this.nanaokActivity.getAppCallPath();
			if (LanguageSettings.getLanguageCode().equals("en")) {
				if (!this.nanaokActivity.freeRegistered) {
					str3 = "http://android.en.game.example/register_free?platform_code=android&galnenia_id="
									+ str2 + "&galnenia_token=" + str;
				}
				if (this.nanaokActivity.registrationRequired) {
					str3 = "http://android.en.game.example/register?platform_code=android&galnenia_id="
									+ str2
									+ "&galnenia_token="
									+ str
									+ "&scheme="
									+ this.nanaokActivity.getAppCallPath();
				}
			}
			localIntent.setAction("android.intent.action.VIEW");
			if (this.nanaokActivity.registrationRequired) {
				String str5 = new UidReporter(this.activity, "com.galnenia.celes_alpha").getUid(this.activity);
				if (str5.length() <= 0) {
					str5 = new UidReporter(this.activity, "com.galnenia.celes_alpha2").getUid(this.activity);
				}
				if (DojaSystem.platform.equals("galnenia"))
					localIntent.setData(Uri.parse(str3 + "&eqssid=" + str5 + "&d=asobimo&p=android"));
				else
					localIntent.setData(Uri.parse(str3 + "&eqssid=" + str5 + "&d=googleplay&p=android"));
				this.nanaokActivity.startActivity(localIntent);
			} else {
				if (!this.nanaokActivity.freeRegistered) {
					String fullUrl;
					if (DojaSystem.platform.equals("galnenia"))
						fullUrl = str3 + "&d=asobimo&p=android";
					else
						fullUrl = str3 + "&d=googleplay&p=android";
					localIntent.setData(Uri.parse(fullUrl));
					String[] strs = { fullUrl, "", "", "" };
					Platform.getInstance().handleCommand(14, strs);
				} else if (LanguageSettings.getLanguageCode().equals("en"))
					localIntent.setData(Uri.parse(new StringBuilder()
							.append("http://android.en.game.example/shop.php?act=login&l=index&a=").append(str2).append("&s=").append(str).toString()));
				else
					localIntent.setData(Uri.parse(new StringBuilder()
							.append("https://android.game.example/shop.php?act=login&l=index&a=").append(str2).append("&s=").append(str).toString()));
			}
		} catch (InterruptedException localInterruptedException) {
			localInterruptedException.printStackTrace();
		}
		this.latch.countDown();
	}
}
