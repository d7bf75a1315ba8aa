package unnamed;

/**
 * Marks a node as a script.
 */
public interface Script2 extends Node {

  // The media calls under their other names: open prepares the sound, release destroys it.
  default void open(Node overwritten, boolean once) throws ErrorCodeException {
    addChild(overwritten, once);
  }

  default void release() {
    stop();
  }
}
