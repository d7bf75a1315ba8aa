package unnamed;

/**
 * The open options DojaSystem.createSurface makes.
 */
public class SurfaceOptions extends DefaultOpenOptions {
    public SurfaceOptions(int flags, int mode) {
        super(flags, mode);
    }
}
