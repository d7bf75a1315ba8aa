// The Robolectric runner of the start and of the tests that use the phone: Robolectric's, with the
// phone's WebView (PhoneWebView), and with the app's Apache HTTP classes all taken from httpclient on
// the class path, none from android-all, which keeps a few of Android's own
// (org.apache.http.conn.ssl.SSLSocketFactory...) that httpclient's HTTPS can't use.
package launcher;

import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.util.ReflectionHelpers;

public class PhoneRunner extends RobolectricTestRunner {
	private final int tests;
	private int run;
	private FrameworkMethod first;

	public PhoneRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
		tests = getChildren().size();
	}

	// One phone for all the tests of a class, in their order: the app's state lives in its statics and
	// threads, so Robolectric sets the phone up before the first test only and resets it after the last.
	@Override
	protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
		if (run++ == 0) {
			first = method;
			super.beforeTest(sandbox, method, bootstrappedMethod);
		} else {
			for (String field : new String[] { "sandbox", "testEnvironment", "testLifecycle" }) {
				ReflectionHelpers.setField(method, field, ReflectionHelpers.getField(first, field));
			}
		}
	}

	@Override
	protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
		if (run == tests) {
			super.afterTest(method, bootstrappedMethod);
		}
	}

	@Override
	protected void finallyAfterTest(FrameworkMethod method) {
		if (run == tests) {
			super.finallyAfterTest(method);
		}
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
