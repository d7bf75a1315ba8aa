/*
 * Background task base that builds report request URLs and sends them by HTTP GET, together with
 * requests saved by earlier failed runs. doInBackground calls sendRequests, which subclasses
 * override; they build a request with buildRequestParams and pass it to sendParams. sendParams
 * combines the extraParams map, the requests loaded from RequestLogStore and the new request into
 * one ordered list for sendAll. The constructor creates the config, device id, request log and
 * user agent that all these steps share, and onPostExecute passes the result to handleResult,
 * which only logs it in development mode.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class BaseReportTask extends AsyncTask {
    protected HashMap params;
    protected int requestType;

    protected Context context;

    protected AppConfig appConfig;
    protected DeviceIdProvider idStore;
    protected RequestLogStore requestLog;

    protected String userAgent;

    public BaseReportTask(Context context, HashMap params, int requestType) {
        this.context = context;
        this.params = params;
        this.requestType = requestType;

        appConfig = new AppConfig(this.context);
        idStore = new DeviceIdProvider(this.context);
        requestLog = new RequestLogStore(this.context);
        userAgent = HttpUtil.getUserAgent(this.context);
    }

    protected String sendRequests(Void... params) {
        return "result";
    }
    /**
     * Returns a two-entry map: the full URL under stat key 90 and the given time under stat key
     * 91. The caller's params are copied first, so the device id, site id and param 15 put after
     * them replace any same-named keys.
     */
    protected HashMap buildRequestParams(long currentTime) {
        HashMap postParams = new HashMap();

        postParams.putAll(this.params);

        postParams.put(ParamKeys.getParamName(13), idStore.getHashedDeviceId());
        postParams.put(ParamKeys.getParamName(11), appConfig.getSiteId());
        postParams.put(ParamKeys.getParamName(15), 0);

        HashMap requestParams = new HashMap();
        String url = UrlBuilder.buildUrl(appConfig.getScheme(), appConfig.getDomain(), ParamKeys.getAdPath(requestType), UrlBuilder.toQueryString(postParams));
        requestParams.put(ParamKeys.getStatKey(90), url);
        requestParams.put(ParamKeys.getStatKey(91), currentTime);
        return requestParams;
    }

    protected void handleResult(String result) {
        logDebug(result);
    }

    protected void sendParams(HashMap postParams) {
        sendAll(postParams, extraParams());
    }

    protected void sendAll(HashMap postParams, HashMap extraParams) {
        HttpResponse response;
        DefaultHttpClient client = HttpUtil.createHttpClient(userAgent);
        ArrayList allRequests = new ArrayList();

        ArrayList savedRequests = requestLog.loadRequests();
        // size() > 1 skips empty maps and maps with a single entry, so a request needs more than
        // one key to be queued.
        if (extraParams.size() > 1) {
            allRequests.add(extraParams);
        }

        // Saved requests get their stored time put into the URL by QueryPatterns.replaceTime; the
        // map itself is updated, so a later save keeps the rewritten URL.
        if (savedRequests.size() > 0) {
            for (Object savedRequestParams : savedRequests) {
                HashMap hashMapRequest = (HashMap)savedRequestParams;
                String formattedUrl = QueryPatterns.replaceTime(
                        hashMapRequest.get(ParamKeys.getStatKey(90)).toString(),
                        hashMapRequest.get(ParamKeys.getStatKey(91)).toString());
                hashMapRequest.put(ParamKeys.getStatKey(90), formattedUrl);
                allRequests.add(hashMapRequest);
            }
        }

        if (postParams.size() > 1) {
            allRequests.add(postParams);
        }

        // Send order is extra request first, then saved requests, then the new one, which keeps
        // the sent items at the front of the list.
        if (allRequests.size() > 0) {
            int i = 0;
            for (Object requestParams : allRequests) {
                HashMap hashMapRequest = (HashMap)requestParams;
                // Outside production mode nothing is sent; the URL is only logged, and the log is
                // still cleared at the end.
                if (ParamKeys.isProductionMode(appConfig.getMode())) {

                    try {
                        String url = hashMapRequest.get(ParamKeys.getStatKey(90)).toString();
                        if (url.contains(QueryPatterns.getPlaceholderPattern())) {

                            // A URL containing the placeholder pattern gets the hashed device id
                            // put in; when that id equals "%s" the request counts as failed.
                            if (idStore.getHashedDeviceId().equals("%s"))
                            {
                                throw new Exception();

                            }
                            url = QueryPatterns.replacePlaceholder(url, idStore.getHashedDeviceId());
                        }
                        response = client.execute(new HttpGet(url));
                        if (HttpUtil.isSuccessful(response)) {
                            // i counts successful sends, which are always the leading items of
                            // allRequests; a one-second pause follows each one.
                            i++;
                            SystemClock.sleep(1000);
                        } else {
                            throw new Exception();
                        }
                    } catch (Exception e) {
                        // drop the requests already sent and keep the rest for a later attempt
                        for (int j = 0; j < i; j++) {
                            allRequests.remove(0);
                        }
                        // Any failure, including a non-success status, ends the run: the failed
                        // request and all after it go to saveRequests, and the log is not cleared.
                        requestLog.saveRequests(allRequests);
                        return;
                    }

                } else {
                    logDebug("Request Url: " + hashMapRequest.get(ParamKeys.getStatKey(90)));
                }
            }
            Log.i("adc", String.format("sent %d request", i));
            // Reached only when every request went out or nothing was sent because the mode is not
            // production.
            requestLog.clear();
        }

    }

    protected void logDebug(String s) {
        if (ParamKeys.isDevelopmentMode(appConfig.getMode())) {
            Log.i("adc", s);
        }
    }

    protected HashMap extraParams() {
        return new HashMap();
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return sendRequests((Void[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        handleResult((String) result);
    }
}
