/*
 * Texture2 subclass that only records the GlEngine that created it.
 */
package unnamed;

class TextureImpl extends Texture2 {
  final GlEngine owner;
  
  TextureImpl(GlEngine parent) {
    this.owner = parent;
  }
}
