/*
 * Keeps a follow camera that sets fresh view targets each frame and then eases the shown view
 * toward them instead of jumping. update() moves the anchor point up onto the followed actor,
 * applies debug keys and calls reset(), which writes the new distance, yaw, pitch, shifts, eye and
 * field of view. updateView() then runs smoothCamera(), which compares every channel with the
 * snapshot taken at the end of the previous updateView() and limits how far each may move. The
 * base class then builds the view and the snapshot is taken again. Construction registers the
 * instance in both static current fields, and dispose() clears them.
 */
package unnamed;

public class Camera2 extends Camera implements Scene {

    /**
     * Set to the most recent instance by the constructor and cleared by dispose(); Camera.current
     * is kept in step with it.
     */
    public static Camera2 current;
    /**
     * Starting value for zoom, which reset() copies into distance.
     */
    public static float defaultDistance = 3.165f;

    public boolean hasFlag;
    /**
     * The parts of the field's packed location (ProtocolIo.packedState) when the field was built:
     * the map id (low word), the waiting-room number (middle byte) and the high word.
     */
    public int stageId;
    public int areaId;
    public int floorId;
    /**
     * Snapshot of the view after the previous updateView(): savedX holds distance, savedY yaw,
     * savedZ pitch, savedYaw shiftX and savedPitch shiftY, while targetDistance holds fov and the
     * two smoothers hold eye and at.
     */
    public float savedX;
    public float savedY;
    public float savedZ;
    public float savedYaw;
    public float savedPitch;
    public String lastTarget;
    public String lastLookTarget;
    public boolean hasSavedState;
    public boolean ready;
    /**
     * When false, smoothCamera() does nothing, so the next updateView() shows the new values at
     * once; reset() sets it and a change of target clears it.
     */
    public boolean tracking;
    public boolean useSmoothing;
    public String target2;
    public String lookTarget;
    /**
     * Per-step limit for fov; smoothCamera() reads it but never rescales it.
     */
    public float speedLimitF;
    /**
     * Per-step limits for distance, yaw, pitch, shiftX, shiftY and eye; smoothCamera() overwrites
     * them, so they hold only until the next reset().
     */
    public float xTolerance;
    public float yTolerance;
    public float zTolerance;
    public float yawTolerance;
    public float pitchTolerance;
    public float eyeTolerance;
    public float focusTolerance;
    public boolean invertYaw;
    
    public boolean followTargetEnabled;
    public float targetDistance;
    public final Vector3 eyeSmoother;
    public final Vector3 focusSmoother;
    public Actor followTarget;

    /** The direction the camera faces on the ground plane; walking locked to the camera uses it. */
    public float cameraYaw;

    /** Halation level that HalationEffect reads and FadeEffect eases from. */
    public float fade;

    /**
     * Yaw starts at defaultPitch and pitch at 180, because reset() copies minDistance into yaw and
     * maxDistance into pitch.
     */
    public Camera2() {
        invertYaw = true;
        followTargetEnabled = true;
        targetDistance = 30.0f;
        eyeSmoother = new Vector3();
        focusSmoother = new Vector3();
        current = this;
        Camera.current = this;
        maxDistance = 180.0f;
        minDistance = defaultPitch;
        zoom = defaultDistance;
        fovScale = 1.18f;
        initialize();
    }

    /**
     * this() has already run initialize(); it runs again after the anchor moves to the actor, so
     * the eye snapshot starts there.
     */
    public Camera2(Actor followTarget) {
        this();
        this.followTarget = followTarget;
        up.copyFrom(followTarget.position);
        initialize();
    }

