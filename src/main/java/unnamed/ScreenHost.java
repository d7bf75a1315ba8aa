package unnamed;

/**
 * Closes a view that was opened on a parent: the view is hidden and taken out of its parent.
 */
public class ScreenHost {

    /** Hides view and removes it from its parent, if it has one. */
    public static void close(Element view) {
        view.hide();
        if (view.parent != null) {
            view.parent.remove(view);
        }
    }
}
