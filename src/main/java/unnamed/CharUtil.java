package unnamed;

/** Another name of MiscUtil. */
public class CharUtil extends MiscUtil {
}
