/*
 * Shared base for transformable types: each instance owns one Matrix4, created empty and updated
 * in place by setMatrix.
 */
package unnamed;

/**
 * Base class for transformable types; holds a matrix.
 */
public abstract class BaseTransformable implements Transformable {
  protected static final Vector3 unitX = new Vector3(1f, 0f, 0f);
  protected static final Vector3 unitY = new Vector3(0f, 1f, 0f);
  protected static final Vector3 unitZ = new Vector3(0f, 0f, 1f);
  final Matrix4 matrix;

	BaseTransformable() {
		this.matrix = new Matrix4();
	}

	@Override
	public void setMatrix(Matrix4 transform) {
		this.matrix.set(transform);
	}

}
