/*
 * Holds raw vertex bytes in a ByteBuffer along with stride, offset, count, capacity and a
 * read-only flag.
 */
package unnamed;

import java.nio.ByteBuffer;

public class VertexBuffer extends Component2 {
	public int stride;
	public int offset;
	public int count;
	public boolean readOnly;
	public ByteBuffer data3;
	public int capacity;
}
