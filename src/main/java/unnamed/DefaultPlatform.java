/*
 * Platform that getInstance creates when none exists; run2 does nothing.
 */
package unnamed;

final class DefaultPlatform extends Platform {
	
	DefaultPlatform() { }
	
	@Override
	public void run2() {
	  
	}

}
