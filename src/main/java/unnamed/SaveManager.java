package unnamed;

/** The older name of {@link TeikiController}, the periodic ("teiki") exchange with the game server; it is never made itself. */
public abstract class SaveManager extends TeikiController {
    private SaveManager() {
        super(0);
    }
}
