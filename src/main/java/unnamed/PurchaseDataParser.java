/*
 * Declares one abstract step that maps a start id, signed data and a signature to an array of
 * strings.
 */
package unnamed;

public abstract class PurchaseDataParser {
    public abstract String[] parseFields(int startId, String signedData, String signature);
}
