/*
 * RenderState subclass that keeps flags and numbers in private fields with no other side effects.
 */
package unnamed;

public class ViewState extends RenderState {
	private boolean enabled;
	private boolean visible;
	private int width,height; 
	
	 /**
	  * The value goes into alpha, while getLevel reads width, which only setRange sets.
	  */
	 @Override
	 public final void setLevel( int maxFps ) {
		 alpha=maxFps;
	 }
    /**
     * loaded is stored as width and total as height, which getLevel and getCount return;
     * setRange(3, 10) makes getLevel 3 and getCount 10.
     */
    @Override
    public void setRange( int loaded, int total ) {
    	width = loaded;
   	 	height = total;
    }
    @Override
    public void setEnabled( boolean b ) {
        enabled = b;
    }
    @Override
    public boolean isEnabled() {
        return enabled;
    }
    @Override
    public int getLevel() { 
       return width;
    }
    @Override
    public void setVisible( boolean b ) {
        visible = b;
    }
    @Override
    public int getCount() {
        return height;
    }
	
	private int alpha;
}
