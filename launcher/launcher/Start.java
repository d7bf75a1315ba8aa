// The start: runs AndroidNanaokActivity under Robolectric as a phone would, and plays a script of
// user steps against it (README). Not a test: JUnit only carries it into Robolectric's sandbox.
package launcher;

import android.content.Intent;
import android.net.Uri;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;

@RunWith(PhoneRunner.class)
public class Start {

	public static void main(String[] args) {
		Result result = new JUnitCore().run(Request.method(Start.class, "run"));
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** The steps of -Dscript: separated by ';', or the lines of the file it names. */
	static List<String> steps() throws Exception {
		String script = System.getProperty("script", "").trim();
		List<String> steps = new ArrayList<>();
		Path file = script.isEmpty() ? null : Path.of(script);
		for (String step : file != null && Files.isRegularFile(file) ? Files.readAllLines(file) : List.of(script.split(";"))) {
			if (!step.isBlank() && !step.trim().startsWith("#")) {
				steps.add(step.trim());
			}
		}
		return steps;
	}

	/** An exception thrown out of the app: its cause, and where in the app it was thrown. */
	static String crash(Throwable thrown) {
		while (thrown.getCause() != null) {
			thrown = thrown.getCause();
		}
		for (StackTraceElement frame : thrown.getStackTrace()) {
			if (!frame.getClassName().matches("(java|jdk|sun|android|com\\.android|dalvik|libcore|org\\.robolectric|launcher)\\..*")) {
				return thrown + " at " + frame;
			}
		}
		return thrown.toString();
	}

	@Test
	public void run() throws Exception {
		List<String> steps = steps();
		Intent intent = Phone.launcherIntent();
		if (!steps.isEmpty() && steps.get(0).startsWith("view:")) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(steps.remove(0).substring(5)));
		}
		Path storage = Path.of(System.getProperty("storage", "target/phone"));
		Phone phone = new Phone(intent, storage);
		for (String step : steps) {
			int colon = step.indexOf(':');
			String verb = colon < 0 ? step : step.substring(0, colon);
			String arg = colon < 0 ? "" : step.substring(colon + 1);
			System.out.println("[phone] step " + step);
			boolean done = true;
			try {
				switch (verb) {
				case "wait":
					phone.waitFor(Long.parseLong(arg));
					break;
				case "key":
					phone.key(arg);
					break;
				case "tap":
					done = phone.tap(arg, 120000);
					break;
				case "text":
					done = phone.type(arg);
					break;
				case "link":
					done = phone.link(arg);
					break;
				case "broadcast":
					phone.broadcast(arg);
					break;
				case "activity":
					phone.startActivity(new Intent(Intent.ACTION_MAIN).setClassName(phone.activity.getPackageName(), arg));
					break;
				default:
					throw new IllegalArgumentException("unknown step " + step);
				}
			} catch (IllegalArgumentException | ReflectiveOperationException e) {
				throw e;
			} catch (RuntimeException e) {
				System.out.println("[phone] the app crashed (a phone ends its process): " + crash(e));
			}
			System.out.println("[phone] " + (done ? "" : "not done: ") + Phone.gameState());
			phone.keepStorage(storage);
			if (phone.activity.isFinishing()) { // the system destroys a finished activity
				System.out.println("[phone] the activity finished: destroyed");
				phone.controller.pause().stop().destroy();
			}
		}
	}
}
