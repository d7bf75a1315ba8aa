/*
 * Holds a type code and 2D points; the rectangle constructor lists corners as (x1,y1), (x2,y1),
 * (x2,y2), (x1,y2).
 */
package unnamed;

public class Polygon {
    public int type;
    public float[][] points;
	
    public Polygon(int type, float x1, float y1, float x2, float y2) {
        this(type, new float[][] { {x1, y1}, {x2, y1}, {x2, y2}, {x1, y2} });
    }
    
    public Polygon(int type, float[] ...points) {
        this.type = type;
        this.points = points;        
    }
}
