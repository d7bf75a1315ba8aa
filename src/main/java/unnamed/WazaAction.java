/*
 * Plays one skill use as a timed scene: start fills the targets and resets state, then each update
 * runs a phase machine and advances the timer by the frame interval. Phase 10 moves the owner to
 * the first target. Phase 0 plays a wind-up and goes to 1001 while charges remain, otherwise to
 * phase 1. Phase 1 schedules sounds, effects, damage and hits at timer offsets, and phase 4 calls
 * finish. The five per-target arrays are parallel, share one index, and grow together.
 */
package unnamed;

import java.io.DataOutput;
import java.io.IOException;

public class WazaAction implements Scene {

  /**
   * End time of the current phase; set when a phase begins and recomputed on every frame of phase
   * 1.
   */
  int phaseEnd;
  /**
   * Time spent in the current phase; runPhase treats 0 as the phase's first frame, so each phase
   * change resets it.
   */
  int timer;
  /**
   * Owner's groundY saved by start and restored by finish, undoing the lift added for a flee move.
   */
  float savedX;
  public int actionCount;
  public boolean hasActed;
  public Actor[] targets;
  /**
   * Per-target bits: bit 2 marks a hit and bit 3 a skipped target whose hit effects are not
   * played.
   */
  public byte[] targetFlags;
  /**
   * One row per target with one entry per hit; targetValues runs parallel and holds each hit's
   * extra value.
   */
  public int[][] targetHits;
  public int[][] targetValues;
  public byte[] targetExtra;
  public ItemStack pendingItem;
  public boolean isItem;
  public Waza waza;
  public int power;
  public int index = -1;
  public String label = "";
  public final Actor owner;
  public boolean needsRecord;
  /**
   * Charges left before the release; starts at the skill's category and drops by one in each
   * charge phase.
   */
  public int repeatsLeft;
  public int maxWait;
  public boolean skipWait;
  public int counter;
  public byte stateFlags;
  /**
   * -1 means idle; isActive is true for any value from 0 up.
   */
  public int phase = -1;
  /**
   * Longest hit list over all targets, cached by start and again on the first frame of phase 1.
   */
  int maxHits;

  public WazaAction(Actor owner) {
    this.owner = owner;
  }

  /**
   * Writes true when the owner is not immortal, then the owner's turn counter.
   */
  public static void writeTarget(DataOutput out, Actor owner) throws IOException {
    if (!owner.immortal) {
      out.writeBoolean(true);
    } else {
      out.writeBoolean(false);
    }

    out.writeInt(owner.turnCounter);
  }

  public int getTargetCount() {
    return this.targets.length;
  }

  /**
   * Overwrites the whole flag byte, including the hit and skip bits.
   */
  public void setTargetExtra(int index, int value) {
    this.targetFlags[index] = (byte) value;
  }

  public void setTargetFlag(int index, boolean enabled) {
    this.targetFlags[index] = (byte) GeneralUtil.setBit(this.targetFlags[index], 2, enabled);
  }

  public boolean isTargetHit(int targetIndex) {
    return GeneralUtil.testBit(this.targetFlags[targetIndex], 2);
  }

  public boolean isTargetSkipped(int targetIndex) {
    return GeneralUtil.testBit(this.targetFlags[targetIndex], 3);
  }

  /**
   * A listed target keeps its slot and gains one more hit. A new target grows all five arrays by
   * one, copying the first ix entries, and gets empty hit lists before the append. E.g. with two
   * targets, a new one lands at index 2 and ends with one hit.
   */
  public void addTarget(Actor target, int damage, int extra) {
    int ix = this.indexOf(target);
    if (ix < 0) {
      ix = this.getTargetCount();
      this.targets = (Actor[]) GeneralUtil.copyObjects(new Actor[ix + 1], this.targets, 0, ix);
      this.targetFlags = GeneralUtil.copyBytes(new byte[ix + 1], this.targetFlags, 0, ix);
      this.targetHits = (int[][]) GeneralUtil.copyObjects(new int[ix + 1][], this.targetHits, 0, ix);
      this.targetValues = (int[][]) GeneralUtil.copyObjects(new int[ix + 1][], this.targetValues, 0, ix);
      this.targetExtra = GeneralUtil.copyBytes(new byte[ix + 1], this.targetExtra, 0, ix);
      this.targets[ix] = target;
      this.targetHits[ix] = new int[0];
      this.targetValues[ix] = new int[0];
    }

    if (ix >= 0) {
      this.targetHits[ix] = intArrayAppend(this.targetHits[ix], damage);
      this.targetValues[ix] = intArrayAppend(this.targetValues[ix], extra);
    }
  }

