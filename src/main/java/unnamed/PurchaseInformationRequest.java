package unnamed;

import android.os.Bundle;
import android.os.RemoteException;

import com.galnenia.ASPurchase.BillingService;
import com.galnenia.ASPurchase.Consts;

/**
 * Asks the market for the purchase state behind the given notification ids. The state arrives
 * later as a PURCHASE_STATE_CHANGED broadcast, signed with the nonce sent here.
 */
public class PurchaseInformationRequest extends BillingRequest {
    private final String[] notifyIds;
    private long nonce;

    private PurchaseInformationRequest(BillingService service, int startId, String[] notifyIds) {
        super(service, startId);
        this.notifyIds = notifyIds;
    }

    /**
     * The last argument is ignored.
     */
    public PurchaseInformationRequest(BillingService service, int startId, String[] notifyIds, PurchaseInformationRequest other) {
        this(service, startId, notifyIds);
    }

    @Override
    protected long send() throws RemoteException {
        nonce = BillingService.nextNonce();
        Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION");
        request.putLong("NONCE", nonce);
        request.putStringArray("NOTIFY_IDS", notifyIds);
        Bundle response = BillingService.getMarketService().sendRequest(request);
        return response.getLong("REQUEST_ID", Consts.NO_REQUEST_ID);
    }
}
