// Stand-in for the market application's billing service, the binder that BillingService binds
// with "com.android.vending.billing.MarketBillingService.BIND": the market can't be had here.
// It speaks the protocol of BillingServiceStub/BillingServiceProxy and answers every purchase
// unpaid: no purchase screen, the user's cancel as the response code. Only a test's own call
// (answerPaid) makes it answer a purchase as paid.
package standin;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.galnenia.ASPurchase.Consts;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import unnamed.BillingServiceStub;

public class MarketBillingService extends BillingServiceStub {
	private static boolean paid;
	private final Context context;
	private long lastRequestId;

	public MarketBillingService(Context context) {
		this.context = context;
	}

	/** For tests only: from now on a purchase is answered as the market answers one the user paid. */
	public static void answerPaid() {
		paid = true;
	}

	@Override
	public Bundle sendRequest(Bundle request) {
		String kind = request.getString("BILLING_REQUEST");
		Bundle response = new Bundle();
		if ("REQUEST_PURCHASE".equals(kind) && paid) {
			response.putInt("RESPONSE_CODE", Consts.ResponseCode.RESULT_OK.ordinal());
			response.putParcelable("PURCHASE_INTENT", PendingIntent.getActivity(context, 0,
					new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending"), PendingIntent.FLAG_IMMUTABLE));
			response.putLong("REQUEST_ID", ++lastRequestId);
			pay(request, lastRequestId);
		} else if ("REQUEST_PURCHASE".equals(kind)) {
			response.putInt("RESPONSE_CODE", Consts.ResponseCode.RESULT_USER_CANCELED.ordinal());
		} else if ("CHECK_BILLING_SUPPORTED".equals(kind)) {
			response.putInt("RESPONSE_CODE", Consts.ResponseCode.RESULT_OK.ordinal());
		} else if ("GET_PURCHASE_INFORMATION".equals(kind) || "CONFIRM_NOTIFICATIONS".equals(kind)) {
			response.putInt("RESPONSE_CODE", Consts.ResponseCode.RESULT_OK.ordinal());
			response.putLong("REQUEST_ID", ++lastRequestId);
		} else {
			response.putInt("RESPONSE_CODE", Consts.ResponseCode.RESULT_DEVELOPER_ERROR.ordinal());
		}
		String[] ids = request.getStringArray("NOTIFY_IDS");
		System.out.println("[market] " + kind + " " + request.getString("ITEM_ID", "") + (ids == null ? "" : String.join(",", ids))
				+ " -> RESPONSE_CODE " + Consts.ResponseCode.fromOrdinal(response.getInt("RESPONSE_CODE")));
		return response;
	}

	/**
	 * The user paid: the market tells the app's billing service the request's outcome, then the new
	 * purchase state, signed (here: the data's SHA-256, which the coinRegister stand-in checks).
	 */
	private void pay(Bundle request, long requestId) {
		String app = request.getString("PACKAGE_NAME");
		String signedData = "{\"nonce\":" + requestId + ",\"orders\":[{\"notificationId\":\"n" + requestId + "\",\"orderId\":\"" + requestId
				+ "\",\"packageName\":\"" + app + "\",\"productId\":\"" + request.getString("ITEM_ID") + "\",\"purchaseTime\":"
				+ System.currentTimeMillis() + ",\"purchaseState\":0}]}";
		String billing = "com.galnenia.ASPurchase.BillingService";
		context.startService(new Intent("com.android.vending.billing.RESPONSE_CODE").setClassName(app, billing)
				.putExtra("request_id", requestId).putExtra("response_code", Consts.ResponseCode.RESULT_OK.ordinal()));
		context.startService(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED").setClassName(app, billing)
				.putExtra("inapp_signed_data", signedData).putExtra("inapp_signature", sign(signedData)));
	}

	static String sign(String data) {
		try {
			return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public android.os.IBinder asBinder() {
		return this;
	}
}
