package unnamed;

/**
 * The slot refresh under the name the craft menu uses after a glow purchase; it lives in
 * BattleSlotUtil.refreshSlot(int, Inventory).
 */
public class EquipmentUpdater extends BattleSlotUtil {
}
