package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Camera builds its view matrix from lookAt, invert, scale and translate. */
public class Matrix4Test {
    private static final float EPS = 1e-4f;

    private static void assertVector(float x, float y, float z, Vector3 v) {
        assertEquals(x, v.x, EPS);
        assertEquals(y, v.y, EPS);
        assertEquals(z, v.z, EPS);
    }

    @Test
    public void translationLandsInTheLastColumnAndAppliesBeforeALaterScale() {
        Matrix4 m = new Matrix4();
        Vector3 v = new Vector3(1, 2, 3);
        m.transform(v, v);
        assertVector(1, 2, 3, v); // the identity keeps a point
        m.translate(1, 2, 3);
        assertEquals(1, m.get(3), 0);
        assertEquals(2, m.get(7), 0);
        assertEquals(3, m.get(11), 0);
        m.scale(2, 2, 2); // this = this * S: the point is scaled first, then moved
        m.transform(v, v);
        assertVector(3, 6, 9, v);
    }

    @Test
    public void lookAtPutsTheTargetStraightAheadAndItsInverseMapsBack() {
        Vector3 eye = new Vector3(1, 2, 3);
        Matrix4 view = new Matrix4();
        view.lookAt(eye, new Vector3(1, 2, 13), new Vector3(0, 1, 0));
        Vector3 p = new Vector3(1, 2, 13);
        view.transform(p, p);
        assertVector(0, 0, 10, p);
        Vector3 above = new Vector3(1, 5, 13);
        view.transform(above, above);
        assertEquals("camera y points down", -3, above.y, EPS);
        Matrix4 back = new Matrix4(view);
        back.invert();
        back.transform(p, p);
        assertVector(1, 2, 13, p);
    }
}
