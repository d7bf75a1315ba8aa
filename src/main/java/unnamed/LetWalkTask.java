/*
 * Each update first checks whether input is blocked, by a skipFrame request, open font handlers, a
 * disabled actor or a busy engine. If so, it returns the actor from state 2 to state 1 and clears
 * the walk flags. Otherwise it picks one of two control schemes. With InputState enabled and key
 * 25 not held, updateMoveKeys then walkWithCollision build the heading from the axis input
 * relative to the camera yaw. Otherwise updateTurnKeys then moveWithCollision take the heading
 * from the input's facing and direction. Both schemes share turnCooldown, turnState and
 * lockedHeading and end with the same step search and state switch.
 */
package unnamed;

/**
 * Per-frame walking controller for the actor in pc. It reads InputState, turns the current camera,
 * and moves pc along the height map, accepting only steps whose rise and drop stay within
 * MapContext.current limits.
 */
public class LetWalkTask implements Scene {
    /**
     * One-shot request: update treats the next frame as blocked and clears the flag as it reads
     * it.
     */
    public static boolean skipFrame;
    /**
     * Static copy of the last frame's moving result, written at the end of each unblocked update.
     */
    public static boolean moving;
    /**
     * Scales the turn-key camera rate by speed * 0.1, so the default 10 gives a factor of 1.
     */
    public static int speed = 10;
    /**
     * Whether the actor moved last frame. It lets the stop branch reset state 2 to 1 once, on the
     * first still frame.
     */
    boolean wasWalking;
    /**
     * Despite the name, this grows by frameInterval on every moving frame and is zeroed when the
     * actor stops or input is blocked.
     */
    int idleTicks;
    /**
     * While set, the actor walks along the camera yaw even without direction input. Key 17 sets
     * it; listed key presses, direction input or a blocked frame clear it.
     */
    boolean lockedHeading;
    /**
     * Time left before another snap turn is accepted, counted down by frameInterval. While it is
     * positive, turnState is copied into the camera's zTolerance each frame.
     */
    private int turnCooldown;
    /**
     * 18 after a 90-degree snap and 36 after a 180-degree one.
     */
    private int turnState;
    /**
     * Reused for each candidate position in the step search.
     */
    private Vector3 tmpVec = new Vector3();
    public Actor pc;

    public LetWalkTask(final Actor actor) {
        pc = actor;
        // When the system property is present, input is enabled only if its value is exactly
        // "true"; when it is absent, InputState keeps its current setting.
        final String currentProperty = System.getProperty("dojamodoki.isXPediaPlay");
        if (currentProperty != null) {
            InputState.setEnabled(currentProperty.equals("true"));
        }
    }

    private void updateTurnKeys(final GameEngine instance, final InputState keyInput) {
        final Camera2 current = Camera2.current;
        if (current.invertYaw) {
            // With invertYaw on, keys 16 and 18 turn the camera angle in maxDistance by
            // hitRadius/lastFps * moveSpeed * speed * 0.1 per frame. Java's % keeps the sign, so
            // the angle stays within -360 to 360.
            final float n = BattleConfig.hitRadius / GameEngine.lastFps;
            if (keyInput.isHeld(16)) {
                current.maxDistance = (float)(current.maxDistance + n * (pc.moveSpeed * (LetWalkTask.speed * 0.1)));
            }
            if (keyInput.isHeld(18)) {
                current.maxDistance = (float)(current.maxDistance - n * (pc.moveSpeed * (LetWalkTask.speed * 0.1)));
            }
            current.maxDistance %= 360.0f;
        }
        // The camera follows when the actor is at least 1 unit from the focus point or the side
        // axis is positive. While following, the focus snaps onto the actor with smoothing on.
        current.followTargetEnabled = (VectorMath.distance(pc.offset, current.focusPoint) >= 1.0f || keyInput.getSideAxis() > 0);
        if (current.followTargetEnabled) {
            current.useSmoothing = true;
            current.focusPoint.set(pc.offset);
        }
    }
    
