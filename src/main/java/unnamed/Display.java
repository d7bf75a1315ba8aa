package unnamed;

/**
 * The current display under its other name: the shown element and the screen size are
 * CurrentFrame's own.
 */
public class Display extends CurrentFrame {
}
