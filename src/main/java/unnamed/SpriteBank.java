package unnamed;

public class SpriteBank {
	public static Texture2 sprite0;
	public static Texture2 sprite1;
	public static Texture2 sprite2;
	public static Texture2 sprite3;
	public static Texture2 sprite4;
	public static Texture2 sprite5;
	public static Texture2 sprite6;
	public static Texture2 sprite7;
	public static Texture2 sprite8;
	public static Texture2 sprite9;
	public static Texture2 sprite10;
	public static Texture2 sprite11;
	public static Texture2 sprite12;
	public static Texture2 rotatedSprite0;
	public static Texture2 rotatedSprite2;
	public static Texture2 rotatedSprite1;
	public static Texture2[][] spriteGroups;
	/**
	 * The row index is the group number. An image number can appear in several groups, such as
	 * 1802 in groups 1 and 2, and then each group loads its own texture, so unloading one group
	 * leaves the other's copy alone. Group 20 is empty and loads as a zero-length array.
	 */
	private static final int[][] groupIds = new int[][] { { 400, 100, 101, 700, 1800, 1801, 907, 1607, 1608, 1100,
			1200, 703, 502 }, { 2000, 1900, 1901, 1802, 1301, 1300, 301, 300, 800, 2001, 2002, 302 }, { 600, 601, 602,
					603, 604, 1802, 605, 102, 606, 607 }, { 1400 }, { 500, 501 }, { 1000, 1302 }, { 1001, 1305 }, {
							1303 }, { 804, 805 }, { 1700, 900, 901, 902, 701, 1500, 1501, 1600, 1601, 1602, 1607,
									1606 }, { 1701, 903, 904, 1500, 1501, 1601, 1603, 1606 }, { 1702, 900 }, { 801,
											1600, 1604, 905, 701 }, { 801, 1600, 1604, 906, 1500, 1601, 1603, 1606 }, {
													201, 702, 802, 803, 908, 1606, 1607, 1608, 1609, 1610, 1611, 1612,
													1613, 1614 }, { 230, 231, 232, 233, 234, 235 }, { 1304 }, { 1306,
															1606 }, { 2100, 2101 }, { 803, 908, 1607, 1610, 1611, 1608,
																	802 }, new int[0], { 2200 }, { 803, 908, 802 }, {
																			503 }, { 10000 }, { 504 } };

	static {
		initSprites();
	}

	public static void initSprites() {
		GameEngine.runGcIfAllowed();
		// A fresh array makes every group read as unloaded, so group 0 is loaded again here.
		spriteGroups = new Texture2[groupIds.length][];

		int i;
		for (int i2 = 0; i2 < spriteGroups.length; ++i2) {
			spriteGroups[i2] = null;
		}

		loadGroup(0);
		sprite0 = spriteGroups[0][0];
		sprite1 = spriteGroups[0][1];
		sprite2 = spriteGroups[0][2];
		sprite3 = spriteGroups[0][3];
		sprite4 = spriteGroups[0][4];
		sprite5 = spriteGroups[0][5];
		sprite6 = spriteGroups[0][6];
		sprite7 = spriteGroups[0][7];
		sprite8 = spriteGroups[0][8];
		sprite9 = spriteGroups[0][9];
		sprite10 = spriteGroups[0][10];
		sprite11 = spriteGroups[0][11];
		sprite12 = spriteGroups[0][12];
		// arrow is declared below without an initializer, so this value, set while the static
		// block runs, is kept.
		arrow = sprite12;
		// The rotatedSprite0 check limits this to one pass. Passes 0 and 1 swap sprite12's width
		// and height and pass 2 keeps them. Each pass draws sprite12 under a different stroke
		// setting, then keys out green.
		if (GameEngine.isIOS && rotatedSprite0 == null) {
			for (i = 0; i < 3; ++i) {
				int suffix;
				switch (i) {
					case 0:
						suffix = 0;
						break;
					case 1:
						suffix = 1;
						break;
					default:
						suffix = 2;
				}

				int w = sprite12.getTexWidth();
				int h = sprite12.getTexHeight();
				switch (suffix) {
					case 0:
					case 1:
						w = sprite12.getTexHeight();
						h = sprite12.getTexWidth();
					case 2:
				}

				Texture2 img = Texture2.create(w, h);
				Canvas2 g = img.getCanvas();
				switch (suffix) {
					case 0:
						g.setStroke(4);
						break;
					case 1:
						g.setStroke(6);
						break;
					case 2:
						g.setStroke(1);
				}

				g.drawTexture(sprite12, 0, 0);
				g.end();
				img.setTransparentColor(UiTheme.colorGreen);
				img.setTransparent(true);
				switch (suffix) {
					case 0:
						rotatedSprite0 = img;
						break;
					case 1:
						rotatedSprite1 = img;
						break;
					case 2:
						rotatedSprite2 = img;
				}
			}
		}

	}

	// Older name: arrow is sprite12.
	public static Texture2 arrow;

	public static Texture2[] getGroup(int i) {
		return spriteGroups[i];
	}

	public static void loadGroup(int i) {
		if (spriteGroups[i] == null) {
			spriteGroups[i] = new Texture2[groupIds[i].length];

			for (int i2 = 0; i2 < spriteGroups[i].length; ++i2) {
				spriteGroups[i][i2] = ImageLoader.loadImage("ui/img/" + groupIds[i][i2]);
			}
		}

	}

	public static void unloadGroup(int i) {
		if (spriteGroups[i] != null) {
			for (int i2 = 0; i2 < spriteGroups[i].length; ++i2) {
				spriteGroups[i][i2].delete();
			}

			spriteGroups[i] = null;
		}

	}
}
