package unnamed;

/**
 * Every setter ignores its argument and every getter returns false or zero, whatever was set
 * before.
 */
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

	// The same calls under the names Settings2 uses.
	public void setLevelAt(int id, int level) {
		setRange(id, level);
	}

	public void setFlag(boolean flag) {
		setVisible(flag);
	}

	public int getMaxLevel() {
		return getCount();
	}
}
