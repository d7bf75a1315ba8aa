/*
 * Window that loads a list from BlacklistManager and lets the user send a cancel request for one
 * entry after a confirm step. tick is a state machine keyed by the tag of the focused child: 20
 * waits for the load, 30 is the entry list, 40 a one-item action menu, 50 the confirm dialog, 60
 * waits for the request, and 1 is a dismissable message. Each step removes the last child before
 * adding the next, and the window detaches itself once it has no children.
 */
package unnamed;

public class PromptWindow extends Group {

    BlacklistManager config;
    /**
     * Pending request, set while the tag 60 title is shown and cleared after its result is read.
     */
    IntValue request;
    private int state;

    public PromptWindow(Group group) {
        config = BlacklistManager.instance;
        UiFactory.newCenteredTitle(20, this, StringTable.lookup(363)).show();
        config.requestBlacklist();
        group.add(this);
        show();
    }

    void initialize() {
        UiFactory.newCenteredTitle(20, this, StringTable.lookup(363)).show();
        config.requestBlacklist();
    }

    void showMessage(String text) {
        UiFactory.newCenteredTitleAt(1, this, text).show();
    }

    @Override
    public void tick() {
        InputState input = InputState.instance;
        Element selected = findFocusTarget();
        if (selected.tag == 1 && input.isMenuPressed())
            UiFactory.removeLastChild(this);
        else if (selected.tag == 20 && config.loaded) {
            UiFactory.removeLastChild(this);
            // A nonzero selectedIndex after loading is shown as message 364; developer mode
            // appends the value.
            if (config.selectedIndex != 0) {
                showMessage(StringTable.lookup(364) + (DebugFlags.developerMode ? "" + config.selectedIndex : ""));
            } else {
                Group container = UiFactory.newScreen(0, this);
                SelectList menu;
                if (!Colors.isWideScreen)
                    menu = UiFactory.newList(0, container, 0, 0, 86);
                else
                    menu = UiFactory.newList(0, container, 0, Colors.centeredY, 64);
                UiFactory.newLink(0, menu, GeneralUtil.padRight(StringTable.lookup(365), 12));
                menu.cursorStyle = -1;
                menu.layoutWithSize(1, 220, 14);
                SelectList subMenu;
                if (!Colors.isWideScreen)
                    subMenu = UiFactory.newList(30, container, 0, 0, menu.posY2 + menu.height);
                else
                    subMenu = UiFactory.newList(30, container, 0, Colors.centeredY, menu.posY2 + menu.height);
                // The entry list is filled by buildOptions, which finds it by tag 30, so it must
                // exist before that call.
                subMenu.hidden = true;
                buildOptions();
            }
        } else if (selected.tag == 30 && input.isSpecialTriggered())
            UiFactory.removeLastChild(this);
        else if (selected.tag == 30 && input.isMenuPressed()) {
            Element optionItem = UiFactory.getComponentState((SelectList) selected);
            if (optionItem != null) {
                SelectList subMenu = UiFactory.newList(40, this, 0, optionItem.posX + optionItem.height, optionItem.posY + optionItem.height);
                UiFactory.newLink(41, subMenu, StringTable.lookup(367));
                subMenu.hideNow();
                // The chosen entry's Integer id travels as data from the item to this menu, then
                // to the dialog, and is read back in the tag 50 branch.
                subMenu.data = optionItem.data;
            }
        } else if (selected.tag == 40 && input.isActionPressed())
            UiFactory.removeLastChild(this);
        else if (selected.tag == 40 && input.isMenuPressed()) {
            int optionIndex = UiFactory.getComponentState((SelectList) selected).tag;
            if (optionIndex == 41) {
                UiFactory.removeLastChild(this);
                DialogBox dlg = UiFactory.newDialog(50, this, StringTable.lookup(368));
                dlg.data = selected.data;
            }
        } else if (selected.tag == 50 && input.isMenuPressed()) {
            // Focus index 0 counts as confirmation; the id is read before the dialog is removed.
            boolean confirmed = ((DialogBox) selected).focusIndex == 0;
            int index = (Integer) ((DialogBox) selected).data;
            UiFactory.removeLastChild(this);
            // A null request shows string 392 instead of the tag 60 waiting title.
            if (confirmed)
                if ((request = config.requestCancel(index)) != null)
                    UiFactory.newCenteredTitle(60, this, StringTable.lookup(369));
                else
                    showMessage(StringTable.lookup(392));
        } else if (selected.tag == 60 && request.isDone()) {
            // Two removals: the waiting title and the list screen beneath it; result 0 then starts
            // over through initialize, showing the tag 20 title again.
            UiFactory.removeLastChild(this);
            UiFactory.removeLastChild(this);
            int result = request.getIntValue();
            if (result == 0) {
                state = BlacklistManager.instance.count;
                initialize();
            } else {
                showMessage(StringTable.lookup(371) + (DebugFlags.developerMode ? "" + config.selectedIndex : ""));
            }
            request = null;
        } else {
            super.tick();
        }
        // Runs after every branch, so dismissing the last message or list closes the window.
        if (getChildCount() == 0)
            parent.remove(this);
    }

    /**
     * Rebuilds list 30 from config: one row per loaded entry, names padded with
     * GeneralUtil.padRight to 12, each carrying its id as an Integer.
     */
    void buildOptions() {
        SelectList menu = (SelectList) UiFactory.findChildById(this, 30);
        menu.clearItems();
        for (int i = 0; i < config.count; i++) {
            TextLabel2 link = UiFactory.newLink(0, menu, GeneralUtil.padRight(config.names[i], 12));
            link.data = new Integer(config.ids[i]);
        }
        menu.layoutWithSize(8, 220, 14);
    }
}
