/*
 * Reads the stored alert type from default shared preferences through PrefsHelper, returning 0
 * when there is no context or no value.
 */
package unnamed;

import android.content.Context;

public class AlertTypeStore {

    private PrefsHelper prefHelper;

    public AlertTypeStore() {
        prefHelper = new PrefsHelper();
    }

    protected int getAlertType(Context context) {
        int alertType = 0;

        if (context != null) {
            // preference type 3 is int
            Integer alertTypeValue = (Integer) prefHelper.readPref("EqsAlertType",
                    context, 3);
            if (alertTypeValue != null) {
                alertType = alertTypeValue.intValue();
                // -1 is what readPref returns for an absent int key, so the first read stores 0
                // and later reads find 0 directly.
                if (alertType == -1) {
                    alertType = 0;

                    if (context != null) {
                        prefHelper.writePref("EqsAlertType", Integer.valueOf(0), context,
                                3);
                    }
                }
            }
        }

        return alertType;
    }

}
