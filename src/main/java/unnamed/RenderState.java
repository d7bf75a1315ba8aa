/*
 * Stub whose setters do nothing and whose getters return false or 0.
 */
package unnamed;

public class RenderState {
	public void setLevel(int level) {
	}

	public void setRange(int start, int end) {
	}

	public void setEnabled(boolean enable) {
	}

	public boolean isEnabled() {
		return false;
	}

	public int getLevel() {
		return 0;
	}

	public void setVisible(boolean visible) {
	}

	public int getCount() {
		return 0;
	}
}