    private void updateMoveKeys(final GameEngine instance, final InputState keyInput) {
        final Camera2 current = Camera2.current;
        if (current.invertYaw) {
            final float n = BattleConfig.hitRadius / GameEngine.lastFps;
            // Held keys 12 and 13 turn the camera continuously. Once the cooldown is out, a
            // previous-frame press of either key also snaps it by 90 degrees and restarts the 500
            // cooldown. Pressing both keys cancels the snaps out.
            if (keyInput.isHeld(12)) {
                current.maxDistance += n * pc.moveSpeed;
            }
            if (keyInput.isHeld(13)) {
                current.maxDistance -= n * pc.moveSpeed;
            }
            if (this.turnCooldown <= 0) {
                if (keyInput.wasPressedPrev(12)) {
                    this.turnState = 18;
                    this.turnCooldown = 500;
                    final Camera2 camera2 = current;
                    camera2.maxDistance += 90.0f;
                }
                if (keyInput.wasPressedPrev(13)) {
                    this.turnState = 18;
                    this.turnCooldown = 500;
                    final Camera2 camera3 = current;
                    camera3.maxDistance -= 90.0f;
                }
            }
            current.maxDistance %= 360.0f;
        }
        // Same follow rule as updateTurnKeys, except that any direction input keeps the camera
        // following.
        current.followTargetEnabled = (VectorMath.distance(pc.offset, current.focusPoint) >= 1.0f || keyInput.hasDirectionInput());
        if (current.followTargetEnabled) {
            current.useSmoothing = true;
            current.focusPoint.set(pc.offset);
        }
    }

    private void moveWithCollision(final GameEngine instance, final InputState keyInput, final boolean b) {
        final Camera2 current = Camera2.current;
        final HeightMap heightMap = instance.currentScene.heightMap;
        final MapContext mapContext = MapContext.current;
        // Whichever move method runs counts the shared cooldown down, so a snap made in one scheme
        // also blocks snaps in the other.
        if (this.turnCooldown > 0) {
            this.turnCooldown -= GameEngine.frameInterval;
            current.zTolerance = this.turnState;
        }
        // Once the cooldown is out, key 19 snaps 180 degrees, keys 18 and 16 snap -90 and +90, and
        // key 17 locks the heading. Every key pressed in the frame applies, and the last one sets
        // turnState.
        if (this.turnCooldown <= 0) {
            if (keyInput.wasPressedPrev(19)) {
                final Camera2 camera2 = current;
                camera2.maxDistance += 180.0f;
                this.turnCooldown = 500;
                this.turnState = 36;
            }
            if (keyInput.wasPressedPrev(18)) {
                this.turnState = 18;
                this.turnCooldown = 500;
                final Camera2 camera3 = current;
                camera3.maxDistance -= 90.0f;
            }
            if (keyInput.wasPressedPrev(16)) {
                this.turnState = 18;
                this.turnCooldown = 500;
                final Camera2 camera4 = current;
                camera4.maxDistance += 90.0f;
            }
            if (keyInput.wasPressedPrev(17)) {
                this.lockedHeading = true;
            }
        }
        // Debug toggle that cycles moveSpeed through 1, 2 and 8; any other value drops to 1, so
        // the default 2 goes to 8 first.
        if (DebugFlags.showFps && keyInput.isPressed(6)) {
            pc.moveSpeed = ((pc.moveSpeed == 1.0f) ? 2.0f : ((pc.moveSpeed == 2.0f) ? 8.0f : 1.0f));
        }
        if (current != null && b) {
            // Step length per frame is 2.5 * moveSpeed / lastFps, for example 2.5 * 2 / 60, about
            // 0.083 units, which keeps walking speed independent of frame rate.
            final float n = 2.5f * pc.moveSpeed / GameEngine.lastFps;
            float n2 = keyInput.direction.getX() * n;
            float n3 = keyInput.direction.getZ() * n;
            // A locked heading faces and walks along the camera yaw; otherwise the input's facing
            // and direction vector are used.
            if (this.lockedHeading) {
                pc.groundY = current.cameraYaw;
                n2 = MathUtil.sin(current.cameraYaw) * n;
                n3 = n * MathUtil.cos(current.cameraYaw);
            }
            else {
                pc.groundY = keyInput.facing;
                n2 = keyInput.direction.getX() * n;
                n3 = n * keyInput.direction.getZ();
            }
            this.tmpVec.set(pc.offset);
            // try the full step first, then each axis alone
        search:
            for (int i = 1; i >= 0; --i) {
                for (int j = 1; j >= 0; --j) {
                    // The candidates are tried as (i, j) = (1,1), (1,0), (0,1), so a blocked
                    // diagonal slides along X before Z, and standing still (0,0) is never tested.
                    if (i != 0 || j != 0) {
                        this.tmpVec.set(pc.offset.getX() + i * n2, pc.offset.getY(), pc.offset.getZ() + j * n3);
                        final float heightAtFiltered = heightMap.heightAtFiltered(this.tmpVec.getX(), this.tmpVec.getY(), this.tmpVec.getZ(), mapContext);
                        // A candidate is rejected on an infinite height or a height of -1000. It
                        // is accepted only if the rise is below riseLimit and the drop below
                        // fallLimit; for example, going from y 0 to 0.3 passes with a riseLimit of
                        // 0.5.
                        if (!Float.isInfinite(heightAtFiltered)) {
                            this.tmpVec.setY(heightAtFiltered);
                            final float y = this.tmpVec.getY() - pc.offset.getY();
                            if (-1000.0f != this.tmpVec.getY() && y < mapContext.riseLimit && -y < mapContext.fallLimit) {
                                // The first accepted point ends the search and is raised by
                                // heightOffset. The next step's rise is measured from this raised
                                // Y.
                                pc.offset.set(this.tmpVec);
                                pc.offset.add(0.0f, mapContext.heightOffset, 0.0f);
                                break search;
                            }
                        }
                    }
                }
            }
        }
        // A moving frame plays state 2. Stopping returns to state 1 only when the actor walked
        // last frame, since update writes wasWalking after this call.
        if (b) {
            if (pc.getState() != 2) {
                pc.setState(2);
            }
        }
        else if (this.wasWalking && pc.getState() != 1) {
            pc.setState(1);
        }
    }

