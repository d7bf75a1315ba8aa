package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import launcher.Phone;
import launcher.PhoneRunner;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** The field's jobs on one phone, from a character made at the start: talk, walk, log out, exit. */
@RunWith(PhoneRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FieldAppTest {
    static Phone phone;

    /** Presses the key once the game's state shows the one, then waits for it to show the other. */
    static void press(String key, String before, String after) throws Exception {
        press(phone, key, before, after);
    }

    static void press(Phone phone, String key, String before, String after) throws Exception {
        assertTrue(Phone.gameState(), phone.waitUntil(60000, () -> Phone.gameState().contains(before)));
        phone.waitFor(500); // a window slides in before it takes keys
        phone.key(key);
        assertTrue(Phone.gameState(), phone.waitUntil(60000, () -> Phone.gameState().contains(after)));
    }

    static void keys(String... keys) throws Exception {
        for (String key : keys) {
            phone.key(key);
        }
    }

    /** A opens the main menu, DPAD_RIGHT steps to its item, ENTER opens it. */
    static void menu(int item, String after) throws Exception {
        press("A", "FieldTopPanel", "SelectMenu");
        for (int i = 0; i < item; i++) {
            phone.key("DPAD_RIGHT");
        }
        press("ENTER", "SelectMenu", after);
    }

    /** The script has ended and the game server has acknowledged every command. */
    static void settled() throws Exception {
        assertTrue(phone.waitUntil(20000, () -> PlayerUpdateCommandBuffer.instance.getCommandCount() == 0 && !SceneController.instance.isActive()));
    }

    /** A character made on the lobby's empty list enters the town. */
    @Test
    public void a_characterEntersTheTown() throws Exception {
        phone = new Phone(Phone.launcherIntent());
        enterTheTownAsANewCharacter(phone);
        assertEquals("twn_001", FieldScene.current.mapName);
    }

    /** The character job without the name's text field: the first start, a character made and saved, its server, the field. */
    static void enterTheTownAsANewCharacter(Phone phone) throws Exception {
        phone.tap("縦画面", 60000);
        phone.tap(Phone.GOOGLE_ACCOUNT, 60000);
        press(phone, "ENTER", "ScrollableList", "TitleMenu>BimoButtonMenu#0");
        press(phone, "ENTER", "BimoButtonMenu#0", "CharacterMenu>TextLabel");
        press(phone, "ENTER", "TextLabel", "CharacterMenu>DialogBox>");
        press(phone, "ENTER", "DialogBox>", "SelectList#0>SpriteWidget");
        press(phone, "S", "SelectList#0>SpriteWidget", "SelectList#0>DialogBox");
        phone.key("DPAD_LEFT");
        press(phone, "ENTER", "SelectList#0>DialogBox", "CharacterMenu>DialogBox");
        press(phone, "ENTER", "CharacterMenu>DialogBox", "TextLabel");
        press(phone, "ENTER", "TextLabel", "SelectList#0");
        phone.key("ENTER");
        assertTrue(phone.waitUntil(60000, () -> FieldScene.current != null && PlayerInfoPacket.instance.sequence >= 2));
    }

    /** ENTER by the town's guide runs its script: a message paged, a choice, money given through command 20. */
    @Test
    public void b_guideScriptGivesMoney() throws Exception {
        int money = Game.instance.getMoney();
        phone.waitFor(3000);
        for (int i = 0; i < 8; i++) {
            phone.key("DPAD_UP"); // up to the guide, away from the shopkeeper at the start point
        }
        press("ENTER", "FieldTopPanel", "GameScreen2");
        phone.waitFor(2000);
        phone.key("ENTER"); // pages the greeting
        phone.waitFor(2000);
        phone.key("ENTER"); // yes
        assertTrue(phone.waitUntil(10000, () -> Game.instance.getMoney() == money + 100));
        phone.waitFor(1500);
        phone.key("ENTER");
        settled();
    }

    /** The guide's third choice offers quest 1: taken, it is sent (commands 21, 22), the quest log and the map guide show. */
    @Test
    public void c_questFromTheGuide() throws Exception {
        press("ENTER", "FieldTopPanel", "GameScreen2");
        phone.waitFor(2000);
        phone.key("ENTER");
        press("DPAD_DOWN", "SelectList#0", "SelectList#1");
        press("DPAD_DOWN", "SelectList#1", "SelectList#2");
        press("ENTER", "SelectList#2", "DialogBox");
        phone.waitFor(1000);
        keys("DPAD_LEFT", "ENTER"); // はい
        assertTrue(phone.waitUntil(10000, () -> QuestManager.INSTANCE.isQuestActive(1)));
        phone.waitFor(1500);
        phone.key("ENTER");
        settled();
        menu(0, "UpgradePanel#0");
        keys("DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN");
        press("ENTER", "UpgradePanel#4", "KeyItemScreen");
        assertEquals("はじめての依頼", Quest.quests[1].title);
        closeAll();
        menu(6, "MiniMap");
        closeAll();
    }

    /** A closes the menus down to the field. */
    static void closeAll() throws Exception {
        for (int i = 0; i < 5 && !Phone.gameState().endsWith("FieldTopPanel"); i++) {
            phone.key("A");
            phone.waitFor(700);
        }
        assertTrue(Phone.gameState(), Phone.gameState().endsWith("FieldTopPanel"));
    }

    /** Walking forward crosses an exit above the level (its message), then the exit to the field map. */
    @Test
    public void d_walkChangesTheMap() throws Exception {
        float z = PlayerActor.instance.position.getZ();
        keys("DPAD_UP", "DPAD_UP");
        assertTrue(PlayerActor.instance.position.getZ() < z);
        walkToTheField(phone);
        assertEquals(2, ProtocolIo.getLowWord());
    }

    /** From the town's start, forward: the exit above the level says so (ENTER closes it), the next one loads the field map. */
    static void walkToTheField(Phone phone) throws Exception {
        phone.waitFor(3000); // the camera settles behind the player after the map loads
        for (int i = 0; i < 30 && !Phone.gameState().contains("modal="); i++) {
            phone.key("DPAD_UP");
        }
        assertTrue(Phone.gameState(), Phone.gameState().contains("modal=この先は"));
        phone.key("ENTER");
        for (int i = 0; i < 30 && "twn_001".equals(FieldScene.current == null ? "twn_001" : FieldScene.current.mapName); i++) {
            phone.key("DPAD_UP");
        }
        assertTrue(phone.waitUntil(30000, () -> FieldScene.current != null && "fld_001".equals(FieldScene.current.mapName)));
    }

    /** Options: the display panel's first row (auto save) a step right; the main menu closes with A. */
    @Test
    public void e_optionChanged() throws Exception {
        assertTrue(UiSettings.instance.autoSave);
        phone.key("D"); // no debug menu for an account the lobby does not mark GM
        assertTrue(Phone.gameState(), Phone.gameState().endsWith("FieldTopPanel"));
        menu(3, "OptionsMenu#0");
        press("ENTER", "OptionsMenu#0", "OptionsMenu#0>SelectList#0");
        phone.key("DPAD_RIGHT");
        keys("A", "A", "A");
        assertTrue(Phone.gameState(), phone.waitUntil(5000, () -> Phone.gameState().endsWith("FieldTopPanel")));
        assertTrue(!UiSettings.instance.autoSave);
    }

    /** Key 0 saves the screen under the name the dialog asks; an empty name is an existing file. */
    @Test
    public void f_screenshotSaved() throws Exception {
        phone.key("0");
        assertTrue(phone.tap("保存", 10000));
        assertTrue(phone.tap("OK", 10000)); // saved
        java.io.File folder = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "CELES_SS");
        assertEquals(1, folder.list().length);
        phone.key("0");
        assertTrue(phone.waitUntil(10000, () -> phone.topDialog() != null && phone.topDialog().isShowing()));
        for (int i = 0; i < 25; i++) {
            phone.key("DEL");
        }
        assertTrue(phone.tap("保存", 10000));
        assertTrue(phone.tap("OK", 10000)); // the folder itself exists
        assertEquals(1, folder.list().length);
    }

    /** The main menu's その他, then ショップ, opens the web panel at the game site's shop (command 14); Exit closes it. */
    @Test
    public void ea_mainMenuShopOpensTheWebPanel() throws Exception {
        press("A", "FieldTopPanel", "SelectMenu");
        keys("DPAD_RIGHT", "DPAD_RIGHT");
        press("ENTER", "SelectMenu", "SelectList#0");
        keys("DPAD_DOWN", "DPAD_DOWN");
        phone.key("ENTER");
        assertTrue(phone.waitUntil(10000, () -> phone.shownWebView() != null));
        assertTrue(phone.shownWebView().getUrl().startsWith("http://android.game.example/shop.php?act=login&l=shop&a="));
        assertTrue(phone.tap("bt_4_jp", 5000));
        keys("A", "A");
        assertTrue(Phone.gameState(), phone.waitUntil(5000, () -> Phone.gameState().endsWith("FieldTopPanel")));
    }

    /** The main menu's log out (after one NO) sends 1010, saving the options, and shows the title; entering again works. */
    @Test
    public void h_logOutAndEnterAgain() throws Exception {
        menu(5, "DialogBox");
        press("ENTER", "DialogBox", "SelectMenu"); // NO
        press("A", "SelectMenu", "FieldTopPanel");
        menu(5, "DialogBox");
        phone.key("DPAD_LEFT");
        phone.key("ENTER");
        assertTrue(phone.waitUntil(60000, () -> Phone.gameState().startsWith("scene=TitleScene")));
        phone.waitFor(5000);
        byte[] saved = java.nio.file.Files.readAllBytes(phone.activity.getFilesDir().toPath().resolve("SVC0009/sys_sp1.bin"));
        assertEquals(0, saved[4]); // auto save off
        for (int i = 0; i < 5 && !Phone.gameState().contains("CharacterMenu"); i++) {
            phone.key("ENTER"); // the title takes keys once it has settled
            phone.waitUntil(10000, () -> Phone.gameState().contains("CharacterMenu"));
        }
        press("ENTER", "TextLabel", "SelectList#0");
        phone.key("ENTER");
        assertTrue(phone.waitUntil(60000, () -> Phone.gameState().startsWith("scene=FieldScene")));
    }

    /** With the debug flag the GM question sets, D opens the debug menu and ENTER runs its first entry (frame skip). */
    @Test
    public void i_debugMenu() throws Exception {
        DebugFlags.showFps = true;
        boolean vsync = GameEngine.vsyncOn;
        press("D", "FieldTopPanel", "DebugRootMenu");
        phone.waitFor(500);
        phone.key("ENTER");
        assertTrue(phone.tap("OK", 10000));
        assertEquals(!vsync, GameEngine.vsyncOn);
    }

    /** BACK asks whether to end: NO plays on, YES finishes the activity. */
    @Test
    public void z_exitPrompt() throws Exception {
        phone.key("BACK");
        assertTrue(phone.tap("NO", 10000));
        phone.waitFor(1000);
        assertTrue(!phone.activity.isFinishing());
        phone.key("BACK");
        assertTrue(phone.tap("YES", 10000));
        assertTrue(phone.waitUntil(5000, phone.activity::isFinishing));
    }
}
