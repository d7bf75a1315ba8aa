/*
 * Lets the user pick a Google account and a screen orientation through blocking prompts shown via
 * DojaSystem.runOnMainThreadWithResult, then locks the Activity to the chosen orientation.
 * setOrientation maps the prompt index to an orientation, creates or releases the KeyHandler
 * instance on one device model, waits until the Activity's configuration reports the new
 * orientation, and then passes that Configuration value to the DojaSystem engine instance.
 */
package unnamed;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;

public class OrientationHelper
{
	// アカウント一覧からアカウントを選択する
	public static String getGoogleAccountName()
	{
		// Googleアカウントを全て取得する
		Account[] accounts  = AccountManager.get(DojaSystem.activity).getAccountsByType("com.google");
		// With no accounts the Activity is finished and the process exits, so nothing below runs
		// in that case.
		if (accounts.length == 0)
		{
			DojaSystem.activity.finish();	// Googleアカウントが存在しない
			System.exit(0);
		}

		// 一覧を生成
		String[] accountNames = new String[accounts.length];
		for (int i = 0; i < accounts.length; i++)
		{
			accountNames[i] = accounts[i].name;
		}

		// 選択されるまで繰り返す
		Account selectedAccount = null;
		// Only a non-negative index leaves this loop, and a negative result shows the same prompt
		// again; accountNames keeps the order of accounts, so the index maps straight back.
		while(selectedAccount == null)
		{
			int selected = DojaSystem.runOnMainThreadWithResult(LocalizedStrings.getString(16), accountNames);
			if(selected >= 0)
			{
				selectedAccount = accounts[selected];
			}
		}
		return selectedAccount.name;
	}

	// 縦横を選択させて設定する
	public static void chooseOrientation(Activity act)
	{
		int select = DojaSystem.runOnMainThreadWithResult(LocalizedStrings.getString(12), new String[] { LocalizedStrings.getString(13), LocalizedStrings.getString(14) });

		setOrientation(act, select);
	}
	
	public static void setOrientation(Activity act, int select)
	{
		// Prompt index 0 locks portrait and 1 locks landscape; any other value, such as a negative
		// one, locks whatever the configuration reports now, treating anything but landscape as
		// portrait.
		int requestedOrientation = 1;
		if (select == 1)
		{
			// 横に設定
			act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			requestedOrientation = Configuration.ORIENTATION_LANDSCAPE;
			// Only on this one model, landscape creates a KeyHandler when none exists and portrait
			// releases it.
			if (Build.MODEL.equals("SO-01D"))
			{
				// keyhandler取り込み
				if (KeyHandler.instance == null)
				{
					new KeyHandler();
				}
			}
		}
		else if (select == 0)
		{
			// 縦に設定
			act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			requestedOrientation = Configuration.ORIENTATION_PORTRAIT;
			if (Build.MODEL.equals("SO-01D"))
			{
				// keyhandler開放
				KeyHandler.release();
			}
		}
		else
		{
			if (act.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE)
			{
				//縦
				act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				requestedOrientation = Configuration.ORIENTATION_PORTRAIT;
				if (Build.MODEL.equals("SO-01D"))
				{
					// keyhandler開放
					KeyHandler.release();
				}
			}
			else
			{
				//横
				act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				requestedOrientation = Configuration.ORIENTATION_LANDSCAPE;
				if (Build.MODEL.equals("SO-01D"))
				{
					// keyhandler取り込み
					if (KeyHandler.instance == null)
					{
						new KeyHandler();
					}
				}
			}
		}
		
		//画面の向きが切り替わるまで待つ
		if (requestedOrientation >= 0)
		{
			// Polls every 100 ms and returns only once the configuration reports the requested
			// value, blocking the calling thread meanwhile; an interrupted sleep is ignored and
			// polling goes on.
			while (act.getResources().getConfiguration().orientation != requestedOrientation)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (Exception e)
				{
				}
			}
		}
		
		//画面の向きを通知する
		((DojaSystem)GlEngine.instance).setOrientation(requestedOrientation);
	}

}
