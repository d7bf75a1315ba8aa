/*
 * Hides and then shows the GlView; updateContext runs it on the main thread to prompt a new
 * surface.
 */
package unnamed;

import android.view.View;

class VisibilityToggler implements Runnable {
	final GlView view;

	VisibilityToggler(GlView $view) {
		this.view=$view;
	}

	public void run() {
		view.setVisibility(View.INVISIBLE);
		view.setVisibility(View.VISIBLE);
	}
}
