package unnamed;

/** The older name of {@link GameTuusinUtil}: the server settings and the game protocol's helpers. */
public class GameConfig extends GameTuusinUtil {
}
