package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import launcher.Phone;
import launcher.PhoneRunner;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.util.ReflectionHelpers;

/** Items and money in the field, on the stand-in's new character (src/main/data/server/new_character.csv). */
@RunWith(PhoneRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ItemsAppTest {
    static Phone phone;

    /** Keys, and waits (a number of ms), as a script gives them. */
    static void keys(String... steps) throws Exception {
        for (String s : steps) {
            if (s.matches("\\d+")) {
                phone.waitFor(Long.parseLong(s));
            } else {
                phone.key(s);
            }
        }
    }

    static void until(String windowEnd) throws Exception {
        assertTrue(Phone.gameState(), phone.waitUntil(30000, () -> Phone.gameState().endsWith(windowEnd)));
    }

    static void enterUntil(String windowEnd) throws Exception {
        for (int i = 0; i < 20 && !Phone.gameState().endsWith(windowEnd); i++) {
            keys("2000", "ENTER");
        }
        until(windowEnd);
    }

    static int count(int itemId) {
        int n = 0;
        for (int i = 0; i < Inventory2.instance.bag.size(); i++) {
            n += Inventory2.instance.bag.get(i).item.itemId == itemId ? Inventory2.instance.bag.get(i).getCount() : 0;
        }
        return n;
    }

    /** The character job: a new character enters the field with the stand-in's bag, money and hit points. */
    @Test
    public void a_newCharacterEntersWithItems() throws Exception {
        phone = new Phone(Phone.launcherIntent());
        phone.tap("縦画面", 60000);
        phone.tap(Phone.GOOGLE_ACCOUNT, 60000);
        until("BimoButtonMenu#0>ScrollableList");
        keys("2000", "ENTER", "1000", "ENTER", "4000", "ENTER", "1000", "ENTER", "3000", "S", "1000",
                "DPAD_LEFT", "ENTER", "3000", "ENTER", "2000", "ENTER", "2000", "ENTER");
        assertTrue(phone.waitUntil(60000, () -> Phone.gameState().endsWith("FieldTopPanel")));
        assertTrue(phone.waitUntil(30000, () -> PlayerInfoPacket.instance.sequence >= 3));
        assertEquals(500, Inventory2.instance.money);
        assertEquals(5, count(10001));
        assertEquals(3, count(300001));
        assertEquals(20, PlayerActor.instance.getHealth());
    }

    /** The bag (ItemSelectMenu2): a potion used on the player heals it; a material discarded leaves the bag. */
    @Test
    public void b_bagUseAndDiscard() throws Exception {
        keys("A", "1000", "DPAD_RIGHT", "DPAD_RIGHT", "ENTER", "1000", "ENTER");
        until("ItemSelectMenu2#0>SpriteWidget");
        keys("1000", "ENTER", "500", "ENTER", "500", "ENTER");
        assertTrue(phone.waitUntil(10000, () -> PlayerActor.instance.getHealth() > 20));
        assertEquals(4, count(10001));
        keys("3000", "DPAD_RIGHT", "300", "DPAD_RIGHT", "300", "ENTER", "500", "ENTER");
        until("ItemSelectMenu2#0>DialogBox>SpriteWidget");
        keys("DPAD_LEFT", "ENTER", "500");
        assertEquals(0, count(300001));
        assertEquals(3, count(300002));
        keys("A", "500", "A", "500", "A", "1000");
    }

    /** EquipPanel: a weapon equipped raises the shown stats; taken off, the worn slot is empty again. */
    @Test
    public void c_equipAndTakeOff() throws Exception {
        until("FieldTopPanel");
        int[] bare = new int[9], armed = new int[9];
        BattleSlotUtil.snapshotStats(bare);
        keys("A", "1000", "ENTER", "1000", "DPAD_DOWN", "ENTER");
        until("EquipPanel>OptionSelector#0");
        keys("1000", "ENTER", "1000");
        assertEquals(40001, Inventory2.instance.equipment.get(0).item.itemId);
        BattleSlotUtil.snapshotStats(armed);
        assertFalse(Arrays.equals(bare, armed));
        keys("ENTER", "1000");
        assertNull(Inventory2.instance.equipment.get(0));
        BattleSlotUtil.snapshotStats(armed);
        assertTrue(Arrays.equals(bare, armed));
        keys("A", "500", "A", "500", "A", "1000");
    }

    /** The shopkeeper's script opens ItemShopScreen: two kinds bought, beyond the money refused, one sold. */
    @Test
    public void d_shopBuyAndSell() throws Exception {
        until("FieldTopPanel");
        int money = Inventory2.instance.money, potions = count(10001), high = count(10002);
        keys("ENTER");
        until("ItemShopScreen>SelectList#0");
        keys("1000", "DPAD_RIGHT", "300", "ENTER", "500", "DPAD_LEFT", "ENTER", "1000");
        assertEquals(potions + 1, count(10001));
        assertEquals(money - 10, Inventory2.instance.money);
        // down from 0 gives the most the money buys (12 at 30), one more is refused
        int most = (money - 10) / 30;
        keys("DPAD_DOWN", "300", "DPAD_LEFT", "300", "DPAD_RIGHT", "300", "ENTER", "500", "DPAD_LEFT", "ENTER", "1000");
        assertEquals(high + most, count(10002));
        assertEquals(money - 10 - 30 * most, Inventory2.instance.money);
        keys("A", "3000");
        until("ItemShopScreen>SelectList#0");
        keys("DPAD_RIGHT", "300", "ENTER", "500", "DPAD_LEFT", "ENTER", "1000");
        assertEquals(potions, count(10001));
        assertEquals(money - 10 - 30 * most + 1, Inventory2.instance.money);
        keys("A", "2000");
    }

    /** The shopkeeper's last screen, RecipeScreen: a recipe with its materials makes the stand-in's product; one without is refused. */
    @Test
    public void e_recipeCraft() throws Exception {
        int potions = count(10001), high = count(10002), iron = count(300002), money = Inventory2.instance.money;
        until("InventoryScreen>ChoiceScreen#0");
        keys("A");
        until("RecipeScreen>ChoiceScreen#0");
        keys("1000", "ENTER");
        until("RecipeScreen>OptionSelector#0");
        keys("1000", "ENTER");
        until("RecipeScreen>DialogBox");
        keys("1000", "ENTER");
        until("RecipeScreen>DialogBox>SpriteWidget");
        keys("DPAD_LEFT", "ENTER");
        assertTrue(phone.waitUntil(10000, () -> count(10002) == high + 1));
        assertEquals(potions - 2, count(10001));
        assertEquals(iron - 1, count(300002));
        assertEquals(high + 1, count(10002));
        assertEquals(money - 5, Inventory2.instance.money);
        keys("2000", "ENTER");
        until("RecipeScreen>OptionSelector#0");
        keys("1000", "DPAD_DOWN", "500", "DPAD_DOWN");
        until("RecipeScreen>OptionSelector#2");
        keys("500", "ENTER");
        until("RecipeScreen>DialogBox");
        keys("1000", "ENTER", "2000"); // 材料が足りません: nothing is sent
        assertEquals(iron - 1, count(300002));
        assertEquals(money - 5, Inventory2.instance.money);
        keys("ENTER", "1000");
        keys("A", "1000", "A", "1000", "A", "2000", "A", "1000", "A", "2000"); // and the two MainMenuPanels
        until("FieldTopPanel");
    }

    /** After buying and selling, the shopkeeper's warehouse (InventoryScreen): potions put in and taken out, each committed. */
    @Test
    public void f_warehousePutInAndTakeOut() throws Exception {
        keys("ENTER", "3000", "A", "3000", "A");
        until("InventoryScreen>ChoiceScreen#0");
        int potions = count(10001) + count(10002);
        keys("1000", "ENTER", "3000", "ENTER", "1000", "ENTER", "500", "ENTER", "1000", "A", "1000", "A");
        assertTrue(count(10001) == 0 || count(10002) == 0);
        assertTrue(phone.waitUntil(10000, () -> !Phone.gameState().endsWith("DialogBox")));
        keys("2000", "ENTER", "3000", "DPAD_DOWN", "ENTER", "1000", "ENTER", "1000", "ENTER", "500", "ENTER", "500", "ENTER", "1000");
        assertEquals(potions, count(10001) + count(10002));
        keys("A", "500", "A", "500", "A", "4000", "A", "2000");
        until("RecipeScreen>ChoiceScreen#0");
        keys("A", "2000", "A", "1000", "A", "2000");
        until("FieldTopPanel");
        assertEquals(potions, count(10001) + count(10002));
    }

    /** The debug menu (the flag the GM question sets) at its entry: D and the entry's number of steps down. */
    static void debugEntry(int steps) throws Exception {
        DebugFlags.showFps = true;
        until("FieldTopPanel");
        keys("D");
        until("DebugRootMenu");
        for (int i = 0; i < steps; i++) {
            keys("DPAD_DOWN");
        }
        keys("500", "ENTER");
    }

    /** DPAD_CENTER (key 23) closes the debug menu's lists, one a press. */
    static void closeDebug() throws Exception {
        for (int i = 0; i < 6 && !phone.waitUntil(1000, () -> Phone.gameState().endsWith("FieldTopPanel")); i++) {
            keys("DPAD_CENTER");
        }
        until("FieldTopPanel");
    }

    /** ENTER on the gift box's message until its list is in front again. */
    static void closeMessage() throws Exception {
        keys("1500");
        for (int i = 0; i < 5 && !phone.waitUntil(2000, () -> Phone.gameState().matches(".*SelectList#-?\\d$")); i++) {
            keys("ENTER");
        }
        assertTrue(Phone.gameState().matches(".*SelectList#-?\\d$"));
    }

    /** The debug menu's ポスト (ShopRequestScreen): the stand-in's two gifts (server/gifts.csv) received into the bag; a full bag and an empty list refused. */
    @Test
    public void g_giftBox() throws Exception {
        int high = count(10002), iron = count(300002), stacks = Inventory2.instance.bag.size();
        debugEntry(26);
        until("ShopRequestScreen>Group>SelectList#0");
        keys("ENTER");
        assertTrue(phone.waitUntil(10000, () -> count(10002) == high + 3));
        closeMessage();
        Inventory2.instance.bag.capacity = Inventory2.instance.bag.size(); // バッグがいっぱいです
        keys("ENTER");
        until("ShopRequestScreen>DialogBox");
        closeMessage();
        assertEquals(iron, count(300002));
        Inventory2.instance.bag.capacity = 50;
        keys("ENTER");
        assertTrue(phone.waitUntil(10000, () -> count(300002) == iron + 2));
        assertEquals(stacks + 2, Inventory2.instance.bag.size());
        closeMessage();
        keys("ENTER"); // 選択できるものがありません
        until("ShopRequestScreen>DialogBox");
        closeMessage();
        keys("A", "1000");
        until("FieldTopPanel");
    }

    /** The debug menu's 露店 (TradeScreen): a stack put up for sale, the other seller's (server/bazaar.csv) and that one bought, the sale settled. */
    @Test
    public void h_tradeSellBuySettle() throws Exception {
        int money = Inventory2.instance.money, high = count(10002);
        int k = 0; // the second sword, which the core jobs (p_, q_) leave alone
        while (Inventory2.instance.bag.getItem(k).item.itemId != 40002) {
            k++;
        }
        ItemStack first = Inventory2.instance.bag.getItem(k);
        int id = first.item.itemId, n = count(id), listed = first.getCount();
        debugEntry(23);
        keys("1000", "ENTER", "3000", "ENTER");
        assertTrue(phone.tap("YES", 10000));
        keys("1000");
        for (int i = 0; i < k; i++) {
            keys("DPAD_DOWN");
        }
        keys("300", "ENTER");
        assertTrue(phone.waitUntil(10000, () -> count(id) == n - listed));
        keys("2000", "DPAD_DOWN", "ENTER", "3000", "ENTER");
        assertTrue(phone.waitUntil(10000, () -> count(10002) == high + 2));
        assertEquals(money - 3, Inventory2.instance.money);
        keys("2000", "ENTER", "3000", "DPAD_DOWN", "ENTER"); // the own listing, at 1
        assertTrue(phone.waitUntil(10000, () -> count(id) == n));
        assertEquals(money - 4, Inventory2.instance.money);
        keys("2000", "DPAD_DOWN", "ENTER");
        assertTrue(phone.waitUntil(10000, () -> Inventory2.instance.money == money - 3));
        closeDebug();
    }

    /** The bag sort, the debug menu's バッグのソート: stacks of one kind merged (command 50). */
    @Test
    public void i_bagSort() throws Exception {
        int high = count(10002), iron = count(300002);
        debugEntry(40);
        assertTrue(phone.tap("OK", 10000));
        assertEquals(high, count(10002));
        assertEquals(iron, count(300002));
        int kinds = 0;
        for (int i = 0; i < Inventory2.instance.bag.size(); i++) {
            kinds += Inventory2.instance.bag.get(i).item.itemId == 300002 ? 1 : 0;
        }
        assertEquals(1, kinds);
        closeDebug();
        DebugFlags.showFps = false;
    }

    /** After the recipe screen MainMenuPanel (op 196): コア生産 (ShopScreen) makes a core of item/core/node.csv from its materials; one costing more than the money is refused. */
    @Test
    public void p_coreProduction() throws Exception {
        until("FieldTopPanel");
        int iron = count(300002), cores = count(110002), money = Inventory2.instance.money;
        keys("ENTER", "3000", "A", "3000", "A", "3000", "A", "3000", "A");
        until("MainMenuPanel>ChoiceScreen#0>SpriteWidget");
        keys("1000", "ENTER");
        until("ShopScreen>SelectList#0");
        keys("1000", "ENTER");
        until("ShopScreen>DialogBox>SpriteWidget");
        keys("DPAD_LEFT", "ENTER");
        assertTrue(phone.waitUntil(10000, () -> count(110002) == cores + 1));
        assertEquals(iron - 1, count(300002));
        assertEquals(money - 3, Inventory2.instance.money); // 費用A 2 + 費用B 1
        keys("1000", "ENTER", "1000", "DPAD_DOWN");
        until("ShopScreen>SelectList#1");
        keys("500", "ENTER");
        until("ShopScreen>DialogBox>SpriteWidget");
        keys("DPAD_LEFT", "ENTER", "2000"); // 1000 asked: 作れません, nothing taken
        assertEquals(0, count(110003));
        assertEquals(iron - 1, count(300002));
        assertEquals(money - 3, Inventory2.instance.money);
        keys("ENTER", "1000", "A", "1000");
        until("MainMenuPanel>ChoiceScreen#0>SpriteWidget");
    }

    /** Up to the guide, its 100 taken the given times, back to the shopkeeper and through its script to the first MainMenuPanel (コア生産/コア改造). */
    private static void takeTheGuidesHundredsAndOpenTheCorePanel(int money, int times) throws Exception {
        for (int i = 0; i < 40 && PlayerActor.instance.position.getZ() > 14.5f; i++) {
            keys("DPAD_UP", "150");
        }
        for (int n = 1; n <= times; n++) {
            int got = money + 100 * n;
            keys("ENTER", "2000", "ENTER", "2000", "ENTER");
            assertTrue(phone.waitUntil(10000, () -> Inventory2.instance.money == got));
            keys("1500", "ENTER", "2000");
        }
        for (int i = 0; i < 40 && PlayerActor.instance.position.getZ() < 16f; i++) {
            keys("DPAD_DOWN", "300");
        }
        keys("2000", "ENTER", "3000", "A", "3000", "A", "3000", "A", "3000", "A");
        until("MainMenuPanel>ChoiceScreen#0>SpriteWidget");
    }

    /** コア改造 (ShopScreen2): the bag's core combined into the first sword (command 8); returns the sword. */
    static ItemStack combineTheCoreIntoTheSword() throws Exception {
        keys("1000", "DPAD_DOWN", "500", "ENTER");
        until("ShopScreen2>SelectList#0");
        ItemStack sword = Inventory2.instance.bag.findFirstOfType(40001);
        keys("1000", "ENTER", "2000", "ENTER", "2000", "ENTER");
        until("ShopScreen2>DialogBox>SpriteWidget");
        keys("DPAD_LEFT", "ENTER");
        assertTrue(phone.waitUntil(10000, () -> count(110002) == 0));
        return sword;
    }

    /** コア改造 (ShopScreen2) on the first sword (two core slots): the core combined in (command 8), taken off for money (command 9: the core back with the reply's uid), then too little money to combine again. */
    @Test
    public void q_coreCombineAndModify() throws Exception {
        keys("A", "1000", "A", "2000");
        until("FieldTopPanel");
        int money = Inventory2.instance.money;
        phone.waitFor(3000); // up to the guide for its 100, and back to the shopkeeper
        takeTheGuidesHundredsAndOpenTheCorePanel(money, 1);
        ItemStack sword = combineTheCoreIntoTheSword();
        assertArrayEquals(new int[] {110002}, sword.subIds);
        assertEquals(money + 100 - 50, Inventory2.instance.money); // (sword Lv 1 + core tier 0) * 50
        keys("5000", "ENTER", "2000", "ENTER");
        until("ShopScreen2>DialogBox>SpriteWidget");
        keys("DPAD_LEFT", "ENTER", "2000", "DPAD_LEFT", "ENTER");
        assertTrue(phone.waitUntil(10000, () -> count(110002) == 1));
        assertEquals(0, sword.subIds.length);
        assertEquals(money, Inventory2.instance.money);
        keys("5000", "ENTER", "2000", "ENTER", "2000", "ENTER");
        until("ShopScreen2>DialogBox>SpriteWidget");
        keys("DPAD_LEFT", "ENTER", "2000"); // お金が足りません: nothing sent
        assertEquals(1, count(110002));
        assertEquals(money, Inventory2.instance.money);
        keys("ENTER", "1000", "A", "1000", "A", "1000", "A", "1000");
        until("MainMenuPanel>ChoiceScreen#1>SpriteWidget");
        keys("A", "1000", "A", "2000");
        until("FieldTopPanel");
    }

    /** The core combined again (the guide's 100 pays for it) into the sword, the sword worn: entry 1034 gives the core's skill (23 of waza/skill_data.bin), 装備 lists it and its use in the field sends command 14, the MP falling by its cost. */
    @Test
    public void t_coreSkillUsedInTheField() throws Exception {
        for (int i = 0; i < 10 && !Phone.gameState().endsWith("FieldTopPanel"); i++) {
            keys(Phone.gameState().contains("DialogBox") ? "ENTER" : "A", "1500");
        }
        int money = Inventory2.instance.money;
        takeTheGuidesHundredsAndOpenTheCorePanel(money, 1);
        ItemStack sword = combineTheCoreIntoTheSword();
        keys("3000");
        for (int i = 0; i < 12 && !Phone.gameState().endsWith("FieldTopPanel"); i++) {
            keys(Phone.gameState().endsWith("DialogBox") ? "ENTER" : "A", "1500");
        }
        until("FieldTopPanel");
        keys("A", "1000", "ENTER", "1000", "DPAD_DOWN", "ENTER");
        until("EquipPanel>OptionSelector#0");
        keys("1000", "ENTER", "1000");
        assertEquals(sword, Inventory2.instance.equipment.get(0));
        keys("A", "500", "A", "500", "A", "1000");
        until("FieldTopPanel");
        assertTrue(phone.waitUntil(20000, () -> SkillList.emptyInstance.findById(23) != null));
        int mp = PlayerActor.instance.energy;
        keys("A", "1000", "DPAD_RIGHT", "ENTER");
        until("MainMenuScreen>ItemEquipScreen#0>SpriteWidget");
        keys("1000", "ENTER");
        until("ItemEquipScreen#0>SelectionController");
        keys("1000", "ENTER");
        assertTrue(phone.waitUntil(10000, () -> PlayerActor.instance.energy == mp - 10));
        assertTrue(phone.waitUntil(20000, () -> PlayerUpdateCommandBuffer.instance.getCommandCount() == 0));
    }

    /** The MP now short of the skill's cost (19 - 10 < 10): BattleSlotUtil.checkCanEquip refuses it, no target picker opens and nothing is sent. */
    @Test
    public void u_coreSkillRefusedWithTooLittleMp() throws Exception {
        until("MainMenuScreen>ItemEquipScreen#0>SpriteWidget");
        int mp = PlayerActor.instance.energy;
        assertTrue(mp < 10);
        keys("1000", "ENTER", "2000");
        assertTrue(Phone.gameState().endsWith("ItemEquipScreen#0>SpriteWidget"));
        assertEquals(mp, PlayerActor.instance.energy);
        assertEquals(0, PlayerUpdateCommandBuffer.instance.getCommandCount());
        keys("A", "1000", "A", "1000");
        until("FieldTopPanel");
    }

    /** 強化 (ItemCraftMenu, 武器) on the sword with a core made first: command 12 at game.ini's 100% for level 0, the sword one level up for calcPower's 110 (the guide's 100 taken twice first). */
    @Test
    public void v_enhance() throws Exception {
        until("FieldTopPanel");
        int money = Inventory2.instance.money;
        phone.waitFor(2000);
        takeTheGuidesHundredsAndOpenTheCorePanel(money, 2);
        keys("1000", "ENTER"); // a core made first (t_ combined the last one)
        until("ShopScreen>SelectList#0");
        keys("1000", "ENTER");
        until("ShopScreen>DialogBox>SpriteWidget");
        keys("DPAD_LEFT", "ENTER");
        assertTrue(phone.waitUntil(10000, () -> count(110002) == 1));
        keys("1500", "ENTER", "1500", "A", "2000", "A", "3000");
        until("MainMenuPanel>ChoiceScreen#0>SpriteWidget");
        keys("1000", "ENTER", "2000", "ENTER");
        until("ItemCraftMenu>SelectList#0");
        ItemStack sword = Inventory2.instance.bag.findFirstOfType(40001);
        int level = sword.upgradeLevel, before = Inventory2.instance.money;
        keys("2000", "ENTER", "5000", "ENTER", "3000", "ENTER", "3000", "ENTER", "3000", "DPAD_LEFT", "ENTER", "3000", "DPAD_LEFT", "ENTER");
        assertTrue(phone.waitUntil(10000, () -> sword.upgradeLevel == level + 1));
        assertEquals(0, count(110002));
        assertEquals(before - 110, Inventory2.instance.money);
        enterUntil("ItemCraftMenu>SelectList#0"); // the result shown once the model is loaded
        keys("1000", "A", "2000", "A", "2000");
        until("FieldTopPanel");
    }

    /** 合成 (ItemCraftMenu mode 1, ShopBuyMenu) on the sword: item/glow.csv's first row makes it the other sword for an iron shard and 20 (command 11). */
    @Test
    public void w_synthesis() throws Exception {
        int money = Inventory2.instance.money, iron = count(300002);
        keys("ENTER", "3000", "A", "3000", "A", "3000", "A", "3000", "A");
        until("MainMenuPanel>ChoiceScreen#0>SpriteWidget");
        keys("1000", "A", "2000");
        until("MainMenuPanel>ChoiceScreen#0>SpriteWidget");
        keys("1000", "DPAD_DOWN", "500", "ENTER", "2000", "ENTER");
        until("ItemCraftMenu>SelectList#0");
        ItemStack sword = Inventory2.instance.bag.findFirstOfType(40001);
        int base = sword.base;
        keys("2000", "ENTER");
        until("ItemCraftMenu>SelectList#0>SelectList#0");
        keys("1000", "ENTER", "4000", "ENTER");
        until("ShopBuyMenu>DialogBox>SpriteWidget");
        keys("DPAD_LEFT", "ENTER");
        assertTrue(phone.waitUntil(15000, () -> sword.item.itemId == 40002));
        assertEquals(iron - 1, count(300002));
        assertEquals(money - 20, Inventory2.instance.money);
        assertEquals(base + 1, sword.base);
        enterUntil("ItemCraftMenu>SelectList#0");
        keys("1000", "A", "2000", "A", "2000");
        until("FieldTopPanel");
    }

    /** その他, 持ち物, the premium item's row of the first tab (new_character.csv's 210001, server/item/keep.bin), 使う, the player. */
    private static void usePremiumItem() throws Exception {
        int row = 0;
        for (int i = 0; Inventory2.instance.bag.getItem(i).item.itemId != 210001; i++) {
            row += ItemIds.getItemCategory(Inventory2.instance.bag.getItem(i).item) == 0 ? 1 : 0;
        }
        keys("A", "1000", "DPAD_RIGHT", "DPAD_RIGHT", "ENTER", "1000", "ENTER");
        until("ItemSelectMenu2#0>SpriteWidget");
        for (int i = 0; i < row; i++) {
            keys("DPAD_DOWN", "300");
        }
        keys("500", "ENTER", "500", "ENTER", "500", "ENTER");
    }

    /** A premium item used: command 70 applied by the stand-in (one fewer, the effect kept), 強化's 効果 (EffectDetailScreen) lists the effect (kouka_type.csv's 100) with its time left; a second one while it runs is refused by the screen and sends nothing. */
    @Test
    public void x_premiumItemEffect() throws Exception {
        until("FieldTopPanel");
        int held = count(210001);
        usePremiumItem();
        assertTrue(phone.waitUntil(10000, () -> LevelStatus.current.itemCount == 1));
        assertEquals(held - 1, count(210001));
        assertEquals(100, LevelStatus.current.itemAmounts[0]);
        assertEquals(150, LevelStatus.current.itemValues[0]);
        until("FieldTopPanel");
        usePremiumItem(); // すでに同じ効果が出ています
        until(">DialogBox");
        keys("2000");
        assertEquals(held - 1, count(210001));
        assertEquals(0, PlayerUpdateCommandBuffer.instance.getCommandCount());
        keys("ENTER", "1000", "A", "1000", "A", "1000", "A", "1000");
        until("FieldTopPanel");
        keys("A", "1000", "ENTER", "2000", "DPAD_UP", "500", "ENTER");
        until("EffectDetailScreen#0>SpriteWidget");
        EffectDetailScreen screen = ReflectionHelpers.getField(ReflectionHelpers.getField(GameScreen2.instance.chatPanel, "optionsScreen"), "optionsPanel");
        assertEquals("経験値", screen.getSelectedItem());
        assertTrue(phone.waitUntil(5000, () -> ReflectionHelpers.<TextLabel2>getField(screen, "summaryLabel").getText().matches("残り[0-2]分")));
        assertEquals("戦闘で得る経験値が50%増える", ReflectionHelpers.<TextLabel2[]>getField(screen, "effectLabels")[0].getText());
        keys("A", "1000", "A", "1000", "A", "1000");
        until("FieldTopPanel");
    }

}
