/*
 * Runs on the main thread: makes the GL view the activity's content and gives it focus, then adds
 * the screen's view after it at wrap-content size.
 */
package unnamed;

import android.widget.LinearLayout;

// 表示のセットとコンポーネント登録処理
class SetContentViewTask implements Runnable {
	final DisplaySurface display;
	final GlView canvas;
	final GameScreen container;
	
	SetContentViewTask(DisplaySurface display, GlView canvas, GameScreen container) {
		this.display = display;
		this.canvas = canvas;
		this.container = container;
	}

	@Override
	public void run(){
				
		DojaSystem.activity.setContentView(canvas);
		
        canvas.requestFocus();
		DojaSystem.activity.addContentView(container.view, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
	}
}
