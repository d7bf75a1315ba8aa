package unnamed;

import java.io.DataOutput;
import java.io.IOException;

/**
 * A DataOutput that holds a resource until closed.
 */
public abstract class DataOutput3 implements DataOutput {
    public abstract void close() throws IOException;
}
