/*
 * A select list in which each text entry reports a caller-chosen id on submit instead of its
 * position. It can also show up to two small image buttons, one in the top-right corner and one in
 * the top-left. update polls these buttons before the list itself, and a touched button reports 10
 * plus its index. show, hide and resetToStart keep the buttons' visibility in step with the menu.
 */
package unnamed;

public class BimoButtonMenu extends SelectList {
	private final int firstSlot = 0;
	private final int secondSlot = 1;
	private final int thirdSlot = 2;
	/**
	 * Slot 0 holds the top-right button from countNonNull, and slot 1 the top-left button from
	 * fitToBounds.
	 */
	private TextureSprite[] buttons = new TextureSprite[2];
	/**
	 * Holds the ids in the order their texts were added, and is null until the first addEntryId.
	 */
	private int[] entryIds = null;
	
	public BimoButtonMenu(int x, int y, Layout2 layout, int option) {
		super(x, y, layout, option);
	}
	
	@Override
	public void submit() {
		submittedIndex = selectedIndex;
		if (!silent && (confirmFlags == null || !confirmFlags[submittedIndex]) && !disabled[submittedIndex])
			SePlayer.instance.playByName("se_submit2");
		// Reports the entry's id, not its position, so an entry must have been added through
		// addEntryId.
		fireEvent(1, entryIds[submittedIndex]);
		if (autoClose)
			hide();
	}
	
	public void countNonNull() {
		System.out.println("createBimoButton");
		SpriteBank.loadGroup(23);
		Texture2 texture = SpriteBank.getGroup(23)[0];
		TextureSprite sprite = new TextureSprite(texture);
		// The texture is shown at 30% scale; for a 200x100 texture that gives 60x30 at x = screen
		// width - 61.
		int i = (int)(texture.getTexWidth() * 0.3F);
		int j = (int)(texture.getTexHeight() * 0.3F);
		sprite.setPosition(CurrentFrame.getScreenWidth() - i - 1, 1);
		sprite.setScale(0.3F);
		sprite.setOffset(0, 0, i, j);
		add(sprite);
		sprite.visible = true;
		buttons[0] = sprite;
	}
	
	public void fitToBounds() {
		SpriteBank.loadGroup(25);
		Texture2 texture = SpriteBank.getGroup(25)[0];
		TextureSprite sprite = new TextureSprite(texture);
		int i = (int)(texture.getTexWidth() * 0.3F);
		int j = (int)(texture.getTexHeight() * 0.3F);
		sprite.setPosition(1, 1);
		sprite.setScale(0.3F);
		sprite.setOffset(0, 0, i, j);
		add(sprite);
		sprite.visible = true;
		buttons[1] = sprite;
	}
	
	@Override
	public void addItem(Object item)
	{
		// Plain items are refused so that every appended text gets an id through addEntryId.
		throw new RequestException();
	}
	
	@Override
	public void insertItem(Object item, int index) {
		if (!(item instanceof String)) throw new IllegalArgumentException();
		super.insertItem(item, index);
	}
	
	/** Same as addEntryId: adds a text entry that reports id when submitted. */
	public void addItem(String text, int id) {
		addEntryId(text, id);
	}
	
	public void addEntryId(String text, int id) {
		super.addItem((Object) text);
		if (entryIds == null)
			entryIds = new int[] { id};
		else {
			// The array grows by one on each add, copying the old ids.
			int[] temp = new int[entryIds.length + 1];
			System.arraycopy(entryIds, 0, temp, 0, entryIds.length);
			temp[entryIds.length] = id;
			entryIds = temp;
		}
	}
	
	@Override
	public void setItems(Object[] items)
	{
		throw new RequestException();
	}
	
	@Override
	public void resetItems(Object[] items)
	{
		throw new RequestException();
	}
	
	@Override
	public void update() {
		if (buttons != null) {
			for (int i = 0; i < buttons.length; i++) {
				if (hasButton(i)) {
					if ((visible) && (!buttons[i].visible))
						buttons[i].visible = true;
					buttons[i].getValue();
					if (buttons[i].settle()) {
						buttons[i].getIndex();
						// buttons are reported as 10 + button index
						i += 10;
						fireEvent(1, i);
						repeatCount = 3;
						// Skips super.update() for this frame, so a button touch does not also
						// move the list.
						return;
					}
				}
			}
		}
		super.update();
	}
	
	@Override
	public void show()
	{
		super.show();
		if (buttons != null) {
			for (int i = 0; i < buttons.length; i++) {
				if (hasButton(i))
					buttons[i].visible = true;
			}
		}
	}
	
	public boolean hasButton(int index) {
		return buttons[index] != null;
	}
	
	@Override
	public void resetToStart() {
		super.resetToStart();
		if (buttons != null) {
			for (int i = 0; i < buttons.length; i++) {
				// Buttons stay visible when the menu's state is 1.
				if ((hasButton(i)) && (getState() != 1))
					buttons[i].visible = false;
			}
		}
	}
	
	@Override
	public void hide() {
		super.hide();
		if (buttons != null) {
			for (int i = 0; i < buttons.length; i++)
				if (hasButton(i))
					buttons[i].visible = false;
		}
	}
}
