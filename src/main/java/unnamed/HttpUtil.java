package unnamed;

import android.content.Context;
import android.webkit.WebView;

import org.apache.http.HttpResponse;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpUtil
{
	public static String getUserAgent(Context context)
    {
        // Creates a WebView, so it must run on a thread allowed to do that.
        return new WebView(context).getSettings().getUserAgentString();
    }
    
    public static DefaultHttpClient createHttpClient(String userAgent)
    {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        httpClient.getParams().setParameter("http.useragent", userAgent);
        // Connect and read timeouts are both 5000 ms.
        httpClient.getParams().setParameter("http.connection.timeout", Integer.valueOf(5000));
        httpClient.getParams().setParameter("http.socket.timeout", Integer.valueOf(5000));
        return httpClient;
    }
    
    public static boolean isSuccessful(HttpResponse response)
    {
        // Only status 200 counts; other 2xx codes do not.
        return (response != null && response.getStatusLine().getStatusCode() == 200);
    }
}
