package unnamed;

/**
 * Trigonometry in degrees and small numeric helpers.
 */
public class MathUtil {
    private static final float DEG = (float) (Math.PI / 180.0);

    public static float sin(float degrees) {
        return (float) Math.sin(degrees * DEG);
    }

    public static float cos(float degrees) {
        return (float) Math.cos(degrees * DEG);
    }

    public static float tan(float degrees) {
        return (float) Math.tan(degrees * DEG);
    }

    /** Results in degrees. */
    public static float asin(float v) {
        return (float) Math.asin(v) / DEG;
    }

    public static float acos(float v) {
        return (float) Math.acos(v) / DEG;
    }

    public static float atan(float v) {
        return (float) Math.atan(v) / DEG;
    }

    public static float atan2(float y, float x) {
        return (float) Math.atan2(y, x) / DEG;
    }

    public static float sqrt(float v) {
        return (float) Math.sqrt(v);
    }

    public static float cot(float degrees) {
        return 1.0f / tan(degrees);
    }

    // other spellings of the same functions
    public static float sinDeg(float degrees) { return sin(degrees); }
    public static float sinDegrees(float degrees) { return sin(degrees); }
    public static float cosDeg(float degrees) { return cos(degrees); }
}
