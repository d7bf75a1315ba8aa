package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.galnenia.ASPurchase.BillingService;
import com.galnenia.ASPurchase.Consts.ResponseCode;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingRulesTest {
    final List<Bundle> sent = new ArrayList<>();
    final List<Object> results = new ArrayList<>();
    Bundle answer;

    BillingService billing() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        BillingService.getRequestsById().clear();
        BillingService billing = new BillingService();
        billing.initialize(activity, new Handler(Looper.getMainLooper()), null);
        BillingService.setMarketService(new BillingServiceStub() {
            @Override
            public Bundle sendRequest(Bundle request) {
                sent.add(request);
                return answer;
            }

            @Override
            public android.os.IBinder asBinder() {
                return this;
            }
        });
        PurchaseObservers.register(new PurchaseObserverBase(activity, null) {
            @Override
            public void onPurchaseResult(PurchaseInfo info, ResponseCode code) {
                results.add(info.productId + " " + code);
            }

            @Override
            public void onBillingSupported(boolean supported) {
                results.add(supported);
            }
        });
        return billing;
    }

    static Bundle answer(int code) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", code);
        return answer;
    }

    /** The market's response codes are ordinals; one out of range is read as RESULT_ERROR. */
    @Test
    public void responseCodesAreOrdinals() {
        assertEquals(ResponseCode.RESULT_OK, ResponseCode.fromOrdinal(0));
        assertEquals(ResponseCode.RESULT_USER_CANCELED, ResponseCode.fromOrdinal(1));
        assertEquals(ResponseCode.RESULT_ERROR, ResponseCode.fromOrdinal(6));
        assertEquals(ResponseCode.RESULT_ERROR, ResponseCode.fromOrdinal(7));
        assertEquals(ResponseCode.RESULT_ERROR, ResponseCode.fromOrdinal(-1));
    }

    /** Billing is supported only when the market answers RESULT_OK; every request names its kind, API version 2 and the package. */
    @Test
    public void billingSupportedOnlyOnResultOk() {
        BillingService billing = billing();
        answer = answer(0);
        billing.isBillingSupported();
        answer = answer(3);
        billing.isBillingSupported();
        assertEquals(List.of(true, false), results);
        assertEquals("CHECK_BILLING_SUPPORTED", sent.get(0).getString("BILLING_REQUEST"));
        assertEquals(2, sent.get(0).getInt("API_VERSION"));
        assertEquals("subs", sent.get(0).getString("ITEM_TYPE"));
        assertEquals("com.nortedex.app", sent.get(0).getString("PACKAGE_NAME"));
    }

    /**
     * A purchase the market answers without a purchase screen waits for nothing; one with a screen
     * waits for its request id, and the RESPONSE_CODE the market sends later ends it.
     */
    @Test
    public void purchaseWaitsForItsResponseCodeOnlyWithAPurchaseScreen() {
        BillingService billing = billing();
        answer = answer(1);
        assertTrue(billing.requestPurchase("gold_100", "inapp", ""));
        assertEquals("REQUEST_PURCHASE", sent.get(0).getString("BILLING_REQUEST"));
        assertEquals("gold_100", sent.get(0).getString("ITEM_ID"));
        assertEquals("inapp", sent.get(0).getString("ITEM_TYPE"));
        assertEquals("", sent.get(0).getString("DEVELOPER_PAYLOAD"));
        assertTrue(BillingService.getRequestsById().isEmpty());

        answer = answer(0);
        answer.putParcelable("PURCHASE_INTENT", PendingIntent.getActivity(Robolectric.buildActivity(Activity.class).get(), 0,
                new Intent("com.android.vending.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
        answer.putLong("REQUEST_ID", 5);
        billing.requestPurchase("premium_30d", "subs", "");
        answer.putLong("REQUEST_ID", 6);
        billing.requestPurchase("gold_100", "inapp", "");
        assertEquals(2, BillingService.getRequestsById().size());
        billing.handleCommand(new Intent("com.android.vending.billing.RESPONSE_CODE").putExtra("request_id", 5L).putExtra("response_code", 1), 1);
        billing.handleCommand(new Intent("com.android.vending.billing.RESPONSE_CODE").putExtra("request_id", 6L).putExtra("response_code", 9), 2);
        assertEquals(List.of("premium_30d RESULT_USER_CANCELED", "gold_100 RESULT_ERROR"), results);
        assertFalse(BillingService.getRequestsById().containsKey(5L) || BillingService.getRequestsById().containsKey(6L));
    }
}
