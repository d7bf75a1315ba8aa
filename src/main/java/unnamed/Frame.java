/*
 * Plain holder of an int, a float and an object array, with no behavior.
 */
package unnamed;

public class Frame 
{
	int[] ints;
	float[] floats;
	Object[] objects;
}
