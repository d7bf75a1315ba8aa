package unnamed;

public abstract class Material extends BaseTransformable implements Colorable {
	Vector3 diffuse;

	Material() {
		this.diffuse = new Vector3();
	}
	
	/**
	 * Returns a copy of the vector, run through the matrix if transformed is set.
	 */
	@Override
	public Vector3 getDiffuse(boolean transformed) {
		// Both branches return a new vector, so callers never get the stored diffuse.
		if(transformed) {
			Vector3 position = new Vector3();
			super.matrix.transform(diffuse, position);
			return position;
		}

		return new Vector3(diffuse);
	}
	
}
