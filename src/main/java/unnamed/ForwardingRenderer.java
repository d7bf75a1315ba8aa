/*
 * Wraps another canvas as a Renderer that draws nothing. Each drawing, state, transform and
 * lifecycle override has an empty body. Only getPixel, readPixels and getPixelsInto pass their
 * arguments straight to the wrapped canvas and return its result. Because begin, end, flush and
 * the setters do nothing, callers can invoke them in any order with no effect. Pixel reads
 * therefore show only what the wrapped canvas already holds, never anything sent through this
 * object.
 */
package unnamed;

// Drawing calls are ignored; only pixel reads reach the wrapped canvas.
public class ForwardingRenderer extends BlendCanvas implements Renderer
{
    /**
     * Receives the three pixel-read calls; it is set once by the constructor and, being private,
     * is not reassigned anywhere in this class.
     */
    private BlendCanvas delegate;
    
    public ForwardingRenderer(final Canvas2 canvas2) {
        // The cast needs the argument to be a BlendCanvas at run time, so any other Canvas2 fails
        // here with a ClassCastException. A null argument is stored as is, and the failure then
        // comes as a NullPointerException on the first pixel read.
        this.delegate = (BlendCanvas)canvas2;
    }
    
    @Override
    public int getPixel(final int n, final int n2) {
        // Coordinates are passed unchanged, so bounds checks and out-of-range behaviour are those
        // of the wrapped canvas.
        return this.delegate.getPixel(n, n2);
    }
    
    @Override
    public void begin() {
    }
    
    @Override
    public void setRgb(final float n, final float n2, final float n3) {
    }
    
    @Override
    public void setMode(final int n) {
    }
    
    @Override
    public void fillColor(final int n, final int n2, final int n3) {
    }
    
    @Override
    public void drawPoint(final int n, final int n2, final int n3, final int n4) {
    }
    
    @Override
    public void drawQuad(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
    }
    
    @Override
    public void drawString(final String s, final int n, final int n2) {
    }
    
    @Override
    public void setSize(final Size size) {
    }
    
    @Override
    public void drawTexture(final Texture2 texture2, final int n, final int n2) {
    }
    
    @Override
    public void drawTextureRegion(final Texture2 texture2, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
    }
    
    @Override
    public void drawTextureTransformed(final Texture2 texture2, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8) {
    }
    
    @Override
    public void applyParameter(final Parameter parameter, final Matrix4 matrix4) {
    }
    
    @Override
    public void applyTransform(final Transform transform) {
    }
    
    @Override
    public void applyMatrix(final Matrix4 matrix4) {
    }
    
    @Override
    public void setAntialias(final boolean b) {
    }
    
    @Override
    public void drawChars(final char[] array, final int n, final int n2, final int n3, final int n4) {
    }
    
    @Override
    public void drawPixels(final int[] array, final int[] array2, final int n) {
    }
    
    @Override
    public void drawPixelsAt(final int[] array, final int[] array2, final int n, final int n2) {
    }
    
    @Override
    public int[] readPixels(final int n, final int n2, final int n3, final int n4, final int[] array, final int n5) {
        // The caller's array and the last argument go through untouched, and the array returned is
        // exactly the one the wrapped canvas returns.
        return this.delegate.readPixels(n, n2, n3, n4, array, n5);
    }
    
    @Override
    public void end() {
    }
    
    @Override
    public void setStroke(final int n) {
    }
    
    @Override
    public void setTranslation(final int n, final int n2) {
    }
    
    @Override
    public void setTransform(final int n, final int n2, final int n3) {
    }
    
    @Override
    public void rotate(final int n, final int n2, final int n3, final int n4) {
    }
    
    @Override
    public void setClip(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
    }
    
    @Override
    public void setDither(final boolean b) {
    }
    
    @Override
    public void writePixels(final int[] array, final int[] array2, final int n) {
    }
    
    @Override
    public void writePixelsAt(final int[] array, final int[] array2, final int n, final int n2) {
    }
    
    @Override
    public int[] getPixelsInto(final int n, final int n2, final int n3, final int n4, final int[] array, final int n5) {
        // Forwarded like readPixels. Since writePixels, copyPixels and drawPixels are ignored
        // here, the pixels read back never include data sent through this renderer.
        return this.delegate.getPixelsInto(n, n2, n3, n4, array, n5);
    }
    
    @Override
    public void flush() {
    }
    
    @Override
    public void setViewport(final int n, final int n2) {
    }
    
    @Override
    public void fillRect(final int n, final int n2, final int n3, final int n4) {
    }
    
    @Override
    public void copyArea(final int n, final int n2, final int n3, final int n4, final int[] array, final int n5) {
    }
    
    @Override
    public void flush2() {
    }
    
    @Override
    public void drawEllipse(final int n, final int n2, final int n3, final int n4) {
    }
    
    @Override
    public void copyPixels(final int n, final int n2, final int n3, final int n4, final int[] array, final int n5) {
    }
    
    @Override
    public void strokeRect(final int n, final int n2, final int n3, final int n4) {
    }
    
    @Override
    public void clearRect(final int n, final int n2, final int n3, final int n4) {
    }
    
    @Override
    public void setScissor(final int n, final int n2, final int n3, final int n4) {
    }
}
