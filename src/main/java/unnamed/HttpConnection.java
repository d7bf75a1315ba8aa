/*
 * Puts HttpURLConnection behind the HttpConnection2 interface. A request body written to
 * getOutputStream is held in memory and sent only when connect runs, just before the connection
 * connects. When the response length is known, getInputStream reads the whole body into memory and
 * closes the network stream. IOExceptions from getResponseCode and connect are rethrown unchanged
 * through sneakyThrow, although those methods declare none.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

public  class HttpConnection implements HttpConnection2 {

    HttpURLConnection connection = null;
    ByteArrayOutputStream body;

    public HttpConnection(String url, int mode, boolean cacheable) throws IOException {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // mode 1 enables input only, 2 output only, 3 both; any other value enables neither.
            connection.setDoInput(mode == 1 || mode == 3);
            connection.setDoOutput(mode == 2 || mode == 3);
            // The connect timeout is 30 s for cacheable requests and 600 s otherwise.
            connection.setConnectTimeout((cacheable ? 30 : 600) * 1000);
            // The User-Agent is taken from the shared GlEngine instance and set only when it is
            // non-null.
            if (GlEngine.instance.userAgent != null) connection.setRequestProperty("User-Agent", GlEngine.instance.userAgent);
    }

    @Override
    public void setMethod(String method) throws ProtocolException {
        connection.setRequestMethod(method);
    }

    @Override
    public void setHeader(String field, String value) {
        connection.setRequestProperty(field, value);
    }

    @Override
    public String getHeader(String field) {
        return connection.getHeaderField(field);
    }
    @Override
    public OutputStream getOutputStream() {
            // Each call replaces the buffer, so bytes written to an earlier stream are lost unless
            // connect has already sent them.
            body = new ByteArrayOutputStream();
            return body;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // This is the Content-Length, which is -1 when unknown; then the connection stream is
        // returned as is.
        int size = (int) getDuration();
        InputStream in = connection.getInputStream();
        // with a known length the whole body is read up front and the connection stream closed
        if (size >= 0) {
            InputStream buffered;
            try {
                // Reads exactly size bytes in chunks of at most 8192; for example, 20000 bytes
                // takes 8192, 8192 and 3616 if every read fills. A size of 0 gives an empty
                // stream.
                ByteArrayOutputStream raw = new ByteArrayOutputStream(Math.min(size, 8192));
                byte[] chunk = new byte[8192];
                int remaining = size;
                while (remaining > 0) {
                    int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
                    // A stream that ends before size bytes fails with EOFException instead of
                    // returning a short body.
                    if (n < 0) throw new EOFException();
                    raw.write(chunk, 0, n);
                    remaining -= n;
                }
                buffered = new ByteArrayInputStream(raw.toByteArray());
            } finally {
                in.close();
            }
            in = buffered;
        }
        return in;
    }

 
 	@Override
 	public DataInputStream openInput() throws IOException {
  	 	return new DataInputStream(getInputStream());
  	}

    @Override
    public int getResponseCode() {
            try {
                return connection.getResponseCode();
            } catch (IOException e) {
                throw sneakyThrow(e);
            }
    }

    @Override
    public String readResponseMessage() throws IOException {
    	return connection.getResponseMessage();
    }

    @Override
    public long getDuration() {
            return connection.getContentLength();
    }   

    @Override
    public long getContentLength() {
  	    return connection.getContentLength();
  }   

    @Override
    public long getLastModified() {
        return connection.getLastModified();
    }

    @Override
    public void connect() {
            try {
                   // A pending body is written out and the buffer cleared, so a second connect
                   // does not send it again; the output stream is closed even if the write fails.
                   if (body != null){
                	   OutputStream main = connection.getOutputStream();
                	   try {
                       		body.writeTo(main);
                       		body = null;
                   	} finally {
                   		main.close();
                    }
                   }

                    connection.connect();
            } catch (IOException e) {
                   throw sneakyThrow(e);
            }
    }
   @Override
   public void disconnect() {
            connection.disconnect();
   }

    // rethrows a checked exception unchanged from methods that declare none
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
