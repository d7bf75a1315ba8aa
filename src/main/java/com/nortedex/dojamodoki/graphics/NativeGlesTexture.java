/*
 * Chunk holding a native texture handle set by NativeGlesLoader.loadTexture. release deletes it,
 * starting the engine around the delete when no GL2 object is available, and zeroes the handle so
 * that a second release does nothing.
 */
package com.nortedex.dojamodoki.graphics;

import unnamed.Chunk;
import unnamed.GlEngine;

public class NativeGlesTexture extends Chunk
{

	public int	nativeHandle;

	@Override
	public void release()
	{
		if (nativeHandle != 0)
		{
			if (GlEngine.instance.getGL2() != null)
			{
				native_delete(nativeHandle);
			}
			else
			{
				GlEngine.instance.onStart();

				native_delete(nativeHandle);

				GlEngine.instance.onStop();
			}
			nativeHandle = 0;
		}
	}

	native void native_delete(int nativeHandle);
}
