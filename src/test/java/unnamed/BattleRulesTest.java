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

    /** haiti/battle_layout_S_1.csv (id 1): the monster row "m1" places monsters (BattleCamera.placeUnit), the "boy1" row places the other members (Battle.slots). */
    @Test
    public void layoutPlacesMonstersAndMembersApart() throws Exception {
        SocialRulesTest.screen(); // a 240x320 screen, which the classes read when they load
        Battle saved = Battle.instance;
        MemoryFileSystem fs = new MemoryFileSystem();
        fs.put("haiti/list.txt", Files.readAllBytes(Paths.get("src/main/work_res/haiti/list.txt")));
        fs.put("haiti/battle_layout_S_1.csv", Files.readAllBytes(Paths.get("src/main/work_res/haiti/battle_layout_S_1.csv")));
        BattleHaitiUtil layouts = new BattleHaitiUtil();
        layouts.loadLayouts(fs);
        try {
            Battle battle = new BattleImpl(null);
            layouts.applyById(1);
            assertEquals(1, battle.actionQueue.layoutCount);
            assertEquals(-20f, battle.actionQueue.layoutPositions[0].z, 0f);
            assertEquals(180f, battle.actionQueue.layoutAngles[0], 0f);
            assertEquals(1, battle.slotCount);
            assertEquals(20f, battle.slots[0].z, 0f);
            assertEquals(0f, battle.slotAngles[0], 0f);
        } finally {
            Battle.instance = saved;
        }
    }

    /** Codes 19-21 and 31-33 land on the three-element rows (adjustBonusRow, rowBonus) in reverse from index 2, for percentages as for flat bonuses. */
    @Test
    public void percentBonusesOnTheThreeElementRowsMapLikeFlatOnes() {
        EventScriptRunner saved = EventScriptRunner.instance;
        EventScriptRunner r = new EventScriptRunner();
        EventScriptRunner.instance = r;
        try {
            BattleHelper.applyStatBonus(20, 7, null);
            BattleHelper.applyStatBonusPercent(19, 105, null);
            BattleHelper.applyStatBonusPercent(20, 110, null);
            BattleHelper.applyStatBonusPercent(21, 130, null);
            BattleHelper.applyStatBonusPercent(33, 150, null);
            assertEquals(7, r.adjustBonusRow[0][1]);
            assertEquals(30, r.adjustBonusRow[5][0]);
            assertEquals(10, r.adjustBonusRow[5][1]);
            assertEquals(5, r.adjustBonusRow[5][2]);
            assertEquals(50, r.rowBonus[5][0]);
        } finally {
            EventScriptRunner.instance = saved;
        }
    }
}
