package unnamed;

public class Mesh extends Component2
{
	public ColorRgba indices3;
	public VertexBuffer2 positions;
    public float positionScale;
    public VertexBuffer2 normals;
    public VertexBuffer2 colors;
    public int texCoordCount;    
    public VertexBuffer2[] texCoords;
    public float[][] texCoordBias;
    public float[] texCoordScale;
    public final float[] positionBias = new float[3];
    /** The same array under the name the renderer reads. */
    public final float[] translation = positionBias;
}
