/*
 * Plain holder for a render mode, an index and enabled, culled and transparent flags.
 */
package unnamed;

public class RenderState2 extends Component2 {
	int id;
	public int mode;
	public int index4;
	boolean enabled;
	boolean culled;
	boolean transparent;
}
