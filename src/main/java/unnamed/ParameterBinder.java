package unnamed;

/**
 * All setters and binds ignore their input.
 */
public class ParameterBinder extends Parameter {

	@Override
	public void setFloat(float f) {
		
	}

	@Override
	public void setInt(int i) {
		
	}
	
	public void bindCounter(Counter counter, int index) {
	  
	}
	
	public void setCounter(Counter counter, int index) {
		bindCounter(counter, index);
	}
	
	// The pose, time, draw mode and scale calls under their other names.
	public void playSet(Counter counter, int index) {
		bindCounter(counter, index);
	}

	public void bindPair(Counter counter, int index) {
		bindCounter(counter, index);
	}

	public void setProgress(int time) {
		onStep(time);
	}

	public void setState(int mode) {
		setInt(mode);
	}

	public void setSpeedPercent(float percent) {
		setFloat(percent);
	}

	/** Frees what the model holds. */
	public void clear() {
		onReset();
	}

	public void addChunk(Chunk chunk) {
	  
	}

	@Override
	public void setBool(boolean b) {
		
	}
	public void addChunks(Chunk[] chunks) {
	  
	}

	@Override
	public void onStep(int integer) {
	  
	}

}
