package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import org.junit.Test;

/** The parsers GameApp's startup stages read their data files with (src/main/work_res, the netres archives). */
public class GameDataParsersTest {

    private static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** job/job.csv is read both ways (BattleConfig by name, JobData by position); eff/*_master.csv has a defaults row. */
    @Test
    public void csvCellsByNameByPositionAndFromTheDefaultsRow() throws IOException {
        CsvReader csv = new CsvReader(utf8("ID,名前,時間\r\n,,100\n1,\"斬,撃\",\n2,火,30\n"), "t.csv", 1);
        csv.readDefaults();
        assertEquals("rows after the header, the defaults row included", 3, csv.rowCount);
        csv.nextRow();
        assertEquals(1, csv.getInt("ID"));
        assertEquals("a quoted comma stays in its cell", "斬,撃", csv.getText("名前"));
        assertEquals("an empty cell takes the defaults row's value", 100, csv.getIntOr("時間", -1));
        assertEquals(100, csv.getIntField(2));
        assertThrows("a column the header lacks", IOException.class, () -> csv.getText("職業名"));
        csv.nextRow();
        assertEquals("火", csv.getField(1));
        assertEquals(30, csv.getIntField(2));
        assertEquals(false, csv.nextRow());
    }

    /** eff/*_master.csv: a float cell left empty in both the row and the defaults row takes the caller's value, as an int cell does. */
    @Test
    public void emptyFloatCellWithAnEmptyDefaultTakesTheFallback() throws IOException {
        CsvReader csv = new CsvReader(utf8("名前,時間,高さオフセット,横スケール\n,,,\nfire,,,2.5\n"), "t.csv", 1);
        csv.readDefaults();
        csv.nextRow();
        assertEquals(-1, csv.getIntOr("時間", -1));
        assertEquals(0.0f, csv.getFloat("高さオフセット", 0.0f), 0);
        assertEquals(2.5f, csv.getFloat("横スケール", 1.0f), 0);
    }

    /** map/map_mas.csv: two header rows joined as top.sub, a blank top cell carrying the one before it. */
    @Test
    public void twoHeaderRowsJoinAsTopDotSub() throws IOException {
        CsvReader csv = new CsvReader(utf8("マップ,リソース,,管理番号,\nＩＤ,ＩＤ,ＢＧＭ,マップ名称,\n1,twn_001,bgm_town,町,\n"), "map_mas.csv", 2);
        assertArrayEquals(new String[] {"マップ.ＩＤ", "リソース.ＩＤ", "リソース.ＢＧＭ", "管理番号.マップ名称", ""}, csv.headers);
        assertEquals(1, csv.rowCount);
        csv.nextRow();
        assertEquals("bgm_town", csv.getText("リソース.ＢＧＭ"));
    }

    /** _sys/anim.ini (IniParser, which MotionTable reads) and game/game.ini (PropertyMap). */
    @Test
    public void iniSectionsAndKeyValueLines() throws IOException {
        MemoryFileSystem fs = new MemoryFileSystem();
        fs.put("_sys/anim.ini", utf8("[SystemAnimName]\nstand = \"stand\" ; cut\nwalk=walk # cut\natack=attack\nempty=\n"));
        fs.put("game/game.ini", utf8("# comment=1\nkyouka_campaign_mode=0\nBuildupProbabilityWeaponA=100, 90 ,80 # %\n"));
        IniParser ini = new IniParser(fs, "_sys/anim.ini");
        assertEquals("stand", ini.getValue("SystemAnimName", "stand"));
        assertEquals("walk", ini.getValue("SystemAnimName", "walk"));
        assertThrows("an empty value is dropped", RuntimeException.class, () -> ini.getValue("SystemAnimName", "empty"));
        assertThrows(RuntimeException.class, () -> ini.getValue("Other", "stand"));
        assertEquals("attack", new MotionTable(fs).stateNames[3]);

        PropertyMap game = new PropertyMap(fs, "game/game.ini");
        assertNull("a key inside a comment is not read", game.getRaw("# comment"));
        assertEquals(false, game.getBoolValue("kyouka_campaign_mode"));
        assertArrayEquals(new float[] {100, 90, 80}, game.getFloatArray("BuildupProbabilityWeaponA"), 0);
        assertEquals(99, game.getIntOr("lv_cap", 99));
    }

