package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import launcher.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DojaSystemAppTest {

    /** The start: the launcher's activity runs DojaSystem.init through on the phone the launcher makes. */
    @Test
    public void launcherActivityInitialisesTheSystem() throws Exception {
        Phone phone = new Phone(Phone.launcherIntent());

        assertSame(phone.activity, DojaSystem.activity);
        assertSame(DojaSystem.instance(), GlEngine.instance);
        assertNotNull(DojaSystem.instance().resourceArchive);
        assertNotNull(DojaSystem.billingService);
    }
}