    /**
     * Divides each channel's remaining change by its limit to get the steps it needs, then
     * rescales every limit by the largest count. Example: distance off by 3 with limit 1.5 needs 2
     * steps and yaw off by 30 with limit 3 needs 10; with 10 as the largest, distance moves 0.3
     * per step and yaw 3.
     */
    private void smoothCamera() {
        if (!tracking) {
            return;
        }
        // The focus channel is measured against eyeTolerance; focusTolerance is not read here.
        float f = eyeTolerance * 1.0f;
        float f2 = Math.abs(distance - savedX);
        float f3 = VectorMath.angleDistance(yaw, savedY);
        float f4 = VectorMath.angleDistance(pitch, savedZ);
        float f5 = Math.abs(shiftX - savedYaw);
        float f6 = Math.abs(shiftY - savedPitch);
        float f7 = VectorMath.distance(eye, eyeSmoother);
        float f8 = VectorMath.distance(at, focusSmoother);
        float f9 = f2 / xTolerance;
        float f10 = f3 / yTolerance;
        float f11 = f4 / zTolerance;
        float f12 = f5 / yawTolerance;
        float f13 = f6 / pitchTolerance;
        float f14 = f7 / eyeTolerance;
        float f15 = f8 / f;
        // shiftX, shiftY and the eye always count toward the step count; the smoothing flag then
        // adds either the focus point or distance, yaw and pitch.
        float f16 = Math.max(0.0f, f12);
        f16 = Math.max(f16, f13);
        f16 = Math.max(f16, f14);
        // the slowest channel sets the step count so that all channels arrive together
        float f17 = smoothing ? Math.max(f16, f15) : Math.max(Math.max(Math.max(f16, f9), f10), f11);
        // Below a tenth of a step nothing moves and the limits are kept, so the values set this
        // frame are shown as they are.
        if (f17 >= 0.1f) {
            // The rescaled limits are stored back into the fields, so later frames start from
            // these values unless reset() restores them.
            xTolerance = f2 / f17;
            yTolerance = f3 / f17;
            zTolerance = f4 / f17;
            yawTolerance = f5 / f17;
            pitchTolerance = f6 / f17;
            eyeTolerance = f7 / f17;
            f15 = f8 / f17;
            if (smoothing) {
                VectorMath.moveTowards(at, focusSmoother, at, f15);
            } else {
                distance = VectorMath.approachAngle(savedX, distance, xTolerance);
                yaw = VectorMath.wrappedLerpAngle(savedY, yaw, yTolerance);
                pitch = VectorMath.wrappedLerpAngle(savedZ, pitch, zTolerance);
            }
            // useSmoothing is cleared by every reset(); when set, the eye follows with pitch
            // passed in, and any exception is logged rather than thrown.
            if (useSmoothing) {
                try {
                    VectorMath.followTarget(eye, eyeSmoother, eye, eyeTolerance, pitch);
                } catch (Exception e) {
                    GameEngine.logDebugException(StringTable.lookup(32), e);
                }
            } else {
                VectorMath.moveTowards(eye, eyeSmoother, eye, eyeTolerance);
            }
            fov = VectorMath.approachAngle(targetDistance, fov, speedLimitF);
            shiftX = VectorMath.approachAngle(savedYaw, shiftX, yawTolerance);
            shiftY = VectorMath.approachAngle(savedPitch, shiftY, pitchTolerance);
        }
    }

    @Override
    public void updateView() {
        if (frozen) {
            return;
        }
        
        Layer scene = GameEngine.instance.currentScene;
        
        // A change of target or look target turns off easing for this frame; both are compared by
        // reference.
        if (lastTarget != null && target2 != lastTarget) {
            tracking = false;
        }
        
        if (lookTarget != null && lookTarget != lastLookTarget) {
            tracking = false;
        }
        
        // Only outside smoothing mode and with a height map: when testCollision returns false,
        // distance, yaw and pitch are rebuilt from the current at and eye points and yaw's step
        // limit doubles.
        if (!smoothing && scene.heightMap != null) {
            if (GameEngine.instance.testCollision(at, eye, yaw, pitch, distance, scene.heightMap, this))
                ;
            else {
                yTolerance = 2.0f * yTolerance;
                yaw = VectorMath.horizontalAngleOr(at, eye, yaw);
                distance = VectorMath.distance(at, eye);
                pitch = VectorMath.pitchAngleOr(at, eye, pitch);
            }
        }
            
        // smoothCamera() must run before the base class builds the view and before the snapshot
        // below, since it compares against the previous frame's snapshot.
        smoothCamera();
        super.updateView();
            
        targetDistance = fov;
        savedX = distance;
        savedY = yaw;
        savedZ = pitch;
        savedYaw = shiftX;
        savedPitch = shiftY;
        eyeSmoother.copyFrom(eye);
        focusSmoother.copyFrom(at);
        lastTarget = target2;
        lastLookTarget = lookTarget;
    }

