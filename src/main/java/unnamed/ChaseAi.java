/*
 * Drives an actor that, on each update, either trails its parentUnit while effectMode is set or
 * runs a chase state machine against a target actor. The machine's state is chaseMode (-1 idle, 0
 * to 3 active) together with chaseTimer, which sums GameEngine.frameInterval since the last
 * setMode. setTarget or setMode must run before any chasing happens. The target is targetNpc when
 * set, otherwise targetRef, and targetNpc also decides isAggressive and getParentUnit.
 */
package unnamed;

public class ChaseAi extends Actor
{
    boolean hasTarget;
    /**
     * Sum of GameEngine.frameInterval since the last setMode; the mode checks in update compare it
     * to 5000 and 3000.
     */
    int chaseTimer;
    /**
     * Stored as Object but cast to Actor in update, so only an Actor may be placed here.
     */
    Object targetRef;
    public Actor targetNpc;
    public int attackStyle;
    /**
     * -1 means no chase; update steps the machine only for values of 0 and up.
     */
    int chaseMode;
    public String chatText;
    
    public ChaseAi() {
        this.chaseMode = -1;
        this.chatText = "";
    }
    
    /**
     * Starts the chase in mode 0; unlike setMode, it does not zero chaseTimer.
     */
    public void setTarget(final Actor npc) {
        this.hasTarget = true;
        this.chaseMode = 0;
        this.targetRef = npc;
    }
    
    @Override
    public void update(final GameEngine gameEngine) {
        // The base update runs first, then the actor is passed to renderScreen every frame,
        // whether or not it is enabled.
        super.update(gameEngine);
        GameEngine.instance.renderScreen(this);
        if (this.enabled) {
            if (this.effectMode) {
                if (this.vehicle == null && !this.immortal) {
                    // State 3 is forced unless an "Attack" clip is already playing, so that clip
                    // is not restarted.
                    if (this.animName.indexOf("Attack") < 0 && !this.isState(3)) {
                        this.setState(3);
                    }
                    if (this.parentUnit != null) {
                        // The effect fires near the clip's midpoint: progress is tested against
                        // half of getSpeedPercent, with frameInterval as the window. A clip of
                        // 131072 units gives getSpeedPercent 200 and a midpoint of 100.
                        if (GeneralUtil.inIntRange(this.getProgress(), this.getSpeedPercent() / 2, GameEngine.frameInterval)) {
                            FxList.instance.start(BattleConfig.emptyEffect, this.parentUnit);
                            this.parentUnit.effects.finishAction();
                            this.parentUnit.setGroundHeight(this.offset);
                        }
                        // The actor faces the parent each frame, and beyond 2 units it steps
                        // toward it by 2/lastFps, about 2 units a second.
                        this.setGroundHeight(this.parentUnit.offset);
                        if (VectorMath.distance(this.offset, this.parentUnit.offset) > 2.0f) {
                            VectorMath.moveTowards(this.offset, this.offset, this.parentUnit.offset, 2.0f / GameEngine.lastFps);
                        }
                    }
                }
            }
            else if (this.hasTarget && this.chaseMode >= 0) {
                Actor npc;
                if (this.targetNpc != null) {
                    npc = this.targetNpc;
                }
                else {
                    npc = (Actor)this.targetRef;
                }
                this.chaseTimer += GameEngine.frameInterval;
                // Any active mode falls back to following when the target is more than 5 units
                // away. Because setMode zeroes the timer, this resets it every frame while the
                // target stays far.
                if (this.chaseMode <= 3 && VectorMath.distance(this.offset, npc.offset) > 5.0f) {
                    this.setMode(1);
                }
                if (this.chaseMode == 1) {
                    // Following copies the target's position unless the target rides a vehicle. It
                    // stops only inside 3 units, so between 3 and 5 units the actor keeps
                    // following.
                    if (npc.vehicle == null) {
                        this.setPositionFrom(npc.offset);
                    }
                    if (VectorMath.distance(this.offset, npc.offset) < 3.0f) {
                        this.setMode(0);
                        this.applyPendingMove();
                    }
                }
                else if (this.chaseMode == 0) {
                    // Mode 0 turns toward the target only while no move is pending.
                    if (!this.pendingMove) {
                        this.groundY = VectorMath.pitchAngleOr(this.offset, npc.offset, this.groundY);
                    }
                    if (this.chaseTimer > 5000) {
                        // Once the timer passes 5000, randomBelow(100) under 75 picks mode 2
                        // (three times in four) and the rest pick mode 3.
                        if (GeneralUtil.randomBelow(100) < 75) {
                            this.setMode(2);
                        }
                        else {
                            this.setMode(3);
                        }
                    }
                }
                else if (this.chaseMode == 2) {
                    // Mode 2 lasts one frame: the actor jumps to a random point on a circle around
                    // the target, then returns to mode 0 with a fresh timer.
                    this.setPositionFrom(VectorMath.randomOnCircle(npc.offset, 0.5f, 2.0f));
                    this.setMode(0);
                }
                else if (this.chaseMode == 3) {
                    // Mode 3 holds state 2 until the timer passes 3000, then sets state 1 and goes
                    // back to mode 0.
                    if (this.getState() != 2) {
                        this.setState(2);
                    }
                    if (this.chaseTimer > 3000) {
                        this.setState(1);
                        this.setMode(0);
                    }
                }
            }
        }
    }
    
    @Override
    public void unusedHook(final boolean hasTarget) {
        // The flag stays off while chaseMode is negative, so turning it on cannot start a chase
        // that was never set up. Turning it off also applies any pending move.
        this.hasTarget = (hasTarget && this.chaseMode >= 0);
        if (!hasTarget) {
            this.applyPendingMove();
        }
    }
    
    /**
     * Also sets hasTarget, so any mode change, including setMode(1) from update, reactivates the
     * chase with its timer at zero.
     */
    public void setMode(final int chaseMode) {
        this.hasTarget = true;
        this.chaseMode = chaseMode;
        this.chaseTimer = 0;
    }
    
    @Override
    public boolean isFriendly() {
        // turnCounter is the id NpcSet matches on; an id of 0 makes the actor friendly and keeps
        // canDie false.
        return 0 == this.turnCounter;
    }
    
    @Override
    public boolean canDie() {
        return 0 != this.turnCounter && !this.immortal;
    }
    
    @Override
    public boolean isAttackable() {
        // Any nonzero attackStyle makes the actor attackable.
        return 0 != this.attackStyle;
    }
    
    @Override
    public boolean isAggressive() {
        // A set targetNpc both makes the actor aggressive and is what getParentUnit returns;
        // NpcSet.findControllingNpc and removeLostNpcs rely on this pairing.
        return this.targetNpc != null;
    }
    
    @Override
    public Actor getParentUnit() {
        return this.targetNpc;
    }
}
