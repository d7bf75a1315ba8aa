/*
 * Builds the widgets for a screen. Each builder sets a tag for later lookup, attaches the element
 * to the given parent and shows it before returning it; newScreen skips attaching when the parent
 * is null. Lookups search the element tree by tag, depth first, and removeLastChild treats a
 * group's children as a stack whose last entry is on top. Several builders center their element on
 * the current frame using its own width and height.
 */
package unnamed;

public class UiFactory
{

    /**
     * Builds the same centered title as newCenteredTitleAt but clears submitable and cancelable.
     * WarehouseScreen uses it for waiting titles that it removes itself.
     */
    public static DialogBox newCenteredTitle(int id, Group parent, String message)
    {
        DialogBox title = newCenteredTitleAt(id, parent, message);
        title.submitable = false;
        title.cancelable = false;
        return title;
    }

    /**
     * Places a MenuItem at x 0 and the given y, highlights and shows it, and only then adds it to
     * the list with addItem rather than add.
     */
    public static MenuItem newButton(int id, SelectList parent, String text, int y)
    {
        MenuItem button;
        button = new MenuItem(null, text, null, 78);
        button.tag = id;
        button.setLayout(new ImageCell());
        button.posX = 0;
        button.posY = y;
        button.highlighted = true;
        button.show();
        parent.addItem(button);
        return button;
    }

    /**
     * Creates a TextLabel showing t at x, y with the given width and height and autoSize turned
     * on.
     */
    public static TextLabel newImage(int id, Group parent, int x, int y, int width, int height, String t)
    {
        TextLabel check = new TextLabel();
        check.setText(t);
        check.posX2 = x;
        check.posY2 = y;
        check.width = width;
        check.height = height;
        check.autoSize = true;
        check.tag = id;
        parent.add(check);
        check.show();
        return check;
    }

    public static SelectList newList(int id, Group parent, int tab, int x, int y)
    {
        SelectList menu = new SelectList(null, tab, UiTheme.sharedResources, null, null);
        menu.alwaysPaint = true;
        menu.tag = id;
        menu.posX2 = x;
        menu.posY2 = y;
        parent.add(menu);
        menu.show();
        return menu;
    }

    /**
     * Sets the size only after newList has already added and shown the list.
     */
    public static SelectList newSizedList(int id, Group parent, int tab, int x, int y, int width, int height)
    {
        SelectList list = newList(id, parent, tab, x, y);
        list.width = width;
        list.height = height;
        return list;
    }

    public static TextLabel2 newTextAt(int id, Group parent, String text, int x, int y)
    {
        TextLabel2 prompt = new TextLabel2(text);
        prompt.alwaysPaint = true;
        prompt.tag = id;
        prompt.posX = x;
        prompt.posY = y;
        parent.add(prompt);
        prompt.show();
        return prompt;
    }

    /**
     * Passes label.length as the option count, so every entry of the array is offered.
     */
    public static OptionSelector newComboBox(int id, Group parent, String label[], int x, int y, int width, int height)
    {
        OptionSelector combo = new OptionSelector(label, label.length, UiTheme.sharedResources, width, 0);
        combo.alwaysPaint = true;
        combo.tag = id;
        combo.posX2 = x;
        combo.posY2 = y;
        parent.add(combo);
        combo.show();
        return combo;
    }

    public static TextLabel2 newLink(int id, SelectList parent, String text)
    {
        TextLabel2 label2 = new TextLabel2(text);
        label2.alwaysPaint = true;
        label2.tag = id;
        parent.addItem(label2);
        label2.show();
        return label2;
    }

    /**
     * Builds a Spinner running from min to max, with its label width measured by
     * GeneralUtil.displayWidth. The initial value given is min, so callers use setIndex to start
     * elsewhere.
     */
    public static Spinner newLabel(int id, Group parent, int x, int y, String label, int min, int max)
    {
        Spinner prompt = new Spinner(label, GeneralUtil.displayWidth(label), -1, min, min, max, 1, 0, 4);
        prompt.alwaysPaint = true;
        prompt.posX = x;
        prompt.posY = y;
        prompt.tag = id;
        parent.add(prompt);
        prompt.show();
        return prompt;
    }

    // Returns the currently selected entry of the list
    public static Element getComponentState(SelectList list)
    {
        return (Element) list.getSelectedItem();
    }

