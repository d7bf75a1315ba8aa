/*
 * Model that accepts float, int and boolean values, implemented by subclasses.
 */
package unnamed;

public abstract class Parameter extends Model {
	
	Parameter() {
	}
	
	public abstract void setFloat(float value);

	public abstract void setInt(int i);

	public abstract void setBool(boolean b);

}
