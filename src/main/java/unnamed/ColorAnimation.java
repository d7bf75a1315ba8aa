package unnamed;

public class ColorAnimation extends Component2
{
	public final Vector3 baseColor = new Vector3(0, 0, 0);	
	public final Vector3 maxColor = new Vector3(1, 1, 1);
	
	float blendFactor = Float.NaN;
    
    final Vector3 tint = new Vector3(0, 0, 1);	
    final Matrix4 baseMatrix = new Matrix4();
    final Matrix4 workMatrix = new Matrix4();
    
    public final Matrix4 outputMatrix = new Matrix4();
	
	// Binary search for the key interval holding value; returns the interval index plus the fraction within it (at most 0.99).
	static float findKeyIndex(int[] a, int startIndex, int endIndex, int value)
    {
        int low = startIndex;
        int high = endIndex;
        
        if (value <= a[low])
        	return low;
        if (value >= a[high])
        	return high;
        
        for (; low + 1 <= high;)
        {
            // Midpoint is taken relative to startIndex so the shift works on the offset, not the
            // absolute index.
            int midIndex = (low - startIndex + (high - startIndex) >> 1) + startIndex;
            int value1 = a[midIndex + 1];
            int value2 = a[midIndex];
            
            if (value < value2)
                high = midIndex;
            else if (value < value1)
            {
            	// Example: keys 10 and 20, value 15 gives fraction 0.5, so the result is midIndex
            	// + 0.5.
            	float fraction = (float)(value - value2) / (float)(value1 - value2);
            	// Clamping below 1 keeps the integer part equal to midIndex once the caller
            	// truncates.
            	return (fraction > 0.99f ? 0.99f : fraction) + midIndex;
            }
            else
                low = midIndex + 1;
        }
        
        return endIndex;
    }
	
	static void evaluateCurve(Vector3 pos, AnimationChannel channel, int value)
    {
        // Curve type 193 wraps time by the curve period so the curve repeats.
        if (channel.curve.wrapMode == 193)
            value %= channel.curve.period;
        
        float fIndex = findKeyIndex(channel.curve.keyTimes, channel.curve.startIndex, channel.curve.endIndex, value);
        int index = (int)fIndex;
        // After this, fIndex holds only the fraction; zero means the value sits exactly on a key.
        fIndex -= index;
        
        // Blends linearly between key index and index + 1; a zero fraction reads only key index,
        // so no key past the end is touched.
        if (fIndex > 0)
            pos.set(
            	channel.curve.values[index][0] * (1 - fIndex) + channel.curve.values[index + 1][0] * fIndex,
            	channel.curve.values[index][1] * (1 - fIndex) + channel.curve.values[index + 1][1] * fIndex,
            	channel.curve.values[index][2] * (1 - fIndex) + channel.curve.values[index + 1][2] * fIndex);
        else
        	pos.set(channel.curve.values[index][0], channel.curve.values[index][1], channel.curve.values[index][2]);
    }
	
	@Override
	int update(Matrix4 m, int time, float percentDone)
	{
		// Channels with index2 275 drive baseColor and 270 drive maxColor; any other channel is
		// ignored here.
		for (int i = 0; i < channels.length; i++)
		{
			AnimationChannel ch = channels[i];
			
			if (ch.index2 == 275)
				evaluateCurve(this.baseColor, ch, time);
			else if (ch.index2 == 270)
				evaluateCurve(this.maxColor, ch, time);			
		}

		applyMatrices(m);		
		return 0;
	}
	
	protected void applyMatrices(Matrix4 parentMatrix)
    {
        // A null parent starts the chain from identity.
        if (parentMatrix != null)
        {            
            this.workMatrix.set(parentMatrix);            
        }else
        {
        	this.workMatrix.setIdentity();
        }
        // Order matters: base matrix, then translate by baseColor, optional rotation, then scale
        // by maxColor.
        this.workMatrix.multiply(baseMatrix);        
        this.workMatrix.translate(baseColor);
        // blendFactor starts as NaN, which skips the rotation entirely.
        if (!Float.isNaN(blendFactor))
        {
        	this.workMatrix.rotate(tint, blendFactor);
        }

        this.workMatrix.scale(maxColor);
        this.outputMatrix.set(this.workMatrix);
        // The result is stored transposed, so outputMatrix is the transpose of workMatrix.
        this.outputMatrix.transpose();
    }
}
