/*
 * Fills the whole screen with color at that color's own alpha: at full strength in state 0, scaled
 * by animation progress in other states. In state 0 with fadingOut set, it counts timer down by
 * the frame interval on each paint and then hides; e.g. color 0x80000000 gives alpha 255*128/255 =
 * 128.
 */
package unnamed;

public class FadeScreen extends AnimatedWidget {

  private boolean fadingOut;
  private int timer;
  public int color;

  public FadeScreen() {
    this.color = 0xff000000;
    setDuration(500);
    this.alwaysPaint = true;
    super.resetToStart();
  }

  @Override
  protected void paint(Canvas2 g) {
    int alpha = 255;
    if (getState() == 0) {
     if (this.fadingOut) {
       if (this.timer > 0) {
         this.timer -= GameEngine.instance.frameInterval;
       } else {
         hide();
       }
     }
    } else {
      alpha = scaleByProgress(255);
    }
    int r = (this.color >> 16) & 0xff;
    int gblue = (this.color >> 8) & 0xff;
    int b = this.color & 0xff;
    int a = ((this.color >> 24) & 0xff);
    alpha = alpha * a / 255;
    g.setMode(Canvas2.argbColor(r, gblue, b, alpha));
    g.strokeRect(0, 0, Display.getScreenWidth(), Display.getScreenHeight());
  }
}
