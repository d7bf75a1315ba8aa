/*
 * Holds a native action-table handle plus the per-frame values NativeGlesLoader copied out of it,
 * answers Counter queries from that Java copy, and frees the native object on release.
 */
package com.nortedex.dojamodoki.graphics;

import unnamed.Counter;
import unnamed.GlEngine;

public class NativeGlesActionTable extends Counter
{

	public int	nativeHandle;

	int			frameCount;

	int[]		frames;

	@Override
	public int getCount()
	{
		return frameCount;
	}

	@Override
	public int getCountAt(final int index)
	{
		// index must be below frameCount; there is no range check, so an out-of-range index throws
		// ArrayIndexOutOfBoundsException.
		return frames[index];
	}

	@Override
	public void release()
	{
		// With no GL2 object the engine is started for the delete and stopped again; zeroing the
		// handle makes repeated release calls do nothing.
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
