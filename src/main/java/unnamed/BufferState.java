/*
 * Plain field holder for a vertex buffer, color, draw range and mode bytes, with no behaviour.
 */
package unnamed;

public class BufferState extends Component2 {
    VertexBuffer vertexBuffer;
    ColorRgba color;
    byte mode, mask;
    int stride, count;
    int start, offset;
    boolean enabled;
    boolean dirty;
}
