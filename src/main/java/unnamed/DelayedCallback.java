/*
 * Runnable that, when run, sets label slot 0 of the owner screen's KeyPadView to the stored text
 * when mode is 0, and slot 1 for any other mode.
 */
package unnamed;

class DelayedCallback implements Runnable {
  final GameScreen owner;
  final int mode;
  final String text;
  
  DelayedCallback(GameScreen parent, int mode, String text) {
    this.owner = parent;
    this.mode = mode;
    this.text = text;
  }
  
  @Override
  public void run() {
    ((KeyPadView)this.owner.view).setLabel((this.mode == 0) ? 0 : 1, this.text);
  }
}
