/*
 * Composite Parameter holding Models in a Vector. The value setters forward only to items that are
 * Parameters. onReset and onStep reach every item. Each pass runs in insertion order.
 */
package unnamed;

import java.util.Vector;

public class ParameterList extends Parameter {
	Vector items;
	
	public int getCount() {
		return items.size();
	}
	
	public ParameterList() {
	    items = new Vector();
		state = new Matrix4();
	}
	
	@Override
	public void setFloat(float value) {
		for (int i = 0; i < items.size(); i++) {
			Model item = (Model) items.elementAt(i);
			if (item instanceof Parameter) {
				((Parameter) item).setFloat(value);
			}
		}
		
	}

	@Override
	public void setInt(int i) {
		for (int idx = 0; idx < items.size(); idx++) {
			Model item = (Model) items.elementAt(idx);
			if (item instanceof Parameter) {
				((Parameter) item).setInt(i);
			}
		}
	}
	
	/**
	 * Set to a new Matrix4 by the constructor; no method here reads it.
	 */
	public Matrix4 state;
	
	/**
	 * Duplicates and null are accepted; a null item would make the next onReset or onStep throw.
	 */
	public void add(Model model) {
		items.addElement(model);
	}

	@Override
	public void setBool(boolean value) {
		for (int i = 0; i < items.size(); i++) {
			Model item = (Model) items.elementAt(i);
			if (item instanceof Parameter) {
				((Parameter) item).setBool(value);
			}
		}
	}
	@Override
	public void onReset() {
		for (int i = 0; i < items.size(); i++) {
			((Model) items.elementAt(i)).onReset();
		}
	}
	@Override
	public void onStep(int integer) {
		for (int i = 0; i < items.size(); i++) {
			((Model) items.elementAt(i)).onStep(integer);
		}
	}

	/**
	 * Vector.get throws ArrayIndexOutOfBoundsException for an index outside 0..getCount()-1.
	 */
	public Model get(int i) {
		return (Model)items.get(i);
	}
}
