// The phone's part of the start, under Robolectric: the device's identity and account, the market's
// billing service and the stand-in servers, the activity made from an intent, the main looper run in
// real time, the screen (surfaces and orientation) and the user's hands (keys, taps, typing).
// Robolectric's own classes do the host's work; this only drives them.
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.nortedex.app.AndroidNanaokActivity;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import standin.MarketBillingService;
import unnamed.BaseScene;
import unnamed.CurrentFrame;
import unnamed.Element;
import unnamed.GameEngine;
import unnamed.GameScreen;
import unnamed.Group;
import unnamed.NodeGroup;
import unnamed.Scene;
import unnamed.SelectList;

public class Phone {
	public static final String GOOGLE_ACCOUNT = "player@example.com";
	static final String MARKET_BIND = "com.android.vending.billing.MarketBillingService.BIND";

	public final ActivityController<AndroidNanaokActivity> controller;
	public final AndroidNanaokActivity activity;
	private final Map<Object, String> printed = new IdentityHashMap<>();
	private final Map<SurfaceView, String> surfaces = new IdentityHashMap<>();
	private long clock = System.nanoTime();

	/** A phone with one SIM and one Google account, the market and the servers, running the app. */
	public Phone(Intent intent) throws Exception {
		this(intent, null);
	}