    @Override
    public void update(GameEngine game) {
        handleKeys(game);
        Renderer renderer = (Renderer) game.currentLayer;
        // The anchor sits fovScale above the followed actor's position; reset() later copies it
        // into eye.
        if (followTargetEnabled && followTarget != null) {
            up.set(followTarget.position.getX(), followTarget.position.getY() + fovScale, followTarget.position.getZ());
        }
        // turnOffset comes from savedZ, the pitch of the previous frame's view, plus 180.
        InputState.instance.turnOffset = savedZ + 180f;
        cameraYaw = InputState.instance.turnOffset;
        InputState.instance.smooth = !invertYaw;
        reset();
        ready = false;
    }
    
    /**
     * Writes this frame's targets from the configured fields and restores every step limit to its
     * default; it also clears frozen, both targets and useSmoothing, and turns tracking on.
     */
    public void reset() {
        ready = true;
        tracking = true;
        frozen = false;
        smoothing = autoFit;
        useSmoothing = false;
        target2 = null;
        lookTarget = null;
        fov = MapContext.current.fov;
        distance = zoom;
        yaw = minDistance;
        pitch = maxDistance;
        eye.copyFrom(up);
        shiftX = rotateLimitUp;
        shiftY = lastFrameTime;
        tilt = fovScale;
        // The focus point is copied from target only in smoothing mode.
        if (smoothing)
            at.copyFrom(target);
        speedLimitF = 5.0f;
        xTolerance = 1.5f;
        yTolerance = 3.0f;
        zTolerance = 8.0f;
        yawTolerance = 0.2f;
        pitchTolerance = 0.2f;
        eyeTolerance = 1.5f;
        focusTolerance = 1.5f;
    }

    void handleKeys(GameEngine game) {
        // Debug controls, active only while DebugFlags.showFps is set.
        if (!DebugFlags.showFps)
            return;
        InputState input = InputState.instance;
        // Zoom changes by 5 units per 1000 frameInterval units, so an interval of 50 gives 0.25
        // per frame; it only shrinks while above 1.
        float keyScale = (5.0f * GameEngine.frameInterval) / 1000.0f;
        if (input.isHeld(10))
            zoom = zoom + keyScale;
        if (input.isHeld(11) && zoom > 1.0f + 0.0f * BattleConfig.margin)
            zoom = zoom - keyScale;
        // New yaw and pitch are built in locals and written back at the end, so every check reads
        // the values from before this call.
        float fx = minDistance;
        float fz = maxDistance;
        float keyScale2 = BattleConfig.hitRadius / GameEngine.lastFps;
        if (input.isHeld(0) && BattleConfig.fadeSpeed + 80f > minDistance)
            fx = minDistance + keyScale2;
        if (input.isHeld(8) && minDistance > BattleConfig.turnSpeed - 30f)
            fx = minDistance - keyScale2;
        float keyScale3 = BattleConfig.hitRadius / GameEngine.lastFps;
        if (input.isHeld(7)) {
            fz = maxDistance + keyScale3;
            // Pitch wraps once it passes 360 or -360; 361 becomes 1.
            if (fz > 360.0f)
                fz -= 360.0f;
        }
        if (input.isHeld(9)) {
            fz = maxDistance - keyScale3;
            if (fz < -360.0f)
                fz += 360.0f;
        }
        // fovScale is the anchor's height above the followed actor, so these keys raise or lower
        // the camera by 0.01 per frame.
        if (input.isHeld(4))
            fovScale += 0.01f;
        if (input.isHeld(5))
            fovScale -= 0.01f;
        if (input.isPressed(1))
            invertYaw = !invertYaw;
        minDistance = fx;
        maxDistance = fz;
    }

    @Override
    public void dispose() {
        current = null;
        Camera.current = null;
    }

    /**
     * Seeds the snapshot from the configured values rather than the live view, then resets;
     * clearing tracking afterwards makes the first updateView() show the view without easing.
     */
    public void initialize() {
        targetDistance = fov;
        savedX = zoom;
        savedY = minDistance;
        savedZ = maxDistance;
        savedYaw = rotateLimitUp;
        savedPitch = lastFrameTime;
        eyeSmoother.copyFrom(up);
        focusSmoother.copyFrom(target);
        reset();
        tracking = false;
    }

    /**
     * Makes the current view the starting point of the next easing, as updateView() does at its
     * end.
     */
    public void saveState() {
        targetDistance = fov;
        savedX = distance;
        savedY = yaw;
        savedZ = pitch;
        savedYaw = shiftX;
        savedPitch = shiftY;
        eyeSmoother.copyFrom(eye);
        focusSmoother.copyFrom(at);
    }

    @Override
    public String toString() {
        return "Camera";
    }


}
