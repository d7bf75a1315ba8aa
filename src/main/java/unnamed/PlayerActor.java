package unnamed;

/**
 * The player actor: earns idle regeneration and runs its own death and revival sequence.
 */
public class PlayerActor extends Actor {
    public static PlayerActor instance;

    public static int counter2;

    public EquipInfo[][] slots;
    // Set at login (1) and when a new character is made (-1); the rank byte comes with each
    // character of the account list (GameTuusinUtil.readUnits).
    public int slotIndex;
    public int pendingSlot;
    public int rank;
    // 1 for the stand-in actor the title screen makes for a new character (TitleScene.createDebugActor).
    public int debugMode;
    int idleTimer;
    int sleepTimer;
    int sleepPhase = -1;

    @Override
    public int getAttackPower() {
        return Inventory2.instance.getMoney();
    }

    @Override
    public int getViewRange() {
        return isAggressive() ? BattleImpl.getInstance().secondaryDamage : BattleImpl.getInstance().primaryDamage;
    }

    @Override
    public int getArmor() {
        return BattleImpl.getInstance().pendingDamage;
    }

    // Contextual label: updates idle recovery timers
    void updateIdleTimers() {
        // Regenerates only for the single player instance while alive, outside effect mode and
        // with no active scene or context controller.
        if (this == PlayerActor.instance && !this.effectMode && !this.dying && ((SceneController.instance == null || !SceneController.instance.isActive()) && (GameContext2.instance == null || !GameContext2.instance.isActive()))) {
            int idleLimit = 8000;
            int sleepLimit = 16000;
            // Sitting or sleeping animations halve the intervals: 1 health per 5 s and 1 energy
            // per 10 s, instead of 8 s and 16 s.
            if (this.animName.startsWith("SitDown StandUp") || this.animName.startsWith("Sleep to GetUp")) {
                idleLimit = 5000;
                sleepLimit = 10000;
            }
            this.idleTimer += GameEngine.frameInterval;
            if (this.idleTimer > idleLimit) {
                // The remainder is kept so overshoot carries into the next interval.
                this.idleTimer %= idleLimit;
                addHealth(1);
            }
            this.sleepTimer += GameEngine.frameInterval;
            if (this.sleepTimer > sleepLimit) {
                this.sleepTimer %= sleepLimit;
                addEnergy(1);
            }
        }
    }

    // Contextual label: plays the death animation and revives the player
    void updateSleepState() {
        if (this.sleepPhase < 0) {
            if (this.dying && this.enabled) {
                this.enabled = false;
                trySelectAnim("Dead");
                this.looping = false;
                this.sleepPhase = 0;
            }
        } else if (this.sleepPhase == 0) {
            if (!this.dying) {
                setState(1);
                this.sleepPhase = 2;
                this.enabled = true;
            } else {
                this.enabled = false;
            }
        } else {
            this.sleepPhase = -1;
        }
    }

    // Contextual label: updates player state
    @Override
    public void update(GameEngine gameEngine) {
        super.update(gameEngine);
        updateIdleTimers();
        updateSleepState();
    }
}
