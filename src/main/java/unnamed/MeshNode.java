/*
 * Node holding a vertex buffer, a submesh and draw range fields, with no behaviour of its own.
 */
package unnamed;

public class MeshNode extends AnimatedNode {
	VertexBuffer vertexBuffer;
	SubmeshData submesh;

	boolean visible3;
	int first;
	int count3;
	int offset;
	int stride;
}
