package unnamed;

import java.io.InputStream;

/**
 * An inflating stream that knows the size of its inflated contents.
 */
public class SizedInputStream extends InflaterStream {
    public int size;

    public SizedInputStream(InputStream in, boolean nowrap, int inputSize, int size) {
        super(in, nowrap, inputSize);
        this.size = size;
    }
}
