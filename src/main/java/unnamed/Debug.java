/*
 * Option id -1 sets engine fullscreen to value != 0; others are ignored.
 */
package unnamed;

public class Debug {
    public static final void setOption(int id, int value) {
        if(id == -1) {
            GlEngine.instance.fullscreen = value != 0;
        }
    }
}
