package unnamed;

/** Another name of Matrix4. */
public class Matrix2 extends Matrix4 {
    public Matrix2() {
    }
}
