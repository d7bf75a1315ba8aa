package unnamed;

/** The older name of {@link InputState}, the keys and touch input of the current frame. */
public abstract class Input extends InputState {
}
