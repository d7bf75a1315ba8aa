/*
 * Holds a parsed payment reply: its status code and any order numbers.
 */
package unnamed;

public class PaymentResult {
	public int statusCode=0;
	public String[] orderNos=null;
}
