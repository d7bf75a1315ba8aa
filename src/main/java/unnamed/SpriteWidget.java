/*
 * A widget that draws a texture region at reduced alpha, with an optional back-and-forth slide and
 * an optional centered label. getValue reads the pointer slots and captures the first pointer
 * pressed inside the hit rectangle, which is kept apart from the drawn size. While that pointer
 * stays inside, it sets this widget's slot bit in the shared InputState masks and restarts a
 * flash. paint draws the flash with the hover image and fades it a little each frame. settle
 * reports whether a pointer is captured, and getIndex releases it.
 */
package unnamed;

public class SpriteWidget extends AnimatedWidget {
	/**
	 * Bit position in the InputState masks; a negative value leaves the masks untouched.
	 */
	private int slot;
	private int offsetX;
	private int offsetY;
	private int width2;
	private int height2;
	private Texture2 image;
	private Texture2 hoverImage;
	private int srcX;
	private int srcY;
	private int srcWidth;
	private int srcHeight;
	private int flashTimer;
	private String label;
	private int animTick;
	public int slideDirection = -1;
	public int slideDistance = 4;
	/**
	 * Id of the captured pointer, or -1 when none is held.
	 */
	private int hoveredId = -1;
	
	public SpriteWidget(int slot, int width, int height) {
		this.init(slot, width, height);
	}
	
	public SpriteWidget(int slot, Texture2[] images) {
		// images needs at least two entries, because the second one becomes the hover image.
		this.initWithImages(slot, images, 0, 0, images[0].getTexWidth(), images[0].getTexHeight());
	}
	
	private void init(int slot, int width, int height) {
		this.slot = slot;
		width2 = width;
		this.width = width;
		height2 = height;
		this.height = height;
		offsetY = (offsetX = 0);
		visible = true;
		enabled = false;
		setAlpha(192);
		setDuration(300);
		setEdges(6, 0, 6, 0);
	}
	
	private void initWithImages(int slot, Texture2[] images, int srcX, int srcY, int srcWidth, int srcHeight) {
		init(slot, srcWidth, srcHeight);
		image = images[0];
		hoverImage = images[1];
		this.srcX = srcX;
		this.srcY = srcY;
		this.srcWidth = srcWidth;
		this.srcHeight = srcHeight;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}
	
	@Override
	protected void paint(Canvas2 canvas) {
		if (image != null) {
			int dx = 0;
			int dy = 0;
			int ox = 0;
			int oy = 0;
			
			if (slideDirection >= 0) {
				// The phase repeats every 500 ticks of animTick. ox is later added to y and oy to
				// x, so directions 0 and 1 move the image vertically and 2 and 3 move it
				// horizontally.
				ox = slideDistance - (int)(slideDistance * MathUtil.sin(animTick % 500 * 180 / 500));
				
				switch (slideDirection) {
				case 1:
					break;
				case 0:
					dy = slideDistance;
					ox = -ox;
					break;
				case 3:
					oy = ox;
					ox = 0;
					break;
				case 2:
					dx = slideDistance;
					oy = -ox;
					ox = 0;
					break;
				default:
					ox = 0;
				}
				
				animTick += GameEngine.frameInterval;
				// Keeps the counter non-negative if the addition overflows.
				if (animTick < 0)
					animTick = 0;
			}
			
			image.setAlpha(getAlpha() * scaleByProgress(255) / 255);
			canvas.drawTextureRegion(image, posX + insetLeft + oy + dx, posY + insetTop + ox + dy, srcX, srcY, srcWidth, srcHeight);
			if (flashTimer > 0) {
				if (hoverImage != null) {
					// When flashing with a hover image, the canvas must be a BlendCanvas, or this
					// cast fails.
					BlendCanvas blendCanvas = (BlendCanvas)canvas;
					blendCanvas.fillColor(1, flashTimer, 255 - flashTimer);
					blendCanvas.drawTextureRegion(hoverImage, posX + insetLeft + oy + dx, posY + insetTop + ox + dy, srcX, srcY, srcWidth, srcHeight);
					blendCanvas.fillColor(0, 255, 0);
				}
				
				// For example, with flashTimer 160 and frameInterval 50 the step is 40, giving
				// 120, then 90; the step is at least 1, so the flash always ends.
				int i = flashTimer * GameEngine.frameInterval * 1 / 2 / 100;
				if (i <= 1)
					i = 1;
				flashTimer -= i;
			}
		}
		
		if (label != null) {
			canvas.setMode(UiTheme.colorWhite);
			canvas.drawString(label, posX + (width - UiTheme.font.stringWidth(label)) / 2, posY + (height - UiTheme.font.getHeight()) / 2 + UiTheme.font.getAscent());
		}
	}
	
	public void setOffset(int ox, int oy, int width, int height) {
		offsetX = ox;
		offsetY = oy;
		width2 = width;
		height2 = height;
	}
	
	public void getValue()
	{
		InputSlot[] pointerEvents = InputSlot.getSlots();
		for (int i = 0; i < pointerEvents.length; i++) {
			InputSlot touch = pointerEvents[i];
			if (touch.changed) {
				int x = posX + offsetX;
				int y = posY + offsetY;
				
				// A press is taken only if no pointer is held. The bounds are inclusive, so the
				// area is width2 + 1 pixels wide.
				if (touch.pressed && hoveredId < 0 && 
					x <= touch.pressX && touch.pressX <= width2 + x &&
					y <= touch.pressY && touch.pressY <= height2 + y) {
					hoveredId = touch.id;
					if (slot >= 0) InputState.instance.pendingPressed |= 1 << slot;
					
					flashTimer = 160;
				}
				
				if (touch.released && hoveredId == touch.id) {
					if (x <= touch.releaseX && touch.releaseX <= width2 + x &&
						y <= touch.releaseY && touch.releaseY <= height2 + y) {
						// Releasing inside clears that fixed bit; releasing anywhere drops the
						// capture.
						InputState.instance.pendingPressed &= ~0x100000;
					}
					
					hoveredId = -1;
				}
				
				if (touch.down && hoveredId == touch.id) {
					if (x <= touch.x && touch.x <= x + width2 &&
						y <= touch.y && touch.y <= height2 + y) {
						if (slot >= 0) InputState.instance.pendingMask |= 1 << slot;
						
						flashTimer = 160;
					}
					else {
						// Dragging outside the rectangle gives up the capture without a release.
						hoveredId = -1;
					}
				}
			}
		}
	}
	
	public void getIndex() {
		hoveredId = -1;
	}
	
	public boolean settle()
	{
		return hoveredId >= 0;
	}
}
