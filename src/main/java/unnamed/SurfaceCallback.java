/*
 * Relays SurfaceHolder events into GlView's shared state under view.lock. Creation and destruction
 * flip surfaceReady, mark the context dirty, drop any EGL surface bound to the old window and wake
 * threads in waitForSurface.
 */
package unnamed;

import android.view.SurfaceHolder;

class SurfaceCallback implements SurfaceHolder.Callback {
	final GlView view;

	SurfaceCallback(GlView $view) {
		this.view=$view;
	}

	public void surfaceChanged(SurfaceHolder $holder, int $format, int $w, int $h) {
	}

	public void surfaceCreated(SurfaceHolder $holder) {
		System.out.println("AndroidGLESCanvas.surfaceCreated()");
		$holder.setKeepScreenOn(true);
		synchronized (view.lock) {
			view.surfaceReady=true;
			view.contextDirty=true;
			// Drops a leftover EGL surface so that initEgl creates one for the new window.
			destroyEglSurface();
			view.lock.notifyAll();
		}
	}

	void destroyEglSurface() {
		if (view.eglSurface!=null) {
			view.egl.eglDestroySurface(view.eglDisplay, view.eglSurface);
			view.eglSurface=null;
		}
	}
	
	public void surfaceDestroyed(SurfaceHolder $arg0) {
		System.out.println("AndroidGelsView.AndroidGelsView(...).new Callback() {...}.surfaceDestroyed()");
		synchronized (view.lock) {
			view.contextDirty=true;
			view.surfaceReady=false;
			destroyEglSurface();
			view.lock.notifyAll();
		}
	}

}
