/*
 * Tracks a 32-bit key mask each frame for one shared instance. Input gathered between frames in
 * the pending fields is moved into the current fields by update. update then works out released
 * keys, per-key hold times, auto-repeat presses for keys 16 to 19, and a facing angle and
 * direction vector from the held direction keys. The query methods only read the masks left by the
 * last update, so in each frame they must be called after it.
 */
package unnamed;

public class InputState
{
    public static InputState instance = new InputState();
    public static boolean enabled;
    public boolean moving;
    public float turnOffset;
    public float facing;
    public final Vector3 direction;
    /**
     * Time each key has been held, summed from update's second argument and zeroed while the key
     * is up. prevHoldTimes keeps the value a key had at the moment it was released.
     */
    int[] holdTimes;
    int[] repeatTimers;
    int[] prevHoldTimes;
    long[] timestamps;
    public boolean smooth;
    final Vector3 inputVector;
    final Vector3 upVector;
    int currentKeys;
    int changedKeys;
    public int pressedKeys;
    public int pendingPressed;
    int releasedKeys;
    int pendingReleased;
    public int pendingMask;
    public short[] buttonStates;
    public short[] pendingButtonStates;
    
    InputState()
    {
        this.direction = new Vector3();
        this.holdTimes = new int[32];
        this.repeatTimers = new int[32];
        this.prevHoldTimes = new int[32];
        this.timestamps = new long[32];
        this.smooth = true;
        this.inputVector = new Vector3();
        this.upVector = new Vector3(0.0f, 0.0f, 1.0f);
        this.buttonStates = new short[23];
        this.pendingButtonStates = new short[23];
    }
    
    public static void setEnabled(final boolean enabled) {
        InputState.enabled = enabled;
    }
    
    public int getHoldTime(final int n) {
        return (n >= 0 && n < this.holdTimes.length) ? this.holdTimes[n] : 0;
    }
    
    public int getPrevHoldTime(final int n) {
        return (n >= 0 && n < this.prevHoldTimes.length) ? this.prevHoldTimes[n] : 0;
    }
    
    public void update(final int n, final int n2) {
        final int filterFlags = InputSlot.filterFlags(n);
        this.pressedKeys = this.pendingPressed;
        this.pendingPressed = 0;
        this.releasedKeys = this.pendingReleased;
        this.pendingReleased = 0;
        // A key counts as held this frame if the filtered mask, pendingMask or a pending press
        // sets it. A press that came and went between frames therefore still shows as held once.
        final int n3 = filterFlags | this.pendingMask;
        this.pendingMask = 0;
        for (int i = 0; i < this.buttonStates.length; ++i) {
            this.buttonStates[i] = this.pendingButtonStates[i];
            this.pendingButtonStates[i] = 0;
        }
        final int n4 = n3 | this.pressedKeys;
        // Bits held last frame but not now. Their hold times are saved before the loop below
        // zeroes them, which is why this must run before currentKeys is replaced.
        this.changedKeys = (this.currentKeys & ~n4);
        for (int j = 0; j < 32; ++j) {
            if (GeneralUtil.testBit(this.changedKeys, j)) {
                this.prevHoldTimes[j] = this.holdTimes[j];
            }
        }
        this.currentKeys = n4;
        for (int k = 0; k < 32; ++k) {
            // direction keys repeat their press once held for a second
            final boolean b = k == 17 || k == 19 || k == 16 || k == 18;
            if (!GeneralUtil.testBit(this.currentKeys, k)) {
                this.holdTimes[k] = 0;
            }
            else {
                final int[] holdTimes = this.holdTimes;
                final int n5 = k;
                holdTimes[n5] += n2;
                if (b) {
                    if (this.holdTimes[k] < 1000) {
                        this.repeatTimers[k] = 0;
                    }
                    else {
                        // Example at 50 per frame: the repeat timer stays 0 until the hold reaches
                        // 1000. It is 50 on that frame and 100 on the next, which sets a press and
                        // restarts the timer, so a press follows every second frame after that.
                        final int[] repeatTimers = this.repeatTimers;
                        final int n6 = k;
                        repeatTimers[n6] += n2;
                    }
                    // This branch is tested first, so on a frame where it holds the repeat timer
                    // is neither checked nor reset.
                    if (GeneralUtil.inIntRange(this.holdTimes[k], 1000, n2)) {
                        this.pressedKeys = GeneralUtil.setBit(this.pressedKeys, k, true);
                    }
                    else if (this.repeatTimers[k] >= 100) {
                        this.pressedKeys = GeneralUtil.setBit(this.pressedKeys, k, true);
                        this.repeatTimers[k] = 0;
                    }
                }
            }
        }
        this.moving = (this.getForwardAxis() != 0 || this.getSideAxis() != 0);
        if (this.moving) {
            this.inputVector.set((float)this.getForwardAxis(), 0.0f, (float)this.getSideAxis());
            // With smooth off, forward-only input leaves moving false, so facing and direction are
            // zeroed.
            if (!this.smooth) {
                this.inputVector.setY(0.0f);
                if (this.getSideAxis() == 0) {
                    this.moving = false;
                }
            }
            if (!this.moving) {
                this.facing = 0.0f;
                this.direction.set(0.0f, 0.0f, 0.0f);
            }
            else {
                this.inputVector.normalize();
                // inputVector is normalized and upVector is (0,0,1), so the dot is the side share
                // of the input, and its acos is negated when forward is negative. Example: forward
                // -1 with side 1 gives acos(0.707...) negated, before turnOffset is added.
                float acos = MathUtil.acos(this.inputVector.dot(this.upVector));
                if (this.getForwardAxis() < 0) {
                    acos *= -1.0f;
                }
                this.facing = acos + this.turnOffset;
                final float sin = MathUtil.sin(this.facing);
                final float cos = MathUtil.cos(this.facing);
                this.direction.set(sin, 0.0f, cos);
            }
        }
        if (this.getForwardAxis() != 0 || this.getSideAxis() != 0) {
            // Whenever a direction key is held, these masks clear bits 22, 21 and 20 from both the
            // held and pressed sets. On such frames isMenuPressed and isActionPressed report
            // false.
            this.currentKeys &= 0xFFBFFFFF;
            this.pressedKeys &= 0xFFBFFFFF;
            this.currentKeys &= 0xFFDFFFFF;
            this.pressedKeys &= 0xFFDFFFFF;
            this.currentKeys &= 0xFFEFFFFF;
            this.pressedKeys &= 0xFFEFFFFF;
        }
    }
    
