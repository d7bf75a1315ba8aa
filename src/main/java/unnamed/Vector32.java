/*
 * Component holding a type and x, y, z floats.
 */
package unnamed;

public class Vector32 extends Component2 {
	int type;
    float x, y, z;
}