  /**
   * Returns a new array one longer and leaves the input unchanged, so callers must store the
   * result.
   */
  static int[] intArrayAppend(int[] array, int i1) {
    int[] ret = new int[array.length + 1];
    System.arraycopy(array, 0, ret, 0, array.length);
    ret[array.length] = i1;
    return ret;
  }

  public void setCanceled(boolean canceled) {
    this.stateFlags = (byte) GeneralUtil.setBit(this.stateFlags, 0, canceled);
  }

  /**
   * Phases are tested in order within one call, so going from 10 to 0 or from 0 to 1 lets the next
   * block run in the same frame with timer at 0.
   */
  private void runPhase(GameEngine eng) {
    FxList fxList = FxList.instance;
    Waza waza = getWaza();
    if (this.phase == 10) {
      // targetCount stays 0, so the owner moves to the first target's position when there is one.
      int targetCount = 0;
      if (this.timer == 0) {
        if (this.getTargetCount() > targetCount) {
          owner.setPosition(this.targets[targetCount].position);
        }

        if (owner == eng.getCurrentScreen()) {
          if (!owner.effectMode) {
            GameEngine.instance.setScreen(owner);
          }
        }
      }

      this.timer = 0;
      this.phase = 0;
    }

    if (this.phase == 0) {
      if (this.timer == 0) {
        FxUtil fxUtil = FxUtil.instance;
        SeResourceList seList = SeResourceList.INSTANCE;
        String anim = null;
        FxEntry fx = null;
        Script2 se = null;
        int delay = 0;
        // Bits 1 idles with delay 500. Bits 2 or 3 recite with a cast effect and sound. Bits 6
        // plays the flee animation, falling back to motion state 2 when the owner lacks it. Any
        // other value idles with no delay.
        if (waza.getBits() == 1) {
          anim = "Idle Battle";
          delay = 500;
        } else if (waza.getBits() != 3 && waza.getBits() != 2) {
          if (waza.getBits() == 6) {
            anim = "Run Away";
            if (!owner.hasAnim("Run Away")) {
              anim = MotionTable.instance.stateNames[2];
            }
            se = null;
            delay = 500;
          } else {
            anim = "Idle Battle";
          }
        } else {
          anim = "Recite";
          fx = fxUtil.findByName("ef_002_002");
          se = seList.getSound("se_cast");
          delay = 500;
        }

        // With a delay, aggressive owners skip the effect and the sound is queued. With no delay,
        // only a non-null animation is tried and no sound plays.
        if (delay > 0) {
          if (owner.hasAnim(anim)) {
            owner.trySelectAnim(anim);
          }

          if (!owner.immortal && !owner.isAggressive()) {
            fxList.start(fx, owner);
          }

          SePlayer.instance.addSound(se);
        } else {
          if (anim != null && owner.hasAnim(anim)) {
            owner.trySelectAnim(anim);
          }

          if (!owner.immortal) {
            fxList.start(fx, owner);
          }
        }

        // A flee move lifts groundY by 180; finish restores it from savedX.
        if (waza.getBits() == 6) {
          owner.groundY += 180.0F;
        }

        this.phaseEnd = delay;
      }

      // A dying owner ends the action at once, restoring its ground height and readiness.
      if (owner.dying) {
        this.finish();
        return;
      }

      // Leaves after phaseEnd, or at once with skipWait: to 1001 while charges remain, otherwise
      // to the release phase.
      if (!this.hasActed && (this.skipWait || this.timer >= this.phaseEnd)) {
        this.timer = 0;
        if (this.repeatsLeft == 0) {
          this.phase = 1;
        } else {
          this.phase = 1001;
        }
      }
    }

    // Charge phase: plays the charge effect and messages on its first frame, then after 1000
    // counts one charge and returns to phase 0.
    if (this.phase == 1001) {
      if (this.timer == 0) {
        fxList.start(BattleConfig.hitEffect, owner);
        if (waza.cooldown > 0) {
          owner.setFrame(waza.cooldown);
          System.out.println("hatudou2_anim:" + waza.cooldown);
        }

        if (owner.vehicle != null) {
          String msg = StringTable.lookup(92);
          msg = GeneralUtil.replacePairs(msg, new String[]{"$Player", owner.displayName, "$WazaName", waza.name});
          GameEngine.instance.sendSceneEvent(msg);
          // Non-instant actions report the charges left, e.g. repeatsLeft 2 fills $ChargeCount
          // with "2".
          msg = this.isInstant() ? StringTable.lookup(93) : GeneralUtil.replaceFirst(StringTable.lookup(94), "$ChargeCount", "" + this.repeatsLeft);
          owner.vehicle.onMessage(msg);
          SkillEffects.expireStatuses(owner);
        }
      }

      if (this.skipWait || this.timer >= 1000) {
        ++this.actionCount;
        --this.repeatsLeft;
        this.hasActed = true;
        this.phase = 0;
      }
    }

    if (this.phase == 1) {
      // The camera close-up needs counter above 1 and a non-instant action; start resets counter
      // to 0.
      boolean cinemaMode = this.counter > 1 && !this.isInstant();
      if (this.timer == 0) {
        if (this.getTargetCount() > 0) {
          owner.setPosition(this.targets[0].position);
        }

        if (cinemaMode) {
          owner.effects.clear();
          if (owner.vehicle != null) {
            owner.vehicle.actionQueue.resetFlash();
          }
        }

        if (owner.vehicle != null) {
          String rawMsg = this.isInstant() ? StringTable.lookup(95) : StringTable.lookup(96);
          String[] pairs = new String[]{"$Player", owner.displayName, "$WazaName", waza.name};
          rawMsg = GeneralUtil.replacePairs(rawMsg, pairs);
          GameEngine.instance.sendSceneEvent(rawMsg);
        }

        // Registers with the engine only once. start sets needsRecord only for non-immediate
        // actions, because immediate ones were already added there.
        if (this.needsRecord) {
          this.needsRecord = false;
          GameEngine.instance.addObject(this);
        }

        this.maxHits = this.maxHitCount();
        if (waza.hasHitEffect()) {
          DarknessEffect.instance.activate(this);
        }

        if (owner.vehicle != null) {
          String rawMsg = this.isInstant() ? GeneralUtil.replaceFirst(StringTable.lookup(97), "$WazaName", this.label) : this.label;
          owner.vehicle.onMessage(rawMsg);
        }

        // Non-instant actions with an effect name prefer that named animation, then the motion
        // index effectId, then frame 3.
        if (this.isInstant()) {
          owner.setFrame(6);
        } else {
          if (waza.effectName.length() > 0) {
            if (owner.trySelectAnim(waza.effectName)) {
              System.out.println("発動アニメ名：" + waza.effectName);
            } else if (waza.effectId >= 0) {
              System.out.println("発動アニメ：" + waza.effectId);
              owner.setFrame(waza.effectId);
            } else {
              owner.setFrame(3);
            }

            owner.pendingFrame = owner.effectMode ? 6 : 1;
          }

          FxEntry fx = waza.castAnim;
          if (fx != null) {
            int entry = fxList.start(fx, owner);
            if (owner.isAggressive()) {
              fxList.resetScaled(entry, 1);
            }
          }
        }

        // Initial end time: range when it is 0 or more, else half the owner's animation length.
        if (waza.range >= 0) {
          this.phaseEnd = waza.range;
        } else {
          this.phaseEnd = owner.getAnimationLength() / 2;
        }
      }

      // 攻撃魔法時のカメラを寄せる
      if (cinemaMode && owner == eng.getCurrentScreen()) {
        Vector3 targetPos = this.buildCenter();
        if (targetPos != null) {
          float dist = VectorMath.distance(targetPos, owner.position);
          Camera2 cam = Camera2.current;
          cam.reset();
          // The lift is the asin of 8/dist clamped to [0,1]; a zero distance gives infinity, which
          // clamps to 1. The pitch is 40 minus the lift, floored at 0, plus the owner-to-targets
          // angle. The eye sits midway and backs off by 3 + dist * 0.5, e.g. 11 for dist 16.
          float lift = MathUtil.asin(GeneralUtil.clampFloat(8 / dist, 0, 1));
          float cameraPitch = Math.max(0f, 40 - lift);
          float pitch = VectorMath.pitchAngleOr(owner.position, targetPos, owner.groundY);

          VectorMath.midpointInto(cam.eye, targetPos, owner.position);
          cam.pitch = cameraPitch + pitch;
          cam.distance = 3 + dist * 0.5f;
          cam.yaw -= 10f;
          cam.smoothing = false;
          cam.shiftY = 0.1f;
        }
      }

      // Cast sound cue at effectDelay; rewardData is played only when no named cast sound
      // resolved.
      if (this.skipWait || GeneralUtil.inIntRange(this.timer, waza.effectDelay + 0, GameEngine.frameInterval)) {
        if (waza.castSound != null) {
          SePlayer.instance.addSound(waza.castSound);
        } else if (waza.rewardData != null) {
          SePlayer.instance.addSoundData(waza.rewardData);
        }
      }

      // x is when hit effects begin: range, or half the animation when range is negative.
      int x = waza.range >= 0 ? waza.range : owner.getAnimationLength() / 2;

      // Effects end at x + step * counter. E.g. x 400, stored shake 2 (so 200) and 3 shakes gives
      // 1000. targetMode 3 uses one effect per hit, variant 3 one per target.
      int step = waza.shakeAmount;
      int counter = waza.shakeCount;
      if (waza.targetMode == 3) {
        counter = this.maxHits;
      } else if (waza.variant == 3) {
        counter = this.getTargetCount();
      }

      int delay = x + step * counter;

      // Hit start y: modes 2 and 3 use range + hitOffset, mode 4 starts at hitOffset after the
      // effects end, and other modes use hitOffset. Mode 3 spaces hits by shakeAmount instead of
      // 200.
      int y = waza.range + waza.hitOffset;
      int counter2 = this.maxHits;
      int step2 = 200;
      if (waza.targetMode == 3) {
        step2 = waza.shakeAmount;
      } else if (waza.targetMode == 4) {
        y = waza.hitOffset + delay;
      } else {
        if (waza.targetMode != 2) {
          y = waza.hitOffset;
        }
      }

      int delay2 = y + step2 * counter2;

      // The phase lasts at least the owner's animation and until both the last effect and the last
      // hit are due.
      this.phaseEnd = Math.max(owner.getAnimationLength(), Math.max(delay, delay2));

      if (this.skipWait || GeneralUtil.inIntRange(this.timer, y, GameEngine.frameInterval)) {
        this.applyDamage();
      }

      if (!this.isInstant()) {
        int j;
        // Variant 6 scatters counter effects at time x, at random points within the farthest
        // target's distance (at least 3). Variant 5 staggers them by step. Variant 3 plays target
        // i at x + step * i. Any other variant gives each unskipped target counter effects spaced
        // by step.
        if (waza.variant == 6) {
          if (GeneralUtil.inIntRange(this.timer, x, GameEngine.frameInterval) && this.getTargetCount() > 0) {
            Vector3 center = this.buildCenter();
            float maxDist = 3.0F;

            for (j = 0; j < this.getTargetCount(); ++j) {
              maxDist = Math.max(maxDist, VectorMath.distance(center, this.targets[j].position));
            }

            for (j = 0; j < counter; ++j) {
              Vector3 rand = VectorMath.randomOnCircle(center, 0.0F, maxDist);
              fxList.startAt(waza.hitAnim, rand);
            }
          }
        } else if (waza.variant == 5) {
          Vector3 center = new Vector3();
          float maxDist = 3.0F;

          for (j = 0; j < this.getTargetCount(); ++j) {
            center.add(this.targets[j].position);
          }

          VectorMath.divideInto(center, center, this.getTargetCount());

          for (j = 0; j < this.getTargetCount(); ++j) {
            maxDist = Math.max(maxDist, VectorMath.distance(center, this.targets[j].position));
          }

          for (j = 0; j < counter; ++j) {
            if (GeneralUtil.inIntRange(this.timer, j * step + x, GameEngine.frameInterval)) {
              Vector3 rand = VectorMath.randomOnCircle(center, 0.0F, maxDist);
              fxList.startAt(waza.hitAnim, rand);
            }
          }
        } else {
          int i;
          if (waza.variant == 3) {
            for (i = 0; i < this.getTargetCount(); ++i) {
              if (!this.isTargetSkipped(i) && GeneralUtil.inIntRange(this.timer, step * i + x, GameEngine.frameInterval)) {
                fxList.start(waza.hitAnim, this.targets[i]);
              }
            }
          } else {
            for (i = 0; i < this.getTargetCount(); ++i) {
              if (!this.isTargetSkipped(i)) {
                for (int k = 0; k < counter; ++k) {
                  if (GeneralUtil.inIntRange(this.timer, k * step + x, GameEngine.frameInterval)) {
                    fxList.start(waza.hitAnim, this.targets[i]);
                  }
                }
              }
            }
          }
        }

        // Hit j goes to the engine at y + step2 * j, e.g. y 300 with 3 hits at spacing 200 fires
        // at 300, 500 and 700.
        for (j = 0; j < counter2; ++j) {
          if (this.skipWait || GeneralUtil.inIntRange(this.timer, j * step2 + y, GameEngine.frameInterval)) {
            this.playHit(j);
          }
        }
      }

      // y is reused for the end sound: animDelay when 0 or more, else half the animation.
      y = waza.animDelay >= 0 ? waza.animDelay : owner.getAnimationLength() / 2;
      if (this.skipWait || GeneralUtil.inIntRange(this.timer, y, GameEngine.frameInterval)) {
        if (waza.endSound != null) {
          SePlayer.instance.addSound(waza.endSound);
        } else if (waza.extraData != null) {
          SePlayer.instance.addSoundData(waza.extraData);
        }
      }

      // Beat sound at x + adjustedOffset, which readExtra sets equal to hitOffset.
      if (this.skipWait || GeneralUtil.inIntRange(this.timer, x + waza.adjustedOffset, GameEngine.frameInterval)) {
        SePlayer.instance.addSound(waza.beatSound);
      }

      // Phase 4 is caught by the check below in this same call, so finish runs on this frame.
      if (this.skipWait || this.timer >= this.phaseEnd) {
        this.playHit(-1);
        this.phase = 4;
        this.timer = 0;
      }
    }

    if (this.phase == 4) {
      this.finish();
    }
  }

