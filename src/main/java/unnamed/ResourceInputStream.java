/*
 * Wraps the stream opened from a BaseEntity and forwards every read, skip, mark and availability
 * call to it. On close it also tears down an optional connection and releases the entity.
 */
package unnamed;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

class ResourceInputStream extends InputStream
{

    private final InputStream stream;

    public BaseEntity source;
    /**
     * Optional; when set, close passes it to DojaIoUtil.closeConnection.
     */
    public HttpConnection2 cleanup;

    public ResourceInputStream(BaseEntity bo)
        throws FileNotFoundException, FileException, ErrorCodeException
    {
        stream = bo.openInputStream();
        source = bo;
    }

    public int available()
        throws IOException
    {
        return stream.available();
    }

    public void close()
    {
        // The order is stream, then connection, then entity. Nulling cleanup and source makes a
        // second close skip them, and any failure from release is swallowed, so close does not
        // throw.
        StreamUtils.closeStreamQuietly(stream);
        if(cleanup != null){
            DojaIoUtil.closeConnection(cleanup);
            cleanup = null;
        }
        if(source != null){
            try {
                source.release();
            } catch(Exception e){
            }
            source = null;
        }
    }

    public synchronized void mark(int i)
    {
        stream.mark(i);
    }

    public boolean markSupported()
    {
        return stream.markSupported();
    }

    public int read()
        throws IOException
    {
        return stream.read();
    }

    public int read(byte buf[])
        throws IOException
    {
        return stream.read(buf);
    }

    public int read(byte buf[], int i, int j)
        throws IOException
    {
        return stream.read(buf, i, j);
    }

    public synchronized void reset()
        throws IOException
    {
        stream.reset();
    }

    public long skip(long l)
        throws IOException
    {
        return stream.skip(l);
    }
}
