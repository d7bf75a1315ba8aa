package unnamed;

/**
 * The application's use mode as BuildInfo holds it: mode 1 is the normal use, the trial modes (2
 * and 3) are the alternate use that item logs tell apart.
 */
public class UseMode {
    public static final UseMode instance = new UseMode();

    public boolean isAlternate() {
        return BuildInfo.isTrialMode();
    }
}