  /**
   * Instant actions never pass hits to the engine; count is the hit index, or -1 once the phase
   * ends.
   */
  private void playHit(int count) {
    if (!this.isInstant()) {
      GameEngine.instance.insertObject(this, count);
    }
  }

  /**
   * Does nothing while the waiting bit is set. Otherwise the owner's energy drops by the engine's
   * result for the skill. With a pending item, the item message is sent and, when isItem is set,
   * the item's load state becomes 1.
   */
  private void applyDamage() {
    if (!this.isWaiting()) {
      owner.addEnergy(-GameEngine.instance.handleEvent(waza, owner));
      if (this.pendingItem != null) {
        GameEngine.instance.stopSound(GeneralUtil.replaceFirst(StringTable.lookup(91), "$ItemName", this.pendingItem.item.name));
        if (isItem) {
          GameEngine.instance.setLoadState(this.pendingItem, 1);
        }
      }
    }

  }

  @Override
  public void update(GameEngine eng) {
    // Does nothing once finished. The timer advances only after runPhase, so each phase sees 0 on
    // its first frame.
    if (this.isActive()) {
      if (!this.hasActed && owner.vehicle != null) {
        owner.vehicle.speed = 2;
      }

      // Released on every frame before the phase runs; phase 1 activates it on its first frame for
      // skills with a hit effect.
      DarknessEffect.instance.release(this);
      this.runPhase(eng);
      this.timer += GameEngine.frameInterval;
    }
  }

