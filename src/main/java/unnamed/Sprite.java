package unnamed;

/**
 * Node that carries a texture.
 */
public interface Sprite extends Node {
  
  /**
   * Get the texture of this sprite.
   */
  Texture2 getTexture();
}
