// The Robolectric runner of the start and of the tests that use the phone: Robolectric's, with the
// phone's WebView (PhoneWebView), and with the app's Apache HTTP classes all taken from httpclient on
// the class path, none from android-all, which keeps a few of Android's own
// (org.apache.http.conn.ssl.SSLSocketFactory...) that httpclient's HTTPS can't use.
package launcher;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

public class PhoneRunner extends RobolectricTestRunner {
	public PhoneRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// This class not acquired too: Robolectric tells its sandboxes apart by classes, not packages.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("org.apache.http.")
				.doNotAcquireClass(PhoneRunner.class).build();
	}

	@Override
	protected Class<?>[] getExtraShadows(FrameworkMethod method) {
		return new Class<?>[] { PhoneWebView.class };
	}
}
