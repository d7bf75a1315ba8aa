package unnamed;

/**
 * A render pass under its other name: the node draws itself in the numbered passes of a frame.
 */
public interface RenderHook extends RenderPass {
}
