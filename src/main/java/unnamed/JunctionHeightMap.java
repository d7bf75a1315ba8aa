/*
 * Combines two height layers loaded from separate files and, at each grid point, returns the
 * finite layer height closest to the given level.
 */
package unnamed;

public class JunctionHeightMap extends HeightMap
{

	HeightMap2[] layers;

	@Override
	public float sampleAt(int x, float level, int z)
	{
		// The first layer is kept even when infinite; its delta is then infinite, so any finite
		// second-layer height replaces it.
		float best = this.layers[0].sampleAt(x, level, z);
		float bestDelta = Math.abs(level - best);

		for (int index = 1; index < this.layers.length; index++) {
			float candidate = this.layers[index].sampleAt(x, level, z);
			if (!Float.isInfinite(candidate)) {
				float delta = Math.abs(level - candidate);
				if (delta < bestDelta) {
					bestDelta = delta;
					best = candidate;
				}
			}
		}

		return best;
	}

	public JunctionHeightMap(FileSystem fs, String primaryPath, String secondaryPath, float scale, MapContext context)
	{
		this.layers = new HeightMap2[] {
			new HeightMap2(fs, primaryPath, scale),
			new HeightMap2(fs, secondaryPath, scale)
		};
		// Only the second layer receives the context offsets.
		this.layers[1].offsetX = context.offsetX;
		this.layers[1].offsetY = context.offsetY;
	}

}
