package unnamed;

/**
 * A segment between two points.
 */
public class LineSegment {
    public final Vector3 start;
    public final Vector3 end;

    public LineSegment(Vector3 start, Vector3 end) {
        this.start = start;
        this.end = end;
    }
}
