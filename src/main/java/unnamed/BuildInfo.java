/*
 * Keeps process-wide build settings in static fields: a numeric mode, a level and a version
 * string. Any code can read or replace each of them.
 */
package unnamed;

public class BuildInfo
{
    private static int mode = 1;
    private static int level = 0;
    private static String version = "0.0.0";

    public static int getMode()
    {
        return mode;
    }

    public static void setMode(int mode)
    {
        BuildInfo.mode = mode;
    }

    public static void setVersion(String version)
    {
        BuildInfo.version = version;
    }

    public static int getLevel()
    {
        return level;
    }

    public static void setLevel(int level)
    {
        BuildInfo.level = level;
    }

    public static boolean isTrialMode()
    {
        // Mode starts at 1, so this stays false until setMode stores 2 or 3.
        return mode == 2 || mode == 3;
    }

    public static String getVersion()
    {
        return version;
    }
};
