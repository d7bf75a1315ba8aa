/*
 * Mutable container for one parsed model's vertices, index entries, spans and groups, filled and
 * read by ModelLoader.
 */
package unnamed;

public class ModelData {
   public int splitIndex;
   public int vertexCount;
   public BoneSpan[] spans;
   public long[] packedVertices;
   public byte[] boneIndices;
   public long[] positionBits;
   public long[] secondaryBits;
   public int extraData;
   public ModelGroup[] groups;
   public int[] groupOfVertex;
   public int[] groupStart;
   public boolean solid;
}
