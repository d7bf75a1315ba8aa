/*
 * Sizes the GL view to the given rectangle's width and height, anchored top-left with margins
 * equal to its top and left offsets. It must run on the main thread, as DisplaySurface.setState
 * arranges.
 */
package unnamed;

import android.graphics.Rect;
import android.view.Gravity;
import android.widget.FrameLayout;

class LayoutPositionTask implements Runnable {
	final DisplaySurface display;
	final Rect clipRect;
	final GlView canvas;
	
	LayoutPositionTask(DisplaySurface display, Rect displayOffset, GlView canvas) {
		this.display = display;
		this.clipRect = displayOffset;
		this.canvas = canvas;
	}

	@Override
	public void run(){
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(clipRect.width(), clipRect.height(), Gravity.TOP | Gravity.LEFT);
		params.topMargin = clipRect.top;
		params.leftMargin = clipRect.left;
		canvas.setLayoutParams(params);
	}
}
