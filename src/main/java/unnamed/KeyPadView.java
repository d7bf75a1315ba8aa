package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.Vector;

/**
 * The on-screen keys laid over the game canvas: two soft keys, a button that opens the touch
 * settings, the confirm and clear buttons, and a ten-key pad that setAllSelected shows and hides.
 * A drag on the canvas area acts as the direction keys and a tap there as the confirm key. Every
 * key goes out as an Android key event through dispatchKeyEvent, to the key listener that the
 * screen installs.
 */
public class KeyPadView extends View {

	/** Titles of the touch settings, in the order the settings list shows them. */
	static String[] labels = {
			LocalizedStrings.getString(46), LocalizedStrings.getString(47), LocalizedStrings.getString(48),
			LocalizedStrings.getString(49), LocalizedStrings.getString(50), LocalizedStrings.getString(51),
			LocalizedStrings.getString(52), LocalizedStrings.getString(53), LocalizedStrings.getString(54),
			LocalizedStrings.getString(61) };

	/** Key height in pixels at the reference dpi. */
	static final int KEY_SIZE = 36;

	// Touch settings; the settings dialogs edit them.
	float referenceDpi = 160.0F;
	boolean selbtEnabled = true;
	int tapCountLimit = 1;
	long tapWindowMs = 300L;
	float keyRadius = 20.0F;
	float dragSlop = 30.0F;
	float angleRange = 90.0F;
	float angleRangeSmall = 90.0F;
	boolean showOverlay = false;
	int tiltSteps = 8;
	final Properties settings = new Properties();

	// Editors of the settings dialogs, kept so they are made once.
	EditText editMain, editStart, editEnd, editStep, editMin, editMax, editExtra;
	RadioGroup groupMode, groupSide;
	CheckBox checkBoxEnable;

	Screen listener;
	boolean allSelected;
	final String[] softLabels = { "", "" };

	final Rect bounds = new Rect();
	final Vector keys = new Vector();
	final Paint paint = new Paint();

	// The key under the finger, and the direction key of the current drag; 0 for none.
	int pressedKey;
	int directionKey;
	boolean dragging;
	boolean moved;
	float downX, downY;
	long downTime;
	long lastTapTime = -1L;
	float lastTapX, lastTapY;

	/** A key of the pad: its place, its Android key code and its label. */
	static class PadKey {
		final Rect rect;
		final int code;
		final String label;

		PadKey(int left, int top, int right, int bottom, int code, String label) {
			this.rect = new Rect(left, top, right, bottom);
			this.code = code;
			this.label = label;
		}
	}

