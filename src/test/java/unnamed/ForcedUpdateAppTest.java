package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import launcher.Phone;
import launcher.PhoneRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class ForcedUpdateAppTest {

    /** A version file newer than the app: the boot says so, downloads the APK and asks the system to install it. */
    @Test
    public void newerVersionDownloadsAndInstallsTheApk() throws Exception {
        Path gates = Files.createTempFile("gates", ".properties");
        Files.writeString(gates, Files.readString(Path.of("stubs/standin/gates.properties")).replace("version_file=", "version_file=2.0.0"));
        System.setProperty("standin.gates", gates.toString());
        Phone phone = new Phone(Phone.launcherIntent());
        phone.tap("縦画面", 60000);
        phone.tap(Phone.GOOGLE_ACCOUNT, 60000);
        assertTrue(phone.tap("OK", 120000));
        assertTrue(phone.waitUntil(20000, () -> !phone.intents.isEmpty()));
        Intent install = phone.intents.get(0);
        File apk = new File(phone.activity.getFilesDir(), "AndroidCelesAlpha.apk");
        assertEquals(Intent.ACTION_VIEW + " " + Uri.fromFile(apk) + " application/vnd.android.package-archive",
                install.getAction() + " " + install.getDataString() + " " + install.getType());
        assertEquals(Files.readString(Path.of("src/main/data/AndroidCelesAlpha.apk")), Files.readString(apk.toPath()));
    }
}
