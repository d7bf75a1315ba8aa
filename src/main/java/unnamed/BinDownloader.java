/*
 * Downloads a named binary by appending the name to a query URL and fetching it with a fixed
 * timeout through HttpFetcher.
 */
package unnamed;

import android.util.Log;

import java.io.IOException;

public class BinDownloader {
    public static BinDownloader INSTANCE = new BinDownloader();

    private int timeoutMs = 10;

    public byte[] fetchBin(String name) throws IOException {
        Log.d("DebugMessage", "getBinTry:" + name);
        // The name is concatenated as-is into the query string.
        String url = "http://downloads.example/DL_PATH_TOKEN/dlPath.php?path=" + name;
        return HttpFetcher.fetch(timeoutMs, url);
    }
}
