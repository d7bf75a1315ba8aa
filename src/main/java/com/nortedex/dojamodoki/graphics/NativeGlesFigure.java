/*
 * Java wrapper for a native figure that records the values NativeGlesGraphics reads when drawing
 * it: scale, blend mode, bound action table and index, depth and textures. Generic ParameterBinder
 * calls are translated into these fields, and release frees the native figure once.
 */
package com.nortedex.dojamodoki.graphics;

import unnamed.Chunk;
import unnamed.Counter;
import unnamed.GlEngine;
import unnamed.ParameterBinder;

public class NativeGlesFigure extends ParameterBinder
{

	public int						nativeHandle;

	public NativeGlesActionTable	actionTable;
	public int						actionIndex;
	public int						depth;
	public int						blendMode	= 0;
	public float					scale		= 1.0f;

	public NativeGlesTexture[]		textures	= new NativeGlesTexture[0];

	public NativeGlesFigure(final int nativeHandle)
	{

		this.nativeHandle = nativeHandle;
	}

	@Override
	public void setFloat(final float value)
	{
		// The input is a percentage: 150 becomes a scale of 1.5.
		scale = value / 100.0f;
	}

	@Override
	public void setInt(final int value)
	{
		blendMode = value;
	}

	@Override
	public void bindCounter(final Counter counter, final int value)
	{
		// counter must be a NativeGlesActionTable or the cast throws; value becomes the action
		// index sent to RenderFigure.
		this.actionTable = (NativeGlesActionTable) counter;

		this.actionIndex = value;
	}

	@Override
	public void addChunk(final Chunk chunk)
	{
		this.addChunks(new Chunk[] { chunk });
	}

	@Override
	public void setBool(final boolean value)
	{

	}

	@Override
	public void addChunks(final Chunk[] chunks)
	{
		// Replaces the texture list rather than appending to it. Every chunk must be a
		// NativeGlesTexture, otherwise arraycopy throws ArrayStoreException.
		this.textures = new NativeGlesTexture[chunks.length];

		System.arraycopy(chunks, 0, this.textures, 0, chunks.length);
	}

	@Override
	public void release()
	{
		// Same release pattern as NativeGlesActionTable: the engine is started around the delete
		// when no GL2 object exists, and the zeroed handle makes a second call a no-op.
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
		// Negative step counts clamp to 0; the renderer later divides depth by 65536.
		this.depth = Math.max(maxStepCount, 0);
	}
}
