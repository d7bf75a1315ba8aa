package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public   class StreamOpener {
	
	public InputStream openResourceStream(String url) throws IOException {
		 if (!url.startsWith("resource:///")) 
			 throw new IOException(url +":invProtocol");
		 return new FileInputStream(GlEngine.instance.resourcePath+ url.substring("resource:///".length()));
	  }
	public Resource openConnection( String url, int mode, boolean cacheable ) throws IOException {
     
        // Any other scheme fails with IOException before a connection is made.
        if (!url.startsWith("http://") && !url.startsWith("https://")) throw new IOException("inv_uri:" + url);
        return new HttpConnection( url, mode, cacheable );
    }
	public OutputStream openResourceOutput(String url) throws IOException {
		throw new IOException(url +":invProtocol");
	}
	public DataInputStream openDataInput(String url) throws IOException {
		return new DataInputStream(openResourceStream(url));
	}
	/**
	 * Always throws, because openResourceOutput does.
	 */
	public DataOutputStream openDataOutput(String url) throws IOException {
		return new DataOutputStream(openResourceOutput(url));
	}
}
