package unnamed;

/** Another name of GeneralUtil. */
public abstract class MathUtils extends GeneralUtil {
}
