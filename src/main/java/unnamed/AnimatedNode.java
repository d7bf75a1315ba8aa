/*
 * A scene node carrying layer, depth, scale and state fields; update runs the inherited animation,
 * then sets effectiveScale to scale times alpha, e.g. scale 2 at alpha 0.5 gives 1.
 */
package unnamed;

public class AnimatedNode extends ColorAnimation {
	AnimatedNode parent;
	AnimatedNode child;

	int layer;
	int depth;
	float scale=1;
	public float effectiveScale=1;
	boolean visible;
	boolean enabled;
	boolean dirty;

	int count;

	@Override
	int update(Matrix4 mat,int t, float alpha)
	{
		super.update(mat, t, alpha);
		effectiveScale=this.scale*alpha;
		return (0);
	}
}