    private static void shortString(DataOutputStream out, String text) throws IOException {
        byte[] bytes = utf8(text);
        out.writeShort(bytes.length);
        out.write(bytes);
    }

    /** waza/sys_skill_data.bin: a 12-byte header, an int count, the records, nothing after; sys_skill_effect.bin's records patch them. */
    @Test
    public void wazaRecordsInTheirStreamLayout() throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(data);
        out.write(new byte[12]);
        out.writeInt(1);
        out.writeInt(11); // id
        shortString(out, "ファイア");
        out.write(new byte[] {2, 0, 0, 0}); // type, two unused bytes, category
        out.writeShort(0x02); // flags
        out.writeByte(3); // rank
        out.writeInt(0); out.writeInt(0); out.writeInt(0); out.writeInt(1 << 2); // job mask, four shorts' worth
        out.writeInt(11); // pattern
        out.writeShort(5); // cost
        out.write(new byte[] {0, 1}); // fixed damage, element
        out.writeInt(9999); out.writeInt(0); out.writeInt(12); // scale x, y, power
        out.writeByte(0); // priority
        shortString(out, "ふぁいあ");
        out.write(new byte[8]); // four absent byte blocks
        ByteArrayOutputStream effect = new ByteArrayOutputStream();
        out = new DataOutputStream(effect);
        out.writeInt(11); out.writeInt(7); out.writeByte(0); out.writeInt(0); // pattern, cooldown, unused, delay
        shortString(out, "");
        out.writeInt(0);
        shortString(out, "");
        out.write(new byte[] {0, 0}); out.writeInt(0); out.writeByte(0); // flags, variant, shake, shake count
        shortString(out, "attack");
        out.writeInt(0); out.writeInt(3); out.writeInt(0); out.writeInt(0); out.writeByte(4); // cast fx, range, hit fx, offset, target mode

        MemoryFileSystem fs = new MemoryFileSystem();
        fs.put("_sys/anim.ini", utf8("[SystemAnimName]\nstand=stand\nwalk=walk\natack=attack\n"));
        fs.put("waza/d.bin", data.toByteArray());
        MotionTable.instance = new MotionTable(fs);
        FxUtil.instance = new FxUtil();
        SkillList list = new SkillList();
        list.loadBinary(fs, "waza/d.bin");
        assertEquals(1, list.size);
        Waza fire = list.skills[0];
        assertEquals(11, fire.id);
        assertEquals("ファイア", fire.name);
        assertEquals(2, fire.getBits());
        assertEquals(3, fire.rank);
        assertEquals("job 2's bit", 1L << 2, fire.uid);
        assertEquals(5, fire.cost);
        assertEquals(12, fire.power);
        assertEquals("ふぁいあ", fire.reading);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(effect.toByteArray()));
        Waza.readExtra(fire, in);
        assertEquals(7, fire.cooldown);
        assertEquals(3, MotionTable.instance.stateIndexOf(fire.effectName));
        assertEquals(4, fire.targetMode);
        assertEquals("the effect record ends with the target mode", -1, in.read());

        fs.put("waza/d.bin", Arrays.copyOf(data.toByteArray(), data.size() + 1));
        assertThrows("a byte after the last record", EOFException.class, () -> new SkillList().loadBinary(fs, "waza/d.bin"));
    }

    /** pc/parts/*.mbac hold solid (coloured, no UV) faces: merging two keeps the first part's solid layout and its 32-bit extra value, as a single part keeps its own. */
    @Test
    public void mergedSolidModelsStaySolid() throws IOException {
        ModelData first = ModelLoader.parse(Files.readAllBytes(Paths.get("src/main/work_res/pc/parts/c_001_001_m.mbac")), "c");
        ModelData second = ModelLoader.parse(Files.readAllBytes(Paths.get("src/main/work_res/pc/parts/d_001_001_m.mbac")), "d");
        assertEquals(true, first.solid);
        ModelData merged = ModelLoader.merge(new ModelData[] {first, second});
        assertEquals(true, merged.solid);
        assertEquals(0x808080, first.extraData);
        assertEquals(first.extraData, merged.extraData);
    }
}
