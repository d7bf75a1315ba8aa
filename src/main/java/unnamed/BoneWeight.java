package unnamed;

/**
 * One bone of a pose, with the weight it was made with.
 */
public class BoneWeight extends Material {
	float weight;

	public BoneWeight(float weight) {
		this.weight = weight;
	}
}
