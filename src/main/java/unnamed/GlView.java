/*
 * Holds the EGL display, config, context and window surface used for GL drawing on an Android
 * SurfaceView. The lock guards the state shared with SurfaceCallback. waitForSurface blocks until
 * the surface exists and the window is visible. load() makes the context current on the calling
 * thread and records it as glThread, update() releases it, and reset() swaps buffers only from
 * that thread. getGraphics() builds a drawing object once, and updateContext() rebuilds the window
 * surface after the callback has marked the context dirty.
 */
package unnamed;

import android.app.Activity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.nortedex.dojamodoki.graphics.NativeGlesGraphics;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

public class GlView extends SurfaceView implements Drawable2 {
	static EGL10 egl=(EGL10)EGLContext.getEGL();

	Object lock=new Object();
	
	Canvas2 graphics;

	EGLContext eglContext=null;
	EGLConfig eglConfig=null;
	EGLDisplay eglDisplay=null;
	EGLSurface eglSurface=null;
	
	private GL10 gl;

	Thread glThread;
	boolean visible=true;
	boolean surfaceReady;
	
	public boolean contextDirty;



	public@Override
	boolean isLoaded() {
		synchronized (lock) {
			// True only on the thread that last called load() and has not since called update().
			return Thread.currentThread()==glThread;
		}
	}

