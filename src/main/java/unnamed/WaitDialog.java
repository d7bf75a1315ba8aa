/*
 * Shows a centred dialog that ignores submit and cancel, then polls on each tick until Inventory2
 * reports a finished save. After the save, type 1 plays a sound with the item's name and records
 * the item use, and type 3 notifies the callback. Either way the dialog then removes itself.
 */
package unnamed;

public class WaitDialog extends DialogBox
{
  ValueHolder callback;
  int type;
  Object data2;

  public WaitDialog(final ValueHolder arg1, Group target, String text, int type, Object extra)
  {
    alwaysPaint = true;
    setText(text);
    // Centring uses the size set by setText, so the text must be set first.
    posX = CurrentFrame.getScreenWidth() / 2 - width / 2;
    posY = CurrentFrame.getScreenHeight() / 2 - height / 2;
    target.add(this);
    show();
    submitable = false;
    cancelable = false;
    this.type = type;
    data2 = extra;
    callback = arg1;
  }

  @Override
  public void tick()
  {
    super.tick();
    if (type == 1)
    {
      if (Inventory2.instance.isSaved())
      {
        ItemStack loc_1 = (ItemStack) data2;
        GameEngine.instance.playSoundEffect(GeneralUtil.replaceFirst(StringTable.lookup(398), "$Name", loc_1.item.name), 8);
        BattleHelper.createItemUseRecord(loc_1);
        parent.remove(this);
      }
    }
    else
    {
      if (type != 3)
      {
        // Any type other than 1 or 3 throws on the first tick.
        throw new Error(type + ":NoSuchWaitDlgType");
      }
      if (Inventory2.instance.isSaved())
      {
        parent.remove(this);
        // The dialog is removed before the callback is told, so the callback no longer sees it
        // attached.
        callback.markChanged();
      }
    }
  }
}
