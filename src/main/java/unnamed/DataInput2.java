package unnamed;

import java.io.DataInput;
import java.io.IOException;

/**
 * A DataInput that holds a resource until closed.
 */
public abstract class DataInput2 implements DataInput {
    public abstract void close() throws IOException;
}
