package unnamed;

/**
 * Node that carries a texture.
 */
public interface Sprite extends Node {
  
  /**
   * Get the texture of this sprite.
   */
  Texture2 getTexture();

  // The media calls under their other names: open makes the texture, close frees it, finish frees
  // everything.
  default void open() {
    update();
  }

  default void close() {
    start();
  }

  default void finish() {
    stop();
  }

  default void init(Node overwritten, boolean once) {
    addChild(overwritten, once);
  }

  default void decode() {
    update();
  }

  default void release() {
    start();
  }

  default void dispose() {
    stop();
  }

  /** True for an image that may be passed on, which therefore must not be saved. */
  default boolean hasError() {
    return isActive();
  }
}
