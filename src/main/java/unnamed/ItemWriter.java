package unnamed;

/** The core item writer is CoreSynthesis; ItemWriter is its other name (static members only). */
public class ItemWriter extends CoreSynthesis {
   private ItemWriter() {
      super(null, null);
   }
}
