package unnamed;

/**
 * Battle input state shared with the battle menu: true while the command menu is open for the
 * player's turn, false once the turn's command is given.
 */
public class BattleInput {
    public static boolean pathingOn;
}
