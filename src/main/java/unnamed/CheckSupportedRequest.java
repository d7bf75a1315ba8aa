/*
 * Asks the billing service whether item type "subs" is supported. The answer comes back
 * synchronously and is reported to PurchaseObservers while send runs.
 */
package unnamed;

import android.os.Bundle;
import android.os.RemoteException;

import com.galnenia.ASPurchase.BillingService;
import com.galnenia.ASPurchase.Consts;
import com.galnenia.ASPurchase.Consts.ResponseCode;

public class CheckSupportedRequest extends BillingRequest {
    final BillingService billingService;

    /**
     * The request type is fixed at -1; the public constructor ignores its second argument and
     * delegates here.
     */
    private CheckSupportedRequest(BillingService service) {
        super(service, -1);
        billingService = service;
    }

    public CheckSupportedRequest(BillingService service, CheckSupportedRequest other) {
        this(service);
    }

    @Override
    protected long send() throws RemoteException {
        Bundle request = makeRequestBundle("CHECK_BILLING_SUPPORTED");
        request.putString("ITEM_TYPE", "subs");
        Bundle response = BillingService.getMarketService().sendRequest(request);
        // The int response code is compared with the position of RESULT_OK in the ResponseCode
        // enum, so the enum order must match the service's numbering.
        PurchaseObservers.notifyBillingSupported(response.getInt("RESPONSE_CODE") == ResponseCode.RESULT_OK.ordinal());
        // Returns NO_REQUEST_ID instead of an id, because the result has already been delivered.
        return Consts.NO_REQUEST_ID;
    }
}
