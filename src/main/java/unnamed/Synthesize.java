package unnamed;

/** The core synthesis rules under the name the warehouse screen uses (static members only). */
public class Synthesize extends CoreSynthesis {
   private Synthesize() {
      super(null, null);
   }
}
