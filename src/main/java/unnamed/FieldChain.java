/*
 * Implements a ChoiceList that holds a stack of child ChoiceLists in a fixed-size array, with
 * count marking how many are in use. Children are appended with addChild and popped with
 * removeLast, which disposes them. Input always goes to the last child, and it is popped once it
 * reports inactive. When stacked, only the last child is updated; otherwise every child is updated
 * and laid out in steps. The matches methods test the selections made along the whole chain.
 */
package unnamed;

public abstract class FieldChain extends ChoiceList {
	protected ChoiceList[] children;
	protected int count;
	boolean stacked = true;

	public FieldChain(int length) {
		children = new ChoiceList[length];
	}

	/**
	 * Needs count below children.length. The child takes this chain's backKey. The layout happens
	 * only when stacked is false: the third child gets x = 24 and a y equal to the second child's
	 * selectedY().
	 */
	protected void addChild(ChoiceList m) {
		children[count] = m;
		m.backKey = backKey;
		if (!stacked) {
			m.x = count * 12;
			m.y = count == 0 ? 0 : children[count - 1].selectedY();
		}
		count++;
	}

	@Override
	public void update(GameEngine eng) {
		if (stacked) {
			if (count > 0) {
				children[count - 1].update(eng);
			}
		} else {
			for (int i = 0; i < count; i++) {
				children[i].update(eng);
			}
		}
	}

	@Override
	public void handleEvent(GameEngine eng, InputState input) {
		ChoiceList last = children[count - 1];
		last.handleEvent(eng, input);
		if (!last.isActive()) {
			removeLast();
		}
	}

	/**
	 * These return true only when the chain is exactly that deep and each level selects the given
	 * string in order.
	 */
	public boolean matchesTwo(String s, String s2) {
		return count == 2 && children[0].isSelected(s) && children[1].isSelected(s2);
	}
	public boolean matchesThree(String s, String s2, String s3) {
		return count == 3 && children[0].isSelected(s) && children[1].isSelected(s2) && children[2].isSelected(s3);
	}
	public boolean matchesFour(String s, String s2, String s3, String s4) {
		return count == 4 && children[0].isSelected(s) && children[1].isSelected(s2) && children[2].isSelected(s3) && children[3].isSelected(s4);
	}
	public boolean matchesFive(String s, String s2, String s3, String s4, String s5) {
		return count == 5 && children[0].isSelected(s) && children[1].isSelected(s2) && children[2].isSelected(s3) && children[3].isSelected(s4) && children[4].isSelected(s5);
	}

	@Override
	public boolean isSelected(String s) {
		return count == 1 && children[0].isSelected(s);
	}

	public ChoiceList lastChild() {
		return children[count - 1];
	}

	/**
	 * Nulling the slot drops the reference to the disposed child, so the slot is free for the next
	 * addChild.
	 */
	protected void removeLast() {
		count--;
		children[count].dispose();
		children[count] = null;
	}

	@Override
	public boolean isActive() {
		return count > 0;
	}
}
