/*
 * Each static method passes its input (a stream, a name or bytes) to the engine's loader and
 * returns the result; stream input yields a Sprite, while names and bytes yield a Script2.
 */
package unnamed;

import java.io.InputStream;

/**
 * Loads sprites and scripts through the engine's loader.
 */
public final class ScriptLoader {
    public static final Sprite loadSprite(InputStream stream) {
        return GlEngine.instance.loader.loadFromStream(stream);
    }

    public static final Script2 loadScript(String name) {
        return GlEngine.instance.loader.loadFromString(name);
    }

    public static final Script2 loadScriptBytes(byte[] content) {
        return GlEngine.instance.loader.createFromBytes(content);
    }
}
