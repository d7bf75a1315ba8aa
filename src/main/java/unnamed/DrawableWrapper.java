/*
 * Binds one RenderResources object to the ParameterBinder callbacks, keeping a scale, an alpha and
 * a step mode for it, and deleting it on reset.
 */
package unnamed;

public class DrawableWrapper extends ParameterBinder {
    int mode;
    RenderResources drawable;
    int alpha;
    float scale;

    public DrawableWrapper(RenderResources drawable) {
        this.alpha = 0;
        this.scale = 1.0f;
        this.drawable = drawable;
    }

    @Override
    public void setFloat(float value) {
        // Takes a percentage: 50 gives a scale of 0.5.
        this.scale = value / 100.0f;
    }

    @Override
    public void setInt(int value) {

        this.alpha = value;
    }

    @Override
    public void setBool(boolean flag) {
    }

    @Override
    public void onReset() {
        // When getGL2() returns null, the delete is wrapped in GlEngine's onStart and onStop
        // calls.
        if (GlEngine.instance.getGL2() != null) {
            RenderResources.deleteResource(GlEngine.instance.requireGL(), this.drawable);
        } else {
            GlEngine.instance.onStart();
            RenderResources.deleteResource(GlEngine.instance.requireGL(), this.drawable);
            GlEngine.instance.onStop();
        }
    }

    @Override
    public void onStep(int mode) {
        this.mode = mode;
    }
}
