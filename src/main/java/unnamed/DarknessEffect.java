/*
 * Drives a full-screen darkening pass. activate starts a fade-in from zero, update moves timer and
 * derives a 0–50 ratio from it, and render on layer 2 draws the loaded scene, then copies the new
 * ratio into intensity. The darkness holds while its owner keeps calling release. It starts fading
 * out once the hold counter reaches two without a reset, or, with no owner, once fadeTimer drops
 * below zero.
 */
package unnamed;

public class DarknessEffect implements SceneEffect, RenderHook {
    public static DarknessEffect instance;

    public DarknessEffect() {
        try {
            effect = (ParameterBinder) DebugLog.loadScene(FileSystem.current, "_sys/eff/darkness.mbac");
            effect.setInt(32);
            instance = this;
        } catch (Exception e) {
            GameLog.printError("", e);
        }
    }

    int phase;
    Object owner;       // object currently performing darkening
    int holdTicks;      // frames since the owner last refreshed the effect
    int fadeTimer;      // time left before fading out when there is no owner
    float ratio;        // ratio of FX
    public float intensity;    // intensity of effect (0 - 50).
    Matrix2 matrix = new Matrix2();
    int timer = -1;
    int duration = 1000;
    ParameterBinder effect;

    // Resets the hold counter if the given object owns the effect.
    public void release(Object target) {
        if (owner == target) {
            holdTicks = 0;
        }
    }

    // Updates animation state
    @Override
    public void update(GameEngine screen) {
        if (timer < 0) {
            ratio = 0;
        } else {
            // Integer arithmetic happens before the float store: with duration 1000, a timer of
            // 530 gives 530*50/1000 = 26, not 26.5.
            ratio = timer * 50 / duration;
            ratio = Math.min(50, ratio);
            if (phase == 0) {
                timer += Game2.frameInterval;
                timer = Math.min(timer, duration);
                if (owner != null) {
                    // release zeroes holdTicks, so the owner must call it at least every other
                    // update; after three updates without a call, the phase switches to fading
                    // out.
                    if (holdTicks >= 2) {
                        phase = 2;
                    }
                    holdTicks++;
                } else {
                    if ((fadeTimer -= Game2.frameInterval) < 0) {
                        phase = 2;
                    }
                }
            } else {
                // This is half the fade-in step, so fading out takes about twice as long; once
                // timer drops below zero, ratio becomes 0 and activate can run again.
                timer -= Game2.frameInterval / 2;
            }
        }
    }

    @Override
    public void render(GameEngine screen, Renderer graphics, int layer) {
        if (layer == 2) {
            if (intensity > 0) {
                effect.setFloat(intensity);
                matrix.set(Camera.current.viewMatrix);
                matrix.setIdentity();
                matrix.rotate(0, 1, 0, 180);
                matrix.translate(0, 0, -1);
                screen.getCurrentLayer().applyParameter(effect, matrix);
                screen.getCurrentLayer().applyTransform((Transform) null);
            }
            // Assigned after drawing, so each frame draws the ratio from the preceding update, and
            // isActive lags by one render.
            intensity = ratio;
        }
    }

    public boolean isActive() {
        return intensity > 0;
    }

    // Activates the effect.
    public void activate(Object applier) {
        // Ignored while any fade is still in progress, so a second applier cannot take over
        // ownership.
        if (timer < 0) {
            phase = 0;
            timer = 0;
            owner = applier;
            holdTicks = 0;
        }
    }

    @Override
    public void dispose() {
        effect.onReset();
    }

    @Override
    public String toString() {
        return "Dark";
    }
}
