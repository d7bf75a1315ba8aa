package unnamed;

/** Another name of MathUtil. */
public class QtMathUtil extends MathUtil {
}
