package unnamed;

/**
 * Makes the pose for a figure through the engine.
 */
public class PoseRigFactory {

	public static PoseBase create(ParameterBinder figure) {
		return GlEngine.instance.createWrapper(figure);
	}
}
