/*
 * Holds item lookup tables and rules: colour palettes, UI strings, and slot ids resolved once when
 * the class loads. mapKind converts a B slot id to its A slot id. getItemCategory groups items by
 * itemId / 10000, using isSpecialItem. resolveTarget chooses a gradient palette from the actor's
 * bad statuses and paints the sprite with it. loadEffectTypes reads a CSV into three parallel
 * arrays.
 */
package unnamed;

public class ItemIds {

  public static final String[] titles = UiStrings.getStrings(28)[0];
  public static final int[] paletteA = {16184244, 16624462, 10713676};
  /**
   * Indexed by status number; resolveTarget skips null entries because they have no palette.
   */
  public static final int[][] typeColors = new int[][]{
      null, {13427096, 2272312, 22354}, {16775065, 16773376, 12036608},
      {14260155, 9126025, 3211338}, null, {13427096, 2272312, 22354}, {4805987, 3291468, 1776411},
      {12566463, 7368825, 2896179}, null, null, null
  };
  public static final int[] paletteB = {14214891, 8757952, 3036559};
  public static final String headerText = UiStrings.getStrings(28)[1][0];
  public static final String footerText = UiStrings.getStrings(28)[1][1];
  public static final int kindA1;
  public static final int kindA2;
  public static final int kindA3;
  public static final int kindA4;
  public static final int kindA5;
  public static final int kindA6;
  public static final int kindA7;
  public static final int kindB1;
  public static final int kindB2;
  public static final int kindB3;
  public static final int kindB4;
  public static final int kindB5;
  public static final int kindB6;
  public static final int kindB7;
  public static final int kindB8;

  static {
    // Static initializers run in text order, so SUBTYPE_* below see these resolved ids. A failure
    // is logged and rethrown, so class initialization fails.
    try {
      AvatarLoader loader = AvatarLoader.instance;
      kindA1 = loader.findSlot(StringTable.lookup(206));
      kindA2 = loader.findSlot(StringTable.lookup(207));
      kindA3 = loader.findSlot(StringTable.lookup(209));
      kindA4 = loader.findSlot(StringTable.lookup(211));
      kindA5 = loader.findSlot(StringTable.lookup(212));
      kindA6 = loader.findSlot(StringTable.lookup(213));
      kindA7 = loader.findSlot(StringTable.lookup(210));
      kindB1 = loader.findSlot(StringTable.lookup(206));
      kindB2 = loader.findSlot(StringTable.lookup(207));
      kindB3 = loader.findSlot(StringTable.lookup(209));
      kindB4 = loader.findSlot(StringTable.lookup(211));
      kindB5 = loader.findSlot(StringTable.lookup(212));
      kindB6 = loader.findSlot(StringTable.lookup(213));
      kindB7 = loader.findSlot(StringTable.lookup(214));
      kindB8 = loader.findSlot(StringTable.lookup(210));
    } catch (Exception e) {
      GameEngine.logException(StringTable.lookup(469), e);
      throw new RuntimeException();
    }
  }

  // The A slot ids as the recipe screen names them (EquipTypes.SUBTYPE_An).
  public static final int SUBTYPE_A1 = kindA1, SUBTYPE_A2 = kindA2, SUBTYPE_A3 = kindA3,
      SUBTYPE_A4 = kindA4, SUBTYPE_A5 = kindA5, SUBTYPE_A7 = kindA7;

  /**
   * Tests kindB1..kindB8 in order and the first equal id wins. An unmatched id gives 0. kindB6 and
   * kindB7 both map to kindA6.
   */
  public static int mapKind(int kind) {
    int res = 0;

    if (kind == kindB1) {
      res = kindA1;
    } else if (kind == kindB2) {
      res = kindA2;
    } else if (kind == kindB3) {
      res = kindA3;
    } else if (kind == kindB4) {
      res = kindA4;
    } else if (kind == kindB5) {
      res = kindA5;
    } else if (kind == kindB6) {
      res = kindA6;
    } else if (kind == kindB7) {
      res = kindA6;
    } else if (kind == kindB8) {
      res = kindA7;
    }

    return res;
  }

  /**
   * For example, 45000 gives 4, so category 1. 390123 gives 39, which fits no range, but
   * isSpecialItem makes it 0. Any unlisted bucket gives -1.
   */
  public static int getItemCategory(ItemType item) {
    int cat = 4;
    int id = item.itemId / 10000;

    if (id == 1 || id == 21 || isSpecialItem(item)) {
      cat = 0;
    } else if (id == 2) {
      cat = 4;
    } else if (id == 3) {
      cat = 5;
    } else if (4 <= id && id <= 10) {
      cat = 1;
    } else if (11 <= id && id <= 20) {
      cat = 3;
    } else if (30 <= id && id <= 35) {
      cat = 2;
    } else if (36 <= id && id <= 38) {
      cat = 6;
    } else {
      cat = -1;
    }

    return cat;
  }

  /**
   * Walks the statuses downward and paints the first active one that has a palette and differs
   * from type, returning its index. Example: type 2 with statuses 3 and 6 active paints
   * typeColors[6] and returns 6.
   */
  public static int resolveTarget(Actor actor, int type, Texture2 sprite, Canvas2 g) {
    int status = -1;

    if (actor.statusFlags != 0) {
      // Starts at the second-to-last index, so the last typeColors entry is never tried.
      int i = typeColors.length - 1 - 1;
      boolean found;

      // Highest active status with its own palette, other than the given type.
      while (true) {
        if (i < 0) {
          found = false;
          i = type;
          break;
        }

        if (BadStatusEffect.hasBadStatus(actor, i) && i != type && typeColors[i] != null) {
          MiscUtil.drawMultiGradient(sprite, g, typeColors[i]);
          found = true;
          break;
        }

        i--;
      }

      // With no match, a non-negative type paints paletteA and returns -1. A negative type is
      // returned as is, because i was set to it.
      if (!found && type >= 0) {
        MiscUtil.drawMultiGradient(sprite, g, paletteA);
        return status;
      }

      return i;
    }

    if (type >= 0) {
      MiscUtil.drawMultiGradient(sprite, g, paletteA);
    } else {
      status = type;
    }

    return status;
  }

  public static Object[] loadEffectTypes() {
    GameEngine.runGcIfAllowed();
    // The first line is skipped as a header. Each later line needs three comma columns with an
    // integer first.
    String[] lines = MiscUtil.readLines("ui/txt/kouka_type.csv", FileSystem.getInstance());
    int[] types = new int[lines.length - 1];
    String[] names = new String[lines.length - 1];
    String[] descs = new String[lines.length - 1];

    for (int i = 0; i < types.length; i++) {
      String[] cols = MiscUtil.split(lines[i + 1], ",");
      types[i] = Integer.parseInt(cols[0]);
      names[i] = cols[1];
      descs[i] = cols[2];
    }

    return new Object[]{types, names, descs};
  }

  public static boolean isSpecialItem(ItemType item) {
    return 390000 <= item.itemId && item.itemId <= 390999;
  }

  public static boolean isRareItem(ItemType item) {
    return 14950 <= item.itemId && item.itemId <= 14959;
  }

  /**
   * Integer division: ids 180000 to 189999 qualify.
   */
  public static boolean isGemItem(ItemType item) {
    return item.itemId / 10000 == 18;
  }
}