	public KeyPadView(Context context) {
		super(context);
		setFocusable(true);
		setFocusableInTouchMode(true);
		paint.setAntiAlias(true);
		// The two radio settings are kept in the properties file; the numeric ones keep their
		// defaults.
		File file = new File(context.getFilesDir().getPath() + "/ui_setting.properties");
		if (file.exists()) {
			FileInputStream in = null;
			try {
				in = new FileInputStream(file);
				settings.load(in);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		selbtEnabled = Boolean.valueOf(settings.getProperty("selbt.enable", Boolean.toString(selbtEnabled))).booleanValue();
		try {
			tapCountLimit = Integer.parseInt(settings.getProperty("seltap.num", Integer.toString(tapCountLimit)));
		} catch (NumberFormatException e) {
		}
	}

	/** Pixels per reference pixel: the device dpi over the reference dpi. */
	float scale() {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		return referenceDpi > 0 ? metrics.densityDpi / referenceDpi : 1.0F;
	}

	/**
	 * Places the keys for the current size: the soft key bar along the bottom, the confirm and
	 * clear row above it when shown, and the ten-key pad at the bottom right of the canvas area.
	 * The canvas gets the rest.
	 */
	void layoutKeys() {
		int w = getWidth();
		int h = getHeight();
		if (w <= 0 || h <= 0) {
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			w = metrics.widthPixels;
			h = metrics.heightPixels;
		}
		int size = Math.max(1, (int) (KEY_SIZE * scale()));
		keys.removeAllElements();

		int top = h - size;
		int quarter = w / 4;
		keys.addElement(new PadKey(0, top, quarter, h, KeyEvent.KEYCODE_A, null));
		keys.addElement(new PadKey(quarter, top, w - quarter, h, 0, LocalizedStrings.getString(36)));
		keys.addElement(new PadKey(w - quarter, top, w, h, KeyEvent.KEYCODE_S, null));
		if (selbtEnabled) {
			top -= size;
			keys.addElement(new PadKey(0, top, w / 2, top + size, KeyEvent.KEYCODE_D, "C"));
			keys.addElement(new PadKey(w / 2, top, w, top + size, KeyEvent.KEYCODE_ENTER, LocalizedStrings.getString(0)));
		}
		bounds.set(0, 0, w, top);

		if (allSelected) {
			int[] codes = { KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4,
					KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_8,
					KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_STAR, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_POUND };
			int[] names = { 26, 27, 28, 29, 30, 31, 32, 33, 34, 37, 35, 38 };
			int left = w - size * 3;
			int padTop = top - size * 4;
			for (int i = 0; i < codes.length; i++) {
				int x = left + (i % 3) * size;
				int y = padTop + (i / 3) * size;
				keys.addElement(new PadKey(x, y, x + size, y + size, codes[i], LocalizedStrings.getString(names[i])));
			}
		}
	}

	/**
	 * Where the game canvas goes: the view less its key rows. Before the view is laid out the
	 * display size stands in for the view size.
	 */
	public Rect getBounds() {
		if (getWidth() <= 0 || bounds.isEmpty()) {
			layoutKeys();
		}
		return new Rect(bounds);
	}

	public void setListener(Screen screen) {
		this.listener = screen;
	}

	/** Sets the label of soft key i, 0 left and 1 right. */
	public void setLabel(int i, String text) {
		softLabels[i] = text != null ? text : "";
		invalidate();
	}

	public void setAllSelected(boolean selected) {
		allSelected = selected;
		layoutKeys();
		postInvalidate();
	}

	public boolean getAllSelected() {
		return allSelected;
	}

	/** Android key codes of the keys held now on the pad. */
	public int[] getActiveKeyCodes() {
		int count = (pressedKey != 0 ? 1 : 0) + (directionKey != 0 ? 1 : 0);
		int[] codes = new int[count];
		int i = 0;
		if (pressedKey != 0) {
			codes[i++] = pressedKey;
		}
		if (directionKey != 0) {
			codes[i] = directionKey;
		}
		return codes;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		layoutKeys();
	}

	/** Sends a key event, but only while a screen is there to take it. */
	void sendKey(int action, int code) {
		if (listener != null && code != 0) {
			dispatchKeyEvent(new KeyEvent(action, code));
		}
	}

	PadKey keyAt(float x, float y) {
		for (int i = keys.size() - 1; i >= 0; i--) {
			PadKey key = (PadKey) keys.elementAt(i);
			if (key.rect.contains((int) x, (int) y)) {
				return key;
			}
		}
		return null;
	}

	/** The direction key for a drag of dx, dy past the slop, or 0 when it lies between the ranges. */
	int directionOf(float dx, float dy) {
		float slop = dragSlop * scale();
		if (dx * dx + dy * dy <= slop * slop) {
			return 0;
		}
		double angle = Math.toDegrees(Math.atan2(dy, dx));
		double fromVertical = Math.abs(Math.abs(angle) - 90.0);
		double fromHorizontal = Math.min(Math.abs(angle), 180.0 - Math.abs(angle));
		if (fromVertical <= angleRange / 2) {
			return dy < 0 ? KeyEvent.KEYCODE_DPAD_UP : KeyEvent.KEYCODE_DPAD_DOWN;
		}
		if (fromHorizontal <= angleRangeSmall / 2) {
			return dx < 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT;
		}
		return 0;
	}

	/** A tap on the canvas confirms after one tap or two within the tap window, as set. */
	void onTap(float x, float y, long time) {
		if (tapCountLimit == 1) {
			sendKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER);
			sendKey(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER);
		} else if (tapCountLimit == 2) {
			float radius = keyRadius * scale();
			float dx = x - lastTapX;
			float dy = y - lastTapY;
			if (lastTapTime >= 0 && time - lastTapTime <= tapWindowMs && dx * dx + dy * dy <= radius * radius) {
				lastTapTime = -1L;
				sendKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER);
				sendKey(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER);
			} else {
				lastTapTime = time;
				lastTapX = x;
				lastTapY = y;
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			PadKey key = keyAt(x, y);
			if (key != null) {
				if (key.code == 0) {
					showSettings();
				} else {
					pressedKey = key.code;
					sendKey(KeyEvent.ACTION_DOWN, key.code);
				}
			} else if (bounds.contains((int) x, (int) y)) {
				dragging = true;
				moved = false;
				downX = x;
				downY = y;
				downTime = event.getEventTime();
			}
			break;
		}
		case MotionEvent.ACTION_MOVE:
			if (dragging) {
				float radius = keyRadius * scale();
				float dx = x - downX;
				float dy = y - downY;
				if (dx * dx + dy * dy > radius * radius) {
					moved = true;
				}
				int direction = directionOf(dx, dy);
				if (direction != directionKey) {
					sendKey(KeyEvent.ACTION_UP, directionKey);
					directionKey = direction;
					sendKey(KeyEvent.ACTION_DOWN, direction);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (pressedKey != 0) {
				sendKey(KeyEvent.ACTION_UP, pressedKey);
				pressedKey = 0;
			}
			if (dragging) {
				if (directionKey != 0) {
					sendKey(KeyEvent.ACTION_UP, directionKey);
					directionKey = 0;
				} else if (!moved && event.getAction() == MotionEvent.ACTION_UP
						&& event.getEventTime() - downTime <= tapWindowMs) {
					onTap(x, y, event.getEventTime());
				}
				dragging = false;
			}
			break;
		default:
			break;
		}
		invalidate();
		return true;
	}

	/** Opens the list of touch settings; each item opens its own dialog. */
	void showSettings() {
		ListView list = new ListView(getContext());
		list.setAdapter(new ArrayAdapter(getContext(), android.R.layout.simple_list_item_1, labels));
		list.setOnItemClickListener(new SettingsItemListener(this));
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(LocalizedStrings.getString(40));
		builder.setView(list);
		builder.show();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(KEY_SIZE * scale() / 3);
		for (int i = 0; i < keys.size(); i++) {
			PadKey key = (PadKey) keys.elementAt(i);
			boolean held = key.code != 0 && key.code == pressedKey;
			paint.setStyle(Paint.Style.FILL);
			paint.setARGB(held ? 192 : 128, 32, 32, 32);
			canvas.drawRect(key.rect, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setARGB(255, 160, 160, 160);
			canvas.drawRect(key.rect, paint);
			String label = key.label;
			if (key.code == KeyEvent.KEYCODE_A) {
				label = softLabels[0];
			} else if (key.code == KeyEvent.KEYCODE_S) {
				label = softLabels[1];
			}
			if (label != null) {
				paint.setStyle(Paint.Style.FILL);
				paint.setARGB(255, 255, 255, 255);
				canvas.drawText(label, key.rect.centerX(), key.rect.centerY() - (paint.ascent() + paint.descent()) / 2, paint);
			}
		}
		// The judging lines: the slop circle around the drag start and the edges of the up/down
		// and left/right angle ranges.
		if (showOverlay && dragging) {
			float slop = dragSlop * scale();
			float length = slop * 3;
			paint.setStyle(Paint.Style.STROKE);
			paint.setARGB(255, 255, 255, 0);
			canvas.drawCircle(downX, downY, slop, paint);
			float[] edges = { 90 - angleRange / 2, 90 + angleRange / 2, angleRangeSmall / 2, -angleRangeSmall / 2 };
			for (int i = 0; i < edges.length; i++) {
				double r = Math.toRadians(edges[i]);
				float ex = (float) (Math.cos(r) * length);
				float ey = (float) (Math.sin(r) * length);
				canvas.drawLine(downX - ex, downY - ey, downX + ex, downY + ey, paint);
			}
		}
	}
}
