/*
 * Draws three per-actor effects from Actor.render: a pulsing colour band, a blinking white flash
 * after a hit, and a fading trail of the owner's past poses kept in a ring buffer. Each effect
 * sets the one static sharedRenderState and applies it to the current layer, which the owner's
 * model draw then uses. Pulse and flash run in the owner's renderPass and the trail in pass 3.
 * startWithDelay or reset starts the pulse, finishAction the flash, and startTrail begins
 * recording poses for one animation length.
 */
package unnamed;

public class ActorEffects implements RenderHook {
    /**
     * One transform for all actors and for Actor.render, set again before each use.
     */
    static Transform sharedRenderState = new Transform();
    /**
     * The flash is on and off in 100 ms windows.
     */
    static int flashPeriod = 100;
    /**
     * Pulse phase in milliseconds, wrapping at 1000.
     */
    int timer;
    int elapsedTime;
    /**
     * A positive value keeps the flash drawing; drawFlash sets it to 0 when the time runs out.
     */
    int flashDuration;
    boolean isActive;
    /**
     * Remaining pulse time in milliseconds; a negative value means no time limit.
     */
    int delayTimer;
    int trailLength;
    /**
     * Parallel arrays with one slot per stored pose, trailLength slots each.
     */
    Vector3[] trailPositions;
    float[] trailAngles;
    int[] trailTextures;
    int[] trailFrames;
    int[] trailAges;
    /**
     * The newest pose sits at trailHead; drawing walks forward from there to older slots.
     */
    int trailHead;
    int trailCount;
    int trailDuration;
    Matrix4 transform = new Matrix4();
    /**
     * -1 is off, 0 is recording a pose each frame, and 1 is shrinking the trail after recording
     * stops.
     */
    int trailState = -1;
    Actor owner;

    ActorEffects(Actor owner) {
        this.owner = owner;
    }

    // Contextual label: initializes effect state
    void resetTimers() {
        // A 500 ms flash gives three lit windows, starting at 0, 200 and 400 ms.
        elapsedTime = 0;
        flashDuration = 500;
    }

    // Contextual label: sets effect delay
    public void setDelay(int delay) {
        // Sets only the remaining time; the pulse still needs isActive to draw.
        delayTimer = delay;
    }

    // Contextual label: draws white flash effect
    void drawFlash(GameEngine gameEngine) {
        Renderer renderer = (Renderer) gameEngine.currentLayer;
        elapsedTime += GameEngine.frameInterval;
        // Even windows are lit: at 250 ms, 250/100 is 2, so the flash shows.
        if ((elapsedTime / flashPeriod) % 2 == 0) {
            sharedRenderState.setColor(16777215);
            renderer.applyTransform(sharedRenderState);
        }
        if (elapsedTime >= flashDuration) {
            flashDuration = 0;
        }
    }

    @Override
    public void render(GameEngine gameEngine, Renderer renderer, int pass) {
        if (pass == 3 && trailState >= 0) {
            drawTrail(gameEngine);
        }
        if (pass == this.owner.renderPass) {
            if (isActive) {
                drawPulse(gameEngine);
            }
            // Whether or not the pulse is active, a running flash still draws.
            if (flashDuration > 0) {
                drawFlash(gameEngine);
            }
        }
    }

    // Contextual label: flashes the owner and plays its hit reaction
    public void finishAction() {
        resetTimers();
        if (this.owner.enabled) {
            if (this.owner.hasDefense) {
                if (this.owner.hasAnim("Diffence")) {
                    this.owner.trySelectAnim("Diffence");
                }
            } else {
                this.owner.setState(5);
            }
            this.owner.pendingFrame = 6;
        }
    }

    // Contextual label: starts the pulse for a limited time
    public void startWithDelay(int delay) {
        this.isActive = true;
        this.delayTimer = delay;
    }

    // Contextual label: draws pulse effect
    void drawPulse(GameEngine gameEngine) {
        // Counts down only when limited; the frame that drops below zero ends the pulse without
        // drawing.
        if (delayTimer >= 0) {
            this.delayTimer -= GameEngine.frameInterval;
            if (delayTimer < 0) {
                isActive = false;
                return;
            }
        }
        Renderer renderer = (Renderer) gameEngine.currentLayer;
        float distance = VectorMath.distance3D(Camera2.current.position, owner.offset);
        timer = (timer + GameEngine.frameInterval) % 1000;
        // Integer division keeps the sine argument between 0 and 179, so the band edge moves up to
        // 3 units past the camera distance.
        sharedRenderState.setOffset(1.0f, distance + (3.0f * MathUtil.sin((timer * 180) / 1000)));
        sharedRenderState.setColor(16774236);
        renderer.applyTransform(sharedRenderState);
    }