    /**
     * Throws a RuntimeException naming the id when the search returns null, so callers can cast
     * the result without a null check.
     */
    public static Element requireChildById(Group parent, int id)
    {
        Element e = findChildById(parent, id);
        if (e == null)
        {
            throw new RuntimeException("NoSuchCompId:" + id);
        }
        return e;
    }

    /** Finds the element carrying id under parent; throws when there is none. */
    public static Element findComponent(Group parent, int id)
    {
        return requireChildById(parent, id);
    }

    /** Finds the group carrying id under parent (parent itself included). */
    public static Group findComponent(int id, Group parent)
    {
        // The cast throws ClassCastException when the matching element is not a Group.
        return (Group) requireChildById(parent, id);
    }

    /**
     * With a null parent the group is left detached but still shown, so it can serve as a root.
     */
    public static Group newScreen(int id, Group parent)
    {
        Group panel = new Group();
        panel.alwaysPaint = true;
        panel.tag = id;
        if (parent != null)
        {
            parent.add(panel);
        }
        panel.show();
        return panel;
    }

    /**
     * Both drawAt overloads only forward their arguments to DigitPainter.
     */
    public static void drawAt(int tag, int spacing, int width, int height, Canvas2 buffer)
    {
        DigitPainter.drawCountRow(tag, spacing, width, height, buffer);
    }

    public static void drawAt(int x, int y, Canvas2 g)
    {
        DigitPainter.drawAtOffset(x, y, g);
    }

    /**
     * Expects at least one child. It pops the last child, then shows the new last child if one
     * remains, so the element beneath is visible again; for example, children [panel, menu,
     * dialog] become [panel, menu] with the menu shown.
     */
    public static void removeLastChild(Group parent)
    {
        parent.remove(parent.getChild(parent.getChildCount() - 1));
        if (parent.getChildCount() > 0)
        {
            parent.getChild(parent.getChildCount() - 1).show();
        }
    }

    /**
     * Centers using the width and height measured after setText, with integer division. For
     * example, a 101-wide box on a 240-wide screen gets x = 120 - 50 = 70.
     */
    public static DialogBox newCenteredTitleAt(int id, Group parent, String message)
    {
        DialogBox title = new DialogBox();
        title.alwaysPaint = true;
        title.setText(message);
        title.posX2 = CurrentFrame.getScreenWidth() / 2 - title.width / 2;
        title.posY2 = CurrentFrame.getScreenHeight() / 2 - title.height / 2;
        title.tag = id;
        parent.add(title);
        title.show();
        return title;
    }

    /**
     * Tests parent itself first, then searches children in order, depth first, returning the first
     * element whose tag matches; it returns null when nothing in the subtree matches. If child A
     * is a group holding a tag-5 element and the later child B is tagged 5, A's child is returned.
     */
    public static Element findChildById(Group parent, int id)
    {
        Element e = parent;
        if (parent.tag != id)
        {
            for (int i = 0; i < parent.getChildCount(); i++)
            {
                e = parent.getChild(i);
                if (e.tag == id)
                {
                    return e;
                }
                if (e instanceof Group)
                {
                    e = findChildById((Group) e, id);
                    if (e != null)
                    {
                        return e;
                    }
                }
            }
            parent = null;
        }
        return parent;
    }

    /**
     * Appends the text in UiTheme.colorWhite before centering, so the centering uses the box's
     * size after the text is added.
     */
    public static TextBox newTextField(int id, Group parent, String text)
    {
        TextBox prompt = new TextBox(32, 10, UiMessages.defaultStyle);
        prompt.alwaysPaint = true;
        prompt.appendText(text, UiTheme.colorWhite);
        prompt.posX2 = CurrentFrame.getScreenWidth() / 2 - prompt.width / 2;
        prompt.posY2 = CurrentFrame.getScreenHeight() / 2 - prompt.height / 2;
        prompt.tag = id;
        parent.add(prompt);
        prompt.show();
        return prompt;
    }

    /**
     * Builds a DialogBox(2) centered like newCenteredTitleAt. WarehouseScreen reads its focusIndex
     * to tell which choice was confirmed.
     */
    public static DialogBox newDialog(int id, Group parent, String message)
    {
        DialogBox prompt = new DialogBox(2);
        prompt.alwaysPaint = true;
        prompt.setText(message);
        prompt.posX2 = CurrentFrame.getScreenWidth() / 2 - prompt.width / 2;
        prompt.posY2 = CurrentFrame.getScreenHeight() / 2 - prompt.height / 2;
        prompt.tag = id;
        parent.add(prompt);
        prompt.show();
        return prompt;
    }
};
