package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the field's jobs rest on: the script VM and its file, the map exits and the map table, the options' scratchpad. */
public class FieldRulesTest {

    /** A screen of 240x320 and the platform DojaSystem names, for the classes that read them when they load. */
    @BeforeClass
    public static void screen() {
        System.setProperty("microedition.platform", "ap");
        GlEngine.instance.renderer = new AbstractEngine() {
            public void setState(HostedElement element) { state = element; }
            public int getPriority() { return 240; }
            public int getDepth() { return 320; }
        };
    }

    /** A compiled script ("ZAVA", version 100, name, code, no constants or globals) with one procedure on_npc(int) of frame size 2. */
    static byte[] scriptFile(byte[] code) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0x5A415641);
        out.writeShort(100);
        out.writeUTF("t");
        out.writeShort(code.length);
        out.write(code);
        out.write(new byte[] {0, 0, 0, 0, 0, 1, 'i'});
        out.writeUTF("on_npc");
        out.write(new byte[] {0, 2, 0, 0, 0, (byte) code.length, 1, 'i'}); // frame size, first pc, end pc, parameter types
        return bytes.toByteArray();
    }

    /** Runs on_npc(choice) read from its file; returns the values the script hands to host call 220. */
    static List<Integer> run(byte[] file, int choice) throws Exception {
        MemoryFileSystem fs = new MemoryFileSystem();
        fs.add("t.bin", file);
        fs.add("tMsg", "#001 hello\n".getBytes(StandardCharsets.UTF_8));
        Script script = Script.load(fs, "t.bin");
        assertEquals("hello", script.messages.getText(1));
        List<Integer> given = new ArrayList<>();
        HostBridge host = new HostBridge() {
            public boolean callVolk(Vm vm, int id, int argCount) {
                given.add(vm.peekInt(0));
                return id == 220 && argCount == 1;
            }
            public boolean setProp(Vm vm, Object target, int id) { return false; }
            public boolean getProp(Vm vm, Object target, int id) { return false; }
            public boolean setPropValue(Vm vm, Object target, int id) { return false; }
        };
        Vm vm = new Vm();
        vm.pushInt(choice);
        vm.callWithHost(host, script, "on_npc");
        return given;
    }

    /** if (choice == 0) local = 100 else local = 5; host 220(local), host 220(choice): branches count from after their operand, locals follow the parameters. */
    @Test
    public void scriptBranchesOnTheChoiceAndKeepsItsLocal() throws Exception {
        byte[] code = {
            100, 0, 0, // local_load_i 0 (the parameter)
            4, 0, 0, 0, 0, // immediate_int 0
            50, // eq_i
            8, 0, 11, // if_bool: false -> else
            4, 0, 0, 0, 100, 101, 0, 1, // local = 100
            7, 0, 8, // goto end
            4, 0, 0, 0, 5, 101, 0, 1, // else: local = 5
            100, 0, 1, 17, 0, (byte) 220, 0, 1, // end: host 220(local)
            100, 0, 0, 17, 0, (byte) 220, 0, 1, // host 220(choice)
            (byte) 144 };
        byte[] file = scriptFile(code);
        assertEquals(List.of(100, 0), run(file, 0));
        assertEquals(List.of(5, 1), run(file, 1));
        assertEquals(List.of(5, -1), run(file, -1)); // a cancelled choice takes the else branch
    }

    /** Reading past the script's code is a return: the host is not called again. */
    @Test
    public void scriptEndsAtItsLastByte() throws Exception {
        assertEquals(List.of(7), run(scriptFile(new byte[] {4, 0, 0, 0, 7, 17, 0, (byte) 220, 0, 1}), 0));
    }

    /** Exit rows: the box from corners in either order, the target map and point, the level limit (0 if absent). */
    @Test
    public void mapExitsAreBoxesWithTargets() throws Exception {
        MemoryFileSystem fs = new MemoryFileSystem();
        fs.add("area.csv", ("エリアX1,エリアX2,エリアY1,エリアY2,エリアZ1,エリアZ2,移動先マップ,移動先X,移動先Y,移動先Z,カメラ開始向き,開始向き,LV制限\n"
                + "10,4,-1,1,0,2,2,16,0,17,0,90,\n4,10,-1,1,3,5,1,8,0,9,0,0,99\n").getBytes(StandardCharsets.UTF_8));
        MapArea area = new MapArea(null, "", null, null);
        area.loadAreas(fs, "area.csv");
        assertEquals(2, area.areaCount);
        assertArrayEquals(new int[] {2, 1}, area.targetMaps);
        assertEquals(7f, area.centers[0].getX(), 0f);
        assertEquals(3f, area.halfSizes[0].getX(), 0f);
        assertEquals(0, area.levelLimits[0]);
        assertEquals(99, area.levelLimits[1]);
        assertEquals(17f, area.targetPos[0].getZ(), 0f);
        assertTrue(VectorMath.isWithinBox(new Vector3(5, 0, 1), area.centers[0], area.halfSizes[0]));
        assertFalse(VectorMath.isWithinBox(new Vector3(5, 0, 2.5f), area.centers[0], area.halfSizes[0]));
        assertTrue(VectorMath.isWithinBox(new Vector3(5, 0, 4), area.centers[1], area.halfSizes[1]));
    }

    /** The map table of the built-in data: ids, archives and names by row; an exit's map id finds its archive. */
    @Test
    public void mapTableFindsTheExitsMap() throws Exception {
        MemoryFileSystem fs = new MemoryFileSystem();
        fs.add("map_mas.csv", Files.readAllBytes(Path.of("src/main/work_res/map/map_mas.csv")));
        MapFieldTable table = new MapFieldTable();
        table.load(fs, "map_mas.csv");
        assertEquals(2, table.count);
        assertEquals(1, GeneralUtil.indexOfIntInRange(table.ids, 0, table.count, 2));
        assertEquals("fld_001", table.resources[1]);
        assertEquals(1, table.indexOf("fld_001"));
        assertEquals("bgm/bgm_town", table.bgmPaths[0]);
    }

    /** The options' scratchpad: header 1, version 2, then the settings in their order, one byte each but the HUD flags. */
    @Test
    public void optionsScratchpadLayout() throws Exception {
        UiSettings settings = new UiSettings();
        settings.autoSave = false;
        settings.windowX = 70;
        settings.targetCursor = 0x1234;
        settings.setViewMode(1);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        settings.save(new DataOutputStream(bytes));
        byte[] saved = bytes.toByteArray();
        assertEquals(21, saved.length);
        assertArrayEquals(new byte[] {0, 1, 0, 2, 0, 70, 40}, java.util.Arrays.copyOf(saved, 7));
        assertEquals(0x12, saved[14]);
        assertEquals(0x34, saved[15]);
        assertEquals(1, saved[20]);
    }

    /** A map archive whose first read failed loads on the retry that the "retry?" prompt starts with the same loader. */
    @Test
    public void archiveLoadsOnRetryAfterAFailedRead() throws Exception {
        FileSystem saved = RemoteFileRoot.sharedRoot;
        try {
            MemoryFileSystem fs = new MemoryFileSystem();
            RemoteFileRoot.sharedRoot = fs;
            AsyncFileLoader loader = new AsyncFileLoader();
            loader.startLoad("mapres/fld_001.zip", true);
            loader.await();
            assertTrue(loader.isDone());
            fs.add("mapres/fld_001.zip", new byte[] {1, 2, 3});
            loader.startLoad(loader.path, true);
            assertArrayEquals(new byte[] {1, 2, 3}, loader.getData());
        } finally {
            RemoteFileRoot.sharedRoot = saved;
        }
    }
}
