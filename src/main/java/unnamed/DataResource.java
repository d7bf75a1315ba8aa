/*
 * A resource that can be opened for reading as a DataInputStream.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public interface DataResource extends Resource {
	DataInputStream openInput() throws IOException;
}
