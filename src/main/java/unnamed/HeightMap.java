/*
 * Abstract height field in which subclasses supply integer-grid samples through sampleAt, and an
 * infinite value means there is no usable height. Float lookups truncate coordinates onto the
 * grid. clampHeight turns a sample that lies too far above or below the given level, per the
 * MapContext rise and fall limits, into positive or negative infinity. heightAtFiltered smooths an
 * accepted height by inverse-square-distance weighting of the four neighbouring grid samples.
 */
package unnamed;

public abstract class HeightMap
{

	public abstract float sampleAt(int x, float level, int z);

	public float heightAt(float x, float level, float z)
	{
		// The int cast truncates toward zero, so -0.5 and 0.5 both read cell 0.
		return this.sampleAt((int) x, level, (int) z);
	}

	public float heightAtOr(float x, float level, float z, float defaultValue)
	{
		return this.sampleAtOr((int) x, level, (int) z, defaultValue);
	}

	public float sampleAtOr(int x, float level, int z, float defaultValue)
	{
		float value = this.sampleAt(x, level, z);
		return !Float.isInfinite(value) ? value : defaultValue;
	}

	public void tick()
	{
	}

	public float clampHeight(float x, float level, float z, MapContext context)
	{
		float sampled = this.heightAt(x, level, z);
		if (!Float.isInfinite(sampled) && context != null) {
			float delta = sampled - level;
			// For example, with level 10, a sample of 13 and riseLimit 2, delta is 3 and the
			// height becomes positive infinity.
			if (delta > context.riseLimit) {
				sampled = Float.POSITIVE_INFINITY;
			} else if (-delta > context.fallLimit) {
				sampled = Float.NEGATIVE_INFINITY;
			}
		}
		return sampled;
	}

	public float heightAtFiltered(float x, float level, float z, MapContext context)
	{
		float base = this.clampHeight(x, level, z, context);
		if (!Float.isInfinite(base)) {
			// Subtracting half a cell places sample sx at x = sx + 0.5, so the four blended
			// samples surround the point.
			float cx = x - 0.5F;
			float cz = z - 0.5F;
			int x0 = (int) cx;
			int z0 = (int) cz;
			float weightSum = 0.0F;
			float valueSum = 0.0F;

			// Inverse-distance blend of the four surrounding samples
			for (int dx = 0; dx < 2; dx++) {
				int sx = x0 + dx;
				for (int dz = 0; dz < 2; dz++) {
					int sz = z0 + dz;
					float sample = this.sampleAt(sx, level, sz);
					if (!Float.isInfinite(sample)) {
						if (context != null) {
							float delta = sample - base;
							if (!(delta < context.riseLimit) || !(-delta < context.fallLimit)) {
								continue;
							}
						}

						float dxFrac = cx - sx;
						float dzFrac = cz - sz;
						float dist2 = dzFrac * dzFrac + dxFrac * dxFrac;
						// A point sitting on a sample returns that sample directly instead of
						// dividing by a near-zero distance.
						if (dist2 < 1.0E-9F) {
							return sample;
						}

						float weight = 1.0F / dist2;
						weightSum += weight;
						valueSum += sample * weight;
					}
				}
			}

			// If every neighbour was infinite or outside the limits, the clamped point height is
			// kept.
			base = weightSum == 0.0F ? base : valueSum / weightSum;
		}
		return base;
	}

	public HeightMap()
	{
	}

}
