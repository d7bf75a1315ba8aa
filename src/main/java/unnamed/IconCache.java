package unnamed;

public class IconCache {
	private static Texture2 sheet = null;
	private static Texture2 hoverSheet = null;
	private static MenuItem2[] menuIcons = null;
	private static MenuItem2[] gridIcons = null;
	private static MenuItem2[] gridHoverIcons = null;
	/**
	 * gridKeys[i] is an item category and gridSlots[i] is its sheet cell. A cell's tens digit
	 * times 10 gives the first offset and its units digit times 10 gives the second, so cell 12
	 * starts at 10, 20.
	 */
	private static final int[] gridKeys = new int[] { 0, 3, 4, 5 };
	private static final int[] gridSlots = new int[] { 0, 12, 10, 11 };
	private static MenuItem2[] panelIcons = null;
	private static MenuItem2[] panelHoverIcons = null;
	private static final int[] panelKeys;
	private static final int[] panelSlots;
	private static final int[] subKeys;
	private static final int[] subSlots;

	public static MenuItem2 getMenuIcon(int id) {
		return menuIcons[1];
	}

	public static MenuItem2 getKeyIcon(int key, boolean hover) {
		int i;
		// Keys 10 to 12 go through subSlots, which index panelIcons rather than sheet cells: key
		// 11 gives index 6, which is the icon cut from cell 7.
		if (10 <= key && key <= 12) {
			for (i = 0; i < subKeys.length; ++i) {
				if (subKeys[i] == key) {
					return hover ? panelHoverIcons[subSlots[i]] : panelIcons[subSlots[i]];
				}
			}
		} else {
			for (i = 0; i < panelKeys.length; ++i) {
				if (panelKeys[i] == key) {
					return hover ? panelHoverIcons[i] : panelIcons[i];
				}
			}
		}

		return null;
	}

	public static MenuItem2 iconFor(ItemType info) {
		// Equipment is looked up by its kind and everything else by its item category, and noStack
		// picks the hover variant.
		return info instanceof EquipInfo ? getKeyIcon(((EquipInfo) info).kind, info.noStack)
				: findGridIcon(ItemIds.getItemCategory(info), info.noStack);
	}

	public static MenuItem2 iconForState(Waza state) {
		return state.id >= 0 ? menuIcons[1] : null;
	}

	public static void loadMenuIcons() {
		SpriteBank.loadGroup(15);
		Texture2[] src = SpriteBank.getGroup(15);
		menuIcons = new MenuItem2[src.length];

		for (int i = 0; i < menuIcons.length; ++i) {
			menuIcons[i] = new MenuItem2(src[i], 0, 0, 10, 10);
		}

	}

	private static MenuItem2 findGridIcon(int cat, boolean hover) {
		for (int i = 0; i < gridKeys.length; ++i) {
			if (gridKeys[i] == cat) {
				return hover ? gridHoverIcons[i] : gridIcons[i];
			}
		}

		return null;
	}

	public static void loadSheets() {
		// The null check makes repeat calls do nothing, and unloadAll clears sheet so that the
		// next call rebuilds every array.
		if (sheet == null) {
			sheet = ImageLoader.loadImage("ui/img/210");
			hoverSheet = ImageLoader.loadImage("ui/img/211");
			gridIcons = new MenuItem2[gridSlots.length];
			gridHoverIcons = new MenuItem2[gridSlots.length];

			int i;
			for (i = 0; i < gridIcons.length; ++i) {
				gridIcons[i] = new MenuItem2(sheet, gridSlots[i] / 10 * 10, gridSlots[i] % 10 * 10, 10, 10);
				gridHoverIcons[i] = new MenuItem2(hoverSheet, gridSlots[i] / 10 * 10, gridSlots[i] % 10 * 10, 10, 10);
			}

			panelIcons = new MenuItem2[panelSlots.length];
			panelHoverIcons = new MenuItem2[panelSlots.length];

			for (i = 0; i < panelIcons.length; ++i) {
				panelIcons[i] = new MenuItem2(sheet, panelSlots[i] / 10 * 10, panelSlots[i] % 10 * 10, 10, 10);
				panelHoverIcons[i] = new MenuItem2(hoverSheet, panelSlots[i] / 10 * 10, panelSlots[i] % 10 * 10, 10, 10);
			}
		}

	}

	public static void unloadMenuIcons() {
		menuIcons = null;
		SpriteBank.unloadGroup(15);
	}

	public static void unloadAll() {
		gridIcons = null;
		panelIcons = null;
		gridHoverIcons = null;
		panelHoverIcons = null;
		if (sheet != null) {
			sheet.delete();
			sheet = null;
			hoverSheet.delete();
			hoverSheet = null;
		}

	}

	static {
		panelKeys = new int[] { ItemIds.kindA1, ItemIds.kindA2, ItemIds.kindA3, ItemIds.kindA4, ItemIds.kindA5,
				ItemIds.kindA6, ItemIds.kindA7 };
		panelSlots = new int[] { 1, 2, 6, 3, 4, 8, 7 };
		subKeys = new int[] { 10, 11, 12 };
		subSlots = new int[] { 2, 6, 3 };
	}
}
