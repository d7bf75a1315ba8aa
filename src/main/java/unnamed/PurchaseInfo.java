package unnamed;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import com.galnenia.ASPurchase.BillingService;
import com.galnenia.ASPurchase.Consts;
import com.galnenia.ASPurchase.Consts.ResponseCode;

/**
 * A purchase request for one product. The market answers with an intent that shows its purchase
 * screen; the result comes later as a response code for this request.
 */
public class PurchaseInfo extends BillingRequest {
    public final String productId;
    public final String itemType;
    public final String developerPayload;

    private PurchaseInfo(BillingService service, String productId, String itemType, String developerPayload) {
        super(service, -1);
        this.productId = productId;
        this.itemType = itemType;
        this.developerPayload = developerPayload;
    }

    /**
     * The last argument is ignored.
     */
    public PurchaseInfo(BillingService service, String productId, String itemType, String developerPayload, PurchaseInfo other) {
        this(service, productId, itemType, developerPayload);
    }

    @Override
    protected long send() throws RemoteException {
        Bundle request = makeRequestBundle("REQUEST_PURCHASE");
        request.putString("ITEM_ID", productId);
        request.putString("ITEM_TYPE", itemType);
        if (developerPayload != null) {
            request.putString("DEVELOPER_PAYLOAD", developerPayload);
        }
        Bundle response = BillingService.getMarketService().sendRequest(request);
        // Without a purchase intent there is nothing to show and no response will follow.
        PendingIntent pendingIntent = response.getParcelable("PURCHASE_INTENT");
        if (pendingIntent == null) {
            return Consts.NO_REQUEST_ID;
        }
        PurchaseObservers.startIntent(pendingIntent, new Intent());
        return response.getLong("REQUEST_ID", Consts.NO_REQUEST_ID);
    }

    @Override
    public void onResponseCode(ResponseCode code) {
        PurchaseObservers.postResult(this.service, this, code);
    }
}
