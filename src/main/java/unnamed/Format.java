package unnamed;

/** Another name of GeneralUtil; format is its replaceFirst. */
public abstract class Format extends GeneralUtil {
    /** text with the first occurrence of key replaced by value */
    public static String format(String text, String key, String value) {
        return replaceFirst(text, key, value);
    }
}
