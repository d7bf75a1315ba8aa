/*
 * Retries stored purchase states on a one-minute cycle. Each run increments a run counter on
 * billingService and replays a stored row through PurchaseStateDatabase.restorePurchases. While
 * rows remain and the counter is below 5, the task reposts itself 60000 ms later on the service's
 * handler. Otherwise the counter is reset to 0, so a later chain starts counting fresh.
 */
package unnamed;

import com.galnenia.ASPurchase.BillingService;

public class BillingRetryTask implements Runnable {
    private final BillingService retryService;
    final BillingService billingService;

    public BillingRetryTask(BillingService service, BillingService retryService) {
        billingService = service;
        this.retryService = retryService;
    }

    @Override
    public void run() {
        BillingService.setRunningCount(billingService, BillingService.getRunningCount(billingService) + 1);
        int pendingCount = PurchaseStateDatabase.restorePurchases(retryService, retryService);
        if (pendingCount > 0) {
            if (BillingService.getRunningCount(billingService) < 5) {
                BillingService.getHandler(billingService).postDelayed(this, 60000);
            } else {
                BillingService.setRunningCount(billingService, 0);
            }
        } else {
            BillingService.setRunningCount(billingService, 0);
        }
    }
}
