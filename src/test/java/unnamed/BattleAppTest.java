package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import launcher.Phone;
import launcher.PhoneRunner;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** Battle and growth on one phone: a character walks to the field map and meets its mob, wins over several turns, levels up. */
@RunWith(PhoneRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleAppTest {
    static Phone phone;
    static ItemStack sword;

    private static void keys(String... steps) throws Exception {
        for (String s : steps) {
            if (s.startsWith("wait:")) {
                phone.waitFor(Long.parseLong(s.substring(5)));
            } else {
                phone.key(s);
            }
        }
    }

    /** The battle's command ring (BattleScene.battleMenu). */
    private static BattleMenuPanel menu() {
        return (BattleMenuPanel) field(battle().battleUi, "battleMenu");
    }

    private static Object field(Object o, String name) {
        try {
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static BattleImpl battle() {
        return BattleImpl.getInstance();
    }

    /** The character job without the name (FieldAppTest's): a character made, the town entered, the shopkeeper's core made and combined into the first sword (worn in h_), the walk to the field where its mob stands. */
    @Test
    public void a_aCharacterEntersTheTown() throws Exception {
        phone = new Phone(Phone.launcherIntent());
        FieldAppTest.enterTheTownAsANewCharacter(phone);
        assertTrue(phone.waitUntil(60000, () -> Phone.gameState().endsWith("window=FieldTopPanel")));
        ItemsAppTest.phone = phone;
        ItemsAppTest.keys("2000", "ENTER", "3000", "A", "3000", "A", "3000", "A", "3000", "A"); // the shopkeeper's four screens, then コア生産
        ItemsAppTest.until("MainMenuPanel>ChoiceScreen#0>SpriteWidget");
        ItemsAppTest.keys("1000", "ENTER");
        ItemsAppTest.until("ShopScreen>SelectList#0");
        ItemsAppTest.keys("1000", "ENTER");
        ItemsAppTest.until("ShopScreen>DialogBox>SpriteWidget");
        ItemsAppTest.keys("DPAD_LEFT", "ENTER");
        assertTrue(phone.waitUntil(10000, () -> ItemsAppTest.count(110002) == 1));
        ItemsAppTest.keys("1500", "ENTER", "1500", "A", "2000");
        ItemsAppTest.until("MainMenuPanel>ChoiceScreen#0>SpriteWidget");
        sword = ItemsAppTest.combineTheCoreIntoTheSword();
        for (int i = 0; i < 12 && !phone.waitUntil(1500, () -> Phone.gameState().endsWith("FieldTopPanel")); i++) {
            keys(Phone.gameState().endsWith("DialogBox") ? "ENTER" : "A");
        }
        FieldAppTest.walkToTheField(phone); // the mob stands in the field map
        assertTrue(phone.waitUntil(30000, () -> NpcSet.instance != null && NpcSet.instance.findNpc(900000, true) != null));
    }

    /** Each list of the bazaar keeper's menus (ShopMenu2, st_menu.txt rows 0-5) turned up to its last entry and down back to its first; A closes them. */
    @Test
    public void a_bTheBazaarKeepersListsTurnToTheirLastEntriesAndBack() throws Exception {
        for (int i = 0; i < 5 && !phone.waitUntil(3000, () -> Phone.gameState().contains("ShopMenu2>ChoiceScreen")); i++) {
            keys("ENTER");
        }
        turn("ChoiceScreen", 2); // 出品する, 買う, 説明: one label a value row
        keys("DPAD_DOWN", "wait:300", "ENTER"); // 買う
        turn("SelectList", 8); // the main menu
        keys("ENTER"); // すべて
        turn("SelectList", 3); // the orders
        int[] last = { 9, 5, 11 }; // 武器, 防具, 素材
        for (int k = 0; k < 3; k++) {
            keys("A", "wait:300", "DPAD_DOWN", "wait:300", "ENTER");
            turn("SelectList", last[k]);
        }
        for (int i = 0; i < 6 && Phone.gameState().contains("ShopMenu2"); i++) {
            keys("A", "wait:300");
        }
        assertTrue(Phone.gameState(), phone.waitUntil(5000, () -> Phone.gameState().endsWith("FieldTopPanel")));
    }

    /** Up from the first entry wraps to the last, down from the last back to the first (SelectList.update); a key the list missed while it opened is pressed again. */
    private static void turn(String list, int last) throws Exception {
        for (int to : new int[] { last, 0 }) {
            String state = "ShopMenu2>" + list + "#" + to;
            for (int i = 0; i < 3 && !Phone.gameState().contains(state); i++) {
                keys(to == 0 ? "DPAD_DOWN" : "DPAD_UP");
                phone.waitUntil(1000, () -> Phone.gameState().contains(state));
            }
            assertTrue(Phone.gameState(), Phone.gameState().contains(state));
        }
    }

    /** The bazaar keeper ahead left of the entry point, where ENTER reaches it before the rat (fld_001 npc.csv, bazaar.bin calls op 199) opens ShopMenu2; 買う lists the stand-in's bazaar.csv, the first listing bought. */
    @Test
    public void aa_theBazaarKeeperSellsTheListing() throws Exception {
        int money = Inventory2.instance.money, high = ItemsAppTest.count(10002);
        for (int i = 0; i < 5 && !phone.waitUntil(3000, () -> Phone.gameState().contains("ShopMenu2>ChoiceScreen")); i++) {
            keys("ENTER");
        }
        assertTrue(Phone.gameState(), Phone.gameState().contains("ShopMenu2>ChoiceScreen"));
        keys("wait:2000", "DPAD_DOWN", "wait:1000", "ENTER", "wait:1000", "ENTER", "wait:1000", "ENTER"); // 買う, the first kind, the first order
        assertTrue(Phone.gameState(), phone.waitUntil(10000, () -> Phone.gameState().contains("ShopMenu2>OptionSelector")));
        for (int i = 0; i < 4 && Inventory2.instance.money == money; i++) { // the first listing, yes (and yes to a kind one can't use)
            keys("wait:1500", Phone.gameState().endsWith("DialogBox>SpriteWidget") ? "DPAD_LEFT" : "wait:0", "wait:300", "ENTER");
        }
        assertTrue(phone.waitUntil(10000, () -> ItemsAppTest.count(10002) == high + 2));
        assertEquals(money - 3, Inventory2.instance.money);
        for (int i = 0; i < 6 && !phone.waitUntil(1500, () -> Phone.gameState().endsWith("FieldTopPanel")); i++) {
            keys("ENTER");
        }
    }

    /** Three steps up meet the map's mob; attack turns until the stand-in reports it fallen, then the victory state. */
    @Test
    public void b_walkingIntoTheMobStartsABattleWonOverTurns() throws Exception {
        keys("wait:3000", "DPAD_UP", "DPAD_UP", "DPAD_UP");
        assertTrue(phone.waitUntil(30000, () -> battle().isActive2()));
        assertTrue(phone.waitUntil(60000, () -> battle().state == 4 && battle().battleUi.isOpen()));
        int turns = 0;
        while (battle().state == 4 && turns < 6) {
            keys("wait:1000", "ENTER", "wait:1000", "ENTER");
            phone.waitUntil(12000, () -> battle().state != 4 || battle().battleUi.isOpen());
            turns++;
        }
        assertTrue(phone.waitUntil(20000, () -> battle().state == 7 || battle().state == 6));
        assertTrue("two attacks of 19 on 30 hit points, not one", turns >= 2);
    }

    /** The result screen: 12 experience over tnl.csv's 10 raises level 1 to 2, and command 7 carries the result. */
    @Test
    public void c_theWinRaisesTheLevel() throws Exception {
        assertTrue(phone.waitUntil(30000, () -> battle().state == 6 && battle().battleUi.isOpen()));
        for (int i = 0; i < 3 && PlayerActor.instance.level2 != 2; i++) {
            keys("wait:2000", "ENTER");
            phone.waitUntil(4000, () -> PlayerActor.instance.level2 == 2);
        }
        assertEquals(2, PlayerActor.instance.level2);
        assertEquals(2, PlayerActor.instance.getMoveSpeed());
    }

    /** Away from the next mob, the main menu's 強化 opens StatAllocationScreen: two points take the level's 4, a third finds none; S sends command 16. */
    @Test
    public void d_statAllocationSpendsTheLevelsPoints() throws Exception {
        for (int i = 0; i < 12; i++) {
            keys("DPAD_DOWN", "wait:300");
        }
        assertTrue(!battle().isActive2());
        int stat = LevelStatus.current.stat1;
        assertEquals(4, LevelStatus.current.totalExp);
        keys("wait:3000", "A", "wait:2000", "ENTER", "wait:2000", "ENTER", "wait:2000", "DPAD_RIGHT", "wait:500", "DPAD_RIGHT", "wait:500",
                "DPAD_RIGHT", "wait:1000", "S", "wait:2000");
        assertEquals(stat + 2, LevelStatus.current.stat1);
        assertEquals(0, LevelStatus.current.totalExp);
    }

    /** Back to the next mob: the ring's そうび (DPAD_UP twice) uses a potion of the bag, queued as the item's skill (command 1004 skill 7 item 10001); then the ring's next item, its last, にげる (DPAD_DOWN) queues skill 8, type 6 of the system skills; the stand-in answers the player's leave (kind 2), the player runs off (state 8) and the battle ends. */
    @Test
    public void e_aPotionThenEscapeEndsTheBattle() throws Exception {
        for (int i = 0; i < 6 && !Phone.gameState().endsWith("window=FieldTopPanel"); i++) {
            keys("A", "wait:1500"); // the allocation screen and the main menu close
        }
        for (int i = 0; i < 30 && !battle().isActive2(); i++) {
            keys("DPAD_UP", "wait:400");
        }
        assertTrue(phone.waitUntil(60000, () -> battle().state == 4 && menu().isMenuFocused()));
        int potions = ItemsAppTest.count(10001);
        keys("wait:500", "DPAD_UP", "wait:500", "DPAD_UP", "wait:500", "ENTER", "wait:1000", "ENTER", "wait:1000", "ENTER");
        assertTrue(phone.waitUntil(20000, () -> !menu().isMenuFocused()));
        assertTrue(phone.waitUntil(20000, () -> menu().isMenuFocused()));
        assertEquals(potions - 1, ItemsAppTest.count(10001));
        keys("wait:500", "DPAD_DOWN", "wait:1000", "ENTER"); // the ring stays on そうび; its next item is にげる
        assertTrue(phone.waitUntil(20000, () -> battle().state == 8));
        assertTrue(phone.waitUntil(20000, () -> !battle().isActive2()));
        assertTrue(!PlayerActor.instance.dying);
    }

    /** Job change where the code offers it: the debug menu's 46th entry asks a job (BlockingPrompt.readInt), BattleHelper.switchMode takes job 2 of job.csv and sends command 19. */
    @Test
    public void f_theDebugMenuChangesTheJob() throws Exception {
        DebugFlags.showFps = true; // what a GM account's YES at the title sets (FieldAppTest.i_debugMenu)
        keys("wait:500", "D");
        assertTrue(phone.waitUntil(20000, () -> Phone.gameState().contains("DebugRootMenu")));
        keys("wait:1000");
        for (int i = 0; i < 45; i++) {
            keys("DPAD_DOWN");
        }
        keys("wait:500", "ENTER", "wait:2000", "DEL");
        phone.type("2");
        keys("ENTER");
        assertTrue(phone.waitUntil(10000, () -> PlayerActor.instance.accuracy == 2));
        assertTrue(phone.waitUntil(20000, () -> PlayerUpdateCommandBuffer.instance.getCommandCount() == 0));
        DebugFlags.showFps = false;
    }

    /** Forward (DPAD_UP) into the stand-in's next mob, ahead in +z, until the command ring shows; a step that went away from it (an escape leaves the camera turned round) is followed by DPAD_DOWN, a half turn (LetWalkTask). */
    private static void walkIntoTheMob() throws Exception {
        for (int i = 0; i < 30 && !battle().isActive2(); i++) {
            float z = PlayerActor.instance.position.getZ();
            keys(Phone.gameState().endsWith("window=FieldTopPanel") ? "DPAD_UP" : "DPAD_CENTER", "wait:400");
            if (PlayerActor.instance.position.getZ() < z - 0.1f) {
                keys("DPAD_DOWN", "wait:1000");
            }
        }
        assertTrue(phone.waitUntil(60000, () -> battle().state == 4 && menu().isMenuFocused()));
    }

    /** With no weapon worn スキル stays locked (BattleMenuPanel: the equipment's weapon slot, ItemIds.kindB1); にげる as the battle's first action: the player's leave ends it (state 8) and the field shows again. */
    @Test
    public void g_escapeAsTheFirstActionEndsTheBattle() throws Exception {
        walkIntoTheMob();
        assertTrue(((CircularMenu) field(menu(), "menu")).disabled[1]);
        keys("wait:500", "DPAD_UP", "wait:1000", "ENTER"); // the ring's last item, にげる
        assertTrue(phone.waitUntil(20000, () -> battle().state == 8));
        assertTrue(phone.waitUntil(20000, () -> !battle().isActive2()));
        assertTrue(phone.waitUntil(20000, () -> Phone.gameState().endsWith("window=FieldTopPanel")));
    }

    /** a_'s sword worn (強化, 装備) shows on the stat screen's 武器 row; in battle スキル opens and lists the core's skill (23), used on the player (1004), the MP falling by its cost each time; short of the cost it is refused, nothing queued; にげる ends the battle. */
    @Test
    public void h_theWornCoresSkillUsedInBattle() throws Exception {
        keys("wait:2000", "A", "wait:1000", "ENTER", "wait:1000", "DPAD_DOWN", "ENTER");
        ItemsAppTest.until("EquipPanel>OptionSelector#0");
        keys("wait:1000", "ENTER", "wait:1000", "A", "wait:1000", "DPAD_UP", "ENTER", "wait:2000");
        assertEquals(sword, Inventory2.instance.equipment.get(0));
        Object screen = field(field(((GameScreen2) GameEngine.instance.getFontManager().findByType(GameScreen2.class)).chatPanel, "optionsScreen"), "tutorialPanel");
        assertEquals(sword, ((ItemCell[]) field(screen, "statButtons"))[0].item);
        assertTrue(phone.waitUntil(20000, () -> SkillList.emptyInstance.findById(23) != null));
        keys("A", "wait:500", "A", "wait:500", "A", "wait:1000"); // the next mob may meet the player as soon as the menus close
        walkIntoTheMob();
        assertTrue(!((CircularMenu) field(menu(), "menu")).disabled[1]);
        keys("wait:500", "DPAD_DOWN");
        while (PlayerActor.instance.energy >= 10) {
            int mp = PlayerActor.instance.energy, hp = PlayerActor.instance.getHealth();
            keys("wait:1000", "ENTER", "wait:2000", "ENTER", "wait:1000", "ENTER"); // スキル, the skill, its target (the player)
            assertTrue(phone.waitUntil(20000, () -> PlayerActor.instance.energy == mp - 10 && PlayerActor.instance.getHealth() < hp)); // 1004 answered: the mob's attack after it
            assertTrue(phone.waitUntil(20000, () -> menu().isMenuFocused()));
        }
        int mp = PlayerActor.instance.energy;
        keys("wait:1000", "ENTER", "wait:2000", "ENTER", "wait:2000"); // BattleSlotUtil.checkCanEquip: no target picker
        ItemEquipScreen skills = (ItemEquipScreen) field(menu(), "spellPanel");
        assertTrue(skills.visible && !((SelectionController) field(skills, "itemPicker")).visible);
        assertEquals(0, battle().commands.size());
        assertEquals(mp, PlayerActor.instance.energy);
        keys("A", "wait:1000", "DPAD_UP", "wait:500", "DPAD_UP", "wait:1000", "ENTER");
        assertTrue(phone.waitUntil(20000, () -> !battle().isActive2()));
    }

    // The battle rules the client computes (EventScriptRunner), on the running engine an Actor needs.

    private static Object call(EventScriptRunner r, String name, Class<?>[] types, Object... args) throws Exception {
        Method m = EventScriptRunner.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(r, args);
    }

    /** computeHitChance: (hit + power) * 170 / (that + evasion), at most 95, at least 5 (40 for a monster). */
    @Test
    public void y_hitChanceScalesWithEvasionBetweenItsBounds() throws Exception {
        EventScriptRunner r = new EventScriptRunner();
        Class<?>[] types = {Actor.class, Actor.class, Waza.class};
        Actor player = new Actor(), mob = new Actor();
        mob.immortal = true;
        Waza attack = new Waza();
        attack.power = 10;
        player.str = 10;
        mob.rate = 20;
        assertEquals(85.0f, (float) call(r, "computeHitChance", types, player, mob, attack), 0);
        mob.rate = 0;
        assertEquals(95.0f, (float) call(r, "computeHitChance", types, player, mob, attack), 0);
        mob.rate = 1000;
        assertEquals(5.0f, (float) call(r, "computeHitChance", types, player, mob, attack), 0);
        player.rate = 1000;
        assertEquals("a monster's floor", 40.0f, (float) call(r, "computeHitChance", types, mob, player, attack), 0);
    }

    /** performAttack(0), a forced hit: attack - defense / 2 as a type-1 hit; a weakness bit the attack's attribute meets makes it type 2. */
    @Test
    public void z_physicalDamageAndTheWeaknessBit() throws Exception {
        assertArrayEquals(new int[] {1, 7}, attack(0));
        assertArrayEquals("target.hit bit 2 with an attack of attribute 2", new int[] {2, 7}, attack(1 << 2));
        assertArrayEquals("a bit of another attribute", new int[] {1, 7}, attack(1 << 5));
    }

    private static int[] attack(int weakBits) throws Exception {
        Actor player = new Actor(), mob = new Actor();
        player.level = 9; // attack (below 10: no random part)
        player.attributeAttacks[2] = 5;
        mob.mp = 4; // defense
        mob.hit = weakBits;
        Waza w = new Waza();
        w.element = 1;
        w.scaleX = 9999;
        w.scaleY = 0;
        WazaAction act = new WazaAction(player);
        act.waza = w;
        act.targets = new Actor[0];
        act.targetFlags = new byte[0];
        act.targetExtra = new byte[0];
        act.targetHits = new int[0][];
        act.targetValues = new int[0][];
        EventScriptRunner r = new EventScriptRunner();
        r.battle = act;
        r.partnerUnit = mob;
        r.selectAttackerSlot();
        r.initWithLevel(1);
        r.forcedResults = new boolean[] {true};
        call(r, "performAttack", new Class<?>[] {int.class}, 0);
        return new int[] {act.targetHits[0][0], act.targetValues[0][0]};
    }
}
