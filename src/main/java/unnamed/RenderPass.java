/*
 * Contract for nodes that draw one numbered pass with a renderer.
 */
package unnamed;

public interface RenderPass {

    public abstract void render(GameEngine gameengine, Renderer renderer, int i);
}
