package unnamed;

/** Another name of MiscUtil. */
public class TextUtil extends MiscUtil {
}
