package unnamed;

/**
 * Holds the vertex range and blend settings for one buffer.
 */
public class BufferState extends Component2 {
    VertexBuffer vertexBuffer;
    ColorRgba color;
    byte blendSrc, blendDst;
    int stride, count;
    int start, count2;
    boolean enabled;
    boolean dirty;
}