  /**
   * Refuses when the owner is not ready or is dying. Otherwise it clears per-use state, copies the
   * targets into fresh parallel arrays and starts at phase 10. The owner stays not ready until
   * finish. maxWait is the skill's priority when positive, else the owner's hit count.
   */
  public boolean start(Waza skillData, Actor[] target, int damageRoll, boolean immediate) {
    if (!owner.ready || owner.dying) {
      return false;
    }

    ++this.actionCount;
    this.hasActed = false;
    owner.hasDefense = false;
    this.power = damageRoll;
    this.pendingItem = null;
    this.isItem = true;
    this.waza = skillData;
    this.label = this.getWaza().name;
    this.savedX = owner.groundY;
    this.needsRecord = !immediate;
    this.skipWait = false;
    this.counter = 0;
    this.stateFlags = 0;
    this.maxWait = this.getWaza().priority > 0 ? this.getWaza().priority : owner.hitCount;
    this.repeatsLeft = this.getWaza().category;
    this.phase = 10;
    this.timer = 0;
    // Each target starts with an empty hit list, so maxHitCount returns 0 until addTarget appends
    // hits.
    this.targetHits = new int[target.length][0];
    this.targetValues = new int[target.length][0];
    this.targets = new Actor[target.length];
    this.targetFlags = new byte[target.length];
    this.targetExtra = new byte[target.length];

    for (int i = 0; i < target.length; ++i) {
      this.targets[i] = target[i];
    }

    if (immediate) {
      GameEngine.instance.addObject(this);
    }

    if (owner == GameEngine.instance.getCurrentScreen()) {
      GameEngine.instance.clearScreen();
    }

    if (owner.vehicle != null) {
      owner.vehicle.speed = 2;
    }

    owner.ready = false;
    this.maxHits = this.maxHitCount();
    return true;
  }

