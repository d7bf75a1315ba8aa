/*
 * Process-wide platform singleton: every constructor call replaces instance, getInstance lazily
 * creates a DefaultPlatform, and handleCommand, getNames and reset forward to the engine.
 */
package unnamed;

public abstract class Platform {
	static Platform instance;
	
	public final static Platform getInstance() {
		if(instance == null) {
			instance = new DefaultPlatform();
		}
		return instance;
	}
	public Platform() {
	  instance = this;
	}
	public abstract void run2();
	
	public final void handleCommand(int cmd, String[] args) {
	  GlEngine.instance.onArguments(cmd, args);
	}
	public void onPause() {
	  
	}
    /**
     * Returns a clone, so changes to the returned array do not reach the engine's array.
     */
    public final String[] getNames() {
      return GlEngine.instance.supportedFormats.clone();
    }
    public final void reset() {
      GlEngine.instance.exit();
    }

}
