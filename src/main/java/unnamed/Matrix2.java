package unnamed;

/** Another name of Matrix4. */
public class Matrix2 extends Matrix4 {
    public Matrix2() {
    }

    public Matrix2(Matrix4 src) {
        super(src);
    }
}
