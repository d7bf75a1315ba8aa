/*
 * Base class for requests to the billing binder service, whose connection BillingService holds
 * statically. Callers use enqueue: execute sends the request at once when a service is set.
 * Otherwise the service is bound and the request is added to BillingService's pending list.
 * Subclasses build the call in send, starting from makeRequestBundle, and return an id that
 * execute records in BillingService's id map.
 */
package unnamed;

import android.os.Bundle;
import android.os.RemoteException;

import com.galnenia.ASPurchase.BillingService;
import com.galnenia.ASPurchase.Consts.ResponseCode;

public abstract class BillingRequest {
    private final int requestType;
    final BillingService service;
    protected long requestId;

    public BillingRequest(BillingService service, int requestType) {
        this.service = service;
        this.requestType = requestType;
    }

    protected abstract long send() throws RemoteException;

    public int getRequestType() {
        return requestType;
    }

    public void onResponseCode(ResponseCode code) {
        // By default, do nothing
    }

    protected void onRemoteResult(String action, Bundle result) {
    }

    protected Bundle makeRequestBundle(String request) {
        Bundle bundle = new Bundle();
        bundle.putString("BILLING_REQUEST", request);
        bundle.putInt("API_VERSION", 2);
        bundle.putString("PACKAGE_NAME", this.service.getPackageName());
        return bundle;
    }

    /**
     * Clears the shared service reference after a failed remote call, so the next execute returns
     * false and enqueue binds again.
     */
    protected void handleRemoteError(RemoteException remoteException) {
        BillingService.setMarketService((BillingServiceInterface) null);
    }

    public boolean enqueue() {
        boolean result;
        if (!execute()) {
            // If binding fails, false is returned and the request is not queued.
            result = BillingService.bindMarketService(this.service);
            if (result) {
                BillingService.getPendingRequests().add(this);
            }
        } else {
            result = true;
        }
        return result;
    }

    public boolean execute() {
        boolean result = false;
        if (BillingService.getMarketService() == null) {
            result = false;
        } else {
            try {
                this.requestId = this.send();
                // Only non-negative ids go into the id map; a negative id is sent but not
                // registered.
                if (0 <= this.requestId) {
                    BillingService.getRequestsById().put(this.requestId, this);
                }
                result = true;
            } catch (RemoteException remoteException) {
                this.handleRemoteError(remoteException);
            }
        }
        return result;
    }
}
