/*
 * Contract for an HTTP-style connection on top of TimedMediaResource. It sets the method and
 * headers, connects and disconnects, and exchanges data through streams. It also reports the
 * response code and message, the content length and the last-modified value.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;

public interface HttpConnection2 extends TimedMediaResource {
    
    void setMethod(String requestMethod) throws ProtocolException;

    void setHeader(String requestProperty, String string);

    String getHeader(String requestProperty);

    void connect();

    void disconnect();
    
    InputStream getInputStream() throws IOException;

    OutputStream getOutputStream();

    int getResponseCode();

    String readResponseMessage() throws IOException;

    long getContentLength();

    long getLastModified();

}
