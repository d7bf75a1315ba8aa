package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

import android.app.AlertDialog;

import launcher.Phone;
import launcher.PhoneRunner;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.util.ReflectionHelpers;

/** Chat, friends, blacklist and party with the game server stand-in's other player (ミナ, 900001), on one phone. */
@RunWith(PhoneRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SocialAppTest {
    static Phone phone;

    /** The steps of a job's script (README): key:, text:, wait:. */
    static void run(String steps) throws Exception {
        for (String step : steps.split(";")) {
            String arg = step.substring(step.indexOf(':') + 1);
            if (step.startsWith("key:")) {
                phone.key(arg);
            } else if (step.startsWith("text:")) {
                assertTrue(phone.type(arg));
            } else {
                phone.waitFor(Long.parseLong(arg));
            }
        }
    }

    /** Waits for the field with no window or emotion in front. */
    static void idle() throws Exception {
        assertTrue(Phone.gameState(), phone.waitUntil(20000, () -> Phone.gameState().endsWith("window=FieldTopPanel")));
        phone.waitFor(500);
    }

    /** Closes windows (OK a game's message; A; ENTER once the main menu has gone but still holds the field; DPAD_CENTER a debug menu's list) until the field is in front. */
    static void close() throws Exception {
        for (int i = 0; i < 8 && !Phone.gameState().endsWith("window=FieldTopPanel"); i++) {
            run(phone.topDialog() != null && phone.tap("OK", 1000) ? "wait:1000" : Phone.gameState().endsWith("window=GameScreen2") ? "key:ENTER;wait:1000"
                    : Phone.gameState().endsWith("window=DebugRootMenu") ? "key:DPAD_CENTER;wait:1000" : "key:A;wait:1000");
        }
    }

    /** The debug menu (the flag a GM account's YES at the title sets, FieldAppTest.i_debugMenu) opened with D. */
    static FieldChain debugMenu() throws Exception {
        DebugFlags.showFps = true;
        idle();
        for (int i = 0; i < 3 && !Phone.gameState().endsWith("window=DebugRootMenu"); i++) {
            run("key:D");
            phone.waitUntil(5000, () -> Phone.gameState().endsWith("window=DebugRootMenu"));
        }
        assertTrue(Phone.gameState(), Phone.gameState().endsWith("window=DebugRootMenu"));
        NodeGroup nodes = GameEngine.instance.currentScene.nodeGroup;
        for (int i = 0; ; i++) {
            if (nodes.nodes[i].getClass().getSimpleName().equals("DebugRootMenu")) {
                FieldChain debug = (FieldChain) nodes.nodes[i];
                assertTrue(phone.waitUntil(5000, () -> debug.count == 1));
                return debug;
            }
        }
    }

    /** Presses a key until the window in front ends so (a pattern), again only once the last press has changed the screen or changed nothing for a while. */
    static void press(String key, String end) throws Exception {
        for (int i = 0; i < 12 && !Phone.gameState().matches(".*" + end); i++) {
            String before = Phone.gameState();
            phone.key(key);
            phone.waitUntil(3000, () -> !Phone.gameState().equals(before));
        }
        assertTrue(Phone.gameState(), Phone.gameState().matches(".*" + end));
    }

    /** Moves a cursor of n places (at reads its place) to index the shorter way round (back, forth: its keys), a key a step, the next once the cursor shows the step: a press the game missed is made again, one it took twice made good. */
    static void cursor(IntSupplier at, int n, int index, String back, String forth) throws Exception {
        for (int i = 0; i < 30 && at.getAsInt() != index; i++) {
            int from = at.getAsInt();
            phone.key((from - index + n) % n < (index - from + n) % n ? back : forth);
            phone.waitUntil(5000, () -> at.getAsInt() != from);
        }
        assertEquals(index, at.getAsInt());
    }

    /** A debug menu list's cursor moved to an entry. */
    static void select(ChoiceList list, int index) throws Exception {
        cursor(() -> list.selectedIndex, list.items.length, index, "DPAD_UP", "DPAD_DOWN");
    }

    /** ENTER on a debug menu list until the game takes it (its chain a list deeper or shallower, or a message shown), again only if neither has come. */
    static void enter(FieldChain chain) throws Exception {
        int depth = chain.count;
        BooleanSupplier taken = () -> chain.count != depth || phone.topDialog() != null;
        for (int i = 0; i < 3 && !taken.getAsBoolean(); i++) {
            phone.key("ENTER");
            phone.waitUntil(5000, taken);
        }
        assertTrue(Phone.gameState(), taken.getAsBoolean());
    }

    /** DPAD_CENTER closes the list in front: pressed until the chain is down to this depth, each press once the last has closed its list. */
    static void back(FieldChain chain, int depth) throws Exception {
        for (int i = 0; i < 6 && chain.count > depth; i++) {
            int at = chain.count;
            phone.key("DPAD_CENTER");
            phone.waitUntil(5000, () -> chain.count != at);
        }
        assertEquals(depth, chain.count);
    }

    /** The game's message (GameLog.logMessage holds the game until its OK) checked and closed, then two frames of the game without one: the list is in front again for the next key. */
    static void ok(String message) throws Exception {
        assertTrue(Phone.gameState(), phone.waitUntil(15000, () -> phone.topDialog() != null));
        assertEquals(message, shadowOf((AlertDialog) phone.topDialog()).getMessage().toString().trim());
        assertTrue(phone.tap("OK", 1000));
        int tick = GameEngine.tickCounter;
        assertTrue(phone.waitUntil(10000, () -> phone.topDialog() == null && GameEngine.tickCounter > tick + GameEngine.frameInterval));
    }

    /** Whatever a test left open closed, so that a failing one leaves the field to the next. */
    @After
    public void closeWhatIsOpen() throws Exception {
        close();
    }

    /** ENTER targets the other player: its menu (PiMenuScreen) opens, at times on a second press. */
    static void target() throws Exception {
        for (int i = 0; i < 5 && !Phone.gameState().contains("PiMenuScreen"); i++) {
            run("key:ENTER;wait:1000");
        }
        assertTrue(Phone.gameState(), Phone.gameState().contains("PiMenuScreen"));
    }

    static boolean said(String name, String text) {
        return log().contains(name + ":" + text + "\n");
    }

    static String log() {
        TextBuffer log = ChatManager.instance.chatLog;
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < log.getLineCount(); i++) {
            lines.append(log.getLineText(i)).append(':').append(log.getLineBody(i)).append('\n');
        }
        return lines.toString();
    }

    @Test
    public void a_theFieldShowsTheOtherPlayer() throws Exception {
        phone = new Phone(Phone.launcherIntent());
        assertTrue(phone.tap("縦画面", 60000));
        assertTrue(phone.tap(Phone.GOOGLE_ACCOUNT, 60000));
        run("wait:9000;key:ENTER;wait:1000;key:ENTER;wait:4000;key:ENTER;wait:1000;key:ENTER;wait:3000;"
                + "key:S;wait:1000;key:DPAD_LEFT;key:ENTER;wait:3000;key:ENTER;wait:2000;key:ENTER;wait:2000;key:ENTER");
        assertTrue(phone.waitUntil(60000, () -> Phone.gameState().endsWith("window=FieldTopPanel")));
        assertTrue(phone.waitUntil(60000, () -> NpcSet.instance != null && NpcSet.instance.findNpc(900001, false) != null));
        assertEquals("ミナ", NpcSet.instance.findNpc(900001, false).displayName);
        phone.waitFor(3000); // the field takes the walking keys once the camera has settled
        // back from the shopkeeper and the guide: ENTER talks to an NPC within 4 before it targets a player
        for (int i = 0; i < 60 && PlayerActor.instance.position.getZ() < 20.5f; i++) {
            run("key:DPAD_DOWN;wait:100");
        }
        assertTrue(PlayerActor.instance.position.toString(), PlayerActor.instance.position.getZ() >= 20.5f);
        phone.waitFor(5000);
    }

    /** A canned phrase written and sent (key 1), a channel chosen, a typed line with an NG word, an empty line. */
    @Test
    public void b_chatLinesAreSentAndTheOtherPlayerSaysThemBack() throws Exception {
        press("A", "MainMenuScreen>SelectMenu>SpriteWidget");
        cursor(GameScreen2.instance.chatPanel.mainMenu::getValue, 8, 3, "DPAD_LEFT", "DPAD_RIGHT");
        press("ENTER", "OptionsMenu#0>SpriteWidget");
        press("DPAD_UP", "OptionsMenu#3>SpriteWidget");
        press("ENTER", "MiniChatDialog>OptionSelector#-1");
        press("ENTER", "MiniChatDialog>SelectList#0>TextLabel2");
        press("ENTER", "MiniChatDialog>SelectList#-1");
        assertTrue(phone.waitUntil(10000, () -> phone.type("やあミナ")));
        press("ENTER", "MiniChatDialog>SelectList#0>TextLabel2");
        press("A", "MainMenuScreen>SelectMenu>SpriteWidget");
        cursor(GameScreen2.instance.chatPanel.mainMenu::getValue, 8, 4, "DPAD_LEFT", "DPAD_RIGHT");
        press("ENTER", "ChatChannelWindow");
        int level = SystemData.instance.startLevel;
        for (int i = 0; i < 3 && SystemData.instance.startLevel == level; i++) {
            run("key:STAR");
            phone.waitUntil(3000, () -> SystemData.instance.startLevel != level);
        }
        press("A", "MainMenuScreen>SelectMenu>SpriteWidget");
        press("A", "window=FieldTopPanel"); // while the channel window still slides out: unload releases it, it draws no more and goes
        assertTrue(phone.waitUntil(10000, () -> ReflectionHelpers.getField(GameScreen2.instance.chatPanel, "chatWindow") == null));
        assertEquals("やあミナ", ((GameApp) GameEngine.instance).entryTexts[1]);
        idle();
        run("key:1");
        assertTrue(log(), phone.waitUntil(15000, () -> said("ミナ", "やあミナ")));
        int channel = SystemData.instance.startLevel;
        idle();
        press("S", "window=GameScreen2>MainMenuScreen");
        assertTrue(phone.waitUntil(10000, () -> phone.type("町でばかと言われた")));
        run("key:ENTER");
        assertTrue(log(), phone.waitUntil(15000, () -> said("ミナ", "町で**と言われた")));
        int lines;
        do { // the lines said back have all come
            lines = ChatManager.instance.chatLog.getLineCount();
            phone.waitFor(3000);
        } while (lines != ChatManager.instance.chatLog.getLineCount());
        idle();
        press("S", "window=GameScreen2>MainMenuScreen");
        run("key:ENTER;wait:7000");
        assertEquals(lines, ChatManager.instance.chatLog.getLineCount());
        assertTrue(channel != 1);
    }

    /** A friend request to the other player (PiMenuScreen, ChatEvent), its answer (1020), the friend list (1017). */
    @Test
    public void c_theOtherPlayerBecomesAFriend() throws Exception {
        idle();
        target();
        run("key:DPAD_LEFT;wait:300;key:DPAD_LEFT;wait:300;key:DPAD_LEFT;wait:300;key:ENTER;wait:1000;key:DPAD_LEFT;key:ENTER;wait:10000");
        assertTrue(Phone.gameState(), phone.waitUntil(10000, () -> Phone.gameState().endsWith("ChatEvent>DialogBox")));
        run("key:ENTER;wait:1000;key:A;wait:1000;key:ENTER;wait:1000;key:DPAD_DOWN;key:DPAD_DOWN;key:DPAD_DOWN;key:DPAD_DOWN;"
                + "key:DPAD_DOWN;key:DPAD_DOWN;wait:300;key:ENTER");
        PendingRequests friends = PendingRequests.instance;
        assertTrue(Phone.gameState(), phone.waitUntil(15000, () -> friends.loaded && friends.entryCount == 1 && "ミナ".equals(friends.entryNames[0])));
        close();
    }

    /** A party made (PartyMenu3, 1039), the other player in it (1008), the member list (PartyMenu2); the other player leaves. */
    @Test
    public void d_thePartyIsMadeJoinedAndLeft() throws Exception {
        idle();
        run("key:A;wait:1000;key:ENTER;wait:1000;key:DPAD_DOWN;key:DPAD_DOWN;key:DPAD_DOWN;key:DPAD_DOWN;key:DPAD_DOWN;wait:300;"
                + "key:ENTER;wait:1000;key:ENTER;wait:1000;key:ENTER;wait:1000;text:いっしょに行こう;key:ENTER;wait:500;key:DPAD_DOWN;"
                + "key:ENTER;wait:1000;key:DPAD_LEFT;key:ENTER");
        PartyData party = PartyData.instance;
        assertTrue(Phone.gameState(), phone.waitUntil(15000, () -> party.enabled && party.hCount == 2 && "ミナ".equals(party.titles[1])));
        run("wait:3000;key:A;wait:1000;key:A;wait:1000;key:ENTER;wait:1000;key:DPAD_DOWN;key:DPAD_DOWN;key:DPAD_DOWN;key:DPAD_DOWN;"
                + "key:DPAD_DOWN;wait:300;key:ENTER;wait:1000;key:DPAD_DOWN;key:ENTER;wait:2000;key:A;wait:1000;key:DPAD_DOWN;key:ENTER;"
                + "wait:1000;key:DPAD_LEFT;key:ENTER");
        assertTrue(Phone.gameState(), phone.waitUntil(15000, () -> party.hCount == 1 && party.mCount == 1 && "ミナ".equals(party.names[0])));
        close();
    }

    /** The other player blacklisted (SocialMenu, 1018 type 40, 1040), then taken off the list (PromptWindow, type 41). */
    @Test
    public void e_theOtherPlayerIsBlacklistedAndTakenOff() throws Exception {
        idle();
        target();
        run("key:DPAD_LEFT;wait:300;key:DPAD_LEFT;wait:300;key:ENTER;wait:1000;key:DPAD_LEFT;key:ENTER");
        assertTrue(Phone.gameState(), phone.waitUntil(15000, () -> BlacklistManager.instance.containsId(900001)));
        assertTrue(phone.waitUntil(10000, () -> BattleConfig.maskText.equals(NpcSet.instance.findNpc(900001, false).displayName)));
        assertTrue(Phone.gameState(), phone.waitUntil(10000, () -> Phone.gameState().endsWith("window=GameScreen2>DialogBox")));
        press("ENTER", "window=FieldTopPanel");
        press("A", "SelectMenu>SpriteWidget");
        press("ENTER", "UpgradePanel#0>SpriteWidget");
        press("DPAD_DOWN", "UpgradePanel#8>SpriteWidget"); // ブラックリスト
        press("ENTER", "PromptWindow>(DialogBox|Group>SelectList#0)");
        assertTrue(Phone.gameState(), phone.waitUntil(15000, () -> Phone.gameState().endsWith("PromptWindow>Group>SelectList#0")));
        press("ENTER", "PromptWindow>SelectList#0");
        press("ENTER", "PromptWindow>DialogBox>SpriteWidget");
        run("key:DPAD_LEFT;key:ENTER");
        assertTrue(Phone.gameState(), phone.waitUntil(15000, () -> BlacklistManager.instance.loaded && !BlacklistManager.instance.containsId(900001)));
        close();
    }

    /** A guild made (ItemMenuScreen, 1033): an empty name refused by the screen, then a name; its member list (1032). */
    @Test
    public void f_aGuildIsMadeAndItsMembersShown() throws Exception {
        idle();
        run("key:A;wait:1000;key:ENTER;wait:1000;key:DPAD_DOWN;key:DPAD_DOWN;key:DPAD_DOWN;key:DPAD_DOWN;key:DPAD_DOWN;key:DPAD_DOWN;"
                + "key:DPAD_DOWN;wait:300;key:ENTER;wait:1000;key:ENTER;wait:1000;key:ENTER;wait:1000;key:ENTER;wait:1500");
        assertEquals(0, LevelStatus.current.statB);
        run("key:ENTER;wait:1000;key:ENTER;wait:1000;text:ねこの森;key:ENTER;wait:1500;key:DPAD_LEFT;key:ENTER");
        assertTrue(Phone.gameState(), phone.waitUntil(15000, () -> LevelStatus.current.statB == PlayerActor.instance.turnCounter));
        run("wait:1000;key:ENTER;wait:1500;key:A;wait:1000;key:DPAD_DOWN;key:ENTER");
        assertTrue(Phone.gameState(), phone.waitUntil(15000, () -> Phone.gameState().endsWith("ItemListWindow#0")));
        close();
    }

    /** The new character's pets (stand-in's server/pets.csv): the one out follows (command 30) and the roster lists both, it chosen. */
    @Test
    public void g_thePetRosterShowsThePetOut() throws Exception {
        PetRoster pets = PetRoster.instance;
        assertEquals(2, pets.petCount);
        assertEquals("ポチ", pets.activePet.displayName);
        assertEquals(pets.petIds[0], pets.activePetId);
        idle();
        run("key:A;wait:1000;key:ENTER;wait:1000;key:DPAD_DOWN;key:DPAD_DOWN;key:DPAD_DOWN;wait:300;key:ENTER;wait:1000");
        assertTrue(Phone.gameState(), Phone.gameState().endsWith("PeMenuScreen>SelectList#0"));
        close();
    }

    /** A guild name: cut to 14 columns (a kana is two), refused when blank or holding an NG word; the menu's XX filled in order. */
    @Test
    public void h_guildNamesAreCutAndCheckedAndTheTextsFilled() throws Exception {
        assertEquals("ねこのもりのな", MiscUtil.truncateToWidth("ねこのもりのなかま", 14));
        assertEquals("Nyan cats 1234", MiscUtil.truncateToWidth("Nyan cats 12345", 14));
        assertFalse(TextFilter.isAllowed(" "));
        assertFalse(TextFilter.isAllowed("ばかの森"));
        assertTrue(TextFilter.isAllowed("ねこの森"));
        assertEquals("ミナさんの/募集の権限を/ONにしました", String.join("/", MiscUtil.loadTextLineArgs("gu_menu.txt", new String[] {"ミナ", "ON"}, 17)));
    }

    /** The debug menu's ギルド (ShopMenu): ギルド参加 inside a guild refused, nothing sent; ねこの森 left (1018 type 11); outside a guild it lists the players posting a guild's recruitment (the stand-in's ソラ of ほしの丘), the chosen one takes the request (type 10), ギルド確認 lists her guild (1032). */
    @Test
    public void i_aGuildJoinRequestFromTheDebugMenu() throws Exception {
        FieldChain debug = debugMenu();
        select(debug.children[0], debug.children[0].items.length - 4); // ギルド
        enter(debug);
        ShopMenu guild = (ShopMenu) debug.lastChild();
        select(guild.children[0], 2); // ギルド参加
        enter(guild);
        ok("既にギルドに所属しています。");
        assertEquals(1, guild.count);
        assertNull(guild.pending);
        select(guild.children[0], 1); // ギルド確認
        enter(guild);
        ok("ねこの森のメンバー");
        enter(guild); // oneself
        enter(guild); // 強制脱退
        ok("成功");
        assertTrue(phone.waitUntil(15000, () -> LevelStatus.current.statB == 0));
        back(guild, 1);
        select(guild.children[0], 2); // ギルド参加
        enter(guild);
        assertEquals("ほしの丘(ソラ", guild.lastChild().items[0].text);
        enter(guild);
        ok("成功");
        assertTrue(phone.waitUntil(15000, () -> LevelStatus.current.statB == 900002));
        back(guild, 1);
        select(guild.children[0], 1); // ギルド確認
        enter(guild);
        ok("ほしの丘のメンバー");
        assertEquals("ほしの丘", guild.shopData.name);
        assertArrayEquals(new String[] {"ソラ", "名無し"}, guild.shopData.names);
        close();
    }

    /** The debug menu's pets (所持ペット一覧, the pet out, エサ: PetRoster.applyFood): the day's care taken, エサ中 shown, command 35 answered; a second エサ the same day changes nothing. */
    @Test
    public void j_aPetIsFedFromTheDebugMenu() throws Exception {
        PetRoster pets = PetRoster.instance;
        PlayerUpdateCommandBuffer commands = PlayerUpdateCommandBuffer.instance;
        int today = SystemData.instance.getLocalDays(), affection = pets.affection[0], changes = pets.dirtyCount;
        assertTrue(pets.lastCareTime[0] != today);
        FieldChain debug = debugMenu();
        select(debug.children[0], 11); // ペット
        enter(debug);
        enter(debug); // 所持ペット一覧
        enter(debug); // ポチ
        select(debug.children[3], 2); // エサ
        enter(debug);
        assertTrue(phone.waitUntil(10000, () -> pets.lastCareTime[0] == today && debug.count == 5));
        int fed = commands.sequence - 1;
        assertEquals("エサ中", debug.lastChild().items[0].text);
        assertEquals(affection, pets.affection[0]); // no food given: nothing gained
        assertEquals(changes + 1, pets.dirtyCount);
        assertTrue(phone.waitUntil(15000, () -> commands.sequences.isEmpty() || (Integer) commands.sequences.firstElement() > fed));
        enter(debug);
        ok("エサをあげました");
        enter(debug); // エサ again
        assertEquals(5, debug.count);
        assertEquals(changes + 1, pets.dirtyCount);
        enter(debug);
        ok("エサをあげました");
        close();
        DebugFlags.showFps = false;
    }

    /** Queued notices (GameScreen2.checkNotices): one of kind 3, which has no text, shows nothing and lets the next (kind 0) through. */
    @Test
    public void k_aNoticeWithNoTextLetsTheNextThrough() throws Exception {
        idle();
        PartyData party = PartyData.instance;
        for (int i = 0; i < 2; i++) {
            party.aIds[i] = 990001 + i;
            party.aNames[i] = "ミナ";
            party.aKinds[i] = 990001 + i;
            party.aLevels[i] = i == 0 ? 3 : 0;
            party.aTimers[i] = 10000;
        }
        party.aCount = 2;
        BooleanSupplier open = () -> ReflectionHelpers.getField(GameScreen2.instance, "menuWindow") != null;
        assertTrue(Phone.gameState(), phone.waitUntil(5000, () -> party.aCount == 0 && open.getAsBoolean()));
        for (int i = 0; i < 5 && open.getAsBoolean(); i++) {
            run("key:ENTER;wait:1000");
        }
        assertFalse(open.getAsBoolean());
    }

    /** The chat queue keeps four lines in their order, filtered, and empties as it is written. */
    @Test
    public void z_theChatQueueKeepsFourLinesInOrder() throws Exception {
        ChatQueue queue = new ChatQueue(3, PlayerActor.instance);
        for (int i = 1; i <= 5; i++) {
            queue.enqueue(1, 10 + i, i == 2 ? "ばか" : "line" + i, 2);
        }
        assertEquals(4, queue.count);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        queue.save(new DataOutputStream(bytes));
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals(1009, in.readUnsignedShort());
        in.readInt();
        assertEquals(4, in.readUnsignedByte());
        for (int i = 1; i <= 4; i++) {
            assertEquals(2, in.readByte());
            assertEquals(1, in.readByte());
            assertEquals(10 + i, in.readInt());
            assertEquals(3, in.readInt());
            in.readInt();
            assertEquals(i == 2 ? "**" : "line" + i, ProtocolIo.readString(in));
            assertEquals(0xFF, in.readUnsignedByte());
        }
        assertEquals(0, queue.count);
        assertFalse(queue.toString().isEmpty());
    }
}
