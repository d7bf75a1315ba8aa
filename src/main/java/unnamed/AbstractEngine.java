package unnamed;

/**
 * Base for engines that hold one HostedElement; subclasses decide how it is set.
 */
public abstract class AbstractEngine {
	
	 protected AbstractEngine() {}
	
	 protected HostedElement state ;
	 
	 public final HostedElement getState() {
	        return state;
	 }
	
	public abstract void setState( HostedElement state );
	    
    public abstract int getPriority();

    public abstract int getDepth();

    // The same calls under the names CurrentFrame uses: the shown element and the canvas size.
    public final HostedElement getCurrent() {
        return getState();
    }

    public final void setCurrent(HostedElement state) {
        setState(state);
    }

    public final int getScreenWidth() {
        return getPriority();
    }

    public final int getScreenHeight() {
        return getDepth();
    }
	
}
