/*
 * Parameter whose value setters, counter binding, chunk methods and onStep override all have empty
 * bodies, so calls change nothing.
 */
package unnamed;

public class ParameterBinder extends Parameter {

	@Override
	public void setFloat(float f) {
		
	}

	@Override
	public void setInt(int i) {
		
	}
	
	public void bindCounter(Counter counter, int index) {
	  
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
