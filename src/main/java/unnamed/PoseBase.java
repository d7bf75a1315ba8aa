package unnamed;

/**
 * A skeleton pose: bone nodes placed from an action table's frame under a root matrix.
 */
public abstract class PoseBase {

	public abstract int getCount();

	public abstract void setFrame(int frame);

	public abstract void setTarget(Counter target, int targetSlot);

	public abstract void setChild(Colorable child, int index);

	public abstract void setRootMatrix(Matrix4 matrix);

	public abstract Colorable getChild(int index);

}
