package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import launcher.Phone;
import launcher.PhoneRunner;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** The start, the boot and the title, in their order, on one phone (PhoneRunner). */
@RunWith(PhoneRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BootAppTest {
    static Phone phone;

    /** The launcher's activity runs DojaSystem.init through on the phone the launcher makes. */
    @Test
    public void a_launcherActivityInitialisesTheSystem() throws Exception {
        phone = new Phone(Phone.launcherIntent());

        assertSame(phone.activity, DojaSystem.activity);
        assertSame(DojaSystem.instance(), GlEngine.instance);
        assertNotNull(DojaSystem.instance().resourceArchive);
        assertNotNull(DojaSystem.billingService);
    }

    /** The boot thread, against the stand-in servers, gets a token and an id and hands on to AppStarter.run2. */
    @Test
    public void b_bootReachesThePlatformLaunch() throws Exception {
        assertTrue(phone.tap("縦画面", 60000));
        assertTrue(phone.tap(Phone.GOOGLE_ACCOUNT, 60000));
        assertTrue(phone.waitUntil(60000, () -> GameEngine.instance instanceof GameApp));

        assertEquals("android_alpha", GameTuusinUtil.mode);
        SharedPreferences pref = phone.activity.getSharedPreferences("pref", 0);
        assertNotNull(pref.getString("token", null));
        assertEquals(System.getProperty("galnenia.id"), pref.getString("galneniaId", null));
    }

    /** GameApp's stages read the project's data through to the title, whose menu takes the phone's keys. */
    @Test
    public void c_titleMenuAnswersKeys() throws Exception {
        assertTrue(phone.waitUntil(120000, () -> Phone.gameState().endsWith("TitleWindow>TitleMenu>BimoButtonMenu#0>ScrollableList")));
        phone.waitFor(2000); // the menu slides in before it takes keys
        phone.key("ENTER"); // closes the first start's text
        assertTrue(Phone.gameState(), phone.waitUntil(5000, () -> Phone.gameState().endsWith("BimoButtonMenu#0")));
        phone.key("DPAD_DOWN");
        assertTrue(Phone.gameState(), phone.waitUntil(5000, () -> Phone.gameState().endsWith("BimoButtonMenu#1")));
    }
}
