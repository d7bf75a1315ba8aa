package unnamed;

/** Another name of MathUtil. */
public class GameMath extends MathUtil {
}
