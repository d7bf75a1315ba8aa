/*
 * Passes trigger() calls from a shared instance to GameEngine.instance.onTrigger().
 */
package unnamed;

public class EngineTrigger {
    public static EngineTrigger instance = new EngineTrigger();

    public void trigger() {
        GameEngine.instance.onTrigger();
    }
}
