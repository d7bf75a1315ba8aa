/*
 * A billing callback that passes its activity and handler to PurchaseObserverBase. Both callbacks
 * are empty, so billing-support reports and purchase results trigger no action here.
 */
package unnamed;

import android.app.Activity;
import android.os.Handler;

import com.galnenia.ASPurchase.Consts.ResponseCode;

/**
 * Billing
 * 
 * <p>
 * BillingServiceに対してのコールバッククラスです。
 */
public class PurchaseObserver extends PurchaseObserverBase {
	/** コンストラクタ */
	public PurchaseObserver(final Activity activity, final Handler handler) {
		super(activity,handler);
	}

	@Override
	public void onBillingSupported(boolean supported) {
	}

	@Override
	public void onPurchaseResult(PurchaseInfo info, ResponseCode r){
		
	}
}
