/*
 * Java wrapper for a native group mesh made by NativeGlesLoader.loadD4d. It stores the frame,
 * scale and layer that NativeGlesGraphics passes to RenderD4d, and frees the native object once on
 * release.
 */
package com.nortedex.dojamodoki.graphics;

import unnamed.GlEngine;
import unnamed.ParameterBinder;

public class NativeGlesGroupMesh extends ParameterBinder
{

	public int		nativeHandle;

	public int		frame	= 0;

	public float	scale	= 1.0f;

	public int		layer;

	public NativeGlesGroupMesh(final int nativeHandle)
	{

		this.nativeHandle = nativeHandle;
	}

	@Override
	public void setFloat(final float value)
	{
		// The input is a percentage: 50 becomes 0.5.
		scale = value / 100.0f;
	}

	@Override
	public void setInt(final int value)
	{

		frame = value;
	}

	@Override
	public void release()
	{
		// Starts the engine around the delete when no GL2 object exists; the zeroed handle makes
		// repeated release calls harmless.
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

	@Override
	public void onStep(int maxStepCount)
	{
		// Unlike NativeGlesFigure.onStep there is no clamp, so a negative step count becomes the
		// layer as is.
		layer = maxStepCount;
	}
}
