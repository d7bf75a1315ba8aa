package unnamed;

/** Item kind tests under the names the warehouse screen uses; the rules live in ItemIds. */
public class ItemClassifier {

  public static int getKind(ItemType item) {
    return ItemIds.getItemCategory(item);
  }

  public static boolean isSpecial(ItemType item) {
    return ItemIds.isSpecialItem(item);
  }
}
