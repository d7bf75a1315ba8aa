/*
 * Holds one effect's settings, read from a master CSV row or from a stream, plus the drawable,
 * texture and sampler that FxUtil.preload attaches. isLoaded reports whether that drawable is
 * present, and matches filters entries by their overlay and underlay flags.
 */
package unnamed;

public class FxEntry {
   public int id;
   public float offsetY;
   public String anchor;
   public float scaleX;
   public float scaleY;
   public boolean mirrorX;
   public boolean worldSpace;
   public boolean loop;
   public String texturePath;
   public String modelPath;
   public String animPath;
   public boolean overlay;
   public boolean underlay;
   /**
    * Fade length, stored by readParams multiplied by 100, or -1 when no fade is set.
    */
   public int duration;
   Parameter drawable;
   Chunk texture;
   Counter sampler;
   boolean hasPeriod;
   public int period;
   public byte[] modelData;
   public byte[] textureData;
   public byte[] animData;

   public boolean isLoaded() {
      return this.drawable != null;
   }

   // a negative filter matches either value
   boolean matches(int overlayFilter, int underlayFilter) {
      return (overlayFilter < 0 || this.overlay == overlayFilter > 0) && (underlayFilter < 0 || this.underlay == underlayFilter > 0);
   }
}