    @Override
    public void update(final GameEngine instance) {
        boolean blocked;
        if (LetWalkTask.skipFrame) {
            LetWalkTask.skipFrame = false;
            blocked = true;
        }
        else {
            blocked = (instance.getFontManager().handlerCount() > 0 || !pc.enabled || instance.isBusy());
        }
        if (blocked) {
            // A blocked frame leaves state 2 only if this task was walking the actor last frame.
            if (this.wasWalking && pc.getState() == 2) {
                pc.setState(1);
            }
            this.lockedHeading = false;
            this.idleTicks = 0;
            this.wasWalking = false;
        }
        else {
            boolean moving;
            final InputState instance2 = InputState.instance;
            // Any pressed key in the mask cancels the locked heading. The second mask, used when
            // input is disabled or firing, adds bit 0x80000.
            if (InputState.enabled && !instance2.isFiring()) {
                if ((instance2.pressedKeys & 0x7003FF) != 0x0) {
                    this.lockedHeading = false;
                }
            }
            else if ((instance2.pressedKeys & 0x7803FF) != 0x0) {
                this.lockedHeading = false;
            }
            if (InputState.enabled && !instance2.isHeld(25)) {
                // The axis scheme moves on a nonzero forward or side axis and the other scheme on
                // InputState.moving; a locked heading keeps the actor walking in either.
                moving = (instance2.getForwardAxis() != 0 || instance2.getSideAxis() != 0 || this.lockedHeading);
                this.updateMoveKeys(instance, instance2);
                this.walkWithCollision(instance, instance2, moving);
            }
            else {
                moving = (instance2.moving || this.lockedHeading);
                this.updateTurnKeys(instance, instance2);
                this.moveWithCollision(instance, instance2, moving);
            }
            if (moving) {
                this.idleTicks += GameEngine.frameInterval;
            }
            else {
                this.idleTicks = 0;
            }
            // Both flags are written after the move call, so the move methods still see last
            // frame's wasWalking.
            LetWalkTask.moving = moving;
            this.wasWalking = moving;
        }
    }

