/*
 * Abstract PurchaseDataParser subtype that adds no members; ReceiptVerifier extends it.
 */
package unnamed;

public abstract class ReceiptService extends PurchaseDataParser {
}
