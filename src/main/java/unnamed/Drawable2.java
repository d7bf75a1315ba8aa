/*
 * Declares load-state, update, reset and release operations plus width and height.
 */
package unnamed;

public interface Drawable2 {

   boolean isLoaded();

   void load();

    void update();

    void reset();

    void release();

    int getHeight();

    int getWidth();
}
