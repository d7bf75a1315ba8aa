/*
 * Plain field holder for a key's time, value, weight, interpolation and flags.
 */
package unnamed;

public class KeyFrame extends Component2
{
	float time;
	float value;
	int flags3;
	int count;
	float weight;
	int interpolation;
}
