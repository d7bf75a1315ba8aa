package unnamed;

/** Another name of MiscUtil. */
public class TextLoader extends MiscUtil {
}
