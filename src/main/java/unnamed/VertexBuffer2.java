package unnamed;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

public class VertexBuffer2 extends Component2
{
	public byte componentSize;
	
	byte componentCount;    
	
	int encoding;
		
	int vertexCount;
	
	public Buffer data4;
    public int bufferId;
	
    /**
     * Reads one component at index componentCount * vertex + component from whichever typed buffer
     * backs data4; anything not byte, short or int is cast to FloatBuffer.
     */
    float getComponent(int vertex, int component)
    {
        if (this.data4 instanceof ByteBuffer)
            return (float)((ByteBuffer)data4).get(this.componentCount * vertex + component);
        if (this.data4 instanceof ShortBuffer)
            return (float)((ShortBuffer)data4).get(this.componentCount * vertex + component);
        if (this.data4 instanceof IntBuffer)
            return (float)((IntBuffer)data4).get(this.componentCount * vertex + component);
        return ((FloatBuffer)data4).get(this.componentCount * vertex + component);
    }
}
