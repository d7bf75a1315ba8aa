/*
 * Trade menu run as a stack of ChoiceLists whose text field names the current state. handleEvent
 * inspects the top list's text and either reacts to the menu key or waits for trade.task to become
 * null before reading trade.resultCode. The top menu starts a "出品", "購入" or "精算" request on one
 * StorageRecord, and each request in flight is shown by a list from showStatus whose text is the
 * message itself. The player info client is removed from TeikiController on construction and
 * re-added after any event that leaves the chain empty.
 */
package unnamed;

public class TradeScreen
extends FieldChain
{

    /**
     * Shared by all requests: a non-null task means one is running, and resultCode, slotCount,
     * entryCount and the item arrays hold the last result.
     */
    StorageRecord trade;

    public TradeScreen()
    {
        super( 7);
        this.trade = new StorageRecord();
        ChoiceList c = new ChoiceList(new String[] { "出品", "購入", "精算"});
        c.text = "top";
        this.addChild(c);
        TeikiController.instance.removeClient(PlayerInfoPacket.instance );
    }

    /**
     * The message doubles as the list's text, so the strings passed here must match those tested
     * in handleEvent exactly.
     */
    void showStatus(String msg)
    {
        ChoiceList c = new ChoiceList(new String[] { msg});
        c.text = msg;
        this.addChild(c);
        c.backKey = 0;
    }


    @Override
    public void handleEvent(GameEngine eng,InputState is)
    {
        if ((this.lastChild().text.equals( "top"))
                && (is.isMenuPressed()))
        {
            // The "出品" request is started before its status list is shown, the other two after;
            // both happen in the same event.
            if (this.lastChild().isSelected( "出品"))
            {
                this.trade.beginSort();
                this.showStatus( "出品リスト取得中");
            }
            else if (this.lastChild().isSelected( "購入"))
            {
                this.showStatus( "購入リスト取得中");
                this.trade.beginSetGrid(0, 0, 0, 0);
            }
            else if (this.lastChild().isSelected( "精算"))
            {
                this.showStatus( "精算中");
                this.trade.beginRemove();
            }
        }
        else if ((this.lastChild().text.equals( "精算中"))
                && (this.trade.task == null ))
        {
            // The settlement status list is removed before the result list replaces it.
            this.removeLast();
            if (this.trade.resultCode != 0)
            {
                GameLog.logMessage( "失敗" + this.trade.resultCode);
            }
            else
            {
                // With slotCount 0 a single "取引無し" entry is shown; otherwise one "name/capacity"
                // entry per slot.
                ChoiceEntry[] menuitems =
                    { new ChoiceEntry( "取引無し") };
                if (this.trade.slotCount != 0 )
                {
                    menuitems = new ChoiceEntry[this.trade.slotCount];
                    for (int i = 0; i < this.trade.slotCount; i++)
                    {
                        menuitems[i] = new ChoiceEntry(
                                this.trade.stockItems[i].name + "/"
                                        + this.trade.capacities[i]);
                    }
                }
                this.addChild(
                        new ChoiceList(8,menuitems));
                this.lastChild().text = "精算リスト";
            }
        }
        else if ((this.lastChild().text.equals( "購入リスト取得中"))
                && (this.trade.task == null ))
        {
            this.removeLast();
            if (this.trade.resultCode != 0)
            {
                GameLog.logMessage("リスト取得失敗"
                        + this.trade.resultCode );
            }
            else
            {
                // Each entry carries its item, and the entry index is reused below to read the
                // matching levels and itemIds.
                ChoiceEntry[] uis = new ChoiceEntry[this.trade.entryCount];
                for (int i = 0; i < this.trade.entryCount; i++)
                {
                    uis[i] = new ChoiceEntry(
                            this.trade.items[i].getDisplayName(),
                            this.trade.items[i]);
                }
                this.addChild(
                        new ChoiceList(8,uis));
                this.lastChild().text = "購入リスト";
            }
        }
        else if ((this.lastChild().text.equals( "購入リスト"))
                && (is.isMenuPressed()))
        {
            if (this.lastChild().hasSelection())
            {
                // Read before removeLast, since the list it comes from is discarded.
                int index = this.lastChild().selectedIndex;
                this.removeLast();
                long uid = this.trade.items[index].uid;
                byte level = this.trade.levels[index];
                int itemId = this.trade.itemIds[index];
                int price = this.trade.itemIds[index];
                int amount = this.trade.items[index].getCount();
                this.trade.beginAdd(itemId, level, uid, price,
                        amount);
                this.showStatus( "購入中");
            }
        }
        else if ((this.lastChild().text.equals( "購入中"))
                && (this.trade.task == null ))
        {
            // Only failures are reported; success just removes the status list.
            this.removeLast();
            if (this.trade.resultCode != 0)
            {
                GameLog.logMessage( "失敗" + this.trade.resultCode);
            }
        }
        else if ((this.lastChild().text.equals( "出品リスト取得中"))
                && (this.trade.task == null))
        {
            this.removeLast();
            if (this.trade.resultCode != 0)
            {
                GameLog.logMessage(
                        "err" + this.trade.resultCode);
            }
            else
            {
                // A fixed array of one "---" placeholder; each listed item is written at levels[i]
                // − 1, so levels act as 1-based slot numbers, e.g. level 1 fills slot 0.
                ChoiceEntry[] entries = new ChoiceEntry[1];
                for (int i = 0; i < entries.length; i++)
                {
                    entries[i] = new ChoiceEntry( "---");
                }

                for (int i = 0; i < this.trade.entryCount; i++)
                {
                    ChoiceEntry item = entries[this.trade.levels[i]
                            - 1];
                    item.text = (this.trade.items[i]
                            .getDisplayName());
                    item.value = this.trade.items[i];
                }
                ChoiceList l = new ChoiceList(8,entries);
                l.text = "出品確認リスト";
                this.addChild(l);
            }
        }
        else if ((this.lastChild().text.equals( "出品確認リスト"))
                && (is.isMenuPressed()))
        {
            // A null value marks an empty slot: after confirmation the bag's items are offered,
            // with the 1-based slot number carried in the new list's data. A filled slot is
            // cancelled instead.
            if (this.lastChild().getSelectedItem().value == null)
            {
                if (GameLog.checkCode("出品しますか？"))
                {
                    int index = this.lastChild().selectedIndex + 1;
                    this.removeLast();
                    ItemBag ps = Inventory2.instance.bag;
                    ChoiceEntry[] entries = new ChoiceEntry[ps.size()];
                    for (int i = 0; i < ps.size(); i++)
                    {
                        ItemStack pi = ps.getItem(i);
                        entries[i] = new ChoiceEntry(
                                pi.getDisplayName(), pi);
                    }
                    ChoiceList l = new ChoiceList(8,entries);
                    l.data = new Integer( index);
                    l.text = "出品選択リスト";
                    this.addChild(l);
                }
            }
            else if (GameLog.checkCode("出品取り消ししますか？"))
            {
                // The 1-based slot number is sent as a single byte.
                int index = this.lastChild().selectedIndex + 1;
                this.removeLast();
                this.showStatus( "出品取り消し中");
                this.trade
                        .beginSetData(new byte[] { (byte) index});
            }
        }
        else if ((this.lastChild().text.equals( "出品取り消し中"))
                && (this.trade.task == null))
        {
            this.removeLast();
            if (this.trade.resultCode != 0)
            {
                GameLog.logAndFlush(
                        "失敗" + this.trade.resultCode);
            }
        }
        else if ((this.lastChild().text.equals( "出品選択リスト"))
                && (is.isMenuPressed()))
        {
            if (this.lastChild().hasSelection())
            {
                ItemStack pi = (ItemStack) this.lastChild()
                        .getSelectedItem().value;

                // data holds the Integer slot number stored when this list was created.
                byte[] levels = { ((Integer) this.lastChild().data)
                        .byteValue() };
                String[] names = { "" };
                int[] itemids = { 1 };
                long[] uids = { pi.uid };

                // A one-entry request with the stack's uid, its count as a byte, the slot number,
                // item id 1, an empty name and zeroed last arrays; the byte cast keeps only the
                // low 8 bits, e.g. a count of 300 becomes 44.
                this.trade
                        .beginRestore(1, uids, new byte[] { (byte) pi
                                .getCount() }, levels,
                                itemids, names,
                                new byte[1], new int[1]);
                this.removeLast();
                this.showStatus( "出品中");
            }
        }
        else if ((this.lastChild().text.equals( "出品中"))
                && (this.trade.task == null ))
        {
            this.removeLast();
            if (this.trade.resultCode != 0)
            {
                GameLog.logAndFlush(
                        "出品失敗" + this.trade.resultCode);
            }
        }
        else
        {
            super.handleEvent( eng, is);
        }
        // Runs after every event, so backing out of the last list restores the client removed in
        // the constructor.
        if (this.count == 0) {
			TeikiController.instance.addClient(PlayerInfoPacket.instance );
		}
    }
}
