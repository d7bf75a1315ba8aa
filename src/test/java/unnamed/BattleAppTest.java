package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import launcher.Phone;
import launcher.PhoneRunner;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** Battle and growth on one phone: a character in the town meets the map's mob, wins over several turns, levels up. */
@RunWith(PhoneRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleAppTest {
    static Phone phone;

    private static void keys(String... steps) throws Exception {
        for (String s : steps) {
            if (s.startsWith("wait:")) {
                phone.waitFor(Long.parseLong(s.substring(5)));
            } else if (s.startsWith("text:")) {
                phone.type(s.substring(5));
            } else {
                phone.key(s);
            }
        }
    }

    private static BattleImpl battle() {
        return BattleImpl.getInstance();
    }

    /** The character job's keys (README): a character made, the town entered on the exchange. */
    @Test
    public void a_aCharacterEntersTheTown() throws Exception {
        phone = new Phone(Phone.launcherIntent());
        phone.tap("縦画面", 60000);
        phone.tap(Phone.GOOGLE_ACCOUNT, 60000);
        assertTrue(phone.waitUntil(120000, () -> Phone.gameState().endsWith("BimoButtonMenu#0>ScrollableList")));
        keys("wait:2000", "ENTER", "wait:1000", "ENTER", "wait:4000", "ENTER", "wait:1000", "ENTER", "wait:3000", "ENTER", "wait:1000",
                "DEL", "DEL", "DEL", "text:ユウ", "ENTER", "wait:1000", "DPAD_DOWN", "DPAD_DOWN", "DPAD_RIGHT", "DPAD_DOWN", "DPAD_RIGHT",
                "wait:1000", "S", "wait:1000", "DPAD_LEFT", "ENTER", "wait:3000", "ENTER", "wait:2000", "ENTER", "wait:2000", "ENTER");
        assertTrue(Phone.gameState(), phone.waitUntil(60000, () -> Phone.gameState().startsWith("scene=FieldScene")));
        assertTrue(phone.waitUntil(30000, () -> FieldScene.current.npcList.findNpc(900000, false) != null));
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
        assertEquals("two attacks of 19 on 30 hit points", 2, turns);
    }

    /** The result screen: 12 experience over tnl.csv's 10 raises level 1 to 2, and command 7 carries the result. */
    @Test
    public void c_theWinRaisesTheLevel() throws Exception {
        assertTrue(phone.waitUntil(30000, () -> battle().state == 6 && battle().battleUi.isOpen()));
        keys("wait:3000", "ENTER", "wait:3000", "ENTER");
        assertTrue(phone.waitUntil(20000, () -> PlayerActor.instance.level2 == 2));
        assertEquals(2, PlayerActor.instance.getMoveSpeed());
    }
}
