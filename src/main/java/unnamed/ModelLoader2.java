/*
 * Decodes two binary formats: a little-endian animation stream into a SkinnedModel, and a
 * bit-packed model into a RawModel that buildModel turns into a MeshBuffer. parseAnimation sizes
 * per-bone tables and one shared float pool, then calls readFrameBlock per bone, which calls
 * readKeyframe per slot; each section appends to the pool and records its offset and float count.
 * buildModel calls parseModelData, splits quads into triangles, copies vertices that recur with
 * another UV, and groups triangles into blocks by tag.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ShortBuffer;
import java.util.Arrays;

import javax.microedition.khronos.opengles.GL10;

public class ModelLoader2 {

	/**
	 * アニメーションデータを読み込む
	 */
	public static SkinnedModel parseAnimation(byte[] data) {
		// len is the byte count from available() before reading; the catch subtracts the remaining
		// count to print, in hex, how far parsing got.
		int len = -1;
		LittleEndianInputStream2 ais = new LittleEndianInputStream2(new ByteArrayInputStream(data));
		SkinnedModel mama = new SkinnedModel();
		try {
			len = ais.available();
			ais.skip(4L);
			// Ten unsigned 16-bit header fields follow; only numBones, numFiles, numMatrixFrames
			// and numKeyframes are kept, the others are read and discarded.
			int numBones = ais.readUnsignedShortLE();
			int numFiles = ais.readUnsignedShortLE();
			int numMatrixFrames = ais.readUnsignedShortLE();
			ais.readUnsignedShortLE();
			ais.readUnsignedShortLE();
			int numKeyframes = ais.readUnsignedShortLE();
			ais.readUnsignedShortLE();
			ais.readUnsignedShortLE();
			ais.readUnsignedShortLE();
			ais.readUnsignedShortLE();
			int twSize = ais.readIntLE();
			// Rejecting a negative twSize or one larger than the whole input bounds the pool
			// allocation below.
			if (twSize < 0 || twSize > len) {
				throw new IOException("twSize:" + twSize);
			}
			mama.boneCount = numBones;
			mama.fixedScales = new int[numBones];
			// Every per-bone table is indexed [bone][slot], with numFiles slots per bone;
			// readKeyframe fills one entry per slot.
			mama.blendModes = new byte[numBones][numFiles];
			mama.offsets = new int[numBones][numFiles];
			mama.weightOffsets = new int[numBones][numFiles];
			mama.weightCounts = new int[numBones][numFiles];
			mama.indexOffsets = new int[numBones][numFiles];
			mama.indexCounts = new int[numBones][numFiles];
			mama.mixOffsets = new int[numBones][numFiles];
			mama.mixCounts = new int[numBones][numFiles];
			mama.axisOffsets = new int[numBones][numFiles];
			mama.axisCounts = new int[numBones][numFiles];
			// Pool size is twSize + 6 per keyframe + 16 per matrix frame, e.g. 100, 10 and 2 give
			// 192 floats; overrunning it throws and ends in null.
			mama.values = new float[twSize + numKeyframes * 6 + 16 * numMatrixFrames];
			mama.valueCount = 0;
			mama.depth = numFiles;
			mama.indices = new short[numFiles];
			mama.nodes = new Matrix4[numFiles];
			mama.bindNodes = new Matrix4[mama.depth];
			for (int i = 0; i < numFiles; i++) {
				mama.indices[i] = -1;
				mama.nodes[i] = new Matrix4();
				mama.bindNodes[i] = new Matrix4();
			}
			for (int i = 0; i < numBones; i++) {
				readFrameBlock(mama, i, ais, numFiles);
			}
			// After the bone blocks, 20 more bytes are skipped and the data must end exactly
			// there.
			ais.skip(20L);
			if (ais.read() >= 0) {
				throw new EOFException("early end");
			}
		} catch (Exception exception) {
			try {
				int pos = len - ais.available();
				System.out.println("pos = " + Integer.toHexString(pos));
				exception.printStackTrace();
			} catch (Exception exception1) {
			}
			return null;
		}
		return mama;
	}

	/**
	 * Reads header counts, face ranges, packed positions, an optional skipped block, per-face
	 * tags, indices and UVs, then node records, realigning to a byte after each variable-length
	 * section. Format errors throw RuntimeException; a length mismatch at the end is only printed.
	 */
	static final RawModel parseModelData(byte data[], String debug) {
		RawModel rm = new RawModel();
		BitReader dm = new BitReader(data);
		if (dm == null) {
			return null;
		}
		// Five bytes are skipped, the byte at offset 5 turns on the optional block when it equals
		// 2, and two more bytes are skipped.
		dm.bytePos += 5;
		boolean bFlag1 = BitReader.readBits(dm, 8) == 2;
		dm.bytePos += 2;

		int nGroups = BitReader.readBits(dm, 16);
		int nFixedVertices = BitReader.readBits(dm, 16);
		int nVertices = BitReader.readBits(dm, 16) + nFixedVertices;
		int nSimpleF = BitReader.readBits(dm, 16);
		int nSimpleV = BitReader.readBits(dm, 16);
		int nSimple = BitReader.readBits(dm, 16) + nSimpleV;
		int nSurfs = BitReader.readBits(dm, 16);
		BitReader.readBits(dm, 16);
		int solid = BitReader.readBits(dm, 16);
		if (nSurfs > 0 && solid > 0) {
			throw new RuntimeException("solidCol err");
		}
		dm.bytePos += 4;

		// With ranges in the file, counts come from the vertex fields; otherwise one range is
		// built from the simple counts, e.g. nSimpleV 4 and nSimple 10 give 4 triangles and 6
		// quads.
		if (nSurfs > 0) {
			rm.fixedCount = nFixedVertices;
			rm.vertexCount = nVertices;
			rm.ranges = new SubRange[nSurfs];
			for (int t = 0; t < nSurfs; t++) {
				rm.ranges[t] = new SubRange();
				rm.ranges[t].start = BitReader.readBits(dm, 16);
				rm.ranges[t].count = BitReader.readBits(dm, 16);
			}

		} else {
			rm.isSimple = true;
			rm.fixedCount = nSimpleV;
			rm.vertexCount = nSimple;
			rm.ranges = new SubRange[1];
			for (int t = 0; t < 1; t++) {
				rm.ranges[t] = new SubRange();
				rm.ranges[t].start = nSimpleV;
				rm.ranges[t].count = nSimple - nSimpleV;
			}
		}
		rm.packedVertices = new long[nGroups];
		int pos = 0;
		// Positions come in runs: a 6-bit length minus one, then a 2-bit code choosing 8, 10, 13
		// or 16 bits per coordinate; length field 4 with code 1 reads five vertices of three
		// 10-bit values.
		while (pos < nGroups) {
			int n = BitReader.readBits(dm, 6) + 1;
			int bitlen = BitReader.readBits(dm, 2);
			boolean b1 = 1 == bitlen;
			boolean b2 = 2 == bitlen;
			boolean b3 = 3 == bitlen;
			int mod = 0;
			mod += b1 ? 2 : b2 ? 5 : b3 ? 8 : 0;
			mod += 8;
			for (int nn = n + pos; pos < nn; pos++) {
				// Each coordinate is sign-extended, cut to 16 bits and packed at bit 0, 16 or 32;
				// unpackVertex reverses this with short casts.
				rm.packedVertices[pos] |= (long) (BitReader.readSignedBits(dm, mod) & 0xFFFF) << 0;
				rm.packedVertices[pos] |= (long) (BitReader.readSignedBits(dm, mod) & 0xFFFF) << 16;
				rm.packedVertices[pos] |= (long) (BitReader.readSignedBits(dm, mod) & 0xFFFF) << 32;
			}
		}

		if (bFlag1) {
			// When the offset-5 flag is set, one entry per vertex is read and discarded: 7 bits,
			// then 3 more if they equal 64, otherwise 8.
			if (dm.bitPos != 0) {
				dm.bytePos++;
				dm.bitPos = 0;
			}
			for (int i = 0; i < nGroups; i++) {
				if (64 == BitReader.readBits(dm, 7)) {
					BitReader.readBits(dm, 3);
				} else {
					BitReader.readBits(dm, 8);
				}
			}

		}
		if (dm.bitPos != 0) {
			dm.bytePos++;
			dm.bitPos = 0;
		}
		int tagBits = BitReader.readBits(dm, 8);
		int indexBits = BitReader.readBits(dm, 8);
		int uvBits = BitReader.readBits(dm, 8);
		int auxBits = BitReader.readBits(dm, 8);
		rm.vertexTags = new byte[rm.vertexCount];
		rm.vertexIndices = new long[rm.vertexCount];
		rm.uvCoords = new long[rm.vertexCount];
		if (solid != 0) {
			rm.auxValue = BitReader.readBits(dm, 32);
		}
		int pos1 = 0;
		// Two passes share pos1: faces below fixedCount read three indices, later faces up to
		// vertexCount read four, so triangles always precede quads in every face array.
		for (int faceLen = 3; faceLen <= 4; faceLen++) {
			int n2 = faceLen == 3 ? rm.fixedCount : rm.vertexCount;
			// Two UVs per corner, none in solid mode; indices take 16 bits and UVs 8 bits in their
			// packed longs.
			int l2 = solid != 0 ? 0 : faceLen * 2;

			for (; pos1 < n2; pos1++) {
				int tag = BitReader.readBits(dm, tagBits);
				rm.vertexTags[pos1] = (byte) tag;
				int v = 0;
				while (v < faceLen) {
					long idx = BitReader.readBits(dm, indexBits);
					rm.vertexIndices[pos1] |= idx << v * 16;
					v++;
				}
				int u = 0;
				while (u < l2) {
					long uv = BitReader.readBits(dm, uvBits);
					rm.uvCoords[pos1] |= uv << u * 8;
					u++;
				}
				if (solid != 0) {
					rm.vertexTags[pos1] = (byte) (rm.vertexTags[pos1] << 1);
					long aux = BitReader.readBits(dm, auxBits);
					rm.uvCoords[pos1] = aux;
				}
			}
		}

		if (dm.bitPos != 0) {
			dm.bytePos++;
			dm.bitPos = 0;
		}
		// nodeIndex and firstIndex give, per packed vertex, its node and the first vertex of that
		// node's run.
		rm.nodes = new ModelGroup[nSimpleF];
		rm.nodeIndex = new int[rm.packedVertices.length];
		rm.firstIndex = new int[rm.packedVertices.length];
		rm.activeNodes = 0;
		int pos2 = 0;
		for (int nodeIdx = 0; nodeIdx < rm.nodes.length; nodeIdx++) {
			ModelGroup node = rm.nodes[nodeIdx] = new ModelGroup();
			node.startVertex = pos2;
			node.vertexCount = BitReader.readBits(dm, 16);
			node.parentIndex = BitReader.readSignedBits(dm, 16);
			// Each parent must come earlier (negative marks a root) and each run must fit, so the
			// parent's matrix is already composed when used below.
			if (node.parentIndex >= nodeIdx || pos2 + node.vertexCount > rm.nodeIndex.length) {
				throw new RuntimeException("node err:" + nodeIdx);
			}
			rm.activeNodes += node.vertexCount > 0 ? 1 : 0;
			int el = 0;
			// Elements 3, 7 and 11 stay unscaled, the rest are divided by 4096, e.g. raw 2048
			// gives 0.5; rawValues keeps the shorts for buildModel.
			while (el < 12) {
				short raw = (short) BitReader.readBits(dm, 16);
				node.rawValues[el] = raw;
				float value = (float) raw / ((el % 4) == 3 ? 1.0f : 4096.0f);
				node.transform.set(el, value);
				el++;
			}
			// A child's transform becomes a copy of its parent's composed matrix multiplied by its
			// local one.
			if (node.parentIndex >= 0) {
				ModelGroup parentNode = rm.nodes[node.parentIndex];
				Matrix4 localMatrix = node.transform;
				node.transform = new Matrix4(parentNode.transform);
				node.transform.multiply(localMatrix);
			}
			for (int k = 0; k < node.vertexCount; k++) {
				rm.nodeIndex[node.startVertex + k] = nodeIdx;
				rm.firstIndex[node.startVertex + k] = node.startVertex;
			}
			pos2 += node.vertexCount;
		}
		// Twenty trailing bytes are skipped; a cursor not at the data's end only prints a message.
		dm.bytePos += 20;

		if (dm.bytePos != dm.data.length) {
			System.out.println("mbac_eof_err:" + dm.bytePos + "/" + dm.data.length);
		}
		return rm;
	}

	/*
	 *  ＭＢＡＣ形式からメッシュバッファを構築し、インデックスバッファに展開しつつUVを設定する
	 */
	public static ParameterBinder buildModel(GL10 gl, byte[] modelData, String dbg, float amount) {
		RawModel model = parseModelData(modelData, dbg);

		// Room for copies made when a vertex recurs with a different UV: 100 packed vertices give
		// 464 slots, and running out throws Error.
		int buf_cap = model.packedVertices.length * 4 + 64;		// ワークバッファ容量
		float buf_p[] = new float[buf_cap * 3];					// 展開バッファ（頂点座標）
		short buf_uv[] = new short[buf_cap * 2];				// 展開バッファ（マッピング値）
		int buf_2[] = new int[buf_cap];							// 頂点ごとの参照回数
		byte index[] = new byte[buf_cap];						// ノードインデックス（バイト）を展開

		// パックされた原本からデータを展開
		int unpickedSize;
		for (unpickedSize = 0; unpickedSize < model.packedVertices.length; unpickedSize++) {
			Vector3 subtractionParse = unpackVertex(model.packedVertices[unpickedSize]);

			index[unpickedSize] = (byte) model.nodeIndex[unpickedSize];
			buf_p[unpickedSize * 3 + 0] = subtractionParse.getX();
			buf_p[unpickedSize * 3 + 1] = subtractionParse.getY();
			buf_p[unpickedSize * 3 + 2] = subtractionParse.getZ();
		}
		// Each triangle face gives one triangle and each quad two, so 5 triangles and 3 quads need
		// 11 tags and 33 indices.
		byte[] face_tgl = new byte[model.fixedCount + model.getMovingCount() * 2]; // 三角形ごとのタグ
		short buf1[] = new short[face_tgl.length * 3]; // 三角形のインデックス

		// size1 は三角形、erase は四角形の読み出し位置
		int size1 = 0, erase = model.fixedCount;
		int p3 = 0;
		for (int i = 0; i < model.ranges.length; i++) {
			for (int x = 3; x <= 4; x++) {
				int st = x == 3 ? size1 : erase;
				int en = st + (x == 3 ? model.ranges[i].start : model.ranges[i].count);
				if (en > (x == 3 ? model.fixedCount : model.vertexCount)) {
					throw new RuntimeException("range err:" + i);
				}
				if (x == 3) {
					size1 = en;
				} else {
					erase = en;
				}

				for (; st < en; st++) {
					for (int k0 = 0; k0 < x; k0++) {
						// Corner k0 is 16-bit field k0 of the packed indices; its UV pair is the
						// two bytes at bits k0*16 and k0*16+8.
						short vi = (short) GlUtil.extractLongBits(model.vertexIndices[st], k0 * 16, 16);
						if (vi < 0 || vi >= model.packedVertices.length) {
							throw new RuntimeException("vertex index err:" + vi);
						}
						short bu0 = (short) GlUtil.extractLongBits(model.uvCoords[st], k0 * 16 + 0, 8);
						short bv0 = (short) GlUtil.extractLongBits(model.uvCoords[st], k0 * 16 + 8, 8);
						// 同じ頂点が別のUVで使われていれば頂点を複製する
						if (buf_2[vi] > 0 && (bu0 != buf_uv[vi * 2 + 0] || bv0 != buf_uv[vi * 2 + 1])) {
							if (unpickedSize >= buf_cap) {
								throw new Error("同一頂点に対するUVが想定以上に多すぎエラー");
							}

							// buf_2 counts uses per output vertex; one already used with other UV
							// values is copied to slot unpickedSize with the same position and
							// node, and this corner refers to the copy, e.g. vertex 7 stored with
							// (10,20) and reached with (30,40).
							short dup = (short) unpickedSize;
							buf_2[dup] = 0;
							buf_p[dup * 3 + 0] = buf_p[vi * 3 + 0];
							buf_p[dup * 3 + 1] = buf_p[vi * 3 + 1];
							buf_p[dup * 3 + 2] = buf_p[vi * 3 + 2];
							index[dup] = index[vi];
							unpickedSize++;
							vi = dup;
						}
						buf_uv[vi * 2 + 0] = bu0;
						buf_uv[vi * 2 + 1] = bv0;
						buf_2[vi]++;
						// Quad a,b,c,d becomes triangles (a,b,c) and (d,c,b): corners 0 to 2 fill
						// the first in order, corners 1 to 3 fill the second from its last slot
						// back.
						if (x == 4) {
							if (k0 < 3) {
								buf1[(p3 + 0) * 3 + k0] = vi;
							}
							if (k0 >= 1) {
								buf1[(p3 + 1) * 3 + 2 - (k0 - 1)] = vi;
							}
						} else {
							buf1[p3 * 3 + k0] = vi;
						}
					}

					face_tgl[p3] = model.vertexTags[st];
					if (x == 4) {
						face_tgl[p3 + 1] = model.vertexTags[st];
						p3 += 2;
						continue;
					}
					p3++;
				}
			}
		}

		Vector3 vec = new Vector3();
		float[] buf_n = new float[unpickedSize * 3];
		for (int i = 0; i < unpickedSize; i++) {
			vec.set(buf_p[i * 3 + 0], buf_p[i * 3 + 1], buf_p[i * 3 + 2]);
			model.nodes[index[i]].transform.transform(vec, vec);	// ここでデフォルト姿勢に変換されている
			buf_n[i * 3 + 0] = vec.getX();
			buf_n[i * 3 + 1] = vec.getY();
			buf_n[i * 3 + 2] = vec.getZ();
		}

		float[] buf_uo = new float[unpickedSize];
		Arrays.fill(buf_uo, 1.0f);

		MeshBuffer mb = new MeshBuffer();
		mb.visible = model.isSimple;
		mb.vertexBufferHandle = model.auxValue;
		mb.opacity = amount / 1024.0f;
		mb.vertexCount = unpickedSize;
		// By content: byteBuffer holds node numbers, uvBuffer the ones from buf_uo, indexBuffer
		// the UV shorts, normalBuffer the transformed positions, vertexBuffer the decoded
		// positions, and indexShortBuffer the triangle indices.
		mb.byteBuffer = GlUtil.toNativeByteBuffer(index, 0, unpickedSize);
		mb.uvBuffer = GlUtil.toFloatBuffer(buf_uo, 0, unpickedSize);
		mb.indexBuffer = GlUtil.toShortBuffer(buf_uv, 0, unpickedSize * 2);
		mb.normalBuffer = GlUtil.toFloatBuffer(buf_n, 0, unpickedSize * 3);
		mb.vertexBuffer = GlUtil.toFloatBuffer(buf_p, 0, unpickedSize * 3);
		mb.indexShortBuffer = GlUtil.toShortBuffer(buf1);
		mb.boneCount = model.nodes.length;										// ↓ボーンのデフォルト座標変換行列
		mb.boneIndices = new int[mb.boneCount];
		mb.boneWeights = new float[mb.boneCount * 16];
		// boneIndices takes each node's parent index; boneWeights takes 16 floats per node from
		// the unscaled raw values, not the composed transform.
		for (int n = 0; n < mb.boneCount; n++) {
			mb.boneIndices[n] = model.nodes[n].parentIndex;
			GlUtil.toMatrix(model.nodes[n].rawValues).storeTo(mb.boneWeights, n * 16);
		}

		// 同じタグが続く面をまとめてブロックに分ける
		{
			// This pass only counts blocks: each range's triangles (start + 2 * count) split into
			// runs of equal tag, so tags 1,1,2,2,2 give two blocks.
			int nBlock = 0;
			int offset = 0;
			for (int i = 0; i < model.ranges.length; i++) {
				int i1 = offset + model.ranges[i].start + model.ranges[i].count * 2;
				if (offset == i1) {
					continue;
				}
				while (offset < i1) {
					byte b = face_tgl[offset];
					int ct = 0;
					for (int k = 0; k + offset < i1; k++) {
						if (face_tgl[k + offset] != b) {
							break;
						}
						ct++;
					}
					offset += ct;
					nBlock++;
				}
			}

			// The second pass repeats the walk, recording per block its range, its tag and an
			// index slice, e.g. offset 4 with 3 triangles slices entries 12 to 20.
			mb.tempBytes2 = new byte[nBlock];
			offset = 0;
			mb.sizeBytes = 0;
			mb.indexBuffers = new ShortBuffer[nBlock];
			mb.tempBytes1 = new byte[nBlock];
			int n1 = 0;
			for (int i = 0; i < model.ranges.length; i++) {
				int zr = model.ranges[i].start + model.ranges[i].count * 2;
				if (zr == 0) {
					continue;
				}
				int n2 = 0;
				while (n2 < zr) {
					byte b = face_tgl[offset];
					int ct = 0;
					for (int k = 0; k + n2 < zr; k++) {
						if (face_tgl[k + offset] != b) {
							break;
						}
						ct++;
					}

					if (n1 >= nBlock) {
						throw new RuntimeException("マテリアルの違う面が多すぎます");
					}
					mb.tempBytes1[n1] = (byte) i;
					mb.tempBytes2[n1] = b;
					mb.indexBuffers[n1] = GlUtil.sliceShortBuffer(mb.indexShortBuffer, offset * 3, ct * 3);
					n1++;
					n2 += ct;
					offset += ct;
				}
			}
			mb.sizeBytes = n1;
		}

		int n = 0;
		// Blocks whose tag gives a nonzero extractBits move to the end in original order; s steps
		// back after a move, and n allows one visit per block.
		for (int s = 0; n < mb.sizeBytes; n++, s++) {
			if (GlUtil.extractBits(mb.tempBytes2[s], 1, 2) != 0) {
				// フラグ付きのブロックを末尾へ移す
				byte todump = mb.tempBytes2[s];
				ShortBuffer b4 = mb.indexBuffers[s];
				byte topush = mb.tempBytes1[s];
				System.arraycopy(mb.tempBytes2, s + 1, mb.tempBytes2, s, mb.sizeBytes - s - 1);
				System.arraycopy(mb.indexBuffers, s + 1, mb.indexBuffers, s, mb.sizeBytes - s - 1);
				System.arraycopy(mb.tempBytes1, s + 1, mb.tempBytes1, s, mb.sizeBytes - s - 1);
				mb.tempBytes2[mb.sizeBytes - 1] = todump;
				mb.indexBuffers[mb.sizeBytes - 1] = b4;
				mb.tempBytes1[mb.sizeBytes - 1] = topush;
				s--;
			}
		}

		if (model.activeNodes <= AndroidGraphics.maxPaletteMatrices && AndroidGraphics.maxPaletteMatrices < model.activeNodes) {
			// 頂点ごとのノードインデックスを置き換える
			int nActives = 0;
			mb.vertexBytes = new byte[model.nodes.length];
			for (n = 0; n < model.nodes.length; n++) {
				if (model.nodes[n].vertexCount > 0) {
					mb.vertexBytes[n] = (byte) n;
					nActives++;
				} else {
					mb.vertexBytes[n] = -1;
				}
			}
			
			for (n = 0; n < mb.vertexCount; n++) {
				mb.byteBuffer.put(n, mb.vertexBytes[mb.byteBuffer.get(n)]);
			}
		}

		if (gl != null) {
			mb.uploadBuffers(gl);
		}
		return mb;
	}


	/**
	 * uint64変数を16bitずつ分解してベクトルにして返す
	 */
	static Vector3 unpackVertex(long l) {
		// Each field is cast to short, restoring the sign, so field 0xFFFF becomes -1.
		return new Vector3((short) (l >>> 0), (short) (l >>> 16), (short) (l >>> 32));
	}
	
	/**
	 * Mode 1 adds nothing, 0 adds a 4x4 matrix, values above 6 throw, and any other mode reads a
	 * mix list plus weight, index and axis sections chosen by the mode.
	 */
	static void readKeyframe(SkinnedModel mama, int bone, int keyframe, LittleEndianInputStream2 input) throws IOException {
		byte b = input.readByte();
		mama.blendModes[bone][keyframe] = b;
		if (b == 1) {
			return;
		}
		if (b == 0) {
			// 3x4行列と最終行 (0, 0, 0, 1)
			mama.offsets[bone][keyframe] = mama.valueCount;
			for (int row = 0; row < 3; row++) {
				mama.values[mama.valueCount + 0] = input.readShortLE() / 4096.0f;
				mama.values[mama.valueCount + 1] = input.readShortLE() / 4096.0f;
				mama.values[mama.valueCount + 2] = input.readShortLE() / 4096.0f;
				mama.values[mama.valueCount + 3] = input.readShortLE();
				mama.valueCount += 4;
			}
			mama.values[mama.valueCount + 0] = 0.0f;
			mama.values[mama.valueCount + 1] = 0.0f;
			mama.values[mama.valueCount + 2] = 0.0f;
			mama.values[mama.valueCount + 3] = 1.0f;
			mama.valueCount += 4;
		} else {
			if (b > 6) {
				throw new RuntimeException("inv_code:" + b);
			}
			if (b == 2 || b == 6) {
				// Each weight entry is four floats: an unsigned frame and three unscaled signed
				// shorts, so 3 entries give a count of 12.
				int weightCount = input.readUnsignedShortLE();
				mama.weightOffsets[bone][keyframe] = mama.valueCount;
				mama.weightCounts[bone][keyframe] = weightCount * 4;
				for (int k = 0; k < weightCount; k++) {
					int frame = input.readUnsignedShortLE();
					short w1 = input.readShortLE();
					short w2 = input.readShortLE();
					short w3 = input.readShortLE();
					mama.values[mama.valueCount + 0] = frame;
					mama.values[mama.valueCount + 1] = w1;
					mama.values[mama.valueCount + 2] = w2;
					mama.values[mama.valueCount + 3] = w3;
					mama.valueCount += 4;
				}
			} else if (b == 3) {
				float f1 = input.readShortLE();
				float f2 = input.readShortLE();
				float f4 = input.readShortLE();
				mama.weightOffsets[bone][keyframe] = mama.valueCount;
				mama.weightCounts[bone][keyframe] = 4;
				mama.values[mama.valueCount + 0] = 0.0f;
				mama.values[mama.valueCount + 1] = f1;
				mama.values[mama.valueCount + 2] = f2;
				mama.values[mama.valueCount + 3] = f4;
				mama.valueCount += 4;
			}
			if (b == 2) {
				int indexCount = input.readUnsignedShortLE();
				mama.indexOffsets[bone][keyframe] = mama.valueCount;
				mama.indexCounts[bone][keyframe] = indexCount * 4;
				for (int i1 = 0; i1 < indexCount; i1++) {
					int frame = input.readUnsignedShortLE();
					short x1 = input.readShortLE();
					short x2 = input.readShortLE();
					short x3 = input.readShortLE();
					mama.values[mama.valueCount + 0] = frame;
					mama.values[mama.valueCount + 1] = (int) x1 / 4096.0f;
					mama.values[mama.valueCount + 2] = (int) x2 / 4096.0f;
					mama.values[mama.valueCount + 3] = (int) x3 / 4096.0f;
					mama.valueCount += 4;
				}
			}
			int mixCount = input.readUnsignedShortLE();
			mama.mixOffsets[bone][keyframe] = mama.valueCount;
			mama.mixCounts[bone][keyframe] = mixCount * 4;
			for (int j1 = 0; j1 < mixCount; j1++) {
				int frame = input.readUnsignedShortLE();
				short z1 = input.readShortLE();
				short z2 = input.readShortLE();
				short z3 = input.readShortLE();
				mama.values[mama.valueCount + 0] = frame;
				mama.values[mama.valueCount + 1] = (int) z1 / 4096.0f;
				mama.values[mama.valueCount + 2] = (int) z2 / 4096.0f;
				mama.values[mama.valueCount + 3] = (int) z3 / 4096.0f;
				mama.valueCount += 4;
			}
			if (b == 2 || b == 4 || b == 6) {
				int axisCount = input.readUnsignedShortLE();
				mama.axisOffsets[bone][keyframe] = mama.valueCount;
				mama.axisCounts[bone][keyframe] = axisCount * 2;
				for (int k1 = 0; k1 < axisCount; k1++) {
					int frame = input.readUnsignedShortLE();
					// Integer math maps 4096 units to 360 and truncates: raw 1024 gives 90, raw
					// 100 gives 8; each axis entry is two floats.
					int angle = ((input.readShortLE() * 360) / 4096);
					mama.values[mama.valueCount + 0] = frame;
					mama.values[mama.valueCount + 1] = angle;
					mama.valueCount += 2;
				}

			} else if (b == 3) {
				int angle = ((input.readShortLE() * 360) / 4096);
				mama.axisOffsets[bone][keyframe] = mama.valueCount;
				mama.axisCounts[bone][keyframe] = 2;
				mama.values[mama.valueCount + 0] = 0.0f;
				mama.values[mama.valueCount + 1] = angle;
				mama.valueCount += 2;
			}
		}
	}

	/**
	 * Reads one bone: an unsigned 16-bit value into fixedScales, one keyframe per slot, then a
	 * trailer that must be byte 1 and seven zero bytes.
	 */
	private static void readFrameBlock(SkinnedModel model, int i, LittleEndianInputStream2 input, int j) throws IOException {
		int k = input.readUnsignedShortLE();
		model.fixedScales[i] = k;
		for (int l = 0; l < j; l++) {
			readKeyframe(model, i, l, input);

		}

		if (input.readByte() != 1) {
			throw new RuntimeException("not 1");
		}
		for (int i1 = 0; i1 < 7; i1++) {
			if (input.readByte() != 0) {
				throw new RuntimeException("not 0");
			}
		}
	}	
}
