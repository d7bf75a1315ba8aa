package unnamed;

/**
 * D4D object type 6: how a submesh is written to the frame (depth test and write, colour and
 * alpha write, blending, alpha threshold and depth offset). Blend modes are 64 alpha, 65 alpha
 * add, 66 modulate, 67 modulate x2 and 68 replace.
 */
public class CompositingMode extends Component2 {
	public boolean depthTest = true;
	public boolean depthWrite = true;
	public boolean colorWrite = true;
	public boolean alphaWrite = true;
	public int blendMode = 68;
	public float alphaThreshold;
	public float depthOffsetFactor;
	public float depthOffsetUnits;
}
