/*
 * Base for animatable components: shared index, flags and data fields, and an update that does
 * nothing and returns 0.
 */
package unnamed;

public class Component2
{
	int index;int flags;
	byte[][] data;
	int[] indices;
	/**
	 * Starts as an empty array, so loops over channels run zero times instead of failing on null.
	 */
	AnimationChannel[] channels=new AnimationChannel[0];

	int update(Matrix4 mat, int t, float alpha)
	{
		return 0;
	}
}
