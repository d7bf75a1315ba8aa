package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import java.util.Hashtable;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GeneralUtilTest {

    /** AppStarter reads its launch settings ("dbg", "url_set") through parseParams. */
    @Test
    public void launchParamsSplitAtTheFirstEqualsAndTheLastDuplicateWins() {
        Hashtable params = GeneralUtil.parseParams(
                new String[] {"dbg=true", "url_set=a=b", "junk", "dbg=false"});
        assertEquals("false", params.get("dbg"));
        assertEquals("a=b", params.get("url_set"));
        assertFalse(params.containsKey("junk"));
    }

    /** AndroidBootActivity.initEngine finds the resource archive by name. */
    @Test
    public void resourceArchiveIsFoundByName() {
        Context context = RuntimeEnvironment.getApplication();
        assertNotEquals(0, context.getResources().getIdentifier("work_res", "raw", context.getPackageName()));
    }

    /** BattleScene.updateUnitPanel wraps the unit's stat lines at 30 columns. */
    @Test
    public void statLinesWrapAtThirtyColumnsWithoutLosingText() {
        String line = "ATK+5 DEF+3 HIT+2 AVD+1 SPD+4 MAT+6 MDF+2 LUK+1 CRI+3 RES+2";
        assertArrayEquals(new String[] {line.substring(0, 30), line.substring(30)},
                GeneralUtil.wrapText(line, 30));
        String rule = "========================================";
        assertArrayEquals(new String[] {rule.substring(0, 30), rule.substring(30)},
                GeneralUtil.wrapText(rule, 30));
    }

    /** A random pick from an empty choice (a battle's skill or target list) gives 0, as GeneralUtil.someOf does. */
    @Test
    public void randomPickFromNothingGivesZero() {
        assertEquals(0, MiscUtil.randomBelow(0));
    }
}
