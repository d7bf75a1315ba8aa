/*
 * Queues in-app billing requests, runs them through the market billing service once it is bound,
 * and routes the broadcasts that service sends back. Each request method builds a request object
 * and calls enqueue() on it. When the binder arrives, onServiceConnected stores the typed
 * interface in the static marketService and drains pendingRequests. Replies come in through
 * onStart and handleCommand: RESPONSE_CODE is matched to the request kept in requestsById, and
 * PURCHASE_STATE_CHANGED data goes to PurchaseStateDatabase and the parser. initialize must run
 * first, since it sets the package name, handler and base context that the rest relies on.
 */
package com.galnenia.ASPurchase;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedList;

import unnamed.BillingRequest;
import unnamed.BillingRetryTask;
import unnamed.BillingServiceInterface;
import unnamed.BillingServiceStub;
import unnamed.CheckSupportedRequest;
import unnamed.ConfirmNotificationsRequest;
import unnamed.PurchaseDataParser;
import unnamed.PurchaseInfo;
import unnamed.PurchaseInformationRequest;
import unnamed.PurchaseStateDatabase;

public class BillingService extends Service implements ServiceConnection {
	/**
	 * Static, so queued requests outlive any one instance; runPendingRequests takes them in order.
	 */
	private static LinkedList pendingRequests;
	/**
	 * Maps a request id to its BillingRequest; completeRequest reads and removes entries.
	 */
	private static HashMap requestsById;
	private static final SecureRandom random;
	private int runningCount;
	private static String packageName;
	private static PurchaseDataParser purchaseObserver;
	private static BillingServiceInterface marketService;
	private Handler handler;

	static {
		random = new SecureRandom();
		// Replaced by initialize; handleCommand prefixes its own action strings with this value.
		BillingService.packageName = "";
		BillingService.pendingRequests = new LinkedList();
		BillingService.requestsById = new HashMap();
	}

	public BillingService() {
		super();
		runningCount = 0;
	}

	public static String currentPackageName() {
		return BillingService.packageName;
	}

	/**
	 * Hands the code to the request stored under id n, then removes the id, so each id gets at
	 * most one callback. Ids with no entry, such as -1 when request_id is missing, are skipped.
	 */
	private void completeRequest(final long n, final Consts.ResponseCode consts$ResponseCode) {
		final BillingRequest billingRequest = (BillingRequest)requestsById.get(n);
		if (billingRequest != null) {
			billingRequest.onResponseCode(consts$ResponseCode);
		}
		requestsById.remove(n);
	}

	public static void setRunningCount(final BillingService service, final int runningCount) {
		service.runningCount = runningCount;
	}

	public static void setMarketService(final BillingServiceInterface marketService) {
		BillingService.marketService = marketService;
	}

	public static boolean bindMarketService(final BillingService service) {
		return service.bindToMarket();
	}

	public static int getRunningCount(final BillingService service) {
		return service.runningCount;
	}

	public static long nextNonce() {
		return BillingService.random.nextLong();
	}

	public static Handler getHandler(final BillingService service) {
		return service.handler;
	}

	public static LinkedList getPendingRequests() {
		return BillingService.pendingRequests;
	}

	public static BillingServiceInterface getMarketService() {
		return BillingService.marketService;
	}

	public static HashMap getRequestsById() {
		return BillingService.requestsById;
	}

	private boolean bindToMarket() {
		try {
			// Flag 1 is Context.BIND_AUTO_CREATE; true only means binding started, and the binder
			// arrives later in onServiceConnected.
			return this.bindService(
					new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
					this,
					1);
		}
		catch (SecurityException ex) {
			// A refused bind reports false and leaves the requests queued.
			return false;
		}
	}

