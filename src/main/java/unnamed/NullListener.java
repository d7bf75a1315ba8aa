/*
 * Script2 implementation that does nothing: getAttribute returns null, isActive returns false, and
 * the other calls are no-ops.
 */
package unnamed;

public class NullListener implements Script2 {
	@Override
	public String getAttribute(String name) {
		return null;
	}

	@Override
	public void addChild(Node group, boolean isOptional) {
	}

	@Override
	public void update() {
	}

	@Override
	public void start() {
	}

	@Override
	public void stop() {
	}

	@Override
	public boolean isActive() {
		return false;
	}
}
