package unnamed;

/** The player's level status under the name the stat screens use. */
public class Stats extends LevelStatus {
}
