/*
 * Builds a query string of device, app and user fields, used both to get a user id from a remote
 * JSON service and to send events. getUid returns a cached or stored id and fetches and saves a
 * new one when none is stored. The send methods collect key/value pairs into a builder; sendQuery
 * stores it with the issue type and starts an AdLoadTask with this object, and buildQueryString
 * appends the standard fields to that stored builder.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class UidReporter {
    Activity activity;

    int count = 0;

    private String appKey;

    /**
     * Set on every buildQueryString call from UserIdStore; getUid returns it when non-empty.
     */
    private String cachedUid;

    /**
     * Sent as x1; set by sendQuery, or to "issueID" by getUid.
     */
    private String issueType;

    /**
     * Shared by the send methods and buildQueryString, and created on demand when null.
     */
    private StringBuilder queryBuilder;

    public UidReporter(Activity activity, String appKey) {
        this.activity = activity;
        if (activity != null) {
            this.context = activity.getApplicationContext();
        }
        this.appKey = appKey;
    }

    public UidReporter(Context context, String appKey) {
        this.context = context;
        this.appKey = appKey;
    }

    /**
     * Set by either constructor; the Activity constructor uses the application context and leaves
     * it null for a null activity.
     */
    Context context;

    final String buildQueryString() throws IOException {
        String alertType;
        String modelName;
        String sdkVersion;
        String unixTime;
        AppVersionInfo appVersionInfo = new AppVersionInfo();
        UserIdStore uidStore = new UserIdStore();
        AlertTypeStore alertTypeStore = new AlertTypeStore();
        // An existing builder is reused, so a second buildQueryString call on the same builder
        // appends every field again.
        if (queryBuilder == null) {
            queryBuilder = new StringBuilder();
        }
        cachedUid = uidStore.readUserId(context);
        modelName = Build.MODEL;
        String[] versionInfo = appVersionInfo.getVersionInfo(context);
        String appVersionName = null;
        String appPackageName = null;
        if (versionInfo != null) {
            appVersionName = versionInfo[0];
            appPackageName = versionInfo[1];
        }
        String language = Locale.getDefault().toString();
        sdkVersion = Build.VERSION.SDK;
        // Seconds since the epoch, truncated to int.
        unixTime = (int) (System.currentTimeMillis() / 1000L) + "";
        alertType = alertTypeStore.getAlertType(context) + "";

        // Only the model and version name are URL-encoded; the package, language and pairs added
        // by the send methods go in as they are.
        if (modelName != null) {
            modelName = URLEncoder.encode(modelName, "UTF-8");
        }
        if (appVersionName != null) {
            appVersionName = URLEncoder.encode(appVersionName, "UTF-8");
        }

        // appendParam skips null or empty values, so absent fields leave no key; with no stored
        // uid and an empty builder the string starts with a1=.
        appendParam("f1", cachedUid, queryBuilder);
        appendParam("a1", appKey, queryBuilder);
        appendParam("x1", issueType, queryBuilder);
        appendParam("h1", modelName, queryBuilder);
        appendParam("l1", appVersionName, queryBuilder);
        appendParam("o1", appPackageName, queryBuilder);
        appendParam("j1", language, queryBuilder);
        appendParam("z1", sdkVersion, queryBuilder);
        appendParam("s1", unixTime, queryBuilder);
        appendParam("v1", "15", queryBuilder);
        appendParam("d1", "1", queryBuilder);
        appendParam("t1", alertType, queryBuilder);
        appendParam("xx", "1", queryBuilder);
        return queryBuilder.toString();

    }

    private static void appendParam(String paramName, String paramValue, StringBuilder sb) {
        if ((paramValue != null) && (paramValue.length() > 0)) {
            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append(paramName).append("=").append(paramValue);
        }
    }

    /**
     * Sends nothing when the app key or issue type is empty or the builder is null.
     */
    private void sendQuery(String issueTypeValue, StringBuilder builder) {
        if ((appKey == null) || (appKey.length() == 0)) {
            return;
        }

        if ((issueTypeValue == null) || (issueTypeValue.length() == 0)) {
            return;
        }

        if (builder == null) {
            return;
        }

        this.issueType = issueTypeValue;
        this.queryBuilder = builder;

        AdLoadTask adTask = new AdLoadTask(this);
        adTask.execute(new Void[0]);

    }

    public String getUid(Activity activity) {
        return activity == null ? null : getUid(activity.getApplicationContext());
    }

    public String getUid(Context context) {
        String uid = null;

        if (context == null) {
            return uid;
        }

        // The cache is filled only by buildQueryString, so a first call reads UserIdStore
        // directly.
        if ((cachedUid != null) && (cachedUid.length() > 0)) {
            return cachedUid;
        }

        UserIdStore uidStore = new UserIdStore();
        try {
            uid = uidStore.readUserId(context);
            // With no stored uid the issue type becomes "issueID", the query is appended to the
            // shared builder and sent to the uid service, and a SAVE_UID in the reply is saved and
            // returned.
            if ((uid == null) || (uid.length() == 0)) {
                issueType = "issueID";
                AdRequester fetcher = new AdRequester();
                JSONObject json = fetcher.fetchJson("https://uid-service.example/?"
                        + buildQueryString());
                if (json.has("SAVE_UID")) {
                    uid = json.getString("SAVE_UID");
                    uidStore.saveUserId(uid, context);
                }
            }
        } catch (Exception ex) {
            // a failed lookup leaves the uid empty
        }

        // For a non-null context the result is never null; a failed lookup gives an empty string.
        if (uid == null) {
            uid = "";
        }

        return uid;

    }

    public void sendUrl(String issueTypeValue) {
        sendQuery(issueTypeValue, new StringBuilder());
    }

    /**
     * Only pairs starting with "k=" or "v=" are kept, renamed k1 and p1 in order; for example
     * "k=a&x=1&v=b" gives "k1=a&p1=b".
     */
    public void sendQueryString(String issueTypeValue, String url) {
        StringBuilder builder = new StringBuilder();

        if ((url != null) && (url.length() > 0)) {
            String[] pairs = url.split("&");
            if (pairs != null) {
                for (int i = 0; i < pairs.length; i++) {
                    String pair = pairs[i];
                    if (pair.startsWith("k=")) {
                        pair = pair.substring(2);
                        appendParam("k1", pair, builder);
                    } else if (pair.startsWith("v=")) {
                        pair = pair.substring(2);
                        appendParam("p1", pair, builder);
                    }
                }
            }
        }

        sendQuery(issueTypeValue, builder);

    }

    /**
     * Each entry adds k1 then p1 in the map's iteration order; String.valueOf turns a null key or
     * value into "null".
     */
    public void sendMap(String issueTypeValue, Map map) {
        StringBuilder builder = new StringBuilder();

        if ((map != null) && (!map.isEmpty())) {
            Iterator iterator = map.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry row = (Map.Entry) iterator.next();
                String mapKey = String.valueOf(row.getKey());
                appendParam("k1", mapKey, builder);
                String mapValue = String.valueOf(row.getValue());
                appendParam("p1", mapValue, builder);
            }
        }

        sendQuery(issueTypeValue, builder);
    }
}
