/*
 * Mutable settings bag that GlEngine's constructor copies field by field; by default depth is on,
 * logging and debug are off, configSpec is null, and the arrays and path are empty.
 */
package unnamed;

public class EngineConfig{
	 	
      public boolean useDepth        = true;
  public int[] configSpec        = null;
  public boolean logEnabled      = false;
  public boolean debugMode       = false;
  public String[] supportedFormats = new String[0];
  public String basePath         = "";
  public int[] attribs          = new int[0];
}
