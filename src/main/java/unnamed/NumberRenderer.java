package unnamed;

/**
 * The sprite digit painter under its other name: every call is DigitPainter's own.
 */
public class NumberRenderer extends DigitPainter {
}
