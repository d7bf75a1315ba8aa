package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/** The item rules the bag, equip and shop jobs rest on, and the item records of src/main/data/server/item. */
public class ItemRulesTest {

    static ItemType type(int id, int flags, boolean noStack) {
        ItemType t = new ItemType();
        t.itemId = id;
        t.noStack = noStack;
        t.setFlags(flags);
        return t;
    }

    static ItemStack stack(ItemType t, int count) {
        ItemStack s = new ItemStack(t);
        s.count = count;
        return s;
    }

    /** Flag bit 3 stacks to 99 unless noStack; free slots take 99 each, a stack of the id its excess. */
    @Test
    public void stackingAndSlotCountsOfTheBag() {
        ItemType potion = type(10001, 8, false), sword = type(40001, 7, true), lockedStack = type(1, 8, true);
        assertEquals(99, potion.maxStack);
        assertTrue(potion.isStackable());
        assertFalse(sword.isStackable());
        assertFalse(lockedStack.isStackable());
        assertEquals(94, stack(potion, 5).getExcess());
        assertEquals(0, stack(potion, 120).getExcess());
        assertEquals(0, stack(sword, 1).getExcess());

        ItemBag bag = new ItemBag(false);
        bag.capacity = 2;
        bag.addItem(stack(potion, 90));
        assertTrue(bag.canAdd(potion, 99 + 9));
        assertFalse(bag.canAdd(potion, 99 + 10));
        assertTrue(bag.canAdd(sword, 1));
        assertFalse(bag.canAdd(sword, 2));
        bag.addItem(stack(sword, 1));
        assertEquals(0, bag.freeSlots());
        assertTrue(bag.canAdd(potion, 9));
        assertFalse(bag.canAdd(potion, 10));

        // the bag sort's merge (command 50): the first stack of an id filled up to 99 from the later ones
        bag = new ItemBag(false);
        bag.addItem(stack(potion, 90));
        bag.addItem(stack(sword, 1));
        bag.addItem(stack(potion, 12));
        bag.mergeStacks();
        assertEquals(3, bag.size());
        assertEquals(99, bag.getItem(0).getCount());
        assertEquals(3, bag.getItem(2).getCount());
    }

    /** The same stack put again leaves its slot empty; put in another slot it leaves the old one. */
    @Test
    public void equipSlotsToggleAndMove() {
        ItemStack a = stack(type(40001, 7, true), 1), b = stack(type(40002, 7, true), 1);
        ItemStack[] slots = new ItemStack[9];
        Inventory.placeInSlot(slots, a, 0);
        Inventory.placeInSlot(slots, b, 0);
        assertSame(b, slots[0]);
        Inventory.placeInSlot(slots, b, 8);
        assertNull(slots[0]);
        assertSame(b, slots[8]);
        Inventory.placeInSlot(slots, b, 8);
        assertNull(slots[8]);
    }

    /** Money stays within 0..999999999 whichever way it moves. */
    @Test
    public void moneyIsClamped() {
        Inventory2 wallet = new Inventory2();
        wallet.setMoney(500);
        wallet.spendMoney(30 * 12);
        assertEquals(140, wallet.getMoney());
        wallet.spendMoney(141);
        assertEquals(0, wallet.getMoney());
        wallet.setMoney(999999990);
        wallet.changeMoney(20);
        assertEquals(999999999, wallet.getMoney());
    }

    /** In full-screen mode a pet's skill group (the shop's skill list) is filled at once from the loaded items, in its secondary list. */
    @Test
    public void resourceGroupResolvesAtOnceInFullScreen() {
        SocialRulesTest.screen(); // a 240x320 screen, which the classes read when they load
        CoreSynthesis saved = CoreSynthesis.instance;
        boolean savedFullScreen = GameEngine.fullScreen;
        try {
            CoreSynthesis.instance = new CoreSynthesis(null, null);
            CoreSynthesis.instance.view = new ItemList(2);
            ItemType a = type(501, 0, false), b = type(502, 0, false);
            CoreSynthesis.instance.view.addItem(a);
            CoreSynthesis.instance.view.addItem(b);
            GameEngine.fullScreen = true;
            PendingLoad group = GameTuusinUtil.createResourceGroup(new int[] {9, 502, 501}, 1, 2);
            assertEquals(2, group.secondary.count);
            assertSame(b, group.secondary.items[0]);
            assertSame(a, group.secondary.items[1]);
        } finally {
            CoreSynthesis.instance = saved;
            GameEngine.fullScreen = savedFullScreen;
        }
    }

    static DataInputStream items(String file, int magic) throws IOException {
        DataInputStream in = new DataInputStream(Files.newInputStream(Paths.get("src/main/data/server/item", file)));
        in.skipBytes(magic + 8);
        return in;
    }

    /** The file form of the item master: a weapon's slot, its class bits swapped, a potion's script. */
    @Test
    public void itemRecordsOfTheMaster() throws IOException {
        try (DataInputStream in = items("eq.bin", 5)) {
            assertEquals(2, in.readInt());
            EquipInfo sword = (EquipInfo) ItemType.readItemOfType(6, in, false);
            assertEquals(40001, sword.itemId);
            assertEquals(0, sword.kind);
            assertEquals(3, sword.classBits);
            assertEquals(-1L, sword.generationBits);
            assertEquals(5, sword.extraB);
            assertEquals(1, sword.maxStack);
            assertEquals(40002, ItemType.readItemOfType(6, in, false).itemId);
            assertEquals(-1, in.read());
        }
        try (DataInputStream in = items("item.bin", 3)) {
            assertEquals(2, in.readInt());
            ItemState potion = (ItemState) ItemType.readItemOfType(1, in, false);
            assertEquals(99, potion.maxStack);
            assertEquals(7, potion.index);
            assertTrue(potion.isHidden() && potion.isMarked() && potion.isSelected());
            assertEquals(10, potion.rawData.length);
        }
    }
}
