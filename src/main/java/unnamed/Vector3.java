package unnamed;

/**
 * A three-component float vector (a point, a direction or an RGB colour).
 */
public class Vector3 {
    public float x;
    public float y;
    public float z;

    public Vector3() {
    }

    public Vector3(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vector3(Vector3 src) {
        this.x = src.x;
        this.y = src.y;
        this.z = src.z;
    }

    public float x() {
        return this.x;
    }

    public float y() {
        return this.y;
    }

    public float z() {
        return this.z;
    }

    public float getX() {
        return this.x;
    }

    public float getY() {
        return this.y;
    }

    public float getZ() {
        return this.z;
    }

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }

    public void setZ(float z) {
        this.z = z;
    }

    public void set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void set(Vector3 src) {
        this.x = src.x;
        this.y = src.y;
        this.z = src.z;
    }

    public void copyFrom(Vector3 src) {
        set(src);
    }

    public void add(Vector3 v) {
        this.x += v.x;
        this.y += v.y;
        this.z += v.z;
    }

    public void add(float x, float y, float z) {
        this.x += x;
        this.y += y;
        this.z += z;
    }

    public float dot(Vector3 v) {
        return this.x * v.x + this.y * v.y + this.z * v.z;
    }

    /** Sets this vector to a x b. */
    public void setCross(Vector3 a, Vector3 b) {
        float cx = a.y * b.z - a.z * b.y;
        float cy = a.z * b.x - a.x * b.z;
        float cz = a.x * b.y - a.y * b.x;
        this.x = cx;
        this.y = cy;
        this.z = cz;
    }

    public float length() {
        return (float) Math.sqrt(this.x * this.x + this.y * this.y + this.z * this.z);
    }

    /** Scales this vector to unit length; a zero vector stays as it is. */
    public void normalize() {
        float len = length();
        if (len > 0.0f) {
            this.x /= len;
            this.y /= len;
            this.z /= len;
        }
    }

    public String toString() {
        return "(" + this.x + ", " + this.y + ", " + this.z + ")";
    }
    public void addY(float dy) {
        this.y += dy;
    }
    public void setFrom(Vector3 src) {
        set(src);
    }
}
