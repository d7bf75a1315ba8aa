package unnamed;

/** Progress of the type 10 action: the value the server answered and the step reached since. */
public class ActionProgress {
    public static ActionProgress instance = new ActionProgress();

    public int value;
    public int step;
}
