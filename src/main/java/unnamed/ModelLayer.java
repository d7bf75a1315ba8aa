/*
 * Wraps one loaded model as a scene node. Each update advances the model's animation time by the
 * frame interval, and render draws it under an optional transform in either the opaque or the
 * translucent pass.
 */
package unnamed;

public class ModelLayer implements Scene, RenderPass
{

	StageMap owner;

	private ParameterList model;

	private Transform transform;

	private int time;

	boolean translucent;

	@Override
	public void update(GameEngine engine)
	{
		this.time += GameEngine.frameInterval;
		this.model.onStep(this.time);
	}

	@Override
	public void render(GameEngine engine, Renderer frame, int passIndex)
	{
		// Translucent layers draw in pass 1, opaque ones in pass 0
		if ((!this.translucent || passIndex == 1) && (this.translucent || passIndex == 0)) {
			frame.applyTransform(this.transform);
			frame.applyParameter(this.model, null);
			// Clearing the transform afterwards keeps it from applying to later draws.
			frame.applyTransform((Transform) null);
		}

	}

	@Override
	public void dispose()
	{
		this.model.onReset();
		this.model = null;
		this.time = 0;
	}

	public ModelLayer(StageMap owner, FileSystem fs, String path, int animIndex, int animCount, Transform transform, int layerIndex)
	{
		this.owner = owner;
		this.model = (ParameterList) DojaIoUtil.loadScene(fs, path);
		this.model.setBool(true);
		int duration;
		// Only a positive animIndex sets an animation. Its duration is animCount when
		// non-negative, otherwise 100 for index 64 and 50 for any other index; for example,
		// animIndex 64 with animCount -1 gives 100.
		if (animIndex >= 0 && animIndex != 0) {
			this.model.setInt(animIndex);
			duration = animCount >= 0 ? animCount : animIndex == 64 ? 100 : 50;
			this.model.setFloat((float) duration);
		}

		this.transform = transform;
		this.time = 0;
		// Layer index 0 draws in the opaque pass and any higher index in the translucent pass.
		this.translucent = layerIndex > 0;
	}

}
