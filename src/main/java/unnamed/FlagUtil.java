package unnamed;

/** Another name of GeneralUtil. */
public abstract class FlagUtil extends GeneralUtil {
}
