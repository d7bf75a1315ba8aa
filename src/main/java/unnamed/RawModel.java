/*
 * Holds one parsed model: face counts and ranges, packed positions with each one's node and
 * node-run start, per-face tags, indices and UVs, and the node tree; getMovingCount gives the quad
 * count.
 */
package unnamed;

class RawModel {
	public boolean isSimple;
	public int auxValue;

	public long packedVertices[]; // 頂点座標を16bitずつuint64へパック済み
	public int firstIndex[];
	public int nodeIndex[];
	
	public int vertexCount;					// 全面数（三角形＋四角形）
	public int fixedCount;					// 三角形の面数

	public byte vertexTags[];
	public long vertexIndices[];			// 各面の参照頂点ＩＤ（16bitずつ、最大4頂点）
	public long uvCoords[];					// 各面のテクスチャＵＶ（8bitずつ、最大4対）
	
	public SubRange ranges[];				// 三角形・四角形の面数の区間
	public ModelGroup nodes[];					// ボーン（親ボーンのＩＤ・頂点数・行列）
	public int activeNodes;
	
	public int getMovingCount() {
		return vertexCount - fixedCount;
	}
}
