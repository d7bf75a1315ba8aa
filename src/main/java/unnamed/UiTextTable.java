package unnamed;

/** Another name of UiStrings. */
public class UiTextTable extends UiStrings {
    public static String[][] load(int screenIndex) {
        return getStrings(screenIndex);
    }
}
