/*
 * Drives one frame-stepped animation on an Actor at a time. Each start method sets the mode, the
 * target values and ticksLeft, which is always the duration plus one frame interval. update,
 * called once per frame, moves the chosen property a fraction of the remaining way and subtracts
 * GameLoop.frameInterval until ticksLeft reaches zero. Starting another mode replaces the current
 * one, and the position modes go through applyPosition, which can snap the result to the ground.
 */
package unnamed;

public class Tween {

    public static final int MOVE_TO = 1;
    public static final int FREE_FALL = 7;
    public static final int TURN_TO = 2;
    public static final int PITCH = 3;
    public static final int ARC = 4;
    public static final int SCALE = 5;
    public static final int CALLBACK = 6;
    private AnimationController callback;
    public Actor actor;
    /**
     * the transition
     */
    public int mode;
    /**
     * remaining time before the end of the animation
     */
    public int ticksLeft;
    /**
     * value goal in TURN_TO, PITCH and SCALE modes, radius in ARC mode
     */
    private float targetValue;
    /**
     * world position goal in MOVE_TO and FREE_FALL modes, center in ARC mode
     */
    private Vector3 targetPos = null;
    /**
     * Position at the start of a FREE_FALL; each frame's displacement is measured from here along
     * the line to targetPos.
     */
    private Vector3 startPos;
    /**
     * need to snap the altitude to the ground in MOVE_TO, ARC and FREE_FALL modes
     */
    private boolean fixedHeight;
    /**
     * need to face the moving direction in ARC mode
     */
    private boolean faceTarget;
    /**
     * current angle in ARC mode
     */
    private float angle;
    /**
     * angle goal in ARC mode
     */
    private float targetAngle;
    /**
     * initial scale in SCALE mode
     */
    private float startScale;
    /**
     * current scale factor in SCALE mode
     */
    private float progress;
    /**
     * FREE_FALL speed per frame; accel is the constant per-frame acceleration, and durationSec
     * holds the number of frames.
     */
    private float velocity;
    private float accel;
    private float durationSec;

    public Tween(Actor a) {
        actor = a;
    }

    /**
     * With fixedHeight, Y becomes the filtered ground height plus MapContext.current.heightOffset,
     * and stays unchanged where heightAtFiltered returns an infinite value. pos is modified in
     * place before it is copied into a.position.
     */
    public static void applyPosition(Actor a, Vector3 pos, boolean fixedHeight) {
        // Set on every call, before any position change.
        a.removed = true;
        if (fixedHeight) {
            // snap to the ground, keeping the current height where no ground is found
            float f = FieldScene.current.getMap().heightAtFiltered(pos.getX(), pos.getY(), pos.getZ(), MapContext.current);
            pos.setY(Float.isInfinite(f) ? pos.getY() : f + MapContext.current.heightOffset);
        }
        a.position.set(pos);
    }

    // advances the active tween by one frame
    public void update() {
        if (ticksLeft > 0) {
            // Frames left, never below 1, so each step covers 1/num of the remaining gap and the
            // last step lands exactly on the target. For example, interval 50 and duration 100
            // give ticksLeft 150, which means steps of 1/3, 1/2 and 1 over three frames. Integer
            // division folds any remainder smaller than one frame into the final step.
            float num = ticksLeft >= GameLoop.frameInterval ? ticksLeft / GameLoop.frameInterval : 1;
            switch (mode) {
                case TURN_TO: {
                    actor.groundY += (targetValue - actor.groundY) / num;
                    break;
                }
                case PITCH: {
                    actor.displayHealth += (targetValue - actor.displayHealth) / num;
                    break;
                }
                case MOVE_TO:
                    float moveX = (targetPos.getX() - actor.position.getX()) / num;
                    float moveY = (targetPos.getY() - actor.position.getY()) / num;
                    float moveZ = (targetPos.getZ() - actor.position.getZ()) / num;
                    // With fixedHeight the Y step is skipped, and applyPosition sets Y from the
                    // ground.
                    actor.position.add(moveX, fixedHeight ? 0f : moveY, moveZ);
                    applyPosition(actor, actor.position, fixedHeight);
                    break;
                case ARC:
                    // Captured before stepping, so faceTarget adds -90 or +90 depending on whether
                    // the arc runs toward lower or higher angles.
                    boolean reverse = targetAngle < angle;
                    angle += (targetAngle - angle) / num;
                    // The point sits targetValue away from the centre at the current angle,
                    // reduced modulo 360. Y comes from the centre until applyPosition runs.
                    float x = targetPos.getX() + targetValue * MathUtil.cos((angle - 90f) % 360f);
                    float z = targetPos.getZ() + targetValue * MathUtil.sin((angle + 90f) % 360f);
                    actor.position.set(x, targetPos.getY(), z);
                    applyPosition(actor, actor.position, fixedHeight);
                    if (faceTarget) {
                        float f = reverse ? -90f : 90f;
                        actor.groundY = f + (angle % 360f);
                    }
                    break;
                case SCALE:
                    progress += (targetValue - progress) / num;
                    actor.scale = startScale * progress;
                    break;
                case FREE_FALL:
                    // time runs 1, 2, … durationSec over the frames, because num falls from
                    // durationSec to 1. At time durationSec the displacement equals the full
                    // distance, so ratio reaches 1 and the actor ends on targetPos.
                    float time = -num + durationSec + 1;
                    float displacement = time * velocity + time * accel * time / 2;
                    float dist3D = VectorMath.distance3D(startPos, targetPos);
                    float ratio = displacement / dist3D;
                    float posX = startPos.getX() + (targetPos.getX() - startPos.getX()) * ratio;
                    float posY = startPos.getY() + (targetPos.getY() - startPos.getY()) * ratio;
                    float posZ = startPos.getZ() + (targetPos.getZ() - startPos.getZ()) * ratio;
                    // fixedHeight keeps the current Y, which applyPosition then replaces with the
                    // ground height.
                    posY = fixedHeight ? actor.position.getY() : posY;
                    actor.position.set(posX, posY, posZ);
                    applyPosition(actor, actor.position, fixedHeight);
                    break;
                case CALLBACK:
                    // Fires only on the last frame; with ticksLeft 150 and interval 50, finish is
                    // called at ticksLeft 50.
                    if (ticksLeft - GameLoop.frameInterval <= 0)
                        callback.finish();
                    break;
            }
            ticksLeft -= GameLoop.frameInterval;
        }
    }

