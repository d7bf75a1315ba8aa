/*
 * Byte-array loaders wrap the data in a ByteArrayInputStream and defer to the stream versions; the
 * sprite stream loader returns null, the script stream loader a new NullListener, and
 * loadFromString always throws.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public  class ResourceLoader {

	protected ResourceLoader() {		
	}
	public Sprite loadFromStream(InputStream in) { return null;}
	public Sprite loadFromBytes(byte[] data) { return loadFromStream(new ByteArrayInputStream(data)); }
	public Script2 loadFromString(String codeStrings) {throw new RequestException();}

	public Script2 createFromStream(InputStream is) { return new  NullListener(); }
	public Script2 createFromBytes(byte[] data) { return createFromStream(new ByteArrayInputStream(data)); }

    
}
