package unnamed;

/** Another name of StreamUtils. */
public class CharsetConfig extends StreamUtils {
}
