/*
 * Base for view callbacks. Only setState is abstract; the message, event and track hooks do
 * nothing, and getView and the size getters return null or 0 unless overridden.
 */
package unnamed;

public abstract class ViewDelegate {
  
    public Canvas2 getView() { return null; }
  
  public void onMessage(final int msgId, final String script)  {}
  public void onEvent(final String scriptHandleType, final int durationHour, final int customProductID)  {}
  public void onTrack(final String script, final int durationHour, final int kcalPerHourPerKg, final int activeTimeRatio)  {}
    public abstract void setState(HostedElement state);
    
	public  int getWidth() { return 0;} 
    public  int getHeight()  {return 0;}
    public  int getDepth() { return 0;}  	
	
	
}
