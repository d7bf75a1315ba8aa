package unnamed;

import static org.junit.Assert.assertTrue;

import launcher.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TitleSceneAppTest {

    /** GameApp's stages read the project's data through to the title, whose menu takes the phone's keys. */
    @Test
    public void bootShowsTheTitleMenuWhichAnswersKeys() throws Exception {
        Phone phone = new Phone(Phone.launcherIntent());
        phone.tap("縦画面", 60000);
        phone.tap(Phone.GOOGLE_ACCOUNT, 60000);

        assertTrue(phone.waitUntil(120000, () -> Phone.gameState().endsWith("TitleWindow>TitleMenu>BimoButtonMenu#0>ScrollableList")));
        phone.waitFor(2000); // the menu slides in before it takes keys
        phone.key("ENTER"); // closes the first start's text
        assertTrue(Phone.gameState(), phone.waitUntil(5000, () -> Phone.gameState().endsWith("BimoButtonMenu#0")));
        phone.key("DPAD_DOWN");
        assertTrue(Phone.gameState(), phone.waitUntil(5000, () -> Phone.gameState().endsWith("BimoButtonMenu#1")));
    }
}