    public void startTurnTo(float yaw, int duration) {
        mode = TURN_TO;
        ticksLeft = GameLoop.frameInterval + duration;
        targetValue = yaw;
    }

    public void startPitch(int pitch, int duration) {
        mode = PITCH;
        ticksLeft = GameLoop.frameInterval + duration;
        targetValue = pitch;
    }

    public void startCallback(AnimationController c, int duration) {
        callback = c;
        mode = CALLBACK;
        ticksLeft = GameLoop.frameInterval + duration;
    }

    /**
     * The arc runs from angle departing to departing + range around pos, at distance radius. A
     * negative range sweeps the other way and flips the facing offset.
     */
    public void startArc(Vector3 pos, float radius, float departing, float range, int duration, boolean fixedHeight, boolean faceTarget) {
        mode = ARC;
        ticksLeft = GameLoop.frameInterval + duration;
        targetPos = pos;
        this.fixedHeight = fixedHeight;
        this.faceTarget = faceTarget;
        targetValue = radius;
        angle = departing;
        targetAngle = departing + range;
    }

    public void startMoveTo(Vector3 vec, int duration, boolean fixedHeight, boolean faceTarget) {
        mode = MOVE_TO;
        ticksLeft = GameLoop.frameInterval + duration;
        targetPos = vec;
        this.fixedHeight = fixedHeight;
        // The turn toward the target happens once here, not on every frame.
        if (faceTarget)
            actor.groundY = VectorMath.pitchAngleOr(actor.position, targetPos, actor.groundY);
    }

    public void startFreeFall(Vector3 vec, int duration, float initialSpeed, boolean fixedHeight, boolean faceTarget) {
        mode = FREE_FALL;
        ticksLeft = GameLoop.frameInterval + duration;
        targetPos = vec;
        this.fixedHeight = fixedHeight;
        if (faceTarget)
            actor.groundY = VectorMath.pitchAngleOr(actor.position, targetPos, actor.groundY);
        // Frame count, for example 150 / 50 = 3.
        durationSec = ticksLeft / GameLoop.frameInterval;
        // Converts initialSpeed to per-frame speed by dividing by frames per second, where 1000 /
        // frameInterval is integer division; at interval 50 that divisor is 20.
        velocity = initialSpeed / (1000 / GameLoop.frameInterval);
        startPos = new Vector3(actor.position);
        float dist = VectorMath.distance3D(actor.position, vec) - (velocity * durationSec);
        // Chosen so that v·T + a·T²/2 equals the full distance over T frames. With v 0, distance 9
        // and T 3, a is 2, and the frames land at 1, 4 and 9.
        accel = 2 * (dist / durationSec / durationSec);
    }

    public void startScaleTo(float scale, int duration) {
        mode = SCALE;
        ticksLeft = GameLoop.frameInterval + duration;
        targetValue = scale;
        startScale = actor.scale;
        // progress multiplies startScale, so scale is a factor: 2 ends at twice the starting
        // scale.
        progress = 1f;
    }
}
