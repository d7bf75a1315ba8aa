package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Inflates deflate data read from a stream; nowrap selects raw deflate without the zlib header,
 * as zip entries hold it. inputSize is the number of compressed bytes.
 */
public class InflaterStream extends InflaterInputStream {

    public InflaterStream(InputStream in, boolean nowrap, int inputSize) {
        super(in, new Inflater(nowrap), Math.max(1, Math.min(inputSize, 8192)));
    }

    public void close() throws IOException {
        super.close();
        inf.end();
    }
}
