/*
 * Global switches read by debug code such as FpsOverlay.
 */
package unnamed;

public class DebugFlags {
    public static boolean developerMode      = false;

    public static boolean showFps            = false;

    public static boolean debugToggleEnabled = true;

}
