/*
 * Tweens camera values and writes them into the current Camera2. The constructor copies the
 * camera's eye, at, pitch, yaw, distance and fov into pos, result and four value slots, then
 * applies them. advance moves three kinds of linear tween by a time step: pos, a second point held
 * in outPos, and each slot. apply writes pos and the slots to the camera, adding a wobble while
 * wobbleLeft is positive. startPosTween, startScaleTween and startSlot begin tweens, and reset
 * cancels them.
 */
package unnamed;

public class PathMover 
{
	/**
	 * Tween of pos from fromPos to toPos; a duration of 0 means inactive.
	 */
	int inDuration;
	int inElapsed;
	/**
	 * Tween of outPos from fromScale to toScale, active while outDuration is positive.
	 */
	int outDuration;
	int outElapsed;
	int wobbleLeft;
	float wobbleAmp;
	float wobbleSpeed;
	Vector3 pos;
	Vector3 fromPos;
	Vector3 toPos;
	Vector3 fromScale;
	Vector3 toScale;
	/**
	 * Per-slot tween state for slots 0 to 3: start value, total change, duration and time so far.
	 */
	float[] startValues;
	float[] deltas;
	int[] durations;
	int[] elapsed;
	private Vector3 result;
	private Vector3 tmpA;
	private Vector3 tmpB;
	private Vector3 outPos;
	private Camera2 settings;
	float valA;
	float valB;
	float valC;
	float valD;
	
	public PathMover()
    {
		pos = new Vector3();
        fromPos = new Vector3();
        toPos = new Vector3();
        fromScale = new Vector3();
        toScale = new Vector3();
        startValues = new float[4];
        deltas = new float[4];
        durations = new int[4];
        elapsed = new int[4];
        result = new Vector3();
        tmpA = new Vector3();
        tmpB = new Vector3();
        outPos = new Vector3();
        settings = Camera2.current;
        settings.followTargetEnabled = false;
        settings.hasFlag = true;
        pos.copyFrom(settings.eye);
        result.copyFrom(settings.at);
        valA = settings.pitch;
        valB = settings.yaw;
        valC = settings.distance;
        valD = settings.fov;
        apply();
    }
	
	private void setSlot(int i, float f)
    {
        switch(i)
        {
        case 0:
        	valA = f;
        	break;

        case 1:
        	valB = f;
        	break;

        case 2:
        	valC = f;
        	break;

        case 3:
        	valD = f;
        	break;
        }
    }

    private float getSlot(int i)
    {
        float f;
        switch (i)
        {
        default:
        	f = -1F;
        	break;

        case 0:
        	f = valA;
        	break;

        case 1:
        	f = valB;
        	break;

        case 2:
        	f = valC;
        	break;

        case 3:
        	f = valD;
        	break;
        }
        return f; 
    }
    
    public void apply()
    {
    	settings.up.copyFrom(pos);
        settings.maxDistance = valA;
        settings.minDistance = valB;
        settings.zoom = valC;
        MapContext.current.fov = valD;
        if(wobbleLeft > 0)
        {
        	// the wobble direction flips every 100 time units
        	float f = 1.0F;
            // For example, 250 / 100 is 2, which is even, so f is -1; at 150 it is 1, so f stays
            // 1.
            if(wobbleLeft / 100 % 2 == 0)
            {
            	f = -1F;
            }
            float f1 = MathUtil.sin(valA + 90F);
            settings.up.setX(pos.getX() + f1 * wobbleAmp * f);
            float f2 = MathUtil.cos(valA + 90F);
            settings.up.setZ(pos.getZ() + f2 * wobbleAmp * f);
            settings.up.setY(pos.getY() + wobbleSpeed * f);
            wobbleLeft -= GameEngine.frameInterval;
        }
        settings.autoFit = false;
        settings.reset();
        settings.saveState();
        // result now refers to the camera's at vector itself rather than a copy, so getPosition
        // works on that shared object.
        result = settings.at;
    }
    
