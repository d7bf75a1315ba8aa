package unnamed;

public class UiTheme {
    public static int gameHeight = 240;
    /**
     * Subtracts the game height from the screen width, not the height, so this centres only when
     * the two match; computed once at class load, it never follows a later resize.
     */
    public static int centeredY = (CurrentFrame.getScreenWidth() - gameHeight) / 2;
    /**
     * Fixed at class load from centeredY; changing gameHeight later does not move it.
     */
    public static int bottomY = centeredY + gameHeight;
    public static boolean isWideScreen = (CurrentFrame.getScreenWidth() > CurrentFrame.getScreenHeight());
    public static int rowHeight = 50;
    /**
     * Starts empty, so text measurement gives real widths only once a loaded font is assigned
     * here.
     */
    public static Size font = Size.empty();
    /** The text style windows start from: the theme font. */
    public static Size defaultStyle = font;
    /** The compact side layout of a wide screen, as the battle scene also picks it. */
    public static boolean customStyle = isWideScreen;
    /** The margin beside the centred game area. */
    public static int sideMargin = centeredY;
    public static final ProgressBar sharedResources = new ProgressBar();

    // Colors
    public static final int colorBrightGreen = Canvas2.opaqueColor(0, 0xef, 0);
    public static final int colorGreen = Canvas2.opaqueColor(0, 0xff, 0);
    public static final int colorShadow = Canvas2.argbColor(20, 29, 55, 159);
    public static final int colorWhite = Canvas2.opaqueColor(255, 255, 255);
    public static final int colorGold = Canvas2.opaqueColor(255, 223, 95);
    public static final int colorHighlight = Canvas2.argbColor(255, 244, 92, 127);
    public static final int colorDimGray = Canvas2.argbColor(137, 137, 137, 127);
    public static final int colorGray = Canvas2.opaqueColor(137, 137, 137);
    public static final int colorDarkGray = Canvas2.opaqueColor(48, 50, 45);
    public static final int colorRed = Canvas2.opaqueColor(207, 22, 35);
    public static final int colorCyan = Canvas2.opaqueColor(0, 161, 233);
    public static final int colorPaleGreen = Canvas2.opaqueColor(217, 227, 134);
    public static final int colorTeal = Canvas2.opaqueColor(110, 174, 158);

    // Earth color palette
    public static final int colorLime = Canvas2.opaqueColor(192, 206, 119);
    public static final int colorOliveDark = Canvas2.opaqueColor(81, 86, 33);
    public static final int colorSage = Canvas2.opaqueColor(93, 123, 95);
    public static final int colorMoss = Canvas2.opaqueColor(148, 159, 93);
    public static final int colorForest = Canvas2.opaqueColor(114, 124, 62);
    public static final int colorAmber = Canvas2.opaqueColor(255, 192, 0);
    public static final int colorBronze = Canvas2.opaqueColor(171, 106, 16);
    public static final int colorBrown = Canvas2.opaqueColor(84, 74, 53);
    public static final int colorTan = Canvas2.opaqueColor(230, 179, 100);
    public static final int colorSand = Canvas2.opaqueColor(225, 210, 152);
    public static final int colorClay = Canvas2.opaqueColor(227, 165, 111);
    public static final int colorRust = Canvas2.opaqueColor(177, 100, 37);

    /** The roles list frames and list text draw in, as ListFrameRenderer and the item lists use them. */
    public static final int frame = colorLime;
    public static final int text = colorWhite;
    /** The width of the drawing context: the screen width at class load. */
    public static int contextWidth = CurrentFrame.getScreenWidth();

    public static boolean colorFlag;
    private static int focusColor = UiTheme.colorShadow;
    private static int hashSeed = -1609294537;
    public static char separatorChar = '〜';

    /**
     * Every width below scales from this, so an empty font makes all text widths depend on what it
     * returns for one glyph.
     */
    public static int referenceCharWidth() {
        return font.measureWidth("A");
    }

    // Manual line length calculator
    public static int textWidth(String text) {
        // Half-width characters count as one unit, all others as two
        int baseLineCountEn = referenceCharWidth();
        int result = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Half-width katakana and the two symbols are one unit wide even though they lie above
            // '~'.
            if (c <= '~' || c == '\u00A5' || c == '\u203E' || (c >= '\uFF61' && c <= '\uFF9F')) {  // ASCII, yen sign, overline, half-width katakana
                result += baseLineCountEn;
            } else {
                result += baseLineCountEn * 2;
            }
        }
        return result;
    }

    /** Widths in the layouts are given in units of one reference character. */
    public static int scale() {
        return referenceCharWidth();
    }

    public static int getFocusColor() {
        return focusColor;
    }
    public static int getHashSeed() {
        return hashSeed;
    }
}
