package unnamed;

/**
 * Makes the open options of a storage folder through the running engine.
 */
public class StoreParamsFactory {
    public static CreateParams createParams(int flags, int mode) {
        return GlEngine.instance.createSurface(flags, mode);
    }
}