  /**
   * Looks the skill up by id in the owner's space and then behaves like start.
   */
  public boolean startAt(int index, Actor[] target, int damageRoll, boolean immediate) {
    return this.start(owner.space.getById(index), target, damageRoll, immediate);
  }

  public int indexOf(Actor target) {
    return GeneralUtil.indexOfObjectRef(this.targets, target);
  }

  /**
   * Mean of the target positions, or null with no targets; e.g. targets at x 0 and x 4 give x 2.
   */
  Vector3 buildCenter() {
    if (this.getTargetCount() == 0) {
      return null;
    } else {
      Vector3 center = new Vector3();

      for (int j = 0; j < this.getTargetCount(); ++j) {
        center.add(this.targets[j].position);
      }

      VectorMath.divideInto(center, center, this.getTargetCount());
      return center;
    }
  }

  public boolean hasTarget(Actor target) {
    return GeneralUtil.indexOfObjectRef(this.targets, target) >= 0;
  }

  // The action as the battle camera reads it (BattleCamera.advancePhase): which side it concerns.
  public WazaAction getCommand() {
    return this;
  }

  // True when the owner and every target stand on the player side (not immortal).
  public boolean isPlayerOnly() {
    return this.isOneSided(false);
  }

  // True when the owner and every target are immortal (the NPC side).
  public boolean isNpcOnly() {
    return this.isOneSided(true);
  }

