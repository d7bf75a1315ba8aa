package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import jp.syvomex.androidsdk.CloudActivity;
import jp.syvomex.androidsdk.CloudActivityD;
import jp.syvomex.androidsdk.CloudReceiver;
import launcher.Phone;
import launcher.PhoneRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.Servers;

@RunWith(PhoneRunner.class)
public class CloudNoticeTest {
    final Application app = RuntimeEnvironment.getApplication();

    void receive(String json) {
        new CloudReceiver().onReceive(app, new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("message", URLEncoder.encode(json, StandardCharsets.UTF_8)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A message that asks behave 2 posts its notification, whose tap opens CloudActivity at the
     * message's page; behave 1 opens CloudActivityD with the message's title and button; a message
     * whose usr filter the phone's apps fail does nothing.
     */
    @Test
    public void messagesPostNotificationsOrOpenTheirScreen() throws Exception {
        Phone.device();
        Servers.add("ad-server.example", new RecordingServer("{}"));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        receive("{\"mesID\":7,\"usr\":[{\"typ\":1,\"app\":\"com.galnenia.celes_alpha\"}],\"behave\":2,\"notif\":{\"ico\":1,\"tick\":\"news\","
                + "\"ttl\":\"Notice\",\"txt\":\"New event\",\"vib\":0,\"alm\":0,\"clk\":{\"typ\":2,\"url\":\"http://android.game.example/news\"}}}");
        Notification posted = shadowOf(notifications).getNotification(7);
        assertEquals("Notice", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("New event", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(CloudActivity.class.getName(), tap.getComponent().getClassName());
        Robolectric.buildActivity(CloudActivity.class, tap).setup();
        assertNull(shadowOf(notifications).getNotification(7));
        assertEquals("http://android.game.example/news", shadowOf(app).getNextStartedActivity().getDataString());

        receive("{\"mesID\":8,\"usr\":[{\"typ\":2,\"app\":\"com.galnenia.celes_alpha\"}],\"behave\":2,\"notif\":{\"ico\":1,\"tick\":\"x\","
                + "\"ttl\":\"Hidden\",\"txt\":\"x\",\"vib\":0,\"alm\":0}}");
        assertNull(shadowOf(notifications).getNotification(8));

        receive("{\"mesID\":9,\"behave\":1,\"POP_UP\":{\"frm\":[{\"typ\":1,\"ttl\":\"Event\"},{\"typ\":2,\"mes\":\"Double EXP\"},"
                + "{\"typ\":8,\"lab\":\"Open\",\"evt\":2,\"url\":\"http://android.game.example/event\"}]}}");
        Intent popUp = shadowOf(app).getNextStartedActivity();
        assertEquals(CloudActivityD.class.getName(), popUp.getComponent().getClassName());
        assertEquals(9, popUp.getIntExtra("MESSAGE_ID", 0));
        CloudActivityD screen = Robolectric.buildActivity(CloudActivityD.class, popUp).setup().get();
        assertEquals("Event", screen.getTitle().toString());
        Button open = Phone.views(screen.getWindow().getDecorView(), Button.class).get(0);
        assertEquals("Open", open.getText().toString());
        open.performClick();
        assertEquals("http://android.game.example/event", shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(screen.isFinishing());
    }

    /** A registration id is reported to the ad server. */
    @Test
    public void registrationIdIsReported() throws Exception {
        Phone.device();
        RecordingServer ads = new RecordingServer("{}");
        Servers.add("ad-server.example", ads);
        new CloudReceiver().onReceive(app, new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-42"));
        InstallReferrerTest.waitFor(ads.queries, 1);
        assertTrue(ads.queries.toString(), ads.queries.get(0).startsWith("k1=registration_id&p1=reg-42&") && ads.queries.get(0).contains("x1=SendRegistId"));
    }
}