    /**
     * Java uses only the low five bits of a shift count, so an index of 32 tests bit 0.
     */
    public boolean isHeld(final int n) {
        return (this.currentKeys & 1 << n) != 0x0;
    }
    
    public boolean isPressed(final int n) {
        return (this.pressedKeys & 1 << n) != 0x0;
    }
    
    public boolean wasPressedPrev(final int n) {
        return (this.releasedKeys & 1 << n) != 0x0;
    }
    
    public boolean isReleased(final int n) {
        return (this.changedKeys & 1 << n) != 0x0;
    }
    
    public void clearState() {
        // Hold times, pending fields and changedKeys are left as they are, so input queued before
        // this call still applies on the next update.
        this.pressedKeys = 0;
        this.releasedKeys = 0;
        this.currentKeys = 0;
        this.moving = false;
    }
    
    public void updateFrom(final Screen screen, final int n) {
        this.update(screen.getLayer(), n);
    }
    
    public boolean isFiring() {
        return this.isHeld(25);
    }
    
    public boolean isActionPressed() {
        return this.isPressed(21);
    }
    
    public boolean isSpecialTriggered() {
        return this.isPressed(21) || (InputState.enabled && this.isPressed(23));
    }
    
    public boolean isMenuPressed() {
        return this.isPressed(20);
    }
    
    public boolean hasDirectionInput() {
        return this.getPressedForwardAxis() != 0 || this.getPressedSideAxis() != 0;
    }
    
    public int getForwardAxis() {
        // Holding both opposite keys cancels to 0.
        return (this.isHeld(18) ? 1 : 0) + (this.isHeld(16) ? -1 : 0);
    }
    
    public int getSideAxis() {
        return (this.isHeld(19) ? 1 : 0) + (this.isHeld(17) ? -1 : 0);
    }
    
    public int getPressedForwardAxis() {
        return (this.isPressed(18) ? 1 : 0) + (this.isPressed(16) ? -1 : 0);
    }
    
    public int getPressedSideAxis() {
        return (this.isPressed(19) ? 1 : 0) + (this.isPressed(17) ? -1 : 0);
    }
}
