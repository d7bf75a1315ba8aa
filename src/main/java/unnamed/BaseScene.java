/*
 * Scene base that adds an activity query and input handling; dispose does nothing.
 */
package unnamed;

public abstract class BaseScene implements Scene {

	public abstract boolean isActive();

	public abstract void handleEvent(GameEngine engine, InputState input);

	@Override
	public abstract void update(GameEngine engine);

	@Override
	public void dispose() {
	}
}
