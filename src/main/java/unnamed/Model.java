/*
 * Base for engine objects decoded from bytes. Stream input is read fully into an array, which
 * loadBytes hands to the engine's decodeImage together with a GL handle. load and parseBytes
 * supply the engine's own handle. Instances get empty onReset and onStep hooks, with dispose and
 * release both forwarding to onReset.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;

public abstract class Model {

    Model() {
    }

    public static Model load(InputStream input) throws IOException {
        return loadStream(GlEngine.instance.getGL2(), input);
    }

    public static Model loadStream(GL10 gl, InputStream input) throws IOException {
        // The buffer is sized by available(): if one read fills it and a further single-byte read
        // reports end of stream, the array already holds the whole input and no copy is made.
        byte[] arr = new byte[input.available()];
        int len = input.read(arr);
        int next = input.read();
        if(next < 0 && len == arr.length) {
        	return loadBytes(gl, arr);
        }
        ByteArrayOutputStream buff = new ByteArrayOutputStream(arr.length + 1);
        buff.write(arr, 0, len);
        if(next >= 0) {
        	buff.write(next);
        }
        // Alternates bulk reads with single-byte reads, writing any byte the latter returns, until
        // one reports end of stream; with available() of 0 the array is empty and the input is
        // copied one byte per pass.
        while(true) {
        	len = input.read(arr);
        	if(len > 0) {
        		buff.write(arr, 0, len);
        	}
        	next = input.read();
        	if(next < 0) {
        		break;
        	}
        	buff.write(next);
        }
        arr = buff.toByteArray();
        return loadBytes(gl, arr);
    }

    public static Model loadBytes(GL10 decode, byte[] data) {
        return GlEngine.instance.decodeImage(decode, data);
    }

    public static Model parseBytes(byte[] data) {
        return loadBytes(GlEngine.instance.getGL2(), data);
    }

    public void onReset() {
    }

    public void onStep(int integer) {
    }

    // Freeing under its other names.
    public void dispose() {
        onReset();
    }

    public void release() {
        onReset();
    }

    public int getSize() {
        return 0;
    }
}
