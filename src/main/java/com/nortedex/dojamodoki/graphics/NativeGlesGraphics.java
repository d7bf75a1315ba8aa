/*
 * Graphics backend that hands drawing to native code. The constructor gets a native context value
 * from NativeInit, and the figure and group-mesh calls pass it back as their first argument.
 * renderObject picks the native call by the object's concrete type and flattens it into handles,
 * matrices and numbers; textured quads go straight through to RenderTexture.
 */
package com.nortedex.dojamodoki.graphics;

import unnamed.GlCachedGraphics;
import unnamed.GlView;
import unnamed.Matrix4;
import unnamed.ParameterBinder;

public class NativeGlesGraphics extends GlCachedGraphics
{

	static public native void RenderFigure(int x, int nativeHandle, float[] localMatrixDump, int[] textureHandles, int actionTableHandle, int actionIndex, float depth, int color, float scale,
			float[] values);

	static public native void RenderD4d(int x, float[] values, int nativeHandle, float[] localMatrixDump, float layer, int frame, float scale);

	static public native void RenderTexture(int nativeHandle, int a, float[] args, int x, int y, int w, int h, int v, float v1, int v2, int v3, int flag);

	static public native int NativeInit();

	public static native void CalcAllBoneMatrix(int nativeHandle, float[] boneValues, int[] ints, float[] matrix4, int act, int frame, float scale, float[] boneWorldsOut);

	/**
	 * Set once from NativeInit at construction and passed first to RenderFigure and RenderD4d.
	 */
	int												x;

	public NativeGlesGraphics(final GlView view)
	{
		super(view);
		x = NativeInit();
	}

	/**
	 * Every argument reaches RenderTexture unchanged; here x is the parameter, which shadows the
	 * field, so the native context value is not passed.
	 */
	@Override
	protected void drawQuadWithMatrix(int nativeHandle, final int a, float[] args, int x, int y, int w, int h, int v, float v1, int v2, int v3, int flag)
	{
		RenderTexture(nativeHandle, a, args, x, y, w, h, v, v1, v2, v3, flag);
	}

	@Override
	protected void renderObject(final ParameterBinder hoge, final Matrix4 matrix)
	{
		// Objects that are neither group meshes nor figures fall through both branches and are not
		// drawn.
		if (hoge instanceof NativeGlesGroupMesh)
		{
			final NativeGlesGroupMesh groupMesh = (NativeGlesGroupMesh) hoge;

			RenderD4d(this.x, projection.cameraMatrix.values, groupMesh.nativeHandle, matrix.values, groupMesh.layer, groupMesh.frame, groupMesh.scale);
		}
		else if (hoge instanceof NativeGlesFigure)
		{
			final NativeGlesFigure figure = (NativeGlesFigure) hoge;

			int[] textureHandles;
			int actionTableHandle;

			// A figure with no bound action table sends handle 0.
			actionTableHandle = figure.actionTable != null ? figure.actionTable.nativeHandle : 0;

			// Handles are gathered in texture-list order; a texture already released contributes
			// 0.
			textureHandles = new int[figure.textures.length];

			for (int i = 0; i < textureHandles.length; i++)
			{

				textureHandles[i] = figure.textures[i].nativeHandle;
			}

			// depth is scaled down by 65536, so 32768 becomes 0.5. Figures get the view matrix,
			// while group meshes above get the camera matrix.
			RenderFigure(this.x, figure.nativeHandle, matrix.values, textureHandles, actionTableHandle, figure.actionIndex, figure.depth / 65536.0f, figure.blendMode, figure.scale,
					projection.viewMatrix.values);
		}
	}
}
