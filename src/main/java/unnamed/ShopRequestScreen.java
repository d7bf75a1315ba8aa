/*
 * UI group that loads a list through SaveData and lets the player claim entries into the bag.
 * Dialog tags drive tick: 10 is the loading title, 20 the list, 30 the claiming title and 1000 a
 * message box. Each tick reacts to the top focus target together with the state of the request's
 * load and unload tasks. The constructor starts the first load and attaches the group to its
 * parent. Once no children remain the group leaves, re-adding the player info client to
 * TeikiController if this screen had removed it.
 */
package unnamed;

public class ShopRequestScreen
extends Group
{

    /**
     * Result of removeClient, so leave re-adds the client only when this screen removed it.
     */
    boolean needsSave;

    SaveData request;

    public ShopRequestScreen(Group parent)
    {
        this.request = new SaveData();
        this.requestList();
        parent.add(this);
        this.show();
    }

    void showMessage(String msg)
    {
        // Tag 1000 is what tick matches to close this box on the menu key.
        DialogBox dialog = UiFactory.newCenteredTitleAt( 1000, this, msg);
        dialog.cancelable = false;
        dialog.show();
    }

    void leave()
    {
        if (this.needsSave)
        {
            TeikiController.instance.addClient(PlayerInfoPacket.instance );
        }
        this.hide();
        this.parent.remove(this);
    }

    @Override
    public void tick()
    {
        Element topComp = this.findFocusTarget();

        this.findTopFocusable();
        if ((topComp.tag == 1000)
                && (InputState.instance.isMenuPressed()))
        {
            UiFactory.removeLastChild(this);
        }
        else if ((topComp.tag == 10)
                && (this.request.loadTask == null ))
        {
            // A null loadTask means the load finished: the loading title goes, then either a
            // failure message or the list, where loadResult 0 is success.
            UiFactory.removeLastChild(this);
            if (this.request.loadResult != 0)
            {
                this.showMessage( "リスト取得失敗");
            }
            else
            {
                this.needsSave = TeikiController.instance
                        .removeClient(PlayerInfoPacket.instance );
                UiFactory
                        .newList(20, UiFactory.newScreen(0, this), 0, 0, 30)
                        .layoutWithSize(8, 120, 16);
                this.refreshList();
            }
        }
        else if ((topComp.tag == 20)
                && (!this.request.loaded ))
        {
            // A list that reports not loaded is dropped and a new load starts.
            UiFactory.removeLastChild(this);
            this.requestList();
        }
        else if ((topComp.tag == 20)
                && (InputState.instance.isSpecialTriggered()))
        {
            // Closing the list can leave no children, which makes this tick call leave.
            UiFactory.removeLastChild(this);
        }
        else if ((topComp.tag == 20)
                && (InputState.instance.isMenuPressed()))
        {
            // Returns the chosen row or null; its tag is the row index given to newLink in
            // refreshList, used to pick the key.
            Element i = UiFactory.getComponentState( (SelectList) topComp);
            if (i == null)
            {
                this.showMessage( "選択できるものがありません");
            }
            else if (Inventory2.instance.bag.freeSlots() <= 0 )
            {
                // Claiming needs at least one free bag slot.
                this.showMessage(
                        "バッグがいっぱいです\tアイテムを整理して下さい");
            }
            else
            {
                long uuid = this.request.keys[i.tag];
                this.request.startSave(uuid);
                // Tag 30 stays up while the save task runs.
                UiFactory.newCenteredTitle( 30, this,
                        "通信中･･･");
            }
        }
        else if ((topComp.tag == 30)
                && (this.request.unloadTask == null))
        {
            UiFactory.removeLastChild(this);
            // A nonzero status means the items changed during the exchange; 0 refreshes the list
            // and confirms receipt.
            if (this.request.status != 0)
            {
                GameEngine
                        .logMessage("通信中にアイテムが変更されてしまいました");
            }
            else
            {
                this.refreshList();
                this.showMessage( "アイテムを\t受け取った");
            }
        }
        else
        {
            super.tick();
        }
        System.out.println( "PostUi.control()" + this.getChildCount());
        // Checked after every tick, so closing the last dialog leaves the screen.
        if (this.getChildCount() == 0)
        {
            this.leave();
        }
    }

    void refreshList()
    {
        SelectList list = (SelectList) UiFactory.findChildById(
                this, 20);
        int i = list.getSelectedIndex();
        list.clearItems();
        for (int j = 0; j < this.request.size; j++)
        {
            UiFactory.newLink(j, list,
                            this.request.names[j] + "×"
                                    + (int) this.request.levels[j]);
        }
        // Keeps the old selection, clamped to the new last row, e.g. index 5 with 3 rows becomes
        // 2.
        list.setSelectedIndex( Math.min( i, this.request.size - 1));
    }

    void requestList()
    {
        this.request.startLoad();
        // Tag 10 is the title tick waits on until loadTask clears.
        UiFactory.newCenteredTitle( 10, this, "通信中･･･");
    }

}
