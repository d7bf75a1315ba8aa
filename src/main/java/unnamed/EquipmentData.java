package unnamed;

/** The player's level status under the name the field screen uses. */
public class EquipmentData extends LevelStatus {
}
