package unnamed;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.galnenia.ASPurchase.Consts.ResponseCode;

/**
 * Holds one static observer. Every call does nothing while no observer is set.
 */
public class PurchaseObservers {
    private static PurchaseObserverBase launcher;

    public static void startIntent(PendingIntent pendingIntent, Intent intent) {
        if (launcher != null) {
            launcher.launchIntent(pendingIntent, intent);
        }
    }

    /**
     * context is not used. The result goes only to the current observer.
     */
    public static void postResult(Context context, PurchaseInfo info, ResponseCode code) {
        if (launcher != null) {
            launcher.onPurchaseResult(info, code);
        }
    }

    public static synchronized void register(PurchaseObserverBase value) {
        launcher = value;
    }

    public static void notifyBillingSupported(boolean supported) {
        if (launcher != null) {
            launcher.onBillingSupported(supported);
        }
    }
}
