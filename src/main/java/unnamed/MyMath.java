package unnamed;

/** Another name of MiscUtil. */
public class MyMath extends MiscUtil {
}
