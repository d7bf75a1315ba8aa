package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import org.junit.Test;

/** The rules chat, friends and party rest on: kana tables, the NG filter, the chat queue, the party and friend states. */
public class SocialRulesTest {
    @Test
    public void kanaTablesLineUpSoACandidateIsTheSameKeyInEachForm() {
        assertEquals(KanaEditor.hiraganaRows.length, KanaEditor.katakanaRows.length);
        assertEquals(KanaEditor.hiraganaRows.length, KanaEditor.digitChars.length);
        for (int r = 0; r < KanaEditor.hiraganaRows.length; r++) {
            assertEquals(KanaEditor.hiraganaRows[r].length, KanaEditor.katakanaRows[r].length);
            assertEquals(KanaEditor.hiraganaRows[r].length, KanaEditor.romajiRows[r].length);
            for (int c = 0; c < KanaEditor.hiraganaRows[r].length; c++) {
                char h = KanaEditor.hiraganaRows[r][c];
                if (h >= 0x3041 && h <= 0x3093) {
                    assertEquals("row " + r + " column " + c, h + 0x60, KanaEditor.katakanaRows[r][c]);
                }
            }
        }
        // multi-tap: key 7 gives ま, key 4 twice ち; key 6 gives は, * makes it ば
        assertEquals('ま', KanaEditor.hiraganaRows[7][0]);
        assertEquals('ち', KanaEditor.hiraganaRows[4][1]);
        assertEquals('ば', KanaEditor.hiraganaRows[6][0] + 1);
    }

    @Test
    public void ngWordsAreMaskedInAnyCaseAndEmptyLinesAreNotAllowed() {
        TextFilter saved = TextFilter.instance;
        try {
            TextFilter filter = new TextFilter();
            filter.words = new String[] {"ばか", "ng"};
            TextFilter.instance = filter;
            assertEquals("町**", filter.filter("町ばか"));
            assertEquals("**と**とばと**", filter.filter("NGとばかとばとng"));
            assertTrue(TextFilter.isFiltered("あほばか"));
            assertFalse(TextFilter.isAllowed(" \u3000\t"));
            assertFalse(TextFilter.isAllowed("ばか"));
            assertTrue(TextFilter.isAllowed("こんにちは"));
            assertEquals("ABC12", TextFilter.normalize("ＡＢＣ１２"));
        } finally {
            TextFilter.instance = saved;
        }
    }

    private static ServerReplyReadersTest.Body party(boolean enabled, String... members) {
        return out -> {
            out.writeShort(1008);
            out.writeByte(0);
            out.writeByte(0);
            out.writeByte(0);
            out.writeBoolean(enabled);
            if (enabled) {
                out.writeInt(1);
                out.writeBoolean(true);
                out.writeByte(members.length);
                for (int i = 0; i < members.length; i++) {
                    out.writeInt(100 + i);
                    ProtocolIo.writeString(out, members[i]);
                    out.writeByte(i == 0 ? 1 : 0);
                    out.writeShort(0);
                    ProtocolIo.writeString(out, "");
                    out.writeShort(5);
                    out.writeShort(250);
                    out.writeBoolean(false);
                    out.writeByte(255);
                }
            }
            out.writeByte(255);
        };
    }

    @Test
    public void partyMembersJoinLeaveAndAreRemembered() throws IOException {
        PartyData.instance = new PartyData();
        BlacklistManager.instance = new BlacklistManager();
        PartyState state = new PartyState();
        assertTrue(state.load(ServerReplyReadersTest.reply(party(true, "ユウ", "ミナ"))));
        PartyData data = PartyData.instance;
        assertEquals(2, data.hCount);
        assertEquals("ミナ", data.titles[1]);
        assertEquals(2.5f, data.speeds[1], 0f);
        state.load(ServerReplyReadersTest.reply(party(true, "ユウ")));
        assertEquals(1, data.hCount);
        assertEquals(1, data.mCount);
        assertEquals("ミナ", data.names[0]);
        state.load(ServerReplyReadersTest.reply(party(false)));
        assertEquals(0, data.hCount);
        assertTrue(data.takeChanged());
        assertFalse(data.takeChanged());
    }

