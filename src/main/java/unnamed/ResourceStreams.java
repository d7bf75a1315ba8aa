/*
 * Static shortcuts that hand each open request to the streamOpener of GlEngine.instance, so that
 * engine must exist before any call. Each method passes its arguments on unchanged and returns the
 * opener's result, letting its IOException through.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ResourceStreams {
	public static DataInputStream openDataInput(String name) throws IOException {
		return (GlEngine.instance.streamOpener).openDataInput(name);
	}

	public static Resource openResource(String name, int mode, boolean failIfMissing) throws IOException {
		return (GlEngine.instance.streamOpener).openConnection(name, mode, failIfMissing);
	}

	public static DataOutputStream openDataOutput(String name) throws IOException {
		return (GlEngine.instance.streamOpener).openDataOutput(name);
	}

	public static InputStream openStream(String name) throws IOException {
		return (GlEngine.instance.streamOpener).openResourceStream(name);
	}
}
