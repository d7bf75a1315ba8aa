package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import launcher.Phone;
import launcher.PhoneRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import standin.Servers;

@RunWith(PhoneRunner.class)
public class AppCallAppTest {

    /** Started by the appcall link, the boot skips its shop step (the portal's gates) and starts the game. */
    @Test
    public void appCallLinkSkipsTheShopStep() throws Exception {
        RecordingServer gates = new RecordingServer("{}");
        Servers.add("android.gamesite.example", gates);
        Phone phone = new Phone(new Intent(Intent.ACTION_VIEW, Uri.parse("appcall://android.game.example")));
        phone.tap("縦画面", 60000);
        phone.tap(Phone.GOOGLE_ACCOUNT, 60000);
        assertTrue(phone.waitUntil(120000, () -> GameEngine.instance != null));
        assertEquals(0, gates.queries.size());
    }
}
