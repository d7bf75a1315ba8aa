/*
 * Unchecked exception with an optional message and no extra state.
 */
package unnamed;

public class RuntimeFault extends RuntimeException {
	
	public RuntimeFault() {
	}

	public RuntimeFault(String message) {
		super(message);
	}

}
