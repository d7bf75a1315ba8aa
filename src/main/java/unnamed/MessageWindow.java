package unnamed;

/**
 * The event message window as the event scripts see it. Its state records whether the player's
 * name has been shown in it: a script that reads the player's name for its text marks it
 * (EventScriptRunner, actor property 0).
 */
public class MessageWindow {
    public static MessageWindow instance = new MessageWindow();

    public final State state = new State();

    public static class State {
        public boolean nameShown;
    }
}
