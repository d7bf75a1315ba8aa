/*
 * WebViewClient that keeps the InstallerSample it was given but overrides no callbacks, so the
 * default behaviour applies.
 */
package unnamed;

import android.webkit.WebViewClient;

import com.galnenia.installer.InstallerSample;

public class InstallerWebViewClient extends WebViewClient {
	final InstallerSample sample;

	public InstallerWebViewClient(InstallerSample sample) {
		super();
		this.sample = sample;
	}
}
