/*
 * Mutable record of index, scale, layer, offsets and a visible flag, which starts true. The other
 * defaults are 81, 1.0, 0 and offset (0, 1). copyFrom copies all six fields from another
 * Transform.
 */
package unnamed;

public class Transform extends Model {
    public int index;
    public float scale;
    public int layer;
    public float offsetX;
    public float offsetY;
    public boolean visible = true;
    
    public Transform() {
    	// The defaults go through the setters, so a subclass that overrides them runs its override
    	// during construction.
    	setIndex(81);
    	setScale(1.0f);
    	setOffset(0.0f, 1.0f);
    	setLayer(0);
    }
    
    public void setScale(float value) {
    	this.scale = value;
    }
    
    public void setOffset(float x, float y) {
    	this.offsetX = x;
    	this.offsetY = y;
    }
    
    public void setIndex(int value) {
    	this.index = value;
    }

    /**
     * Passing null throws a NullPointerException before any field changes.
     */
    public void copyFrom(Transform other) {
        this.visible = other.visible;
        this.index = other.index;
        this.scale = other.scale;
        this.layer = other.layer;
        this.offsetX = other.offsetX;
        this.offsetY = other.offsetY;
    }
    
    public void setLayer(int layer) {
    	this.layer = layer;
    }
    
    /** The fog colour, 0xRRGGBB, kept in layer. */
    public void setColor(int rgb) {
    	setLayer(rgb);
    }

    /** Holds no GL or native resources, so there is nothing to free. */
    public void dispose() {
    }
}
