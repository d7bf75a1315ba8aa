/*
 * Base type whose subclasses set a protected HostedElement state and report priority and depth,
 * while getState only reads that field.
 */
package unnamed;

public abstract class AbstractEngine {
	
	 protected AbstractEngine() {}
	
	 protected HostedElement state ;
	 
	 public final HostedElement getState() {
	        return state;
	 }
	
	public abstract void setState( HostedElement state );
	    
    public abstract int getPriority();

    public abstract int getDepth();
	
}
