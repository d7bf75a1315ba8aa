/*
 * Binder interface with a single call that takes a request Bundle and returns a reply Bundle.
 */
package unnamed;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

public interface BillingServiceInterface extends IInterface {
    Bundle sendRequest(Bundle data) throws RemoteException;
}
