// The phone's WebView under Robolectric: Robolectric's ShadowWebView, whose every load runs the page
// client's callbacks as a loaded page does, and which also keeps what postUrl is asked (Robolectric's
// drops it). Each load waits in a queue for the launcher (Phone.pump), which fetches the page as the
// WebView would and prints it.
package launcher;

import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class PhoneWebView extends ShadowWebView {
	private static final Queue<String[]> loads = new ConcurrentLinkedQueue<>();
	private String postData;

	/** The next load a WebView was asked for, { url, the form posted or null }, or null. */
	public static String[] nextLoad() {
		return loads.poll();
	}

	@Implementation
	@Override
	protected void loadUrl(String url, Map<String, String> headers) {
		performSuccessfulPageLoadClientCallbacks();
		super.loadUrl(url, headers);
		loads.add(new String[] { url, postData });
		postData = null;
	}

	@Implementation
	protected void postUrl(String url, byte[] data) {
		postData = new String(data, StandardCharsets.UTF_8);
		loadUrl(url, null);
	}

	@Implementation
	@Override
	protected void reload() {
		super.reload();
		loads.add(new String[] { getUrl(), null });
	}
}
