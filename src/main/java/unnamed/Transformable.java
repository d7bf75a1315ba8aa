package unnamed;

/**
 * Something placed by a transform matrix.
 */
public interface Transformable {
    void setMatrix(Matrix4 transform);
}
