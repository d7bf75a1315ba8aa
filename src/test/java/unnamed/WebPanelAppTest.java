package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.WebView;

import com.galnenia.ASPurchase.BillingService;

import launcher.Phone;
import launcher.PhoneRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;

import standin.MarketBillingService;

@RunWith(PhoneRunner.class)
public class WebPanelAppTest {

    long purchases(Phone phone) {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(phone.activity.getDatabasePath("ASPurchase").getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            return DatabaseUtils.queryNumEntries(db, "purchasestatechanged_tbl");
        }
    }

    Intent last(Phone phone) {
        return phone.intents.get(phone.intents.size() - 1);
    }

    /**
     * The title's second item opens the web panel at the game site's shop page; its links reach the
     * mail app, the browser and the market, and the billing: a purchase the market answers unpaid
     * records nothing, one it answers paid (only this test's call) is registered and confirmed; a
     * purchase link without its type throws; Exit closes the panel and the menu takes keys again.
     */
    @Test
    public void panelLinksReachOtherAppsAndTheBilling() throws Exception {
        Phone phone = new Phone(Phone.launcherIntent());
        phone.tap("縦画面", 60000);
        phone.tap(Phone.GOOGLE_ACCOUNT, 60000);
        assertTrue(phone.waitUntil(120000, () -> Phone.gameState().endsWith("BimoButtonMenu#0>ScrollableList")));
        phone.waitFor(2000);
        phone.key("ENTER"); // closes the first start's text
        assertTrue(Phone.gameState(), phone.waitUntil(5000, () -> Phone.gameState().endsWith("BimoButtonMenu#0")));
        phone.key("DPAD_DOWN");
        phone.key("ENTER");
        assertTrue(phone.waitUntil(10000, () -> phone.shownWebView() != null));
        WebView page = phone.shownWebView();
        assertTrue(page.getUrl(), page.getUrl().startsWith("http://android.game.example/shop.php?act=login&l=shop&a="));
        WebPanel panel = ((WebPanelClient) Shadows.shadowOf(page).getWebViewClient()).panel;

        phone.link("mailto:support@android.game.example");
        assertEquals(Intent.ACTION_SENDTO, last(phone).getAction());
        phone.link("gmoney:gold_100");
        assertTrue(last(phone).getDataString(), last(phone).getDataString().startsWith("http://android.portal.example/shop.php?act=login&l=gmoney&item_id=gold_100&a="));
        phone.link("subscriptioncancel:");
        assertEquals("com.google.android.finsky.VIEW_MY_DOWNLOADS", last(phone).getAction());

        phone.link("asobimopayment://premium_30d:subscription_payment");
        assertEquals("premium_30d subs", panel.productId + " " + panel.paymentType);
        phone.link("asobimopayment://gold_100:inapp");
        assertEquals("gold_100 inapp", panel.productId + " " + panel.paymentType);
        assertThrows(StringIndexOutOfBoundsException.class, () -> phone.link("asobimopayment://gold_100"));
        phone.waitFor(500);
        assertEquals(0, purchases(phone));
        assertTrue(BillingService.getRequestsById().isEmpty());

        MarketBillingService.answerPaid();
        phone.link("asobimopayment://gold_100:inapp");
        assertTrue(phone.waitUntil(10000, () -> BillingService.getRequestsById().values().stream().anyMatch(r -> r instanceof ConfirmNotificationsRequest)));
        assertEquals(0, purchases(phone));

        assertTrue(phone.tap("bt_4_jp", 5000));
        assertNull(phone.shownWebView());
        phone.key("DPAD_UP");
        assertTrue(Phone.gameState(), phone.waitUntil(5000, () -> Phone.gameState().endsWith("BimoButtonMenu#0")));

        // the links carry the session token URL-encoded, so a reserved character stays in its value
        assertTrue(new ServerConfig2().applyServerConfig("7", "t1+2/3=&4"));
        assertTrue(GameConfig.country, GameConfig.country.contains("&s=t1%2B2%2F3%3D%264&d="));
    }
}
