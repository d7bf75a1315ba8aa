package unnamed;

/**
 * The GL side of a graphics context: the 3D viewport and projection, and taking and giving back
 * the GL drawable (beginGl and endGl).
 */
public interface Canvas3 {

    void setViewport(int x, int y, int width, int height);

    void setProjectionSize(int width, int height);

    void onResume();

    void onPause();

}
