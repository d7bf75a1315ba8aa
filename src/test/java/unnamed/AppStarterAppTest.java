package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import launcher.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStarterAppTest {

    /** The boot thread, against the stand-in servers, gets a token and an id and hands on to AppStarter.run2. */
    @Test
    public void bootReachesThePlatformLaunch() throws Exception {
        Phone phone = new Phone(Phone.launcherIntent());

        assertTrue(phone.tap("縦画面", 60000));
        assertTrue(phone.tap(Phone.GOOGLE_ACCOUNT, 60000));
        assertTrue(phone.waitUntil(60000, () -> GameEngine.instance instanceof GameApp));

        assertEquals("android_alpha", GameTuusinUtil.mode);

        SharedPreferences pref = phone.activity.getSharedPreferences("pref", 0);
        assertNotNull(pref.getString("token", null));
        assertEquals(System.getProperty("galnenia.id"), pref.getString("galneniaId", null));
    }
}
