/*
 * Static bridge that feeds raw asset bytes to native loaders and wraps the returned handles in the
 * Java types the renderer uses. Textures are decoded in Java, and only their pixels are uploaded.
 * Action tables copy their frame list back into Java at load time. d4d data yields either one
 * native group mesh or a pack of models that are parsed and wired together here. Each returned
 * handle belongs to the wrapper holding it and is freed by that wrapper's release.
 */
package com.nortedex.dojamodoki.graphics;

import unnamed.BoneSetup;
import unnamed.Chunk;
import unnamed.Counter;
import unnamed.Model;
import unnamed.Parameter;
import unnamed.ParameterBinder;
import unnamed.ParameterList;
import unnamed.Texture;

public class NativeGlesLoader
{
	public static native int LoadNativeTex(int width, int height, byte[] src);

	public static native int LoadNativeAct(byte[] src);

	public static native int LoadNativeFigure(byte[] src);

	static native float[] GetNativeFigureAllBoneLocalMatrixDumps(int nativeHandle);

	static native int[] GetNativeFigureAllBoneParentIndexs(int nativeHandle);

	public static native Object LoadD4dData(byte[] src);

	static native int[] GetNativeActFrames(int nativeHandle);

	public static BoneSetup loadFigureBoneData(final NativeGlesFigure figure)
	{
		float[] localMatrixDumpList;
		int[] parentIndexList;
		BoneSetup boneSetup;

		localMatrixDumpList = GetNativeFigureAllBoneLocalMatrixDumps(figure.nativeHandle);
		parentIndexList = GetNativeFigureAllBoneParentIndexs(figure.nativeHandle);

		// The bone count comes from the parent-index array's length; the matrix dump is passed as
		// is, with no check that its size matches.
		boneSetup = new BoneSetup(parentIndexList.length, localMatrixDumpList, parentIndexList);

		return boneSetup;
	}

	public static Parameter loadD4d(byte[] src)
	{
		Object result;
		ParameterList parameterList;

		parameterList = new ParameterList();

		// The native result is either an Integer handle or a byte[][] pack; any other type makes
		// the cast below throw.
		result = LoadD4dData(src);

		if (result instanceof Integer)
		{

			parameterList.add(new NativeGlesGroupMesh((Integer) result));
		}
		else
		{

			byte[][] packData;
			Model model;

			ParameterBinder bindTarget = null;
			Counter counter = null;
			Chunk chunk = null;

			packData = (byte[][]) result;

			// Models keep their pack order in the list, and a later model of the same kind
			// overwrites the earlier one, so the last binder, counter and chunk win: with two
			// chunks in a pack, only the second is attached.
			for (byte[] modelSrc : packData)
			{
				model = Model.parseBytes(modelSrc);

				parameterList.add(model);

				// 動的しばり
				bindTarget = model instanceof ParameterBinder ? (ParameterBinder) model : bindTarget;
				counter = model instanceof Counter ? (Counter) model : counter;
				chunk = model instanceof Chunk ? (Chunk) model : chunk;
			}

			// Wiring waits until the whole pack is parsed and happens only when a binder exists;
			// the counter is always bound at action index 0.
			if (bindTarget != null && chunk != null)
			{
				bindTarget.addChunk(chunk);
			}

			if (bindTarget != null && counter != null)
			{
				bindTarget.bindCounter(counter, 0);
			}
		}

		return parameterList;
	}

	public static NativeGlesTexture loadTexture(byte[] src)
	{
		Texture textureModel;
		NativeGlesTexture nativeTexture;

		// Image decoding happens in Java; only the width, height and pixel array cross into native
		// code.
		textureModel = new Texture(null, src, false);
		nativeTexture = new NativeGlesTexture();
		nativeTexture.nativeHandle = LoadNativeTex(textureModel.width, textureModel.height, textureModel.pixels.array());

		return nativeTexture;
	}

	public static NativeGlesActionTable loadActionTable(byte[] src)
	{
		NativeGlesActionTable actionTable;

		actionTable = new NativeGlesActionTable();
		actionTable.nativeHandle = LoadNativeAct(src);
		// Frames are copied out once here, so later Counter queries never call native code.
		actionTable.frames = GetNativeActFrames(actionTable.nativeHandle);
		actionTable.frameCount = actionTable.frames.length;

		return actionTable;
	}
}
