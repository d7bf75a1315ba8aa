package unnamed;

/** Another name of GeneralUtil. */
public abstract class Base64Codec extends GeneralUtil {
}
