package unnamed;

import android.os.Bundle;
import android.os.RemoteException;

import com.galnenia.ASPurchase.BillingService;
import com.galnenia.ASPurchase.Consts;

/**
 * Tells the market that the given notifications were handled, so it stops sending them.
 */
public class ConfirmNotificationsRequest extends BillingRequest {
    private final String[] notifyIds;

    private ConfirmNotificationsRequest(BillingService service, int startId, String[] notifyIds) {
        super(service, startId);
        this.notifyIds = notifyIds;
    }

    /**
     * The last argument is ignored.
     */
    public ConfirmNotificationsRequest(BillingService service, int startId, String[] notifyIds, ConfirmNotificationsRequest other) {
        this(service, startId, notifyIds);
    }

    @Override
    protected long send() throws RemoteException {
        Bundle request = makeRequestBundle("CONFIRM_NOTIFICATIONS");
        request.putStringArray("NOTIFY_IDS", notifyIds);
        Bundle response = BillingService.getMarketService().sendRequest(request);
        return response.getLong("REQUEST_ID", Consts.NO_REQUEST_ID);
    }
}
