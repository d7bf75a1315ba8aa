/*
 * Per-frame update callback plus release hook shared by scenes.
 */
package unnamed;

public interface Scene {

	void update(GameEngine engine);

	void dispose();
}
