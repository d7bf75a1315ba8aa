/*
 * Samples a keyframed value at a given time. Times before the first key or after the last are
 * clamped to that key. Otherwise the code finds the surrounding pair of keys and either holds the
 * earlier value or blends linearly, component by component. getKeyValue copies one key's
 * components into the caller's array and returns its time, leaving the array untouched for an
 * index out of range.
 */
package unnamed;

public class KeyframeCurve extends Component2
{
	/**
	 * Key times must rise from startIndex to endIndex for the clamping and the search to work.
	 */
	int keyTimes[];
	float[][] values;
	int mode;
	int period;
	int wrapMode;

	int startIndex;
	int endIndex;
	int keyCount;
	int sampleCount;
	int componentCount;

    int getKeyValue(int keyIndex,float[] out)
    {
    	int time=0;
    	if (keyIndex >= 0 && keyIndex < keyCount)
    	{
    		System.arraycopy(values[keyIndex], 0, out, 0, componentCount);
    		time=keyTimes[keyIndex];
    	}
    	return(time);
    }

    void sample(float time, float[] out)
    {
    	int comp=-1;
    	int current=-1;

    	int keyStart=startIndex;
    	int keyEnd=endIndex;
    	// Time is truncated to whole units before the lookup, so fractions of a unit are ignored.
    	int timeI=(int)time;

		// In wrap mode 193 the time is reduced modulo period, which must then be nonzero.
		if (wrapMode == 193) {
			timeI %= period;
		}
        if(timeI<=keyTimes[keyStart])
        {
           getKeyValue(keyStart,out);
        }else if(timeI>=keyTimes[keyEnd])
        {
           getKeyValue(keyEnd,out);
        }else{
	        // find the first key after timeI; comp is the key before it
	        for(int i=keyStart;i<=keyEnd;i++)
	        {
	           if(timeI<keyTimes[i])
	           {
	              current=i;
	              comp=i-1;
                  break;
	           }
	        } 

	        // weight is where timeI falls between the two keys, e.g. keys at 10 and 30 with time
	        // 15 give 0.25; here it always lies in [0, 1).
	        float weight=((float)(timeI-keyTimes[comp])/(float)(keyTimes[current]-keyTimes[comp]));
			// Since weight stays below 1, mode 180 always holds the earlier key's value, giving a
			// step.
			if (mode == 180)
			{
				float[] outCur = new float[componentCount];
				float[] outLast = new float[componentCount];

				getKeyValue(comp, outLast);
				getKeyValue(current, outCur);
				for (int i = 0; i < componentCount; i++)
				{
					out[i] = (weight < 1.0f) ? outLast[i] : outCur[i];
				}
			}else
	           {
				   float[] outCur = new float[componentCount];
				   float[] outLast = new float[componentCount];

			   getKeyValue(comp,outLast);
			   getKeyValue(current,outCur);

	           for(int i=0;i<componentCount;i++)
	           {
	              float valLast=outLast[i];
	              float valCurrent=outCur[i];

	              // Linear blend, e.g. values 2 and 6 at weight 0.25 give 3.
	              out[i]=valLast*(1-weight)+valCurrent*weight;
	           }
           
	        }
        }
    } 
}
