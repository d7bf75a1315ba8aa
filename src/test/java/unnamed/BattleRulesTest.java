package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;

/** The battle rules the client computes itself: hit chance, damage and weakness bits (EventScriptRunner), level thresholds and allocation points (LevelStatus). */
public class BattleRulesTest {

    private static Object call(EventScriptRunner r, String name, Class<?>[] types, Object... args) throws Exception {
        Method m = EventScriptRunner.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(r, args);
    }

    /** computeHitChance: (hit + power) * 170 / (that + evasion), at most 95, at least 5 (40 for a monster). */
    @Test
    public void hitChanceScalesWithEvasionBetweenItsBounds() throws Exception {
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
    public void physicalDamageAndTheWeaknessBit() throws Exception {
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