	// Runs queued requests; binds again if one could not run, otherwise stops once all are done.
	private void runPendingRequests() {
		BillingRequest billingRequest;
		// max keeps the highest getRequestType() among requests that ran and is passed to
		// stopSelf. For example, if types 2 then 4 run and the queue empties, stopSelf(4) is
		// called. If nothing ran, max stays -1 and stopSelf is skipped.
		int max = -1;
		// Peeks, and removes only after success, so a request whose execute() fails stays at the
		// head for the next bind.
		while ((billingRequest = (BillingRequest)BillingService.pendingRequests.peek()) != null) {
			if (!billingRequest.execute()) {
				break;
			}
			BillingService.pendingRequests.remove();
			if (max < billingRequest.getRequestType()) {
				max = billingRequest.getRequestType();
			}
		}
		// Non-null means the loop stopped on a failed request, so a new bind brings
		// onServiceConnected back to this method.
		if (billingRequest != null) {
			this.bindToMarket();
		}
		else if (max >= 0) {
			this.stopSelf(max);
		}
	}

	/**
	 * The signed data is stored before parsing. Only when the parser returns ids are they
	 * confirmed and the row keyed by s deleted.
	 */
	public void handlePurchaseState(final int n, final String s, final String s2) {
		PurchaseStateDatabase.insertPurchase(this, n, s, s2);
		if (BillingService.purchaseObserver != null) {
			final String[] fields = BillingService.purchaseObserver.parseFields(n, s, s2);
			if (fields != null && fields.length != 0) {
				this.confirmNotifications(n, fields);
				PurchaseStateDatabase.deletePurchase(this, s);
			}
		}
	}

	/**
	 * attachBaseContext gives this Service the Context that bindService and the database calls
	 * use.
	 */
	public void initialize(final Context base, final Handler handler, final PurchaseDataParser observer) {
		BillingService.purchaseObserver = observer;
		BillingService.packageName = base.getPackageName();
		this.handler = handler;
		this.attachBaseContext(base);
	}

	public void handleCommand(final Intent intent, final int n) {
		final String action = intent.getAction();
		if (new StringBuilder(String.valueOf(currentPackageName())).append(".CONFIRM_NOTIFICATION").toString().equals(action)) {
			this.confirmNotifications(n, intent.getStringArrayExtra("notification_id"));
		}
		else if (new StringBuilder(String.valueOf(currentPackageName())).append(".GET_PURCHASE_INFORMATION").toString().equals(action)) {
			this.requestPurchaseInformation(n, new String[] { intent.getStringExtra("notification_id") } );
		}
		else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
			this.handlePurchaseState(n, intent.getStringExtra("inapp_signed_data"), intent.getStringExtra("inapp_signature"));
		}
		else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
			// Missing extras fall back to id -1 and to RESULT_ERROR.
			this.completeRequest(intent.getLongExtra("request_id", -1L), Consts.ResponseCode.fromOrdinal(intent.getIntExtra("response_code", Consts.ResponseCode.RESULT_ERROR.ordinal())));
		}
	}

	public boolean requestPurchaseInformation(final int n, final String[] array) {
		return new PurchaseInformationRequest(this, n, array, null).enqueue();
	}

	public boolean requestPurchase(final String s, final String s2, final String s3) {
		return new PurchaseInfo(this, s, s2, s3, null).enqueue();
	}

	public boolean isBillingSupported() {
		return new CheckSupportedRequest(this, null).enqueue();
	}

	public boolean confirmNotifications(final int n, final String[] array) {
		return new ConfirmNotificationsRequest(this, n, array, null).enqueue();
	}

	public void shutdown() {
		try {
			// Throws IllegalArgumentException when nothing is bound; it is ignored so shutdown can
			// be called at any time.
			this.unbindService(this);
		}
		catch (IllegalArgumentException ex) {}
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}

	@Override
	public void onServiceConnected(final ComponentName componentName, final IBinder binder) {
		BillingService.marketService = BillingServiceStub.asInterface(binder);
		this.runPendingRequests();
	}

	@Override
	public void onServiceDisconnected(final ComponentName componentName) {
		BillingService.marketService = null;
	}

	@Override
	public void onStart(final Intent intent, final int n) {
		if (intent != null) {
			this.handleCommand(intent, n);
		}
	}

	public void start() {
		if (this.runningCount <= 0) {
			// handler is null until initialize runs, so start must follow it.
			this.handler.post(new BillingRetryTask(this, this));
		}
	}
}
