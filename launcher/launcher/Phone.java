// The phone's part of the start, under Robolectric: the device's identity and account, the market's
// billing service and the stand-in servers, the activity made from an intent, the main looper run in
// real time, the screen (surfaces and orientation), the user's hands (keys, taps, typing, links) and
// the system's part (broadcasts, the app's own activities and services started, pages loaded into its
// WebViews, the intents for other apps and the notifications printed).
// Robolectric's own classes do the host's work; this only drives them.
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;

import com.nortedex.app.AndroidNanaokActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import standin.MarketBillingService;
import unnamed.BaseScene;
import unnamed.CurrentFrame;
import unnamed.DialogBox;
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
	/** Other apps of the publisher on the phone: package, version name, version code. */
	static final String[][] OTHER_APPS = { { "com.galnenia.celes_alpha", "1.0.3", "103" }, { "com.galnenia.celes_alpha2", "2.1.0", "210" } };
	/** The app's activities the system started, the launcher's first. */
	public final List<Activity> activities = new ArrayList<>();
	/** The intents the app started for other apps. */
	public final List<Intent> intents = new ArrayList<>();
	private int serviceStarts;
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
		device();
		controller = Robolectric.buildActivity(AndroidNanaokActivity.class, intent).setup();
		activity = controller.get();
		activities.add(activity);
	}

	/**
	 * The phone without the app running: its identity and account, a mounted storage card, two other
	 * apps of the publisher, the market and the servers.
	 */
	public static void device() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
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
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		for (String[] other : OTHER_APPS) {
			PackageInfo info = new PackageInfo();
			info.packageName = other[0];
			info.versionName = other[1];
			info.versionCode = Integer.parseInt(other[2]);
			info.applicationInfo = new ApplicationInfo();
			info.applicationInfo.packageName = other[0];
			shadowOf(app.getPackageManager()).installPackage(info);
			ComponentName main = new ComponentName(other[0], other[0] + ".Main");
			shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
			IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
			launcher.addCategory(Intent.CATEGORY_LAUNCHER);
			shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
		}
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(MARKET_BIND).setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "MarketBillingService"), new MarketBillingService(app));
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		standin.Servers.startAll();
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
		system();
	}

	/**
	 * The system's part: the pages the WebViews are asked to load, the activities and services the app
	 * starts (its own ones are started, the activities of other apps printed), its notifications.
	 */
	private void system() {
		for (String[] load; (load = PhoneWebView.nextLoad()) != null;) {
			System.out.println("[webview] " + fetch(load[0], load[1]));
		}
		Application app = RuntimeEnvironment.getApplication();
		for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null;) {
			if (own(intent)) {
				startActivity(intent);
			} else {
				intents.add(intent);
				System.out.println("[intent] " + describe(intent));
			}
		}
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
			if (own(intent)) {
				System.out.println("[phone] service " + describe(intent));
				Robolectric.buildService(type(intent, Service.class), intent).create().startCommand(0, ++serviceStarts);
			}
		}
		for (StatusBarNotification posted : shadowOf(app.getSystemService(NotificationManager.class)).getActiveNotifications()) {
			if (!printed.containsKey(posted.getNotification())) {
				printed.put(posted.getNotification(), "");
				Bundle extras = posted.getNotification().extras;
				System.out.println("[notification] " + posted.getId() + " " + extras.getCharSequence(Notification.EXTRA_TITLE)
						+ " | " + extras.getCharSequence(Notification.EXTRA_TEXT));
			}
		}
	}

	static boolean own(Intent intent) {
		return intent.getComponent() != null && intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName());
	}

	static <T> Class<? extends T> type(Intent intent, Class<T> kind) {
		try {
			return Class.forName(intent.getComponent().getClassName()).asSubclass(kind);
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** The system starts an activity of the app with this intent, as the app or the user asked. */
	public Activity startActivity(Intent intent) {
		System.out.println("[phone] activity " + describe(intent));
		Activity started = Robolectric.buildActivity(type(intent, Activity.class), intent).setup().get();
		activities.add(started);
		return started;
	}

	/** An intent as a line: action, component, data, type, extras. */
	static String describe(Intent intent) {
		StringBuilder line = new StringBuilder(String.valueOf(intent.getAction()));
		if (intent.getComponent() != null) {
			line.append(' ').append(intent.getComponent().flattenToShortString());
		}
		if (intent.getData() != null) {
			line.append(' ').append(intent.getData());
		}
		if (intent.getType() != null) {
			line.append(' ').append(intent.getType());
		}
		Bundle extras = intent.getExtras();
		for (String key : extras == null ? Set.<String>of() : extras.keySet()) {
			line.append(' ').append(key).append('=').append(extras.get(key));
		}
		return line.toString();
	}

	/** What a WebView shows for a load: the page fetched (GET, or POST of a form), its status, title and links. */
	static String fetch(String url, String form) {
		if (!url.startsWith("http")) {
			return url.length() > 60 ? url.substring(0, 60) + "..." : url;
		}
		String line = (form == null ? "GET " + url : "POST " + url + " " + form) + " -> ";
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			if (form != null) {
				connection.setDoOutput(true);
				connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
			}
			int status = connection.getResponseCode();
			try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
				String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				Matcher title = Pattern.compile("<title>(.*?)</title>").matcher(page);
				line += status + (title.find() ? " " + title.group(1) : "");
				for (Matcher link = Pattern.compile("href=\"([^\"]*)\"").matcher(page); link.find();) {
					line += " | " + link.group(1);
				}
			}
		} catch (IOException e) {
			line += e;
		}
		return line;
	}

	/** The WebView in front: attached to a window and not destroyed, or null. */
	public WebView shownWebView() {
		WebView shown = null;
		for (Activity each : activities) {
			for (WebView view : views(each.getWindow().getDecorView(), WebView.class)) {
				if (view.isAttachedToWindow() && !shadowOf(view).wasDestroyCalled()) {
					shown = view;
				}
			}
		}
		return shown;
	}

	/** A tap on a link of the page in front: its WebView asks its client, and loads the link itself unless the client takes it. */
	public boolean link(String url) {
		WebView view = shownWebView();
		if (view == null) {
			return false;
		}
		WebViewClient client = shadowOf(view).getWebViewClient();
		if (client == null || !client.shouldOverrideUrlLoading(view, url)) {
			view.loadUrl(url);
		}
		pump();
		return true;
	}

	/**
	 * The system sends an intent to the app's receivers: "action [key=value ...] [data uri]", string
	 * extras. Each receiver of the manifest whose filter takes it (the package manager resolves them:
	 * the receivers Robolectric registers have no data in their filters) gets it on a new instance.
	 */
	public void broadcast(String spec) throws ReflectiveOperationException {
		String[] words = spec.trim().split(" +");
		Intent intent = new Intent(words[0]);
		for (int i = 1; i < words.length; i++) {
			int eq = words[i].indexOf('=');
			if (eq < 0) {
				intent.setData(Uri.parse(words[i]));
			} else {
				intent.putExtra(words[i].substring(0, eq), words[i].substring(eq + 1));
			}
		}
		Application app = RuntimeEnvironment.getApplication();
		for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
			Class.forName(receiver.activityInfo.name).asSubclass(BroadcastReceiver.class).getDeclaredConstructor().newInstance().onReceive(app, intent);
		}
		pump();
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
		Activity front = front();
		View root = front.getWindow().getDecorView(), pressed = root.findFocus();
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
				front.dispatchKeyEvent(event);
			}
			waitFor(150);
		}
	}

	/**
	 * Clicks, once one shows it: a posted notification with this title, the button or list item with
	 * this text on the dialog in front, or with no dialog in front, a button of the activity in front
	 * with this text or drawn with the drawable of this name.
	 */
	public boolean tap(String text, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			pump();
			Dialog dialog = topDialog();
			boolean dialogInFront = dialog != null && (owner(dialog) == null || owner(dialog) == front());
			if (tapNotification(text) || !dialogInFront && tapScreen(text)) {
				pump();
				return true;
			}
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

	private static boolean tapNotification(String title) {
		Application app = RuntimeEnvironment.getApplication();
		for (StatusBarNotification posted : shadowOf(app.getSystemService(NotificationManager.class)).getActiveNotifications()) {
			if (title.contentEquals(posted.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE))) {
				try {
					posted.getNotification().contentIntent.send();
				} catch (PendingIntent.CanceledException e) {
					return false;
				}
				return true;
			}
		}
		return false;
	}

	/** The activity a dialog was made for, or null. */
	static Activity owner(Dialog dialog) {
		Context context = dialog.getContext();
		while (!(context instanceof Activity) && context instanceof ContextWrapper) {
			context = ((ContextWrapper) context).getBaseContext();
		}
		return context instanceof Activity ? (Activity) context : null;
	}

	/** The activity in front: the last one started that is still on. */
	Activity front() {
		Activity front = activity;
		for (Activity each : activities) {
			front = each.isFinishing() || each.isDestroyed() ? front : each;
		}
		return front;
	}

	private boolean tapScreen(String text) {
		Application app = RuntimeEnvironment.getApplication();
		for (Button button : views(front().getWindow().getDecorView(), Button.class)) {
			Drawable drawn = button.getBackground();
			int id = drawn == null ? 0 : shadowOf(drawn).getCreatedFromResId();
			if (button.isShown() && (text.contentEquals(button.getText()) || id != 0 && text.equals(app.getResources().getResourceEntryName(id)))) {
				button.performClick();
				return true;
			}
		}
		return false;
	}

	/** Types into the focused text field of the window in front. */
	public boolean type(String chars) {
		Dialog dialog = topDialog();
		View root = dialog != null ? dialog.getWindow().getDecorView() : front().getWindow().getDecorView();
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
			Scene[] all = ReflectionHelpers.getField(nodes, "nodes"); // read once: a scene change disposes the group on the game's thread
			int count = all == null ? 0 : Math.min(all.length, ReflectionHelpers.<Integer>getField(nodes, "nodeCount"));
			for (int i = count - 1; top == null && i >= 0; i--) {
				Scene node = all[i];
				top = handlers.isEmpty() ? (node instanceof BaseScene ? node : null) : handlers.peek();
			}
		}
		DialogBox modal = DialogBox.current; // a modal dialog runs its own loop on the game's thread
		return "scene=" + engine.currentScene.getClass().getSimpleName() + " window=" + windows(top)
				+ (modal == null ? "" : " modal=" + text(ReflectionHelpers.getField(modal, "content")));
	}

	static String text(Object content) {
		return content instanceof String[] ? String.join("/", (String[]) content).replace('\n', ' ') : String.valueOf(content);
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
				if (Group.class.isAssignableFrom(field.getType()) && ReflectionHelpers.getField(window, field.getName()) != null) {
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
			if (child != null && child.visible && (focused(child) || front == null || !focused(front))) {
				front = child;
			}
		}
		return front;
	}

	/** Its own focus (Group.isFocused would move the focus). */
	static boolean focused(Element element) {
		return element instanceof Group ? ((Group) element).isSelfFocused() : element.isFocused();
	}

	public static <T> List<T> views(View view, Class<T> type) {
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
