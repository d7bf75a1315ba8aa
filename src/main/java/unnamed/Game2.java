package unnamed;

/** The older name of {@link GameEngine}, the game thread with the frame loop. */
public abstract class Game2 extends GameEngine {
}
