package unnamed;

/** The command reader is the battle helper under its older name. */
public class CommandReader extends BattleHelper {
}
