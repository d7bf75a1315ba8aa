package unnamed;

/**
 * Open options of the application storage: a service number and a share mode, which together pick
 * the folder.
 */
public class DefaultOpenOptions extends Surface {
    private final int flags;
    private final int mode;

    public DefaultOpenOptions(int flags, int mode) {
        this.flags = flags;
        this.mode = mode;
    }

    public int getFlags() {
        return flags;
    }

    public int getMode() {
        return mode;
    }
}
