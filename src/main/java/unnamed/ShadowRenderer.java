package unnamed;

// Draws a pulsing shadow model under an actor in render pass 1.
public class ShadowRenderer implements Scene, RenderPass {
	private ParameterList shadowModel;
	private Actor owner;
	private Matrix4 matrix;

	public ShadowRenderer(FileSystem fileSystem, String path, Actor owner) {
		this.shadowModel = (ParameterList)DojaIoUtil.loadScene(fileSystem, path);
		this.shadowModel.setBool(true);
		this.owner = owner;
		this.matrix = new Matrix4();
	}

	public void update(GameEngine engine) {
	}

	public void render(GameEngine engine, Renderer renderer, int pass) {
		if(pass == 1 && engine.currentScene.visible && this.owner.inView) {
			this.matrix.setIdentity();
			this.matrix.translate(this.owner.position);
			this.matrix.rotate(0.0F, 1.0F, 0.0F, this.owner.groundY);
			this.owner.applyTransform(this.matrix, 1);
			// Element 7 is overwritten with the owner's height after the transform.
			this.matrix.set(7, this.owner.position.getY());
			// Scale pulses between 0.95 and 1.05 over a 400-tick cycle.
			float scale = 0.05F * MathUtil.cos(engine.tickModulo(400) * 180 / 400) + 1.0F;
			this.matrix.scale(scale, scale, scale);
			renderer.applyParameter(this.shadowModel, this.matrix);
		}

	}

	public void dispose() {
		// After dispose the model and matrix are null, so render must not be called again.
		this.shadowModel.onReset();
		this.shadowModel = null;
		this.matrix = null;
	}

	public String toString() {
		return "Shadow";
	}
}
