/*
 * Activity base that routes input, lifecycle and notification events into the engine's shared
 * singletons. Key events go first to the current frame's view and then to the global KeyHandler.
 * Key 4096 when just pressed, or Back when no KeyHandler exists, starts FinishActivityTask on a
 * new thread. Pausing and resuming pause and resume all sounds. When notificationEnabled is true,
 * stopping posts a notification that reopens this activity, and restarting or destroying cancels
 * all notifications; destroying also shuts down billing and exits the process.
 */
package com.nortedex.dojamodoki;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import unnamed.CurrentFrame;
import unnamed.DojaSystem;
import unnamed.FinishActivityTask;
import unnamed.GameScreen;
import unnamed.KeyHandler;
import unnamed.LocalizedStrings;
import unnamed.Platform;
import unnamed.SoundPlayer;

public class AndroidDojaActivity extends Activity
{
	/**
	 * Defaults to false; all notification posting and cancelling below runs only when it is true.
	 */
	boolean	notificationEnabled	= false;

	@Override
	public boolean dispatchKeyEvent(final KeyEvent event)
	{
		if (CurrentFrame.getCurrent() != null)
		{
			// The current frame's host must be a GameScreen, otherwise this cast throws
			// ClassCastException.
			final GameScreen targetScreen = (GameScreen) CurrentFrame.getCurrent().host;

			targetScreen.view.dispatchKeyEvent(event);
		}
		
		if (KeyHandler.instance != null)
		{
			KeyHandler.instance.onKeyEvent(event);

			// When KeyHandler reports key 4096 as just pressed, the finish task starts; super
			// still receives the event afterwards.
			if (KeyHandler.instance.isJustPressed(4096))
			{
				this.startWorkerThread();
			}
		}

		return super.dispatchKeyEvent(event);
	}

	/**
	 * super is not called, so Back never finishes the activity directly. With a KeyHandler present
	 * nothing happens here, and Back is left to dispatchKeyEvent.
	 */
	@Override
	public void onBackPressed()
	{
		if (KeyHandler.instance == null)
		{
			this.startWorkerThread();
		}
	}

	@Override
	public void onDestroy()
	{
		System.out.println("GlTestAndroid.onDestroy()");

		// Billing shuts down before super.onDestroy, and the System.exit at the end terminates the
		// whole process rather than just this activity.
		DojaSystem.billingService.shutdown();

		super.onDestroy();

		if (this.notificationEnabled)
		{
			final String svcName = Context.NOTIFICATION_SERVICE;
			NotificationManager notificationManager;

			notificationManager = (NotificationManager) this.getSystemService(svcName);

			notificationManager.cancelAll();
		}

		System.exit(0);
	}

	@Override
	protected void onPause()
	{
		SoundPlayer.pauseAll();

		super.onPause();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (this.notificationEnabled)
		{
			final String svcName = Context.NOTIFICATION_SERVICE;
			NotificationManager notificationManager;

			notificationManager = (NotificationManager) this.getSystemService(svcName);

			notificationManager.cancelAll();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		SoundPlayer.resumeAll();
		
		Platform.getInstance().onPause();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		if (this.notificationEnabled)
		{
			final String svcName = Context.NOTIFICATION_SERVICE;
			NotificationManager notificationManager;

			notificationManager = (NotificationManager) this.getSystemService(svcName);

			final int notificationIcon = android.R.drawable.btn_default;
			String tickerText;
			final long when = System.currentTimeMillis();

			tickerText = LocalizedStrings.getString(17);

			final Notification notification = new Notification(notificationIcon, tickerText, when);

			final Context context = getApplicationContext();

			String contentTitle;
			String contentText;

			contentTitle = LocalizedStrings.getString(18);
			contentText = LocalizedStrings.getString(19);

			// The intent names this activity's own class and package, so tapping the notification
			// brings this activity back, and onRestart then cancels the notification.
			final Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
			notificationIntent.setClassName(this.getPackageName(), this.getClass().getName());

			final PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

			final Notification shown = Notification.Builder.recoverBuilder(context, notification).setContentTitle(contentTitle).setContentText(contentText).setContentIntent(contentIntent).build();

			// A fixed id means each stop replaces the previous notification instead of stacking a
			// new one.
			final int NOTIFICATION = 100;
			notificationManager.notify(NOTIFICATION, shown);
		}
	}

	/**
	 * Each call starts a new thread, so two quick presses start two FinishActivityTask instances.
	 */
	public void startWorkerThread()
	{
		new Thread(new FinishActivityTask(this)).start();
	}
}
