// Stand-in for the device's EGL context (com.google.android.gles_jni.EGLContextImpl), beside the EGL
// stand-in: its GL draws nowhere. Every GL call is a no-op but for what a device must hand back:
// fresh names from glGen*, an empty string from glGetString, zero from the rest.
package com.google.android.gles_jni;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL10Ext;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

public class EGLContextImpl extends EGLContext {
	private static final AtomicInteger names = new AtomicInteger();
	private static final GL gl = (GL) Proxy.newProxyInstance(EGLContextImpl.class.getClassLoader(),
			new Class<?>[] { GL10.class, GL10Ext.class, GL11.class, GL11Ext.class, GL11ExtensionPack.class },
			(proxy, method, args) -> {
				Class<?> type = method.getReturnType();
				if (method.getName().startsWith("glGen") && args.length == 3 && args[1] instanceof int[]) {
					for (int i = 0; i < (Integer) args[0]; i++) {
						((int[]) args[1])[(Integer) args[2] + i] = names.incrementAndGet();
					}
				}
				return type == String.class ? "" : type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
			});
	final long handle;

	public EGLContextImpl(long handle) {
		this.handle = handle;
	}

	@Override
	public GL getGL() {
		return gl;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof EGLContextImpl && ((EGLContextImpl) other).handle == handle;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(handle);
	}
}
