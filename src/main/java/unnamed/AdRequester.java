package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdRequester {
    protected JSONObject fetchJson(String targetUrl) throws IOException {
        return requestJson(0, targetUrl, null);
    }

    protected JSONObject requestJson(int mode, String url, List data) throws IOException {
        final HttpResponse response = executeRequest(mode, url, data);
        if (response != null) {
            final int statusCode = response.getStatusLine().getStatusCode();
            switch (statusCode) {
                case 200:
                    String jsonString = EntityUtils.toString(response.getEntity());
                    try {
                        return new JSONObject(jsonString);
                    } catch (JSONException e) {
                    }
                    break;
                default:
                    break;
            }
        }
        return null;
    }

    protected Bitmap downloadBitmap(String adUrl) throws IOException {
        Bitmap bitmap = null;
        if (adUrl != null) {
            InputStream in = null;
            try {
                URL url = new URL(adUrl);
                in = url.openStream();
                bitmap = BitmapFactory.decodeStream(in);
            } finally {
                if (in != null) in.close();
            }
        }
        return bitmap;
    }

    protected String getHeaderValue(int mode, String targetUrl, String headerName) throws IOException {
        String headerValue = null;
        if (targetUrl != null && headerName != null) {
            final HttpResponse response = executeRequest(mode, targetUrl, null);
            Header[] headers = response.getHeaders(headerName);
            if (headers != null && headers.length > 0)
                headerValue = headers[0].getValue();
        }
        return headerValue;
    }

    // mode 1 sends a form-encoded POST, mode 0 a plain GET
    protected HttpResponse executeRequest(int mode, String url, List data) throws IOException {
        HttpResponse response = null;
        if (url != null) {
            HttpClient httpClient = new DefaultHttpClient();
            if (mode == 1) {
                HttpPost httpPost = new HttpPost(url);
                if (data != null && !data.isEmpty()) {
                    httpPost.setEntity(new UrlEncodedFormEntity(data, "UTF-8"));
                }
                response = httpClient.execute(httpPost);
            } else {
                if (mode == 0) {
                    HttpGet httpGet = new HttpGet(url);
                    response = httpClient.execute(httpGet);
                }
            }
        }
        return response;
    }

    protected Map fetchAdData(String adRequestUrl, Context context) throws IOException, JSONException {
        Map data = new HashMap();
        String baseServerUrl = "https://ad-server.example/?";
        String targetUrl = baseServerUrl + adRequestUrl;
        JSONObject json = fetchJson(targetUrl);
        if (json != null) {
            data = parseAdResponse(json, context);
        }
        return data;
    }

    private static Map parseAdResponse(JSONObject json, Context context) throws IOException,
            JSONException {
        Map adInfo = null;
        if (json != null) {
            UserIdStore userIdStore = new UserIdStore();
            adInfo = new HashMap(10);
            if (json.has("SAVE_UID"))
                userIdStore.saveUserId(json.getString("SAVE_UID"), context);
            if (json.has("POP_UP"))
                adInfo.put("POP_UP", json.getJSONObject("POP_UP"));
            if (json.has("AD_IMP")) {
                int width = 0, height = 0;
                DisplayInfo displayInfo = new DisplayInfo(context);
                AdRequester adRequester = new AdRequester();
                List adElements = new ArrayList();
                int displayWidth = displayInfo.getDisplayWidth();
                int displayOrientation = context.getResources().getConfiguration().orientation;
                int displayHeight = displayInfo.getDisplayHeight();
                ImageSizer imageSizer = new ImageSizer(displayWidth, displayHeight, displayOrientation);
                try {
                    JSONArray array = json.getJSONArray("AD_IMP");
                    int adCount = array.length();
                    for (int i = 0; i < adCount; i++) {
                        Map adResourceData = new HashMap();
                        JSONObject item = array.getJSONObject(i);
                        Bitmap adBitmap = adRequester.downloadBitmap(item.getString("url"));
                        int[] dimensions = imageSizer.computeSize(adBitmap);
                        if (dimensions != null) {
                            width = dimensions[0];
                            height = dimensions[1];
                        }
                        adResourceData.put("link", item.getString("link"));
                        adResourceData.put("lay", item.getInt("lay"));
                        adResourceData.put("img", adBitmap);
                        adResourceData.put("width", width);
                        adResourceData.put("height", height);
                        adElements.add(adResourceData);
                    }
                } catch (ClassCastException e) {
                } catch (JSONException e) {
                } catch (IOException e) {
                }
                adInfo.put("AD_IMP", adElements);
                adInfo.put("DISP_WIDTH", displayWidth);
                adInfo.put("ORIENT", displayOrientation);
            }
        }
        return adInfo;
    }
}
