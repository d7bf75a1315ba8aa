package unnamed;

/** The game's item and money store is Inventory2; Game is its other name. */
public class Game extends Inventory2 {
}