    /**
     * i is the elapsed time step. advance only updates fields, so the camera changes when apply
     * runs next.
     */
    public void advance(int i)
    {
        if(inDuration > 0)
        {
        	inElapsed += i;
            if(inElapsed > inDuration)
            {
            	inElapsed = inDuration;
            }
            // Linear blend clamped at the end: going from x 0 to 10 over 200, with 50 elapsed,
            // gives 2.5.
            float f = fromPos.getX() + (toPos.getX() - fromPos.getX()) * inElapsed / inDuration;
            float f1 = fromPos.getY() + (toPos.getY() - fromPos.getY()) * inElapsed / inDuration;
            float f2 = fromPos.getZ() + (toPos.getZ() - fromPos.getZ()) * inElapsed / inDuration;
            pos.set(f, f1, f2);
        }
        if(outDuration > 0)
        {
        	outElapsed += i;
            if(outElapsed > outDuration)
            {
            	outElapsed = outDuration;
            }
            float f3 = fromScale.getX() + (toScale.getX() - fromScale.getX()) * outElapsed / outDuration;
            float f4 = fromScale.getY() + (toScale.getY() - fromScale.getY()) * outElapsed / outDuration;
            float f5 = fromScale.getZ() + (toScale.getZ() - fromScale.getZ()) * outElapsed / outDuration;
            outPos.set(f3, f4, f5);
        }
        // With both point tweens active, setPath derives the slots from outPos and pos, and the
        // slot tweens do not advance this step.
        if(inDuration > 0 && outDuration > 0)
        {
        	setPath(outPos, pos);
        } 
        else
        {
        	if(outDuration > 0)
            {
        		// On its own, the outPos tween moves pos by the gap between outPos and
        		// getPosition().
        		setTarget(outPos);
            }
            for(int j = 0; j < durations.length; j++)
            {
                if(durations[j] > 0)
                {
                	elapsed[j] += i;
                    if(elapsed[j] > durations[j])
                    {
                    	elapsed[j] = durations[j];
                    }
                    // deltas hold a change, not a target: start 30, change 15, duration 300 and
                    // 100 elapsed give 35.
                    setSlot(j, startValues[j] + deltas[j] * elapsed[j] / durations[j]);
                    if(elapsed[j] >= durations[j])
                    {
                    	durations[j] = 0;
                    }
                }
            }
        }
        // Finished point tweens are switched off here, after their last value has been set.
        if(inElapsed >= inDuration)
        {
        	inDuration = 0;
        }
        if(outElapsed >= outDuration)
        {
        	outDuration = 0;
        }
    }
    
    public void startSlot(int i, float f, int j)
    {
    	// i must be 0 to 3 or the array store throws; f is added to the slot's current value over
    	// j time units.
    	startValues[i] = getSlot(i);
        deltas[i] = f;
        durations[i] = j;
        elapsed[i] = 0;
    }
    
    public void setTarget(Vector3 target)
    {
    	// The copies keep both points fixed before pos moves, since getPosition returns the shared
    	// result object.
    	tmpA.copyFrom(target);
        tmpB.copyFrom(getPosition());
        pos.add(tmpA.getX() - tmpB.getX(), tmpA.getY() - tmpB.getY(), tmpA.getZ() - tmpB.getZ());
    }
    
    public void startPosTween(Vector3 target, int i)
    {
    	fromPos.copyFrom(pos);
        toPos.copyFrom(target);
        inDuration = i;
        inElapsed = 0;
    }

    public void setPath(Vector3 origin, Vector3 position)
    {
        pos.copyFrom(position);
        valC = VectorMath.distance(origin, pos);
        valA = VectorMath.pitchAngleOr(origin, pos, valA);
        valB = VectorMath.horizontalAngleOr(origin, pos, valB);
    }

    public Vector3 getPosition()
    {
        VectorMath.transformPoint(result, pos, valB, valA, valC);
        return result;
    }

    public void startScaleTween(Vector3 target, int i)
    {
        // The start is the point that getPosition derives, not pos.
        fromScale.copyFrom(getPosition());
        toScale.copyFrom(target);
        outDuration = i;
        outElapsed = 0;
    }

    public void reset()
    {
        // Cancels every tween but keeps the current values and any wobble still running.
        outDuration = 0;
        inDuration = 0;
        for(int i = 0; i < durations.length; i++)
        {
        	durations[i] = 0;
        }
    }
}
