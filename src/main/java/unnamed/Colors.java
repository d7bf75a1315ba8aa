package unnamed;

/**
 * The UI theme under its other name: every colour, font and layout value is UiTheme's own.
 */
public class Colors extends UiTheme {
}
