package unnamed;

/** The turn value that the battle's full state (chunk 1003) carries; BattleImpl sets it on read. */
public class TurnInfo {
    public static final TurnInfo instance = new TurnInfo();

    public int value;

    public void setValue(int value) {
        this.value = value;
    }
}
