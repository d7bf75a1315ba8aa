/*
 * Checked exception thrown by BillingApi when a payment reply is rejected.
 */
package unnamed;

public final class PaymentException extends Exception {
	public PaymentException(){}
	
	public PaymentException(String message){
		super(message);
	}
}
