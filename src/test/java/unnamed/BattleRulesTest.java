package unnamed;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;

/** The growth rules the client computes itself (LevelStatus): level thresholds from tnl.csv, allocation points; hit and damage are in BattleAppTest (an Actor needs the engine). */
public class BattleRulesTest {

    /** status/tnl.csv as GameApp reads it: the third row holds what each level needs to the next; a stat point costs half expForLevel. */
    @Test
    public void levelThresholdsFromTnlAndPointCosts() throws Exception {
        MemoryFileSystem fs = new MemoryFileSystem();
        fs.put("status/tnl.csv", Files.readAllBytes(Paths.get("src/main/work_res/status/tnl.csv")));
        LevelStatus.loadExpTable(fs, "status/tnl.csv", 10);
        LevelStatus ls = new LevelStatus();
        assertEquals(10, ls.expTableAt(1));
        assertEquals(20, ls.expTableAt(2));
        assertEquals(90, ls.expTableAt(9));
        assertEquals("each level gives expForLevel points", 4, LevelStatus.expForLevel(2));
        assertEquals(8, LevelStatus.expForLevel(26));
        assertEquals("raising a stat of 8 to 9 costs half of expForLevel(2)", 2, LevelStatus.expPenalty(8 + 1));
        assertEquals(4, LevelStatus.expPenalty(8 + 26));
    }
}
