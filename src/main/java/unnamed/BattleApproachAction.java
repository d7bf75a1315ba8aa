/*
 * Moves one actor from a start point to an end point over a fixed time, one step per handleEvent
 * call, while steering the current camera. In state 0, each frame plays the approach or run-away
 * animation, or actor state 2 when that animation is missing. It then interpolates the position
 * and blends camera values. Once time runs out or the actor goes inactive, it snaps to the end
 * point, enters state 2, starts the arrival action and clears active. BattleCamera.updateEffects
 * drives it and drops it once isActive turns false.
 */
package unnamed;

/**
 * シーン進行の間で走るのアニメーション動作。
 */
public class BattleApproachAction extends BaseScene {
    /**
     * Replaces duration for run-away moves; being static, a change applies to every action built
     * afterwards.
     */
    public static int runAwayTime = 1200;
    /**
     * Milliseconds since the move began, advanced by GameEngine.frameInterval at the end of each
     * handleEvent call, so the first frame always sees 0.
     */
    float elapsed;
    /**
     * 0 while moving, 2 once arrived; no other value is set.
     */
    int state;

    boolean active = true;
    Vector3 fromPos = new Vector3();
    Vector3 toPos = new Vector3();
    /**
     * 移動にかける時間
     */
    float duration = 1000;
    boolean runAway;

    /**
     * 動作させるアクター
     */
    Actor unit;
    /**
     * Restored into unit.groundY on arrival, since each moving frame overwrites groundY with the
     * travel direction.
     */
    float startAngle;

    public BattleApproachAction(Actor unit, Vector3 srcPos, Vector3 dstPos, float angle) {
        this(unit, srcPos, dstPos, angle, false);
    }

    /**
     * At least one of srcPos and dstPos must be given. A missing end is built 4 units from the
     * other along angle; a missing start is built behind it, along angle − 180.
     */
    public BattleApproachAction(Actor unit, Vector3 srcPos, Vector3 dstPos, float angle, boolean away) {
        this.runAway = away;
        this.unit = unit;
        if (srcPos != null) {
            this.fromPos.set(srcPos);
        } else {
            VectorMath.setScaledYaw(this.fromPos, angle - 180, 4.0f);
            this.fromPos.add(dstPos);
        }
        if (dstPos != null) {
            this.toPos.set(dstPos);
        } else {
            VectorMath.setScaledYaw(this.toPos, angle, 4.0f);
            this.toPos.add(srcPos);
        }
        this.startAngle = angle;
        if (this.runAway) {
            this.duration = runAwayTime;

            final Vector3 v = this.toPos;
            VectorMath.subtractInto(v, v, this.fromPos);
            VectorMath.scaleInto(v, v, 1);
            VectorMath.addInto(v, v, this.fromPos);
        }

        // 出発点に置く
        unit.position.set(fromPos);
    }

    /**
     * All work happens in handleEvent; this stays empty.
     */
    @Override
    public void update(GameEngine scr) {
    }