	/** The same, the app's storage first copied in from a folder that keeps it between runs. */
	public Phone(Intent intent, Path storage) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		if (storage != null && Files.isDirectory(storage)) {
			copy(storage, app.getDataDir().toPath());
		}
		String[] permissions = app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
		shadowOf(app).grantPermissions(permissions);
		TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
		shadowOf(telephony).setDeviceId("358240051111110");
		shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(telephony).setSimCountryIso("jp");
		AccountManager accounts = AccountManager.get(app);
		Account account = new Account(GOOGLE_ACCOUNT, "com.google");
		shadowOf(accounts).addAccount(account);
		accounts.setAuthToken(account, "ah", "ah-" + Integer.toHexString(GOOGLE_ACCOUNT.hashCode()));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(MARKET_BIND).setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "MarketBillingService"), new MarketBillingService());
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		standin.Servers.startAll();
		controller = Robolectric.buildActivity(AndroidNanaokActivity.class, intent).setup();
		activity = controller.get();
	}

	/** Copies the app's storage (its files and preferences) to a folder, to be given to the next run. */
	public void keepStorage(Path storage) throws IOException {
		copy(activity.getDataDir().toPath(), storage);
	}

	static void copy(Path from, Path to) throws IOException {
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				Path target = to.resolve(from.relativize(path).toString());
				if (Files.isDirectory(path)) {
					Files.createDirectories(target);
				} else {
					Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	public static Intent launcherIntent() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.nortedex.app", AndroidNanaokActivity.class.getName());
	}

	/** Runs the main looper for the real time passed, then plays the screen's part. */
	public void pump() {
		long ms = (System.nanoTime() - clock) / 1000000;
		clock += ms * 1000000;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		followOrientation();
		showSurfaces();
		printDialogs();
	}

	/** Pumps for ms milliseconds of real time. */
	public void waitFor(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			pump();
			Thread.sleep(10);
		}
	}

	/** Pumps until the condition holds, at most ms milliseconds; tells whether it held. */
	public boolean waitUntil(long ms, java.util.function.BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			pump();
			Thread.sleep(10);
		}
		return true;
	}

	private void followOrientation() {
		int requested = activity.getRequestedOrientation();
		int wanted = requested == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? Configuration.ORIENTATION_LANDSCAPE
				: requested == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ? Configuration.ORIENTATION_PORTRAIT : 0;
		if (wanted != 0 && wanted != activity.getResources().getConfiguration().orientation) {
			RuntimeEnvironment.setQualifiers(wanted == Configuration.ORIENTATION_LANDSCAPE ? "+land" : "+port");
			controller.configurationChange();
			System.out.println("[phone] orientation " + (wanted == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait"));
		}
	}

	/** A surface that is attached is created, and changed to the screen's size whenever that changes. */
	private void showSurfaces() {
		DisplayMetrics screen = activity.getResources().getDisplayMetrics();
		String size = screen.widthPixels + "x" + screen.heightPixels;
		for (SurfaceView view : views(activity.getWindow().getDecorView(), SurfaceView.class)) {
			String shown = surfaces.get(view);
			if (!view.isAttachedToWindow() || size.equals(shown)) {
				continue;
			}
			SurfaceHolder holder = view.getHolder();
			for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(view).getFakeSurfaceHolder().getCallbacks())) {
				if (shown == null) {
					callback.surfaceCreated(holder);
				}
				callback.surfaceChanged(holder, PixelFormat.RGB_565, screen.widthPixels, screen.heightPixels);
			}
			surfaces.put(view, size);
			System.out.println("[phone] surface " + view.getClass().getSimpleName() + " " + size);
		}
	}

	private void printDialogs() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && !printed.containsKey(dialog)) {
				printed.put(dialog, "");
				StringBuilder line = new StringBuilder("[dialog] ").append(shadowOf(dialog).getTitle());
				if (dialog instanceof AlertDialog) {
					CharSequence message = shadowOf((AlertDialog) dialog).getMessage();
					if (message != null) {
						line.append(" | ").append(message.toString().trim());
					}
					CharSequence[] items = items((AlertDialog) dialog);
					for (int i = 0; i < items.length; i++) {
						line.append(" | item ").append(items[i]);
					}
				}
				for (Button button : views(dialog.getWindow().getDecorView(), Button.class)) {
					if (button.getVisibility() == View.VISIBLE) {
						line.append(" | [").append(button.getText()).append(']');
					}
				}
				System.out.println(line);
			}
		}
	}

	static CharSequence[] items(AlertDialog dialog) {
		return dialog.getListView() == null ? new CharSequence[0] : shadowOf(dialog).getItems();
	}

	/** The dialog shown last and still showing, or null. */
	public Dialog topDialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i).isShowing()) {
				return shown.get(i);
			}
		}
		return null;
	}

	/** Presses and releases a key as the phone's hardware does, on the window in front. */
	public void key(String name) throws InterruptedException {
		int code = KeyEvent.keyCodeFromString("KEYCODE_" + name);
		if (code == KeyEvent.KEYCODE_UNKNOWN) {
			throw new IllegalArgumentException("no key " + name);
		}
		long down = SystemClock.uptimeMillis();
		View root = activity.getWindow().getDecorView(), pressed = root.findFocus();
		for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
			KeyEvent event = new KeyEvent(down, SystemClock.uptimeMillis(), action, code, 0);
			Dialog dialog = topDialog();
			if (dialog != null) {
				dialog.dispatchKeyEvent(event);
			} else if (pressed instanceof EditText) {
				// a key of the soft keyboard, which a text field shows while it has the focus
				pressed.dispatchKeyEvent(event);
			} else if (root.findFocus() instanceof EditText) {
				// the press opened a text field: its release is the game's, as a key of its touch pad
				((GameScreen) CurrentFrame.getCurrent().host).view.dispatchKeyEvent(event);
			} else {
				activity.dispatchKeyEvent(event);
			}
			waitFor(150);
		}
	}

	/** Clicks the button or list item with this text on the dialog in front, once one shows it. */
	public boolean tap(String text, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			pump();
			Dialog dialog = topDialog();
			if (dialog != null) {
				if (dialog instanceof AlertDialog) {
					CharSequence[] items = items((AlertDialog) dialog);
					for (int i = 0; i < items.length; i++) {
						if (text.contentEquals(items[i])) {
							shadowOf((AlertDialog) dialog).clickOnItem(i);
							pump();
							return true;
						}
					}
				}
				for (Button button : views(dialog.getWindow().getDecorView(), Button.class)) {
					if (button.getVisibility() == View.VISIBLE && text.contentEquals(button.getText())) {
						button.performClick();
						pump();
						return true;
					}
				}
			}
			Thread.sleep(10);
		}
		return false;
	}

	/** Types into the focused text field of the window in front. */
	public boolean type(String chars) {
		Dialog dialog = topDialog();
		View root = dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
		View focused = root.findFocus();
		List<EditText> fields = views(root, EditText.class);
		EditText field = focused instanceof EditText ? (EditText) focused : fields.isEmpty() ? null : fields.get(0);
		if (field == null) {
			return false;
		}
		field.append(chars);
		pump();
		return true;
	}

	/** The game's current scene, and its window in front: the top of its input stack, else its last window node. */
	public static String gameState() {
		GameEngine engine = GameEngine.instance;
		if (engine == null || engine.currentScene == null) {
			return "scene=none";
		}
		Object top = null;
		NodeGroup nodes = engine.currentScene.nodeGroup;
		if (nodes != null) {
			java.util.Stack<?> handlers = ReflectionHelpers.getField(nodes, "handlers");
			int count = ReflectionHelpers.getField(nodes, "nodeCount");
			for (int i = count - 1; top == null && i >= 0; i--) {
				Scene node = ReflectionHelpers.<Scene[]>getField(nodes, "nodes")[i];
				top = handlers.isEmpty() ? (node instanceof BaseScene ? node : null) : handlers.peek();
			}
		}
		return "scene=" + engine.currentScene.getClass().getSimpleName() + " window=" + windows(top);
	}

	/** A window and, through the widget group it holds, the widgets on top of it (a list with its cursor). */
	static String windows(Object window) {
		if (window == null) {
			return "none";
		}
		StringBuilder chain = new StringBuilder(window.getClass().getSimpleName());
		Object group = window;
		for (Class<?> type = window.getClass(); !(group instanceof Group) && type != null; type = type.getSuperclass()) {
			for (java.lang.reflect.Field field : type.getDeclaredFields()) {
				if (Group.class.isAssignableFrom(field.getType())) {
					group = ReflectionHelpers.getField(window, field.getName());
					break;
				}
			}
		}
		for (Element next = front(group); next != null; next = front(next)) {
			chain.append('>').append(next.getClass().getSimpleName());
			if (next instanceof SelectList) {
				chain.append('#').append(((SelectList) next).getSelectedIndex());
			}
		}
		return chain.toString();
	}

	/** The last shown child of a group that holds the focus, else its last shown child. */
	static Element front(Object group) {
		Element front = null;
		for (int i = 0; group instanceof Group && i < ((Group) group).getChildCount(); i++) {
			Element child = ((Group) group).getChild(i);
			if (child.visible && (focused(child) || front == null || !focused(front))) {
				front = child;
			}
		}
		return front;
	}

	/** Its own focus (Group.isFocused would move the focus). */
	static boolean focused(Element element) {
		return element instanceof Group ? ((Group) element).isSelfFocused() : element.isFocused();
	}

	static <T> List<T> views(View view, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(view)) {
			found.add(type.cast(view));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				found.addAll(views(((ViewGroup) view).getChildAt(i), type));
			}
		}
		return found;
	}
}
