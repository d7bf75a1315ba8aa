package unnamed;

/**
 * A 4 x 4 float matrix, row-major: element [row * 4 + col], the translation in elements 3, 7 and
 * 11. Points are column vectors, transformed as M * p.
 */
public class Matrix4 {
    private static final MatrixMath ops = new MatrixMath();

    public final float[] values = new float[16], elements = values, data = values;

    public Matrix4() {
        setIdentity();
    }

    public Matrix4(Matrix4 src) {
        set(src);
    }

    public void setIdentity() {
        for (int i = 0; i < 16; i++) {
            this.values[i] = (i % 5 == 0) ? 1.0f : 0.0f;
        }
    }

    public void set(Matrix4 src) {
        System.arraycopy(src.values, 0, this.values, 0, 16);
    }

    public void set(float[] src) {
        System.arraycopy(src, 0, this.values, 0, 16);
    }

    /** this = this * m */
    public void multiply(Matrix4 m) {
        float[] b = m.values;
        ops.multiply(this.values, b[0], b[1], b[2], b[3], b[4], b[5], b[6], b[7], b[8], b[9], b[10], b[11], b[12], b[13], b[14], b[15]);
    }

    public void translate(float x, float y, float z) {
        ops.multiply(this.values, 1, 0, 0, x, 0, 1, 0, y, 0, 0, 1, z, 0, 0, 0, 1);
    }

    public void translate(Vector3 v) {
        translate(v.x, v.y, v.z);
    }

    public void scale(float x, float y, float z) {
        ops.multiply(this.values, x, 0, 0, 0, 0, y, 0, 0, 0, 0, z, 0, 0, 0, 0, 1);
    }

    /** Rotates by angle degrees about the axis (x, y, z). */
    public void rotate(float x, float y, float z, float angle) {
        float len = (float) Math.sqrt(x * x + y * y + z * z);
        if (len == 0.0f) {
            return;
        }
        x /= len;
        y /= len;
        z /= len;
        float c = MathUtil.cos(angle);
        float s = MathUtil.sin(angle);
        float t = 1.0f - c;
        ops.multiply(this.values,
                t * x * x + c, t * x * y - s * z, t * x * z + s * y, 0,
                t * x * y + s * z, t * y * y + c, t * y * z - s * x, 0,
                t * x * z - s * y, t * y * z + s * x, t * z * z + c, 0,
                0, 0, 0, 1);
    }

    public boolean invert() {
        return ops.invert(this.values);
    }

    /** out = this * (in, 1); in and out may be the same vector. */
    public void transform(Vector3 in, Vector3 out) {
        float[] m = this.values;
        float x = in.x, y = in.y, z = in.z;
        out.set(m[0] * x + m[1] * y + m[2] * z + m[3],
                m[4] * x + m[5] * y + m[6] * z + m[7],
                m[8] * x + m[9] * y + m[10] * z + m[11]);
    }

    public float get(int index) {
        return this.values[index];
    }

    public void set(int index, float value) {
        this.values[index] = value;
    }

    public void scale(Vector3 v) {
        scale(v.x, v.y, v.z);
    }

    /** Replaces this matrix with a scale matrix. */
    public void setScale(float x, float y, float z) {
        setIdentity();
        this.values[0] = x;
        this.values[5] = y;
        this.values[10] = z;
    }

    public void rotate(Vector3 axis, float angle) {
        rotate(axis.x, axis.y, axis.z, angle);
    }

    public void transpose() {
        float[] m = this.values;
        for (int r = 0; r < 4; r++) {
            for (int c = r + 1; c < 4; c++) {
                float t = m[r * 4 + c];
                m[r * 4 + c] = m[c * 4 + r];
                m[c * 4 + r] = t;
            }
        }
    }

    public void copyTo(float[] out) {
        System.arraycopy(this.values, 0, out, 0, 16);
    }

    /** Reads 16 values from src at offset. */
    public void loadFrom(float[] src, int offset) {
        System.arraycopy(src, offset, this.values, 0, 16);
    }

    /** Writes the 16 values into dst at offset. */
    public void storeTo(float[] dst, int offset) {
        System.arraycopy(this.values, 0, dst, offset, 16);
    }

    /**
     * Sets this matrix to the view transform (world to camera) of a camera at position looking at
     * target, with up as the rough up direction. Camera space has x to the right, y down and z
     * forward, the origin at the camera: Camera.transformPoint gives points in front a positive z
     * (Actor, ObjectSet). Throws IllegalArgumentException when position and target coincide or up
     * is parallel to the view direction.
     */
    public void lookAt(Vector3 position, Vector3 target, Vector3 up) {
        float fx = target.x - position.x, fy = target.y - position.y, fz = target.z - position.z;
        float fl = (float) Math.sqrt(fx * fx + fy * fy + fz * fz);
        if (fl == 0.0f) {
            throw new IllegalArgumentException("position == target");
        }
        fx /= fl;
        fy /= fl;
        fz /= fl;
        // right = forward x up
        float rx = fy * up.z - fz * up.y, ry = fz * up.x - fx * up.z, rz = fx * up.y - fy * up.x;
        float rl = (float) Math.sqrt(rx * rx + ry * ry + rz * rz);
        if (rl == 0.0f) {
            throw new IllegalArgumentException("up parallel to view direction");
        }
        rx /= rl;
        ry /= rl;
        rz /= rl;
        // down = forward x right
        float dx = fy * rz - fz * ry, dy = fz * rx - fx * rz, dz = fx * ry - fy * rx;
        float[] m = this.values;
        m[0] = rx; m[1] = ry; m[2] = rz; m[3] = -(rx * position.x + ry * position.y + rz * position.z);
        m[4] = dx; m[5] = dy; m[6] = dz; m[7] = -(dx * position.x + dy * position.y + dz * position.z);
        m[8] = fx; m[9] = fy; m[10] = fz; m[11] = -(fx * position.x + fy * position.y + fz * position.z);
        m[12] = 0; m[13] = 0; m[14] = 0; m[15] = 1;
    }
}