	public GlView(Activity $activity) {
		super($activity);

		getHolder().addCallback(new SurfaceCallback(this));
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_GPU);
	}

	/**
	 * The caller must hold lock, because Object.wait requires its monitor. The one-second timeout
	 * re-checks the flags even without a notify, and an interrupt does not end the wait.
	 */
	private void waitForSurface() {
		while (!surfaceReady || !visible) {
			try {
				lock.wait(1000);
			} catch (InterruptedException e) {
				// eat
			}
		}
	}
	
	private void initEgl() {
		// Each EGL object is created once and kept; only the window surface is recreated, after it
		// has been destroyed and set to null.
		if (eglContext!=null && eglSurface!=null && eglDisplay!=null)
			return;
		waitForSurface();
		
		if (eglDisplay==null) {
			eglDisplay=egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
			if (eglDisplay==EGL10.EGL_NO_DISPLAY)
				throw new RuntimeException(LocalizedStrings.getString(4)+ egl.eglGetError());

			int eglVersion[]=new int[2];
			if(!egl.eglInitialize(eglDisplay, eglVersion))
				throw new RuntimeException(LocalizedStrings.getString(6) + egl.eglGetError());

			// Requests a 16-bit depth buffer and takes the first matching config.
			int[] attribs={
				EGL10.EGL_DEPTH_SIZE, 16,
				EGL10.EGL_NONE
			};
			EGLConfig[] configs=new EGLConfig[1];
			int[] numConfigs=new int[1];
			if (!egl.eglChooseConfig(eglDisplay, attribs, configs, 1, numConfigs))
				throw new RuntimeException(LocalizedStrings.getString(7) + egl.eglGetError());

			eglConfig = configs[0];
		}
		
		if (eglContext==null) {
			eglContext=egl.eglCreateContext(eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT, null);
			if (eglContext==EGL10.EGL_NO_CONTEXT)
				throw new RuntimeException(LocalizedStrings.getString(8) + egl.eglGetError());
		}
		
		if (eglSurface==null && surfaceReady) {
			eglSurface=egl.eglCreateWindowSurface(eglDisplay, eglConfig, getHolder(), null);
			if (eglSurface == EGL10.EGL_NO_SURFACE)
				throw new RuntimeException(LocalizedStrings.getString(9) + egl.eglGetError());
		}
		
	}
	
	public Canvas2 getGraphics() {
		synchronized (lock) {
			if (graphics==null) {
				System.out.println("AndroidGLESCanvas.getGraphics()");
				load();
				gl=(GL10)eglContext.getGL();
	
				// Two flags pick one of four implementations; with both false, GlCachedGraphics is
				// used. In the log branch, update() then releases the context from this thread.
				if (DojaSystem.instance.logEnabled) {
					if (GlEngine.instance.debugMode) {
						graphics=new NativeGlesRenderer(this);
					} else {
						graphics=new ThreadSafeGraphics(this);
					}
					gl.glViewport(0, 0, getWidth(), getHeight());
					update();
				} else {
					if (GlEngine.instance.debugMode) {
						graphics = new NativeGlesGraphics(this);
					} else {
						graphics = new GlCachedGraphics(this);
					}
					gl.glViewport(0, 0, getWidth(), getHeight());
				}
			}
			return graphics;
		}
	}
	
	
	public void updateContext() {
		if (DojaSystem.isSmartPhone) {
			int waitTime=1000*3;
			int time=waitTime;
			// wait while the window has focus but the surface is not valid yet, re-requesting it periodically
			while (DojaSystem.activity.hasWindowFocus() && !getHolder().getSurface().isValid()) {
				// time starts at waitTime, so the first pass requests at once and later passes
				// request every 3000 ms, that is every 30 waits of 100 ms.
				if (time>=waitTime) {
					System.out.println("AndroidGelsView.updateContext()request");
					DojaSystem.runOnMainThreadAndWait(new VisibilityToggler(this));
					time=0;
				}
				try {
					synchronized (lock) {
						lock.wait(100);
					}
				} catch(InterruptedException e) {
				}
				time+=100;
			}
		}

		// Only the thread holding the context rebuilds. It releases the context and destroys the
		// stale EGL surface, then load() creates a surface for the new window and makes it
		// current.
		if (contextDirty && isLoaded()) {
			System.out.println("AndroidGelsView.updateContext()");
			contextDirty=false;
			update();
			destroySurface();
			load();
			// Depth writes and stencil bit 0 are enabled first so that glClear reaches those
			// buffers too.
			gl.glDepthMask(true);
			gl.glStencilMask(1);
			gl.glClear(GL10.GL_DEPTH_BUFFER_BIT | GL10.GL_COLOR_BUFFER_BIT | GL10.GL_STENCIL_BUFFER_BIT);
		}
	}
	
	@Override
	public void load() {
		synchronized (lock) {
			// With the surface gone, the context is detached from this thread before waiting for a
			// new surface.
			if (!surfaceReady && eglDisplay!=null)
				egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			
			waitForSurface();
			initEgl();
			if (eglSurface != null && !egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext ))
				throw new RuntimeException(LocalizedStrings.getString(10) + egl.eglGetError());
			glThread = Thread.currentThread();
		}
	}

	@Override
	public void update() {
		synchronized (lock) {
			if (!surfaceReady && eglDisplay!=null)
				egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);

			waitForSurface();
			if (eglDisplay != null && !egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT))
				throw new RuntimeException(LocalizedStrings.getString(11) + egl.eglGetError());
			// Only the owning thread clears glThread, so another thread's update() leaves
			// ownership unchanged.
			if (glThread == Thread.currentThread())
				glThread = null;
		}
	}

	@Override
	public void reset() {
		synchronized (lock) {
			waitForSurface();
			// Swaps only from the owning thread while a live surface exists, then waits for GL and
			// native rendering to finish.
			if (Thread.currentThread() == glThread && eglDisplay != null && eglSurface != null && surfaceReady) {
				egl.eglSwapBuffers(eglDisplay, eglSurface);
				egl.eglWaitGL();
				egl.eglWaitNative(EGL10.EGL_CORE_NATIVE_ENGINE, null);
			}
		}
	}

	@Override
	public void release() {
		synchronized (lock) {
			waitForSurface();
			if (Thread.currentThread() == glThread && eglDisplay != null && eglSurface != null)
				gl.glFinish();
		}
	}
	
	public GL10 getGL() {
		synchronized (lock) {
			load();
			return gl;
		}
	}
	
	public void destroySurface() {
		synchronized (lock) {
			waitForSurface();
			if (eglDisplay != null && eglSurface != null)
				egl.eglDestroySurface(eglDisplay, eglSurface);
			eglSurface=null;
		}
	}
	
	protected @Override
	void onWindowVisibilityChanged(int $visibility) {
		System.out.println("AndroidGelsView.onWindowVisibilityChanged()"+$visibility);
		if (DojaSystem.isSmartPhone) {
			synchronized (lock) {
				// INVISIBLE and GONE count as hidden. On hiding, the method returns before calling
				// super, and threads in waitForSurface keep blocking.
				visible=!($visibility==View.INVISIBLE || $visibility==View.GONE);
	
				if (!visible)
					return;
				lock.notifyAll();
			}
	
			// When the view is shown without a valid surface, super first receives INVISIBLE and
			// then the real value below.
			if($visibility==View.VISIBLE && !getHolder().getSurface().isValid()){
				super.onWindowVisibilityChanged(View.INVISIBLE);
			}
		}

		super.onWindowVisibilityChanged($visibility);
	}

	@Override
	public void setVisibility(int $visibility) {
		System.out.println("AndroidGelsView.setVisibility()"+$visibility);
		super.setVisibility($visibility);
	}

}