    // Contextual label: starts the pulse without a time limit
    public void reset() {
        this.isActive = true;
        this.delayTimer = -1;
    }

    // Ends the pulse at once.
    public void clear() {
        this.isActive = false;
    }

    // Contextual label: allocates trail buffers
    void allocateTrail(int capacity) {
        trailLength = capacity;
        trailPositions = new Vector3[capacity];
        trailAngles = new float[capacity];
        trailTextures = new int[capacity];
        trailFrames = new int[capacity];
        trailAges = new int[capacity];
        for (int index = 0; index < capacity; index++) {
            trailPositions[index] = new Vector3();
        }
    }

    // Contextual label: draws motion trail
    void drawTrail(GameEngine gameEngine) {
        if (owner.model != null && owner.motionSet != null) {
            float cameraDistance = VectorMath.distance3D(Camera2.current.position, owner.offset);
            sharedRenderState.setOffset(0.0f, cameraDistance);
            sharedRenderState.setColor(2105440);
            gameEngine.getCurrentLayer().applyTransform(sharedRenderState);
            // Forces the owner's own draw into pass 3 for this frame.
            owner.renderPass = 3;
            owner.model.setInt(32);
            for (int index = 0; index < trailCount; index++) {
                int slot = (trailHead + index) % trailLength;
                this.transform.setIdentity();
                this.transform.translate(trailPositions[slot]);
                this.transform.rotate(0.0f, 1.0f, 0.0f, trailAngles[slot]);
                transform.scale(owner.scale, owner.scale, owner.scale);
                // Ages start at 60 and drop 15 per draw, so a pose draws at 45, 30 and 15, then at
                // 0.
                this.trailAges[slot] -= 15;
                float age = Math.max(0, this.trailAges[slot]);
                owner.model.setFloat(age);
                if (owner.motionSet != null) {
                    owner.model.bindCounter(owner.motionSet, this.trailTextures[slot]);
                }
                owner.model.onStep(this.trailFrames[slot]);
                if (owner.model != null) {
                    gameEngine.getCurrentLayer().applyParameter(owner.model, this.transform);
                }
            }
            owner.model.setInt(0);
            owner.model.setFloat(100.0f);
            gameEngine.getCurrentLayer().applyTransform(null);
            // After recording ends, one pose drops per frame until none are left and the trail
            // turns off.
            if (this.trailState != 0) {
                this.trailCount--;
                if (this.trailCount <= 0) {
                    this.trailState = -1;
                    return;
                }
                return;
            }
            int oldHead = this.trailHead;
            // With one step, inverse is 0, so the new slot takes the owner's current position and
            // progress exactly.
            for (int step = 1; step <= 1; step++) {
                int inverse = 1 - step;
                // The count stops at trailLength, so the oldest slot is overwritten once the ring
                // is full.
                this.trailCount = Math.min(this.trailCount + 1, this.trailLength);
                // The head moves back one slot, wrapping around the ring buffer.
                this.trailHead = GeneralUtil.clampHigh(this.trailHead - 1, 0, this.trailLength - 1);
                int head = this.trailHead;
                this.trailAges[head] = 60;
                this.trailAngles[head] = owner.groundY;
                this.trailTextures[head] = owner.frame;
                if (this.trailCount == 1) {
                    this.trailPositions[head].copyFrom(owner.offset);
                    this.trailFrames[head] = owner.progress;
                } else {
                    this.trailPositions[head].setX((owner.offset.getX() * step + this.trailPositions[oldHead].getX() * inverse) / 1);
                    this.trailPositions[head].setY((owner.offset.getY() * step + this.trailPositions[oldHead].getY() * inverse) / 1);
                    this.trailPositions[head].setZ((owner.offset.getZ() * step + this.trailPositions[oldHead].getZ() * inverse) / 1);
                    int[] frames = this.trailFrames;
                    frames[head] = ((this.trailFrames[oldHead] * inverse) + (owner.progress * step)) / 1;
                }
            }
            // Recording stops when the time set by startTrail runs out.
            this.trailDuration -= GameEngine.frameInterval;
            if (this.trailDuration <= 0) {
                this.trailState = 1;
            }
        } else {
            this.trailState = -1;
        }
    }

    // Contextual label: starts recording an actor trail
    public void startTrail() {
        // Ten slots are allocated on first use and kept for later trails.
        if (this.trailLength == 0) {
            allocateTrail(10);
        }
        this.trailState = 0;
        this.trailHead = 0;
        this.trailCount = 0;
        // Records for the length of the owner's current animation in milliseconds.
        this.trailDuration = this.owner.getSpeedPercent() * 1;
    }
}
