package unnamed;

/**
 * The item category test and the equipment subtype (slot) ids under the names the recipe screen
 * uses; they live in ItemIds (getCategory = getItemCategory, SUBTYPE_An = kindAn).
 */
public class EquipTypes extends ItemIds {
}
