/*
 * A touch overlay that turns touches into key input. onSizeChanged lays out seven hit areas scaled
 * from the view size, each a Polygon tagged with an Android key code. onTouchEvent tests the touch
 * point against each area with containsPoint and keeps a bit set of pressed keys in keyState
 * through GameScreen.keyMap. On down and up it also sends matching KeyEvents through
 * dispatchKeyEvent.
 */
package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.Enumeration;
import java.util.Vector;

public class TouchKeyView 
	extends View {
	
	/**
	 * The sign of this 2D cross product tells which side of v1 the vector v2 lies on.
	 */
	static float cross(float v1x, float v1y, float v2x, float v2y) {
		return v1x * v2y - v1y * v2x;
	}
	
	/**
	 * Convex-polygon test: the point is inside only if it lies on the same side of every edge, so
	 * the +1/-1 tally reaches ±n, with either winding. Example: the square (0,0),(1,0),(1,1),(0,1)
	 * and the point (0.5,0.5) give a cross of 0.5 on each edge, a tally of 4 = n, so the point is
	 * inside. A cross of exactly 0 counts as -1, and fewer than three vertices never hit.
	 */
	static boolean containsPoint(float[][] polygon, float px, float py) {
		if (polygon.length < 3)
			return false;
		int pos = 0;
		for (int i = 0; i < polygon.length; i++) {
			float v1x = polygon[(i + 1) % polygon.length][0] - polygon[i][0]; 
			float v1y = polygon[(i + 1) % polygon.length][1] - polygon[i][1]; 
			float v2x = px - polygon[i][0];
			float v2y = py - polygon[i][1];
			
			if (cross(v1x, v1y, v2x, v2y) > 0) {
				pos++;
			} else {
				pos--;
			}				
		}
		return Math.abs(pos) == polygon.length;
	}
	
	public int getKeyState() {
		return keyState;		
	}
	
	public TouchKeyView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
		
	/**
	 * Bit set of the keys under the finger; bit indices come from the GameScreen.keyMap values.
	 */
	public int keyState;
	Vector hitAreas;

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		hitAreas.add(new Polygon(KeyEvent.KEYCODE_DPAD_UP, 
				0.1f * w, 0.5f * h,
				0.4f * w, 0.7f * h));
		hitAreas.add(new Polygon(KeyEvent.KEYCODE_DPAD_DOWN, 
				0.1f * w, 1.0f * h, 
				0.4f * w, 0.8f * h));
		hitAreas.add(new Polygon(KeyEvent.KEYCODE_DPAD_LEFT, 
				0f * w, 0.5f * h,
				0.125f * w, 1f * h));
		hitAreas.add(new Polygon(KeyEvent.KEYCODE_DPAD_RIGHT, 
				0.375f * w, 0.5f * h,
				0.5f * w, 1.0f * h));
		hitAreas.add(new Polygon(KeyEvent.KEYCODE_A, 
				0.5f * w, 0.5f * h,
				0.65f * w, 1.0f * h));
		hitAreas.add(new Polygon(KeyEvent.KEYCODE_ENTER, 
				0.675f * w, 0.5f * h,
				0.825f * w, 1.0f * h));
		hitAreas.add(new Polygon(KeyEvent.KEYCODE_S, 
				0.85f * w, 0.5f * h,
				1.0f * w, 1.0f * h));
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		System.out.println("GLESCanvas.onTouchEvent()" + event.getAction() + ":" + x + "," + y);
		
		// A move only recomputes keyState for the current point and sends no key events.
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			keyState = 0;
			for (Enumeration e = hitAreas.elements(); e.hasMoreElements();) {
				Polygon p = (Polygon) e.nextElement();

				if (containsPoint(p.points, x, y)) {
					Integer t = (Integer) GameScreen.keyMap.get(p.type);
					if (t != null) {
						keyState = GlUtil.setBit(keyState, t, true);
					}
				}
			}
		}
		// Down clears keyState, then for each area hit it sets the mapped bit if keyMap has one
		// and dispatches ACTION_DOWN for the area's key code; an unmapped code still gets the key
		// event.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			keyState = 0;
			for (Enumeration e = hitAreas.elements(); e.hasMoreElements();) {
				Polygon p = (Polygon) e.nextElement();

				if (containsPoint(p.points, x, y)) {
					Integer t = (Integer) GameScreen.keyMap.get(p.type);
					if (t != null) {
						keyState = GlUtil.setBit(keyState, t, true);
					}
					dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, p.type));
				}
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			keyState = 0;
			for (Enumeration e = hitAreas.elements(); e.hasMoreElements();) {
				Polygon p = (Polygon) e.nextElement();

				if (containsPoint(p.points, x, y)) {
					dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, p.type));
				}
			}
		}
		// The event is always consumed.
		return true;
	}
}
