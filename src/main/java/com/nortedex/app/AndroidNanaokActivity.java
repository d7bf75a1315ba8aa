/*
 * Boots the app and signs the user in. onCreate runs engine setup and then starts a startup task
 * on a background thread, or starts an error-report task if setup throws. The URL, file-name and
 * call-path getters choose their values from the language code and build level. authenticate gets
 * an account name, a working auth token and an account id, retrying network calls until they
 * succeed. It saves newly obtained values in the "pref" preferences and publishes the token and id
 * as system properties.
 */
package com.nortedex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import java.util.concurrent.CountDownLatch;

import unnamed.AuthTokenProvider;
import unnamed.BuildInfo;
import unnamed.DojaIoUtil;
import unnamed.DojaSystem;
import unnamed.ErrorReportTask;
import unnamed.FileResourceStorage;
import unnamed.LanguageSettings;
import unnamed.OrientationHelper;
import unnamed.ShopLaunchTask;
import unnamed.StartupTask;
import unnamed.UrlBuilder;
import unnamed.Strings;

public class AndroidNanaokActivity extends AndroidBootActivity
{

	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		try
		{
			// Both setup calls are inside the try, so a failure in either reaches the error-report
			// branch instead of escaping onCreate.
			super.onCreate(savedInstanceState);
			initEngine();

			bootThread = new Thread(new StartupTask(this, this));
			bootThread.start();

			System.out.println("~AndroidViewerTest.onCreate()");
		}
		catch (Exception e)
		{

			bootThread = new Thread(new ErrorReportTask(this, e));
			bootThread.start();
		}
	}

	@Override
	protected void onUserLeaveHint()
	{

		super.onUserLeaveHint();

		// Leaving the app before boot has finished ends the whole process rather than leaving it
		// half-started.
		if (bootDone == false)
		{

			System.exit(0);
		}
	}

	public String configureServerUrls()
	{

		String clientType;
		// Every language code except "en" selects the first host set and "android_alpha". The
		// three URL fields are set as a side effect, and the client type is returned.
		if (!LanguageSettings.getLanguageCode().equals("en"))
		{
			this.maintenanceUrl = "http://android.gamesite.example/api/checkGameMaintenance";
			this.browserUrl = "http://android.gamesite.example/api/checkOpenBrowser";
			this.titleUrl = "http://android.gamesite.example/api/checkDisplayTitle";
			clientType = "android_alpha";
		}

		else
		{
			this.maintenanceUrl = "http://android.ue.gamesite.example/api/checkGameMaintenance";
			this.browserUrl = "http://android.ue.gamesite.example/api/checkOpenBrowser";
			this.titleUrl = "http://android.ue.gamesite.example/api/checkDisplayTitle";
			clientType = "android_en";
		}

		return clientType;
	}

	public String getDownloadPathUrl()
	{

		String url = "http://gs2.gamesite.example/YOUR_PATH_KEY/dlPath.php?path=gumma/androidDlType_ver.properties";

		return url;
	}

	public String getVersionFileName()
	{

		// Only "jp" at build level 1 gets the first file. For example, "jp" at level 2 or "en" at
		// any level gets the second.
		if (LanguageSettings.getLanguageCode().equals("jp") && BuildInfo.getLevel() == 1)
		{

			return "celes_android_ver.txt";
		}

		return "celes_android_ver_google.txt";
	}

	public String getAppCallPath()
	{
		String languageCode = LanguageSettings.getLanguageCode();
		String appCallPath;

		// "en" is checked first, so it wins at any level. Otherwise level 2 gives the second path
		// and every other level gives the third.
		if (languageCode.equals("en"))
		{
			appCallPath = "appcall%3a%2f%2fandroid.en.gamesite.example%2fgoogle";
		}
		else if (BuildInfo.getLevel() == 2)
		{
			appCallPath = "appcall%3a%2f%2fandroid.gamesite.example%2fgoogle";
		}
		else
		{
			appCallPath = "appcall%3a%2f%2fandroid.gamesite.example%2fpublisher";
		}

		return appCallPath;
	}

	public void runOnBootThreadAndWait()
	{

		try
		{
			// With a count of one, the caller blocks until the shop task counts down once. An
			// interrupt ends the wait early.
			CountDownLatch latch = new CountDownLatch(1);

			new Thread(new ShopLaunchTask(this, this, latch)).start();

			latch.await(); // 処理が終わるまで待つ
		}
		catch (InterruptedException e)
		{

			return;
		}
	}

	public void authenticate(boolean asobiocheck)
	{
		byte[] googleIdByte = null;

		try
		{
			// A failed load is only logged and is handled as if no name was cached.
			googleIdByte = FileResourceStorage.loadFile("googleid.dat");
		}
		catch (Exception e)
		{

			e.printStackTrace();
		}

		String accounts = googleIdByte != null ? new String(googleIdByte) : null;

		if (accounts == null)
		{

			// A freshly fetched name is saved for later runs. If the save fails, the name is still
			// used for this run.
			accounts = OrientationHelper.getGoogleAccountName();

			googleIdByte = accounts.getBytes();

			try
			{
				FileResourceStorage.saveFile("googleid.dat", googleIdByte, 0, googleIdByte.length);
			}
			catch (Exception e)
			{

				e.printStackTrace();
			}
		}

		System.out.println("accounts=" + accounts);

		SharedPreferences pref = getSharedPreferences("pref", Context.MODE_PRIVATE);
		String authToken = loadToken(pref);

		// 保存トークンがapiサーバでOKがでればそれをつかう。

		boolean tokenAvailable = false;

		if (authToken != null)
		{

			// Any exception waits and retries, so this blocks for as long as the check keeps
			// failing. Only an exact "true" body marks the token as valid.
			while (true)
			{

				try
				{

					String url = "https://api.publisher.example/checkAuth?at=" + UrlBuilder.urlEncode(authToken);

					String resultStr = new String(DojaIoUtil.getHttpContents(url));

					// "true"か"false"かがかえってくる

					tokenAvailable = resultStr.equals("true");

					break;
				}
				catch (Exception e)
				{

					waitUntilReady();
				}
			}
		}

		if (tokenAvailable == false)
		{

			// あるかどうかわからんのでぐるぐるまわす

			while (true)
			{

				// 保存されていなかった場合、取得

				try
				{

					// Exceptions and null results both lead to another wait and retry, so the loop
					// only exits with a non-null token.
					authToken = AuthTokenProvider.fetchServiceToken(this, accounts);

					if (authToken != null)
					{

						break;
					}

				}
				catch (Exception e)
				{
				}

				this.waitUntilReady();
			}
		}

		if (authToken == null)
		{

			DojaSystem.sendCommand(Strings.get(15));

			System.exit(0);
		}

		SharedPreferences prefAId = getSharedPreferences("pref", Context.MODE_PRIVATE);
		String asobiID = loadAccountId(prefAId);
		String imeiSum;
		TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// When the SIM is not ready, the country stays an empty string.
		String simCountry = "";
		// SIM Country取得
		if (telManager.getSimState() == TelephonyManager.SIM_STATE_READY)
		{
			// 対応するSIMカードがある場合
			simCountry = telManager.getSimCountryIso();
		}

		boolean asobiIDAvailable = false;

		// A stored id counts only when it is non-empty.
		if (asobiID != null && asobiID.toString().length() > 0)
		{
			asobiIDAvailable = true;
		}

		if (asobiIDAvailable == false)
		{
			while (true)
			{
				try
				{
					imeiSum = null;
					// imeiSum stays null unless the property is non-empty, and a null is
					// concatenated as the text "null".
					String imei = System.getProperty("galnenia.user.imeisum", "");
					if (imei.length() > 0)
					{
						imeiSum = System.getProperty("galnenia.user.imeisum", "");
					}

					// The whole response body becomes the id. If either request throws, the
					// complete block runs again, including the id fetch.
					String resultStr = new String(DojaIoUtil.getHttpContents("https://api.publisher.example/getAsoid?at=" + UrlBuilder.urlEncode(authToken) + "&imei=" + imeiSum + "&s=CR"));

					asobiID = resultStr;

					if (LanguageSettings.getLanguageCode().equals("en"))
					{
						String postdata = "aid=" + asobiID + "&country=" + simCountry;
						DojaIoUtil.getHttpContents("https://api.publisher.example/registCountry", postdata.getBytes());
					}

				}
				catch (Exception e)
				{
					waitUntilReady();

					continue;
				}

				break;
			}
		}

		// Only newly obtained values are written, and the id and token share the same preferences
		// file.
		if (asobiIDAvailable == false)
		{
			saveAccountId(prefAId, asobiID);
		}

		if (tokenAvailable == false)
		{
			saveToken(pref, authToken);
		}

		System.setProperty("galnenia.authToken", authToken);
		System.setProperty("galnenia.id", asobiID);
	}
}
