package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import jp.syvomex.androidsdk.SdkReceiver;
import launcher.Phone;
import launcher.PhoneRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import standin.Servers;

@RunWith(PhoneRunner.class)
public class InstallReferrerTest {

    /** The system's broadcast: each receiver of the manifest that takes the intent gets it. */
    static void broadcast(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            Class.forName(receiver.activityInfo.name).asSubclass(BroadcastReceiver.class).getDeclaredConstructor().newInstance().onReceive(app, intent);
        }
    }

    static void waitFor(List<String> queries, int count) throws InterruptedException {
        for (int i = 0; i < 200 && queries.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * An install referrer is counted once (norvolia.jp, then adcRequest.log), and the SDK reports the
     * install to the ad server, whose new user id is stored (usri.txt); a referrer broadcast without
     * the referrer crashes the counter's receiver, as on a phone.
     */
    @Test
    public void referrerIsCountedOnceAndTheSdkStoresItsUserId() throws Exception {
        Phone.device();
        RecordingServer counter = new RecordingServer("ok");
        RecordingServer ads = new RecordingServer("{\"SAVE_UID\":\"u42\"}");
        Servers.add("norvolia.jp", counter);
        Servers.add("ad-server.example", ads);
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "s123$m45$adv7");
        broadcast(referrer);
        waitFor(ads.queries, 1);
        assertEquals(1, counter.queries.size());
        assertTrue(counter.queries.get(0), counter.queries.get(0).contains("serialized_params=s123%24m45%24adv7"));
        assertTrue(counter.queries.get(0), counter.queries.get(0).contains("site_id=1"));
        assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath("adcRequest.log").exists());
        assertEquals("u42", Files.readString(new File(Environment.getExternalStorageDirectory(), "usri.txt").toPath()));

        broadcast(referrer);
        waitFor(ads.queries, 2);
        assertEquals(1, counter.queries.size());
        assertTrue(ads.queries.get(1), ads.queries.get(1).contains("f1=u42"));

        Exception crash = null;
        try {
            broadcast(new Intent("com.android.vending.INSTALL_REFERRER"));
        } catch (NullPointerException e) {
            crash = e;
        }
        assertTrue(crash != null);
    }

    /** The SDK splits the referrer session$medium$advertiser: the session tells the report's kind. */
    @Test
    public void referrerSplitTellsTheReportKind() throws Exception {
        Phone.device();
        RecordingServer ads = new RecordingServer("{}");
        Servers.add("ad-server.example", ads);
        String[][] cases = {
                { "update$m1$adv1", "k1=mid&p1=m1 a1=adv1 x1=VersionUp" },
                { "$m1$adv1", "k1=mid&p1=m1 a1=adv1 x1=AppInstall" },
                { "s9%24%24adv1", "k1=session_id&p1=s9 a1=adv1 x1=WebInstall" },
                { "s9$m1", null },
        };
        for (String[] each : cases) {
            int before = ads.queries.size();
            new SdkReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", each[0]));
            waitFor(ads.queries, before + 1);
            if (each[1] == null) {
                assertEquals(each[0], before, ads.queries.size());
            } else {
                for (String part : each[1].split(" ")) {
                    assertTrue(each[0] + " " + ads.queries, ("&" + ads.queries.get(before)).contains("&" + part + "&"));
                }
            }
        }
    }
}
