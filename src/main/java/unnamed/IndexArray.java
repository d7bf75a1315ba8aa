package unnamed;

/**
 * Adds no members; it is only a distinct type of IndexBuffer.
 */
public class IndexArray extends IndexBuffer	
{
}
