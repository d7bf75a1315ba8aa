package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/** The crafting rules the core production and enhance jobs rest on, read from the project's data as the client reads it. */
public class CraftRulesTest {

    static MemoryFileSystem files(String... paths) throws Exception {
        MemoryFileSystem fs = new MemoryFileSystem();
        for (String p : paths) {
            fs.add(p, Files.readAllBytes(Paths.get("src/main/work_res", p)));
        }
        return fs;
    }

    static ItemStack stack(ItemType t, int tier, int level) {
        t.tier = tier;
        ItemStack s = new ItemStack(t);
        s.upgradeLevel = level;
        return s;
    }

    /** node.csv: rows of other jobs left out, materials and both costs by column (費用B narrowed to a byte), prerequisites by core id; the map's cells name node indexes, empty ones -1. */
    @Test
    public void coreNodesAndTheirMaterialsAndCosts() throws Exception {
        MemoryFileSystem fs = files("item/core/1_map.csv");
        byte[] nodes = Files.readAllBytes(Paths.get("src/main/work_res/item/core/node.csv"));
        String extra = "110009,x,1,0,2,300,7,x,300001,2,300002,4,0,0,0,0,0,0,,110002,0,0,0,0,9,0,0,0,0,0,0,0,0,0,0\n"
                + "110010,y,2,0,0,1,1,y,300001,1,0,0,0,0,0,0,0,0,,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0\n";
        fs.add("item/core/node.csv", (new String(nodes, "UTF-8") + extra).getBytes("UTF-8"));
        CoreSeisanSystem sys = new CoreSeisanSystem(fs, 1);
        assertEquals(3, sys.nodeCount);
        assertArrayEquals(new int[] {110002, 110003, 110009}, java.util.Arrays.copyOf(sys.coreIds, 3));
        assertArrayEquals(new int[] {300002}, sys.partIds[0]);
        assertArrayEquals(new int[] {1}, sys.partCounts[0]);
        assertEquals(1, sys.costB[0]);
        assertEquals(2, sys.costA[0]);
        assertEquals(1000, sys.costA[1]);
        assertArrayEquals(new int[] {300001, 300002}, sys.partIds[2]);
        assertArrayEquals(new int[] {2, 4}, sys.partCounts[2]);
        assertEquals(44, sys.costB[2]); // 300 as a byte
        assertEquals(9, sys.levelReq[2]);
        assertEquals(2, sys.rankReq[2]);
        assertArrayEquals(new int[] {0}, sys.prereqs[2]);
        assertEquals(0, sys.getGridId(0, 0));
        assertEquals(-1, sys.getGridId(1, 0));
        assertEquals(1, sys.getGridId(2, 0));
    }

    /** The enhance's money: (rank * 5 + 10) * (core power + item tier) * 100 * (level + 1) / 10, the core power by its tier. */
    @Test
    public void enhanceCost() {
        ItemStack sword = stack(new EquipInfo(), 1, 0), core = stack(new GlowSlot(), 0, 0);
        assertEquals(110, CoreSynthesis.calcPower(sword, core, 0)); // 10 * 110 * 1 / 10
        sword.upgradeLevel = 1;
        core.item.tier = 3;
        assertEquals(800, CoreSynthesis.calcPower(sword, core, 2)); // 20 * 200 * 2 / 10
        sword.item.tier = 0;
        core.item.tier = 2;
        assertEquals(180, CoreSynthesis.calcPower(sword, core, 1)); // 15 * 60 * 2 / 10, 0.6f * 100 taken as 60
    }

    /** game.ini's BuildupProbability tables as GameApp hands them to CoreSynthesis: weapons (kind 0) by the weapon rows, the row by rank, the column by the item's level. */
    @Test
    public void enhanceRatesFromGameIni() throws Exception {
        PropertyMap ini = new PropertyMap(files("game/game.ini"), "game/game.ini");
        String[] r = {"A", "B", "C"};
        float[][] weapon = new float[3][], guard = new float[3][];
        for (int i = 0; i < 3; i++) {
            weapon[i] = ini.getFloatArray("BuildupProbabilityWeapon" + r[i]);
            guard[i] = ini.getFloatArray("BuildupProbabilityGuard" + r[i]);
        }
        new CoreSynthesis(weapon, guard);
        EquipInfo sword = new EquipInfo(), hat = new EquipInfo();
        hat.kind = 2;
        ItemStack core = stack(new GlowSlot(), 0, 0);
        assertEquals(100f, CoreSynthesis.successRate(stack(sword, 1, 0), core, 0, null), 0);
        assertEquals(70f, CoreSynthesis.successRate(stack(sword, 1, 2), core, 1, null), 0);
        assertEquals(1f, CoreSynthesis.successRate(stack(sword, 1, 9), core, 2, null), 0);
        assertEquals(5f, CoreSynthesis.successRate(stack(hat, 1, 8), core, 2, null), 0);
        assertEquals(10, weapon[0].length);
    }
}
