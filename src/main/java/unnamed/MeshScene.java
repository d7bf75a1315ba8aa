/*
 * A SkinnedMesh that adds a node list, per-section index and vertex counts, and a root group.
 */
package unnamed;

public class MeshScene extends SkinnedMesh {
	AnimatedNode[] nodes;
	int[] firstIndex;
	int[] indexCounts;
	int[] vertexCounts;

	GroupNode root;
	int sectionCount;
}
