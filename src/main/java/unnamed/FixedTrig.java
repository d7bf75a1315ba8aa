package unnamed;

/** Another name of MathUtil. */
public class FixedTrig extends MathUtil {
}
