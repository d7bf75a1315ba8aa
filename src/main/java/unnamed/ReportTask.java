/*
 * Report task for request type 4 that sends one new request only when RequestLogStore holds no
 * saved log; otherwise it sends nothing and returns "nothing to do".
 */
package unnamed;

import android.content.Context;

import java.util.HashMap;

public class ReportTask extends BaseReportTask {

    public ReportTask(Context context, HashMap params) {
        super(context, params, 4);
    }

    @Override
    protected String sendRequests(Void... params) {
        String result = "nothing to do";
        if (requestLog.hasLog() == false) {
            sendParams(buildPostParams());
            result = "request finished";
        }
        return result;
    }

    protected HashMap buildPostParams() {
        // The base fields are added to this.params itself, so they stay in it after the call.
        this.params.putAll(buildBaseParams());
        HashMap result = buildRequestParams(TimeUtil.nowMillis());
        // Stat key 10 is added after the URL is built, so it is a map entry and not part of the
        // query.
        result.put(ParamKeys.getStatKey(10), 1);
        return result;
    }

    protected HashMap buildBaseParams() {
        HashMap result = new HashMap();
        result.put(ParamKeys.getParamName(10), 1);
        // Install course is sent only when non-empty, and install price only when it is not -1.
        if (appConfig.getInstallCourse().equals("") == false) {
            result.put(ParamKeys.getParamName(23), appConfig.getInstallCourse());
        }
        if (appConfig.getInstallPrice() != -1) {
            result.put(ParamKeys.getParamName(24), appConfig.getInstallPrice());
        }
        return result;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return sendRequests((Void[]) params);
    }

}
