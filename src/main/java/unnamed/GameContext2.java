package unnamed;

/** The older name of {@link GameScreen2}, the field HUD and window manager; it is never made itself. */
public abstract class GameContext2 extends GameScreen2 {
    private GameContext2() {
        super(null, null);
    }
}
