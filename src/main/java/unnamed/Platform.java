package unnamed;

public abstract class Platform {
	/**
	 * Holds the latest Platform built, because every constructor overwrites it.
	 */
	static Platform instance;
	
	public final static Platform getInstance() {
		if(instance == null) {
			// Built lazily only when no subclass instance exists yet.
			instance = new DefaultPlatform();
		}
		return instance;
	}
	public Platform() {
	  instance = this;
	}
	public abstract void run2();
	public final void launch() {
		run2();
	}
	
	public final void handleCommand(int cmd, String[] args) {
	  GlEngine.instance.onArguments(cmd, args);
	}
	// The language setting, by its index in LanguageSettings.getLanguages().
	public static int getLanguageIndex() {
		return LanguageSettings.getIndex();
	}
	public static int getLanguage() {
		return LanguageSettings.getIndex();
	}
	public static int getIndex() {
		return LanguageSettings.getIndex();
	}
	public void onPause() {
	  
	}
    public final String[] getNames() {
      // Hands out a copy so callers cannot change the engine's list.
      return (String[])GlEngine.instance.supportedFormats.clone();
    }
    public final void reset() {
      GlEngine.instance.exit();
    }

}
