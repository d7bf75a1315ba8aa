package unnamed;

/** Another name of GameEngine. */
public abstract class GameLoop extends GameEngine {
}