    @Override
    public void handleEvent(GameEngine core, InputState in) {
        // Chosen once per call so the animation check and the arrival step in state 2 use the same
        // name.
        final String anim = runAway ? "Run Away" : "Start Battle";

        if (this.state == 0) {
            // Falls from 1 to 0 over the move; with duration 1000 and elapsed 250, t is 0.75.
            final float t = 1 - (this.elapsed / this.duration);
            // If the actor is inactive the move is skipped and it jumps straight to toPos.
            if (unit.active && this.elapsed < duration) {
                if (unit.hasAnim(anim)) {
                    // Selecting only when the current name lacks the wanted one keeps the
                    // animation from restarting every frame.
                    if (unit.animName.indexOf(anim) < 0) {
                        unit.trySelectAnim(anim);
                    }
                } else {
                    // Set once; later frames see state 2 already and leave it.
                    if (unit.getState() != 2) {
                        unit.setState(2);
                    }
                }
                // 移動ベクトルから方向を決定
                unit.groundY = VectorMath.pitchAngleOr(fromPos, toPos, unit.groundY);
                // 現在位置
                if (runAway) {
                    float divisor = 2.0f;
                    // Run-away passes half the elapsed time against duration: at elapsed 600 of
                    // 1200 the call gets 300.
                    VectorMath.lerpInto(unit.position, fromPos, toPos, this.elapsed / divisor, duration);
                } else {
                    // Approach passes double the elapsed time, capped at duration: with duration
                    // 1000, elapsed 300 gives 600, and from 500 on it stays 1000.
                    VectorMath.lerpInto(unit.position, fromPos, toPos, Math.min(2 * this.elapsed, duration), duration);
                }

                GameEngine.instance.renderScreen(unit);
                if (runAway) {
                    // カメラを引きながらユニットへ寄せる
                    final float reverseT = 1 - t;
                    Camera2 cam = Camera2.current;
                    cam.reset();
                    float xAng2 = 30 + cam.maxDistance;
                    float dist2 = cam.zoom - 2;
                    float yAng2 = cam.minDistance - 20;
                    final float distTo = VectorMath.distance(unit.position, cam.up);
                    final float distX = Math.abs(cam.zoom - dist2);
                    final float distA1 = Math.abs(VectorMath.normalizeAngle(cam.maxDistance) - VectorMath.normalizeAngle(xAng2));
                    final float distA2 = Math.abs(VectorMath.normalizeAngle(cam.minDistance) - VectorMath.normalizeAngle(yAng2));
                    // Reaches full weight halfway: reverseT 0.25 gives 0.5, and above 0.5 it stays
                    // 1.
                    final float rate = reverseT > 0.5f ? 1.0f : 2 * reverseT;
                    // The tolerances are the gaps between the current and target values computed
                    // just above.
                    cam.eyeTolerance = distTo;
                    cam.xTolerance = distX;
                    cam.zTolerance = distA1;
                    cam.yTolerance = distA2;
                    // Eye mixes the unit position with weight rate and cam.up with weight 1 −
                    // rate.
                    VectorMath.combineInto(cam.eye, unit.position, rate, cam.up, 1 - rate);
                    // Distance runs from cam.zoom at the start toward zoom − 2 as reverseT grows;
                    // yaw, pitch and shiftY use the same weights.
                    cam.distance = VectorMath.dot(dist2, reverseT, cam.zoom, 1 - reverseT);
                    cam.yaw = VectorMath.wrappedDot(yAng2, reverseT, cam.minDistance, 1 - reverseT);
                    cam.pitch = VectorMath.wrappedDot(xAng2, reverseT, cam.maxDistance, 1 - reverseT);
                    final float fixedHeight = 0.2f;
                    cam.shiftY = VectorMath.dot(fixedHeight, reverseT, cam.lastFrameTime, 1 - reverseT);
                    if (elapsed == 0) cam.tracking = false;
                } else {
                    Camera2 cam = Camera2.current;
                    // Eases from 1 to 0: t of 0.5 gives 0.75.
                    final float rate = 1 - (1 - t) * (1 - t);
                    // Resets the camera to the run preset every frame, so the blends below start
                    // from that preset rather than last frame's values. Eye goes from the unit
                    // position at the start to the preset eye at the end.
                    BattleCamera.applyRunCamera(cam);
                    float xAng2 = cam.maxDistance + 30;
                    VectorMath.combineInto(cam.eye, unit.position, rate, cam.eye, 1 - rate);
                    cam.distance = VectorMath.dot(3.0f, t, cam.distance, 1 - t);
                    cam.yaw = VectorMath.wrappedDot(-45.0f, t, cam.yaw, 1 - t);
                    cam.pitch = VectorMath.wrappedDot(xAng2, t, cam.pitch, 1 - t);
                    final float fixedHeight = 0.2f;
                    cam.shiftY = VectorMath.dot(fixedHeight, t, cam.shiftY, 1 - t);
                    if (elapsed == 0) cam.tracking = false;
                    cam.tracking = false;
                }
            } else {
                // Arrival falls through to the state 2 block in the same call.
                unit.position.set(toPos);

                GameEngine.instance.renderScreen(unit);

                unit.groundY = this.startAngle;
                this.state = 2;
                this.elapsed = 0;
            }
        }
        if (this.state == 2) {
            // 到着後の動作を始めて終了する
            if (unit.hasAnim(anim)) {
                if (unit.active) {
                    // With the animation present, arrival is actor state 6, set only if the actor
                    // is still active.
                    unit.setState(6);
                }
            } else {
                // Without it, arrival is a "Start" trigger, and pendingFrame 6 only if that
                // trigger succeeds.
                if (unit.tryTrigger("Start")) {
                    unit.pendingFrame = 6;
                }
            }
            // Cleared even when the trigger fails, so the action ends in the same call as arrival.
            this.active = false;
        }
        this.elapsed += GameEngine.frameInterval;
    }

    @Override
    public void dispose() {
    }

    @Override
    public boolean isActive() {
        return this.active;
    }

}
