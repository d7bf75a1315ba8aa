/*
 * Pairs writing an object's chunk to a DataOutput with reading it back.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

public interface Persistable {

    void save(DataOutput out) throws IOException;

    boolean load(DataInputStream in) throws IOException;
}