  /**
   * False for a null or empty target list, a null target, or any actor whose immortal flag
   * differs.
   */
  private boolean isOneSided(boolean immortal) {
    if (this.targets == null || this.targets.length == 0 || this.owner.immortal != immortal) {
      return false;
    }
    for (int i = 0; i < this.targets.length; ++i) {
      if (this.targets[i] == null || this.targets[i].immortal != immortal) {
        return false;
      }
    }
    return true;
  }

  public boolean isInstant() {
    return GeneralUtil.testBit(this.stateFlags, 0);
  }

  public boolean isWaiting() {
    return GeneralUtil.testBit(this.stateFlags, 1);
  }

  /**
   * True during the wind-up and charge phases.
   */
  public boolean isAwaitingInput() {
    return this.phase == 0 || this.phase == 1001;
  }

  public Waza getWaza() {
    return this.waza;
  }

  /**
   * Returns 0 when there are no targets.
   */
  public int maxHitCount() {
    int result = 0;

    for (int i = 0; i < this.getTargetCount(); ++i) {
      result = Math.max(result, this.targetHits[i].length);
    }

    return result;
  }

  @Override
  public void dispose() {
  }

  /**
   * Restores the ground height, lets the owner start again and sets phase -1 so update stops.
   */
  public void finish() {
    this.owner.groundY = this.savedX;
    this.owner.ready = true;
    this.phase = -1;
  }

  public boolean isActive() {
    return this.phase >= 0;
  }

  // The skill being played; its id picks the battle marker (7, 8, 9, below 100, other).
  public boolean hasFx() {
    return this.waza != null;
  }

  public Waza getFx() {
    return this.waza;
  }

  // The names the menus and the login code use: reset() asks whether an action runs, and
  // buildTransform() ends it.
  public boolean reset() {
    return this.isActive();
  }
}