    @Test
    public void friendListRequestsAndNoticesKeepTheirOrder() throws IOException {
        PendingRequests.init();
        PendingRequests friends = PendingRequests.instance;
        friends.load(ServerReplyReadersTest.reply(out -> {
            out.writeShort(1017);
            out.writeByte(0);
            out.writeByte(1);
            out.writeInt(900001);
            ProtocolIo.writeString(out, "ミナ");
            out.writeShort(5);
            out.writeByte(2);
            out.writeByte(0);
            ProtocolIo.writeString(out, "");
            out.writeShort(0);
            out.writeByte(255);
            out.writeByte(255);
        }));
        assertTrue(friends.loaded);
        assertEquals(1, friends.entryCount);
        assertEquals(900001, friends.entryIds[0]);
        assertEquals("ミナ", friends.entryNames[0]);
        assertEquals(5, friends.entryValues[0]);
        friends.addSlot(7, "a");
        friends.addSlot(8, "b");
        friends.addSlot(9, "c");
        friends.removeSlotById(8);
        assertEquals(2, friends.slotCount);
        assertEquals("c", friends.slotNames[1]);
        friends.addLabel("x", 0);
        friends.addLabel("y", 1);
        friends.removeLabel(0);
        assertEquals(1, friends.labelCount);
        assertEquals("y", friends.labelNames[0]);
        assertEquals(1, friends.labelIds[0]);
    }

    /** A 240x320 screen for the classes that read it when they load. */
    static void screen() {
        if (GlEngine.instance.renderer == null) {
            System.setProperty("microedition.platform", "ap");
            GlEngine.instance.renderer = new AbstractEngine() {
                public void setState(HostedElement element) { state = element; }
                public int getPriority() { return 240; }
                public int getDepth() { return 320; }
            };
        }
    }

    @Test
    public void partySlotsPutThePlayerFirstAndTheOthersInIdOrder() {
        screen();
        PartyData saved = PartyData.instance;
        int savedCounter = PlayerActor.counter2;
        try {
            PartyData data = new PartyData();
            PartyData.instance = data;
            PlayerActor.counter2 = 77;
            data.hCount = 4;
            data.kinds[0] = 77;
            data.ids[1] = 3;
            data.ids[2] = 2;
            data.ids[3] = 1;
            PartySlots slots = new PartySlots();
            slots.sortSlots();
            assertEquals(0, slots.slotOrder[0]);
            assertEquals(3, slots.slotOrder[1]);
            assertEquals(2, slots.slotOrder[2]);
            assertEquals(1, slots.slotOrder[3]);
        } finally {
            PartyData.instance = saved;
            PlayerActor.counter2 = savedCounter;
        }
    }

    @Test
    public void chatLogKeepsTheWholeBodyOfLinesWithAndWithoutASender() {
        screen();
        TextBuffer log = new TextBuffer(40, 4);
        log.addLine("hello", 1, "ミナ", 900001);
        log.addLine("welcome", 1, null, 0);
        assertEquals("ミナ", log.getLineText(0));
        assertEquals("hello", log.getLineBody(0));
        assertEquals("", log.getLineText(1));
        assertEquals("welcome", log.getLineBody(1));
    }

    /** A list without a layout (the party menu's) wider than the screen keeps its content width: the width fits the screen, the right inset takes the rest. */
    @Test
    public void listWithoutInsetsFitsTheScreen() {
        screen();
        Group row = new Group();
        row.width = 300;
        SelectList list = new SelectList(new Object[] {row}, null);
        assertEquals(238, list.getWidth());
        assertEquals(0, list.insetLeft);
        assertEquals(-62, list.insetRight);
    }

    /** Rows (the party HUD's, the party menu's) go in at an index up to the count; one past the count is refused rather than leaving an empty row inside the count. */
    @Test
    public void rowsAreInsertedOnlyUpToTheCount() {
        screen();
        Group panel = new Group();
        Group first = new Group();
        panel.insert(first, 0);
        panel.insert(new Group(), 3);
        panel.insert(new Group(), 8);
        assertEquals(1, panel.getChildCount());
        assertEquals(first, panel.getChild(0));

        SelectList list = new SelectList(new Object[] {new Group(), null, null, null}, null);
        list.insertItem(new Group(), 3);
        assertEquals(1, list.getItemCount());
    }
}
