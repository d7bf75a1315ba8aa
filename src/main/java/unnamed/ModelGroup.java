package unnamed;

/**
 * One bone group of an MBAC model: a run of vertices from startVertex, its parent group (-1 for
 * none) and its transform, read as twelve 16-bit values (rotation in 1/4096, translation whole).
 */
public class ModelGroup {
   public int startVertex;
   public int vertexCount;
   public int parentIndex;
   public short[] rawValues = new short[12];
   public Matrix4 transform = new Matrix4();
}
