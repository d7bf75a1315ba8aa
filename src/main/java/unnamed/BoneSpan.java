/*
 * Plain start-and-length pair that ModelLoader stores in ModelData.spans.
 */
package unnamed;

public class BoneSpan {
   public int start;
   public int length;
}
