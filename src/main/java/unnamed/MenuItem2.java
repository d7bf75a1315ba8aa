/*
 * Draws a rectangular region of a texture at the element position plus an offset; the element size
 * is kept separate from the source region size.
 */
package unnamed;

public class MenuItem2 extends Element {
    private Texture2 image;
    private int offsetX;
    private int offsetY;
    private int srcX;
    private int srcY;
    private int srcWidth;
    private int srcHeight;
    private boolean clipped;

    public MenuItem2() {
        this.setAlpha(0xff);
    }

    public MenuItem2(Texture2 src) {
        // Shows the whole texture at its own size.
        this(src, 0, 0, src.getTexWidth(), src.getTexHeight());
    }

    public MenuItem2(Texture2 image, int srcX, int srcY, int width, int height) {
        // Element size equals the source size, with no offset.
        this(image, 0, 0, width, height, srcX, srcY, width, height);
    }

    public MenuItem2(Texture2 image, int offsetX, int offsetY, int width, int height, int srcX, int srcY, int srcWidth, int srcHeight) {
        this();
        this.image = image;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.width = width;
        this.height = height;
        this.srcX = srcX;
        this.srcY = srcY;
        this.srcWidth = srcWidth;
        this.srcHeight = srcHeight;
        // True when the source region lies wholly outside the texture (for example srcX equal to
        // the texture width), which makes paint draw nothing. A null image stays false, but paint
        // skips it anyway.
        boolean outside = false;
        if (image != null) {
            outside = srcX >= image.getTexWidth() || srcX + srcWidth <= 0 || srcY >= image.getTexHeight() || srcY + srcHeight <= 0;
        }

        this.clipped = outside;
        this.visible = true;
    }

    @Override
    protected void paint(Canvas2 canvas) {
        if (this.image != null) {
            // The alpha is set on the texture each paint so this element's alpha applies.
            this.image.setAlpha(this.getAlpha());
            if (!this.clipped) {
                canvas.drawTextureRegion(this.image, this.posX + this.offsetX, this.posY + this.offsetY, this.srcX, this.srcY, this.srcWidth, this.srcHeight);
            }
        }

    }

    /**
     * Draws at the canvas origin, ignoring position, offset and the clipped flag; the image must
     * be non-null.
     */
    public void drawImage(Canvas2 graphics) {
        graphics.drawTextureRegion(this.image, 0, 0, this.srcX, this.srcY, this.srcWidth, this.srcHeight);
    }
}
