/*
 * Runs the startup sequence in a fixed order. First come the resource download and game start.
 * Next, engine arguments are built from the server URL set and the version file, and download
 * properties are loaded from the activity's download path. Authentication, the billing service
 * start and an optional boot-thread wait follow, then network init. Last, the Platform created by
 * class name runs. Any exception stops the rest and is logged with Strings entry 6.
 */
package unnamed;

import android.app.Activity;

import com.nortedex.app.AndroidNanaokActivity;

import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

public class StartupTask implements Runnable {

	final AndroidNanaokActivity nanaokActivity;
	final Activity activity;

	public StartupTask(AndroidNanaokActivity nanaokActivity, Activity activity) {
		super();
		this.nanaokActivity = nanaokActivity;
		this.activity = activity;
	}

	@Override
	public void run() {
		try {
			nanaokActivity.downloadResources();
			nanaokActivity.startGame();
			String configureServerUrls = nanaokActivity.configureServerUrls();
			String versionFileName = nanaokActivity.getVersionFileName();
			BuildInfo.setVersion(this.nanaokActivity.getPackageManager()
					.getPackageInfo(nanaokActivity.getPackageName(), 1).versionName);
			// Builds space-separated key=value tokens and splits them on spaces; because guid is
			// empty, its token is just guid=.
			GlEngine.instance.supportedFormats = GlUtil.split(String.format(
							"guid=%s dbg=0 ver_file=%s res=all_res.txt url_set=%s",
							new Object[] { "", versionFileName,
									configureServerUrls }),
							' ');
			GlEngine.instance.basePath = "http://alpha-assets.game.example/test-alfa/ASSET_PATH_KEY/7okAlphaTest/";
			// The Platform is created here by reflection but only run at the very end, after
			// network init.
			Platform platform = (Platform) Class.forName("unnamed.AppStarter").newInstance();
			GlEngine.instance.baseUrl = new URL(nanaokActivity.getDownloadPathUrl());
			Properties properties = new Properties();
			// All three attempts run; each reopens the stream and loads into the same Properties,
			// and a failed attempt sleeps 300 ms.
			for (int retry = 0; retry < 3; retry++) {
				try {
					InputStream inputStrean = GlEngine.instance.baseUrl.openStream();
					try {
						properties.load(inputStrean);
					} finally {
						inputStrean.close();
					}
				} catch (Exception p) {
					GameLog.sleepQuietly(300L);
				}
			}
			// If no attempt loaded anything, the defaults apply: flags become 0 and the fallback
			// URL is used. A non-numeric dlType throws here and ends startup.
			String dlType = properties.getProperty("dlType", "0");
			GlEngine.instance.flags = Integer.parseInt(dlType);
			String value = properties.getProperty("dlUrl", "http://gs2.game.example/AndroidCelesAlpha.apk");
			// The field named language receives the dlUrl value.
			GlEngine.instance.language = value;
			// isStarted is read once: authenticate receives it, and markStarted runs after network
			// init only when it was false.
			boolean result = nanaokActivity.isStarted();
			nanaokActivity.authenticate(result);
			DojaSystem.billingService.start();
			// When the launching intent's data starts with the app-call prefix checked here, the
			// boot-thread wait is skipped.
			boolean flag = activity.getIntent() != null
							&& activity.getIntent().getDataString() != null
							&& activity.getIntent().getDataString()
									.startsWith("appcall://android.game.example") ? true
					: false;
			if (!flag) {
				nanaokActivity.runOnBootThreadAndWait();
			}
			nanaokActivity.initNetwork();
			if (!result) {
				nanaokActivity.markStarted();
			}
			platform.run2();
		} catch (Exception e) {
			GameLog.logError(Strings.get(6), e);
		}
	}
}
