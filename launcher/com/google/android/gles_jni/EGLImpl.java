// Stand-in for the device's EGL (com.google.android.gles_jni.EGLImpl), ahead of android-all on the
// launcher's and the tests' class path: Robolectric never takes javax.microedition.khronos into its
// sandbox, so EGLContext.getEGL() makes this class outside it, where the device's natives are missing.
// It answers as a device does (a display, a config, a context, a window surface; make-current and
// swap succeed) and draws nowhere.
package com.google.android.gles_jni;

import java.util.concurrent.atomic.AtomicLong;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class EGLImpl implements EGL10 {
	private static final AtomicLong handles = new AtomicLong(1);
	private final ThreadLocal<EGLContext> current = ThreadLocal.withInitial(() -> EGL_NO_CONTEXT);
	private final ThreadLocal<EGLSurface> currentSurface = ThreadLocal.withInitial(() -> EGL_NO_SURFACE);

	public boolean eglChooseConfig(EGLDisplay display, int[] attribs, EGLConfig[] configs, int size, int[] count) {
		return eglGetConfigs(display, configs, size, count);
	}

	public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int size, int[] count) {
		if (configs != null && size > 0) {
			configs[0] = new EGLConfigImpl(1);
		}
		count[0] = 1;
		return true;
	}

	public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
		value[0] = attribute == EGL_DEPTH_SIZE ? 16 : attribute == EGL_ALPHA_SIZE ? 0 : 8;
		return true;
	}

	public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share, int[] attribs) {
		return new EGLContextImpl(handles.incrementAndGet());
	}

	public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attribs) {
		return new EGLSurfaceImpl(handles.incrementAndGet());
	}

	public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribs) {
		return new EGLSurfaceImpl(handles.incrementAndGet());
	}

	public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object pixmap, int[] attribs) {
		return new EGLSurfaceImpl(handles.incrementAndGet());
	}

	public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
		return true;
	}

	public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
		return true;
	}

	public EGLDisplay eglGetDisplay(Object displayId) {
		return new EGLDisplayImpl(1);
	}

	public EGLDisplay eglGetCurrentDisplay() {
		return current.get() == EGL_NO_CONTEXT ? EGL_NO_DISPLAY : new EGLDisplayImpl(1);
	}

	public EGLContext eglGetCurrentContext() {
		return current.get();
	}

	public EGLSurface eglGetCurrentSurface(int readdraw) {
		return currentSurface.get();
	}

	public boolean eglInitialize(EGLDisplay display, int[] version) {
		if (version != null) {
			version[0] = 1;
			version[1] = 0;
		}
		return true;
	}

	public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
		current.set(context);
		currentSurface.set(draw);
		return true;
	}

	public int eglGetError() {
		return EGL_SUCCESS;
	}

	public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) {
		value[0] = 0;
		return true;
	}

	public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) {
		value[0] = 0;
		return true;
	}

	public String eglQueryString(EGLDisplay display, int name) {
		return "";
	}

	public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
		return true;
	}

	public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object pixmap) {
		return true;
	}

	public boolean eglTerminate(EGLDisplay display) {
		return true;
	}

	public boolean eglReleaseThread() {
		return true;
	}

	public boolean eglWaitGL() {
		return true;
	}

	public boolean eglWaitNative(int engine, Object bindTarget) {
		return true;
	}
}
