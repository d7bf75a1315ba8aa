// Stand-in for the market application's billing service, the binder that BillingService binds
// with "com.android.vending.billing.MarketBillingService.BIND": the market can't be had here.
// It speaks the protocol of BillingServiceStub/BillingServiceProxy and answers every purchase
// unpaid: no purchase screen, the user's cancel as the response code.
package standin;

import android.os.Bundle;

import com.galnenia.ASPurchase.Consts;

import unnamed.BillingServiceStub;

public class MarketBillingService extends BillingServiceStub {
	private long lastRequestId;

	@Override
	public Bundle sendRequest(Bundle request) {
		String kind = request.getString("BILLING_REQUEST");
		Bundle response = new Bundle();
		if ("REQUEST_PURCHASE".equals(kind)) {
			response.putInt("RESPONSE_CODE", Consts.ResponseCode.RESULT_USER_CANCELED.ordinal());
		} else if ("CHECK_BILLING_SUPPORTED".equals(kind)) {
			response.putInt("RESPONSE_CODE", Consts.ResponseCode.RESULT_OK.ordinal());
		} else if ("GET_PURCHASE_INFORMATION".equals(kind) || "CONFIRM_NOTIFICATIONS".equals(kind)) {
			response.putInt("RESPONSE_CODE", Consts.ResponseCode.RESULT_OK.ordinal());
			response.putLong("REQUEST_ID", ++lastRequestId);
		} else {
			response.putInt("RESPONSE_CODE", Consts.ResponseCode.RESULT_DEVELOPER_ERROR.ordinal());
		}
		System.out.println("[market] " + kind + " " + request.getString("ITEM_ID", "") + " -> RESPONSE_CODE "
				+ Consts.ResponseCode.fromOrdinal(response.getInt("RESPONSE_CODE")));
		return response;
	}

	@Override
	public android.os.IBinder asBinder() {
		return this;
	}
}
