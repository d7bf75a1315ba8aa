package unnamed;

/**
 * A node placed by a matrix, such as a bone: the pose sets its matrix and reads its point back.
 */
public interface Colorable {

	void setMatrix(Matrix4 transform);

	/**
	 * The node's point, run through its matrix if transformed is set.
	 */
	Vector3 getDiffuse(boolean transformed);
}