    public void walkWithCollision(final GameEngine instance, final InputState inputState, final boolean b) {
        final Camera2 current = Camera2.current;
        final HeightMap heightMap = instance.currentScene.heightMap;
        final MapContext mapContext = MapContext.current;
        if (this.turnCooldown > 0) {
            this.turnCooldown -= GameEngine.frameInterval;
            current.zTolerance = this.turnState;
        }
        // Here key 17 locks the heading and direction input unlocks it, but only while no snap
        // cooldown runs.
        if (this.turnCooldown <= 0) {
            if (inputState.wasPressedPrev(17)) {
                this.lockedHeading = true;
            }
            else if (inputState.hasDirectionInput()) {
                this.lockedHeading = false;
            }
        }
        if (DebugFlags.showFps && inputState.isPressed(6)) {
            pc.moveSpeed = ((pc.moveSpeed == 1.0f) ? 2.0f : ((pc.moveSpeed == 2.0f) ? 8.0f : 1.0f));
        }
        // Heading offset from the camera yaw, in degrees. Side 1 gives 180 plus 45 per forward
        // step, side -1 gives -45 per forward step, and no side gives -90 per forward step. For
        // example, side 1 with forward 1 gives 225, and side -1 alone gives 0.
        if (inputState.hasDirectionInput()) {
            float headingFromInput = 0.0f;
            final int side = inputState.getSideAxis();
            final int forward = inputState.getForwardAxis();
            if (side == 1) {
                headingFromInput += 180.0f;
                if (forward != 0) {
                    headingFromInput += forward * 45.0f;
                }
            }
            else if (side == -1) {
                if (forward != 0) {
                    headingFromInput -= forward * 45.0f;
                }
            }
            else {
                headingFromInput -= forward * 90.0f;
            }
            pc.groundY = headingFromInput + current.cameraYaw;
        }
        if (current != null && b) {
            // The step follows groundY, as sin for X and cos for Z, so without direction input it
            // keeps the last heading; a locked heading replaces it with the camera yaw.
            final float n = 2.5f * pc.moveSpeed / GameEngine.lastFps;
            float n2 = MathUtil.sin(pc.groundY) * n;
            float n3 = n * MathUtil.cos(pc.groundY);
            if (this.lockedHeading) {
                pc.groundY = current.cameraYaw;
                n2 = MathUtil.sin(current.cameraYaw) * n;
                n3 = n * MathUtil.cos(current.cameraYaw);
            }
            this.tmpVec.set(pc.offset);
            // try the full step first, then each axis alone
        search:
            for (int i = 1; i >= 0; --i) {
                for (int j = 1; j >= 0; --j) {
                    if (i != 0 || j != 0) {
                        this.tmpVec.set(pc.offset.getX() + i * n2, pc.offset.getY(), pc.offset.getZ() + j * n3);
                        final float heightAtFiltered = heightMap.heightAtFiltered(this.tmpVec.getX(), this.tmpVec.getY(), this.tmpVec.getZ(), mapContext);
                        if (!Float.isInfinite(heightAtFiltered)) {
                            this.tmpVec.setY(heightAtFiltered);
                            final float y = this.tmpVec.getY() - pc.offset.getY();
                            if (-1000.0f != this.tmpVec.getY() && y < mapContext.riseLimit && -y < mapContext.fallLimit) {
                                pc.offset.set(this.tmpVec);
                                pc.offset.add(0.0f, mapContext.heightOffset, 0.0f);
                                break search;
                            }
                        }
                    }
                }
            }
        }
        if (b) {
            if (pc.getState() != 2) {
                pc.setState(2);
            }
        }
        else if (this.wasWalking && pc.getState() != 1) {
            pc.setState(1);
        }
    }

    @Override
    public void dispose() {
    }
    
    @Override
    public String toString(){
        return "LetWalkTask";
    }
}
