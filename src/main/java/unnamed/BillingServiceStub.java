/*
 * Server-side binder glue for the billing interface. asInterface picks a local or proxy
 * implementation, and onTransact unmarshals incoming calls and passes them to sendRequest.
 */
package unnamed;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class BillingServiceStub extends Binder implements BillingServiceInterface {
    public static BillingServiceInterface asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }
        // A binder in the same process returns its own object. Otherwise, or when that object
        // lacks this interface, calls go through a BillingServiceProxy.
        IInterface iface = binder.queryLocalInterface("com.android.vending.billing.IMarketBillingService");
        if ((iface == null) || !(iface instanceof BillingServiceInterface)) {
            return new BillingServiceProxy(binder);
        }
        return (BillingServiceInterface) iface;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws android.os.RemoteException {
        switch (code) {
            case INTERFACE_TRANSACTION: {
                reply.writeString("com.android.vending.billing.IMarketBillingService");
                return true;
            }
            // In both directions the parcel holds an int flag followed by the Bundle, with 0
            // meaning null. Flag 1 passed to writeToParcel is PARCELABLE_WRITE_RETURN_VALUE.
            case FIRST_CALL_TRANSACTION: {
                data.enforceInterface("com.android.vending.billing.IMarketBillingService");
                Bundle request = null;
                if (data.readInt() != 0) {
                    request = Bundle.CREATOR.createFromParcel(data);
                }
                Bundle result = sendRequest(request);
                reply.writeNoException();
                if (result != null) {
                    reply.writeInt(1);
                    result.writeToParcel(reply, 1);
                } else {
                    reply.writeInt(0);
                }
                return true;
            }
        }
        // Other codes go to Binder's own handling.
        return super.onTransact(code, data, reply, flags);
    }
}
