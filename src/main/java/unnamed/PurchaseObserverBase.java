/*
 * Base for purchase observers tied to an Activity and a Handler; subclasses receive purchase
 * results and billing-support answers. The constructor looks up the activity's startIntentSender
 * by reflection, once. launchIntent uses that method when it was found, so the intent starts from
 * the activity, and falls back to PendingIntent.send otherwise.
 */
package unnamed;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;

import com.galnenia.ASPurchase.Consts.ResponseCode;

import java.lang.reflect.Method;

public abstract class PurchaseObserverBase {
    /**
     * Matches startIntentSender(IntentSender, Intent, int flagsMask, int flagsValues, int
     * extraFlags).
     */
    private static final Class[] intentSenderParamTypes = {IntentSender.class, Intent.class, int.class, int.class, int.class};
    private final Activity activity;
    private final Handler handler;
    private Method startIntentSenderMethod;
    /**
     * One array reused by every launch, with all five slots overwritten each time.
     */
    private Object[] startArgs = new Object[5];

    public PurchaseObserverBase(Activity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
        findStartIntentSender();
    }

    private void findStartIntentSender() {
        {
            // A missing or inaccessible method leaves the field null, which makes launchIntent use
            // PendingIntent.send instead.
            try {
                startIntentSenderMethod = this.activity.getClass().getMethod("startIntentSender", intentSenderParamTypes);
            } catch (SecurityException e) {
                startIntentSenderMethod = null;
            } catch (NoSuchMethodException e) {
                startIntentSenderMethod = null;
            }
        }
    }

    void launchIntent(PendingIntent pendingIntent, Intent intent) {
        if (startIntentSenderMethod != null) {
            try {
                startArgs[0] = pendingIntent.getIntentSender();
                startArgs[1] = intent;
                // The flags mask, flag values and extra flags are all 0, so no intent flags
                // change.
                startArgs[2] = Integer.valueOf(0);
                startArgs[3] = Integer.valueOf(0);
                startArgs[4] = Integer.valueOf(0);
                // Any failure of the reflective call is swallowed, so a failed launch reports
                // nothing to the caller.
                startIntentSenderMethod.invoke(activity, startArgs);
            } catch (Exception e) {
            }

        } else {
            try {
                // Fills in the intent and sends it with the activity as context; a cancelled
                // pending intent is ignored.
                pendingIntent.send(activity, 0, intent);
            } catch (PendingIntent.CanceledException e) {
            }

        }
    }

    public abstract void onPurchaseResult(PurchaseInfo info, ResponseCode code);

    public abstract void onBillingSupported(boolean supported);
}
