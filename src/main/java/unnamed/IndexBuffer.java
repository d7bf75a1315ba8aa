/*
 * Holds a ShortBuffer of indices, which DrawItem reads as three per triangle, and a count.
 */
package unnamed;

import java.nio.ShortBuffer;

public class IndexBuffer extends Component2 {
    public ShortBuffer indices2;
    public int count;
}
