/*
 * Represents a field or battle unit on top of Motion's animated model. Each update advances the
 * animation, the skill action and the mount state, runs death and revival, and steps a pending
 * move toward a point or a followed actor. Render projects the position once per tick and culls by
 * cullRange. It may swap in a low-detail avatar model beyond farRange, then draws either an effect
 * entry (modelId) or the skinned model with fade parameters. Health and energy are clamped to
 * statCap and statCapMax. Each saveXWithId writes a true flag, a short id, the writeX body and an
 * end marker.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The effects member is rendered from inside render before the model draws, so its shared render
 * state is applied first.
 */
public class Actor extends Motion implements RenderHook {
    /**
     * Static, so setting it stops update for every actor at once; render still runs.
     */
    public static boolean frozen;
    /**
     * Shared scratch for the camera-space point in updateVisibility; static, so that method must
     * not run on two actors at the same time.
     */
    private static Vector3 scratchVector = new Vector3();
    public static int baseWidth = GameEngine.useGlGraphics ? 20 : 10;
    public static int defaultWidth = baseWidth;
    /**
     * Starting value for both cullRange and baseFarRange: 28 with GL graphics, 25 without.
     */
    public static float baseHeight = GameEngine.useGlGraphics ? 28.0f : 25.0f;
    /**
     * Depth limit in camera space; updateVisibility marks an actor out of view once its view z
     * reaches cullRange plus the actor's cullPadding.
     */
    public static float cullRange = baseHeight;
    // The farthest cull range the view-distance option gives on a phone (GameApp.onStop: option 0
    // to 4, two units a step); the phone's player sync wedge (PacketDelegate) reaches no further.
    public static float cullRangeMax = baseHeight + 4 * 2;
    public static float baseFarRange = baseHeight;
    /**
     * Depth past which render swaps an avatar's model for the shared low-detail model.
     */
    public static float farRange = baseFarRange;
    public static int lodLevel = GameEngine.useGlGraphics ? 2 : 1;
    /**
     * Values that animIndex and animSpeed go back to after every drawn frame, set through
     * saveDefaultAnim.
     */
    private int defaultAnimIndex;
    private float defaultAnimSpeed;
    /**
     * One-frame override from setAnimation: a positive animSpeed makes render apply the shared
     * state with animIndex as its colour, and render then restores both defaults.
     */
    private int animIndex;
    private float animSpeed;
    public boolean active;
    // False while the actor's skill action runs (WazaAction.start to finish).
    public boolean ready = true;
    // False while the actor holds an emotion slot (EmoManager.claimSlot to releaseSlot).
    public boolean available = true;
    public boolean hasDefense;
    public int turnCounter;
    public long[] timestamps;
    public byte[][][] tileData;
    public int levelIndex;
    public boolean effectMode;
    public int chainIndex;
    public Actor parentUnit;
    public Battle vehicle;
    public int stepCount;
    public boolean queued;
    /**
     * Tick of the last projection, so render projects once per tick although it runs for passes 2
     * and 3.
     */
    int visibilityTick;
    /**
     * inView allows two units of slack past the screen edge; hoverable needs the point inside the
     * edge itself, and only hoverable actors get a name drawn.
     */
    public boolean inView;
    public boolean hoverable;
    public int screenX;
    public int screenY;
    /**
     * Set once the Dead animation has started, so it starts only once; cleared when the actor
     * comes back to life.
     */
    boolean deathHandled;
    /**
     * When nonzero, render draws the FxUtil entry with this id in pass 3 instead of the skinned
     * model.
     */
    public int modelId;
    public String animName2;
    public int accuracy;
    public boolean selected;
    /**
     * Bits: 0 untargetable, 1 hidden, 2 disabled, 3 blocked; each has a set and a test method
     * below.
     */
    public int stateFlags;
    public boolean removed;
    /**
     * getStatusFlags masks off bits 9 and 10 (-1537 is ~0x600); a nonzero masked value swaps the
     * frame-map slot 6 animation for "Abnormal".
     */
    public int statusFlags;
    public boolean immortal;
    // The side a unit stands on, as the event scripts read it: 0 for the monsters (the enemy
    // side, set with immortal), 1 for players, pets and NPCs.
    public int side = 1;
    // The unit type of a battle record (BattleImpl.readUnit): 1 player, 2 pet, 3 monster.
    public int kind;
    public boolean wasHidden;
    public boolean dying;
    /**
     * Milliseconds since dying began; an immortal unit starts fading once this reaches 1000.
     */
    public int deathTimer;
    /** Set when this actor's battle turns begin (BattleImpl.processTurn); elapsedTime counts ms since then. */
    public boolean started;
    public int elapsedTime;
    public int lastAction;
    public int moveSpeed2;
    // Set by script ops 421 and 479 on the player before its stats are rebuilt.
    public int valueParam;
    public int timeParam;
    public int attackPower;
    public SlotTable model2;
    public int mountState;
    public boolean autoRespawn;
    public int pathIndex;
    public long lastUpdateTime;
    public boolean locked;
    Texture2 nameSprite;
    public boolean pendingMove;
    Actor followTarget;
    public float followRange;
    public float cullPadding = 0.0f;
    public float scale2 = 1.0f;
    public String prefix = "";
    public String description = "";
    public int counter = 0;
    public String displayName = GameEngine.noDefaultName ? "" : StringTable.lookup(127);
    public int level2 = 1;
    private int health = 999;
    public int energy = 999;
    public String tag = "";
    public boolean enabled2 = true;
    /**
     * Target that healthPercent is set to after each skinned draw; an immortal dying unit lowers
     * it by 100 per second down to 0.
     */
    public float displayHealth = 100.0f;
    /**
     * Below 100 it moves the model to pass 3 and draws it with fade mode 32 at this percentage.
     */
    public float healthPercent = 100.0f;
    public int lastTarget = -1;
    public int deathCountdown = -1;
    public int timeLimit = Integer.MAX_VALUE;
    public Vector3 offsetVector = new Vector3();
    public final ActorEffects effects = new ActorEffects(this);
    public final WazaAction animator = new WazaAction(this);
    /**
     * View-space z from the last projection, compared with farRange to pick the low-detail model.
     */
    float depthScale = 1.0f;
    /**
     * Pass in which the skinned model draws this frame: raised to 3 for faded, low-detail or
     * disabled models, then reset to stateOverride after drawing.
     */
    int renderPass = 2;
    /**
     * Destination for moveTowardTarget, refreshed from followTarget on every step while following.
     */
    protected final Vector3 targetPosition = new Vector3();
    // The world position is the offset vector of Motion.
    public final Vector3 position = this.offset;
    // The battle stat rows under the names the damage scripts use.
    public final int[] attributeAttacks = this.statBase, attributeResists = this.statBonus;
    public final int[] rowAttacks = this.attrBase, rowResists = this.attrBonus;
    public final int[] statusAttacks = this.skillLevels, statusResists = this.skillExp;
    // The same rows under the names the field battle-status record uses (BattleCamera.readUnit).
    public final int[] statusBonus = this.statBase, elementBonus = this.attrBase;
    public final int[] statusResist = this.statBonus, elementResist = this.attrBonus;
    // The last bytes of that record, which BattleStats has no place for: kept to be written back.
    public int skillPoints;
    public int growthType;
    public int flags;
    // Avatar appearance, written and read by AvatarLoader and the stats record (loadStats, writeStats);
    // revision counts skin part changes.
    public int hairStyle;
    public int faceStyle;
    public int bodyStyle;
    public int accessory;
    // The second hair-colour index of some face parts: the face style, the one appearance value
    // that readAppearance re-skins on and buildSkinModel reads through no other name.
    public int getAltColor() {
        return faceStyle;
    }
    // The weapon core (glow) level the skin is built with: picks the palette in buildSkinModel.
    public int colorIndex;
    public int revision;
    public boolean dirtySkin;
    // While set (isReady), the player's action key opens no chat panel (SystemData.isConfigured).
    public ValueHolder screenState = new ValueHolder();
    // Set while an event script's AnimationController drives this actor; SceneController clears it.
    public boolean scripted;
    // Set when an AnimationController switches this actor to another animation.
    public boolean animationChanged;
    public boolean fallbackUsed;
    // The gender given at character creation (GameTuusinUtil.sendAction), sent with each equipped part.
    public int jobType;

    /**
     * Leaves result unchanged for an empty array; for units at (0,0,0) and (2,0,4) it yields
     * (1,0,2).
     */
    public static void averageCenter(Vector3 result, Actor[] units) {
        if (units.length != 0) {
            result.set(0.0f, 0.0f, 0.0f);
            for (int index = 0; index < units.length; index++) {
                result.add(units[index].offset);
            }
            VectorMath.divideInto(result, result, units.length);
        }
    }

    /**
     * The texture is the text size plus 2 in each direction for the outline. Its colours are fixed
     * when it is built, so a cached sprite keeps its colour after selection changes until it is
     * deleted and rebuilt.
     */
    public static void buildNameTexture(Actor actor) {
        // Contextual label: computes name label texture
        String name = actor.displayName;
        Size font = RuntimeStats.font;
        int textWidth = font.measureWidth(name);
        int textHeight = font.measureHeight(name);
        int spriteWidth = textWidth + 2;
        int spriteHeight = textHeight + 2;
        Texture2 texture = Texture2.create(spriteWidth, spriteHeight);
        if (DojaIoUtil.debugLog != null) {
            DojaIoUtil.debugLog.addElement(new Object[]{"name:" + name, texture});
        }
        // This colour fills the background and is later made the transparent key, so only the
        // outlined text shows.
        int colorId = Canvas2.colorById(2);
        Canvas2 canvas = texture.getCanvas();
        if (DojaIoUtil.debugLog != null) {
            DojaIoUtil.debugLog.addElement(new Object[]{"g", canvas});
        }
        try {
            canvas.setMode(colorId);
            canvas.strokeRect(0, 0, spriteWidth, spriteHeight);
            canvas.setAntialias(false);
            // Selected units use the battle default colour, friendly non-aggressive ones green,
            // and all others white.
            int fillColor = actor.selected ? BattleConfig.defaultColor : (actor.isFriendly() && !actor.isAggressive()) ? Canvas2.opaqueColor(0, 255, 127) : Canvas2.opaqueColor(255, 255, 255);
            int outlineColor = actor.selected ? Canvas2.opaqueColor(0, 0, 0) : Canvas2.opaqueColor(0, 0, 0);
            RuntimeStats.drawOutlinedTextColors(canvas, name, 1, 1, fillColor, outlineColor);
        } finally {
            // Ends the canvas even if drawing throws.
            canvas.end();
        }
        texture.setTransparentColor(colorId);
        texture.setTransparent(true);
        actor.nameSprite = texture;
    }

    /**
     * A vehicle gives 1; updateVisibility only treats the actor as drawable when this equals
     * RenderStage.count.
     */
    private void updateMountState(GameEngine gameEngine) {
        // Contextual label: updates mounted draw state
        this.mountState = this.vehicle != null ? 1 : 0;
    }

    /**
     * Edge is the frustum's half width at the actor's depth. With halfWidth and halfHeight 120,
     * fovHalf 1 and viewZ 10, edge is 10, and viewX 5 gives screenX 120 + 120·5/10 = 180.
     */
    private void updateVisibility(GameEngine gameEngine) {
        // Contextual label: updates actor visibility
        boolean visible = true;
        Camera2 camera = Camera2.current;
        this.visibilityTick = GameEngine.tickCounter;
        int halfWidth = CurrentFrame.getScreenWidth() / 2;
        int halfHeight = CurrentFrame.getScreenHeight() / 2;
        camera.transformPoint(scratchVector, this.offset);
        float fovHalf = MathUtil.tan(camera.fov / 2.0f);
        float viewX = scratchVector.getX();
        float viewY = scratchVector.getY();
        float viewZ = scratchVector.getZ();
        float edge = (viewZ * fovHalf) * halfWidth / halfHeight;
        this.depthScale = viewZ;
        this.screenX = halfWidth + ((int) ((halfWidth * viewX) / edge));
        this.screenY = ((int) ((halfHeight * viewY) / (fovHalf * viewZ))) + halfHeight;
        // A unit with no health left, one hidden with setVisible(false), or one in the wrong mount
        // state is neither drawn nor hoverable.
        if (this.healthPercent > 0.0f && this.enabled2 && this.mountState == RenderStage.count) {
            // A unit in a vehicle or with the blocked bit set skips the frustum test and always
            // counts as in view.
            if (this.vehicle == null && isNotBlocked()) {
                this.inView = Math.abs(viewX) < edge + 2.0f && viewZ < cullRange + this.cullPadding;
                this.hoverable = !(Math.abs(viewX) < edge - 0.0f) || !(viewZ < cullRange + this.cullPadding) ? false : visible;
            } else {
                this.inView = true;
                this.hoverable = true;
            }
        } else {
            this.inView = false;
            this.hoverable = false;
        }
    }

    public int getHealth() {
        return health;
    }

    // Monsters are the immortal units: field mobs (PacketDelegate chunk 1002) and battle units of
    // type 3 (BattleImpl.readUnit); players and pets are not.
    public boolean isMob() {
        return immortal;
    }

    // Loads an npc model from its directory path, "npc/<name>", as the debug menu's spawn entry
    // passes it.
    public void setPath(String path) {
        // Keeps the text after the last '/'; a path with no slash is used whole, since lastIndexOf
        // gives -1.
        loadNpcMotion(FileSystem.current, path.substring(path.lastIndexOf('/') + 1));
    }

    public void setVisible(boolean visible) {
        this.enabled2 = visible;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void clearTimestamps() {
        // An empty array rather than null, so readers can loop over it at once.
        this.timestamps = new long[0];
    }

    // Turns the actor to face the given point (Motion.setGroundHeight).
    public void setPosition(Vector3 target) {
        setGroundHeight(target);
    }

    // The emotion player's names for the animation clock, all in milliseconds: getMaxHp is the
    // current animation's length, getHp the position reached in it, setHpValue moves that position.
    public int getMaxHp() {
        return getSpeedPercent();
    }

    // Shows the actor again after an event hid it (SceneController, at the end of a script).
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    // The name scripts find a field NPC by (its "npc" column in the map's NPC list).
    public void setName(String name) {
        this.prefix = name;
    }

    // The length of the current animation in milliseconds.
    public int getAnimationLength() {
        return getSpeedPercent();
    }

    public int getAttackPower() {
        return attackPower;
    }

    public int getMoveSpeed() {
        return moveSpeed2;
    }

    public int getLevel() {
        return level2;
    }

    public int getViewRange() {
        return 0;
    }

    public int getArmor() {
        return 0;
    }

    /**
     * Only the first call acts; it sets health to 0 directly, which setHealth allows only once
     * dying is set, and restarts the death timer.
     */
    public void kill() {
        // Contextual label: kills actor
        if (!this.dying) {
            this.dying = true;
            this.deathHandled = false;
            this.deathTimer = 0;
            this.health = 0;
        }
    }

    /**
     * Ends a move: clears the flag so update stops calling moveTowardTarget, and sets state 1.
     */
    public void applyPendingMove() {
        if (pendingMove) {
            pendingMove = false;
            setState(1);
        }
    }

    /**
     * Step length is followRange per second: with followRange 3 at 15 fps a step is 0.2. Within
     * one step the actor snaps to the target, keeping its own height; otherwise it moves 0.2 along
     * the x–z direction.
     */
    void moveTowardTarget() {
        if (enabled) {
            if (followTarget != null) {
                targetPosition.copyFrom(followTarget.offset);
            }
            // A frame rate of zero would make this step infinite; the rate comes from the engine.
            float speed = followRange / GameEngine.lastFps;
            float distance = VectorMath.distanceXZ(offset, targetPosition);
            if (distance <= speed) {
                targetPosition.setY(offset.getY());
                offset.copyFrom(targetPosition);
                applyPendingMove();
            } else {
                // Sets state 2 only when it is not current, so the walk animation does not restart
                // each frame.
                if (this.getState() != 2) {
                    setState(2);
                }
                float dx = ((targetPosition.getX() - offset.getX()) / distance) * speed;
                float dy = ((targetPosition.getY() - offset.getY()) / distance) * speed;
                float dz = speed * ((targetPosition.getZ() - offset.getZ()) / distance);
                // Only x and z move; height is never taken from the target.
                offset.add(dx, 0.0f, dz);
                // Heading is taken from the step direction so the model faces where it walks.
                this.groundY = VectorMath.acos(dx, dz);
            }
        }
    }

    /**
     * Accepted when the actor is enabled or already moving. It clears followTarget, so follow has
     * to set its target after calling this.
     */
    public void setTargetPosition(float x, float y, float z) {
        // Contextual label: sets target position
        if (pendingMove || enabled) {
            targetPosition.set(x, y, z);
            pendingMove = true;
            followTarget = null;
            followRange = this.moveSpeed;
        }
    }

    public void setAnimation(int index, float speed) {
        animIndex = index;
        animSpeed = speed;
    }

    /**
     * The body from writeStats ends with its own end marker, and a second one follows it here.
     */
    public void saveStatsWithId(int id, DataOutput output) throws IOException {
        output.writeBoolean(true);
        output.writeShort(id);
        writeStats(output);
        ProtocolIo.writeEndMarker(output);
    }

    /**
     * Field order: name string, gender byte, hair, face and body bytes, accessory short, then end
     * marker; any failure is rethrown unchanged through sneakyThrow.
     */
    public void loadStats(DataInputStream stream) {
        try {
            displayName = ProtocolIo.readString(stream);
            gender = stream.readUnsignedByte();
            hairStyle = stream.readUnsignedByte();
            faceStyle = stream.readUnsignedByte();
            bodyStyle = stream.readUnsignedByte();
            accessory = stream.readShort();
            ProtocolIo.expectEndMarker(stream);
        } catch (Throwable thrown) {
            // The original exception, IOException included, propagates even though the method
            // declares none.
            throw sneakyThrow(thrown);
        }
    }

    public void writeStats(DataOutput output) throws IOException {
        output.writeByte(hairStyle);
        output.writeByte(faceStyle);
        output.writeByte(bodyStyle);
        output.writeShort(accessory);
        ProtocolIo.writeEndMarker(output);
    }

    /**
     * Wraps the writeMisc body in the same flag, id and end-marker frame as the other save
     * methods.
     */
    public void saveStatsWithShortId(short id, DataOutput output) throws IOException {
        output.writeBoolean(true);
        output.writeShort(id);
        writeMisc(output);
        ProtocolIo.writeEndMarker(output);
    }

    public void unusedHook(boolean flag) {
    }

    /**
     * These become the values render restores after each frame, so a one-frame setAnimation
     * override falls back to them.
     */
    public void saveDefaultAnim(int index, float speed) {
        defaultAnimIndex = index;
        defaultAnimSpeed = speed;
    }

    public void saveCombatWithId(int id, DataOutput output) throws IOException {
        output.writeBoolean(true);
        output.writeShort(id);
        writeCombat(output);
        ProtocolIo.writeEndMarker(output);
    }

    /**
     * Caps are forced to at least 1 so later clamps have a range; health is stored as read,
     * without the clamp.
     */
    public void loadCombat(DataInputStream stream) {
        try {
            statCap = Math.max(1, stream.readInt());
            statCapMax = Math.max(1, stream.readUnsignedShort());
            health = stream.readInt();
            energy = stream.readUnsignedShort();
            ProtocolIo.expectEndMarker(stream);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Writes the same order loadCombat reads: int cap, short cap, int health, short energy.
     */
    public void writeCombat(DataOutput output) throws IOException {
        output.writeInt(statCap);
        output.writeShort(statCapMax);
        output.writeInt(getHealth());
        output.writeShort(energy);
        ProtocolIo.writeEndMarker(output);
    }

    public void setPositionFrom(Vector3 position) {
        setTargetPosition(position.getX(), position.getY(), position.getZ());
    }

    public void setBlocked(boolean blocked) {
        // Bit 3 set means blocked; isNotBlocked reads that bit.
        this.stateFlags = GeneralUtil.setBit(this.stateFlags, 3, blocked);
    }

    @Override
    public void dispose() {
        cleanup();
        groundY = 0;
        if (nameSprite != null) {
            nameSprite.delete();
            nameSprite = null;
        }
    }

    public void saveMountedWithId(int id, DataOutput output) throws IOException {
        output.writeBoolean(true);
        output.writeShort(id);
        writeMounted(output);
        ProtocolIo.writeEndMarker(output);
    }

    /**
     * Writes the static Battle.energy, so the value is shared by all actors rather than held by
     * this one.
     */
    public void loadMounted(DataInputStream stream) {
        try {
            Battle.energy = stream.readUnsignedShort();
            ProtocolIo.expectEndMarker(stream);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public void writeMounted(DataOutput output) throws IOException {
        output.writeShort(Battle.energy);
        ProtocolIo.writeEndMarker(output);
    }

    public void setHidden(boolean hidden) {
        stateFlags = GeneralUtil.setBit(this.stateFlags, 1, hidden);
    }

    /**
     * Order matters: setPositionFrom clears followTarget, and it is set again afterwards.
     */
    public void follow(Actor target) {
        setPositionFrom(target.offset);
        followTarget = target;
    }

    public void setDisabled(boolean disabled) {
        this.stateFlags = GeneralUtil.setBit(this.stateFlags, 2, disabled);
    }

    /**
     * Level as a short, move speed as an int and the engine status as one byte.
     */
    public void writeMisc(DataOutput output) throws IOException {
        output.writeShort(level2);
        output.writeInt(getMoveSpeed());
        output.writeByte(GameEngine.instance.getStatus());
        ProtocolIo.writeEndMarker(output);
    }

    @Override
    public void setFrame(int index) {
        // Only frame-map slot 6 is replaced, and only when the model has an "Abnormal" animation.
        if (frameMap != null && index == frameMap[6] && getStatusFlags() != 0) {
            int abnormal = findAnim("Abnormal");
            if (abnormal >= 0) {
                index = abnormal;
            }
        }
        super.setFrame(index);
    }

    /**
     * Returns false when the actor is disabled, and true otherwise once it has asked for the
     * animation.
     */
    public boolean tryTrigger(String name) {
        if (!enabled) {
            return false;
        }
        trySelectAnim(name);
        return true;
    }

    /**
     * A living actor's health never drops below 1 by this path; only after kill() can it reach 0.
     * The upper bound is statCap.
     */
    public void setHealth(int value) {
        // With statCap 100, setHealth(250) gives 100 and setHealth(-5) gives 1, or 0 once dying.
        health = GeneralUtil.clampInt(value, dying ? 0 : 1, statCap);
    }

    /**
     * Bypasses the clamp, so values outside [0, statCap] are possible.
     */
    public void setHealthDirect(int value) {
        health = value;
    }

    public void addHealth(int delta) {
        this.setHealth(health + delta);
    }

    /**
     * With statCapMax 50, 70 gives 50 and -3 gives 0.
     */
    public void setEnergy(int value) {
        energy = GeneralUtil.clampInt(value, 0, statCapMax);
    }

    public void addEnergy(int delta) {
        energy = GeneralUtil.clampInt(energy + delta, 0, statCapMax);
    }

    /**
     * The base actor returns false here and from canDie, isAttackable and isAggressive; canDie
     * being false means update never starts the Dead animation for a plain actor.
     */
    public boolean isFriendly() {
        return false;
    }

    public boolean canDie() {
        return false;
    }

    public boolean isAttackable() {
        return false;
    }

    public boolean isAggressive() {
        return false;
    }

    public Actor getParentUnit() {
        return null;
    }

    /**
     * Reads the enabled flag, which update clears during death and sets again on revival.
     */
    public boolean isAlive() {
        return enabled;
    }

    public final void cleanup() {
        reset();
    }

    public boolean isNotBlocked() {
        return !GeneralUtil.testBit(this.stateFlags, 3);
    }

    public boolean isHidden() {
        return GeneralUtil.testBit(this.stateFlags, 1);
    }

    public boolean isDisabled() {
        return GeneralUtil.testBit(this.stateFlags, 2);
    }

    // Bit 0 comes with each other player in the field sync (PacketDelegate.readEpcState); such a
    // player is left out of the field target cursor.
    public boolean isUntargetable() {
        return GeneralUtil.testBit(this.stateFlags, 0);
    }

    /**
     * Picks string 128 for gender 0 and string 129 for any other value.
     */
    public String getLabel() {
        return gender == 0 ? StringTable.lookup(128) : StringTable.lookup(129);
    }

    public int getStatusFlags() {
        return statusFlags & -1537;
    }

    public boolean isEffectActive() {
        return this.effectMode;
    }

    @Override
    public void update(GameEngine gameEngine) {
        if (!frozen) {
            GameEngine.instance.pushScreen(this);
            advanceFrame();
            animator.update(gameEngine);
            updateMountState(gameEngine);
            if (dying) {
                // Immortal units never get the Dead animation; after a one-second wait they fade
                // at 100 percent per second, so they vanish about two seconds after dying starts.
                if (immortal) {
                    if (deathTimer >= 1000) {
                        displayHealth -= 100.0f / GameEngine.lastFps;
                        displayHealth = Math.max(0, displayHealth);
                    }
                } else if (canDie() && !deathHandled && enabled) {
                    enabled = false;
                    trySelectAnim("Dead");
                    looping = false;
                    deathHandled = true;
                }
                deathTimer += GameEngine.frameInterval;
            } else {
                // Revival: once dying is cleared after a handled death, the actor is re-enabled in
                // state 6 on a vehicle or state 1 on foot.
                if (deathHandled && !enabled) {
                    enabled = true;
                    if (vehicle != null) {
                        setState(6);
                    } else {
                        setState(1);
                    }
                }
                deathHandled = false;
                deathTimer = 0;
            }
            // A positive countdown marks a living actor as dying and disables it in the same step,
            // so the Dead branch above never runs for it.
            if (deathCountdown > 0 && enabled && !dying) {
                setState(1);
                dying = true;
                enabled = false;
            }
            if (pendingMove) {
                moveTowardTarget();
            }
        }
    }

    @Override
    public void render(GameEngine gameEngine, Renderer renderer, int pass) {
        if (pass == 3 || pass == 2) {
            if (GameEngine.tickCounter != this.visibilityTick) {
                updateVisibility(gameEngine);
                if (this.inView) {
                    buildTransform();
                }
            }
            ParameterBinder model = this.model;
            // The current screen actor keeps its full model at any distance.
            if (this.depthScale > farRange && this.motionSet == AvatarLoader.instance.anime && this != gameEngine.getCurrentScreen()) {
                model = AvatarLoader.instance.lodModel;
            }
            // A faded, low-detail or disabled model is pushed to pass 3 for this frame.
            if (healthPercent < 100.0f || model == AvatarLoader.instance.lodModel || isDisabled()) {
                this.renderPass = 3;
            }
            effects.render(gameEngine, renderer, pass);
            // Effect entries draw only in pass 3 and turn with the camera yaw to face the viewer.
            if (this.modelId != 0) {
                if (inView) {
                    if (pass == 3) {
                        renderer.applyTransform(null);
                        matrix.setIdentity();
                        matrix.translate(offset);
                        matrix.rotate(0.0f, 1.0f, 0.0f, Camera2.current.yaw + 0.0f);
                        matrix.scale(scale, scale, scale);
                        FxEntry entry = FxUtil.instance.findById(modelId);
                        FxUtil.instance.drawWithMatrix(entry, renderer, matrix, this.healthPercent, GameEngine.tickCounter);
                    }
                }
            } else {
                if (pass == this.renderPass) {
                    // The pass is reset before drawing, so the raised pass lasts one frame unless
                    // a condition above raises it again.
                    this.renderPass = this.stateOverride;
                    if (inView && model != null) {
                        if (motionSet != null) {
                            model.bindCounter(motionSet, frame);
                            model.onStep(progress);
                        }
                        // Mode 64 for disabled and 32 for faded models, each with the percentage,
                        // are reset to 0 and 100 after drawing so the shared low-detail model
                        // carries no state to the next actor.
                        if (isDisabled()) {
                            model.setInt(64);
                            model.setFloat(healthPercent);
                        } else if (healthPercent < 100.0f) {
                            model.setInt(32);
                            model.setFloat(healthPercent);
                        } else {
                            model.setInt(0);
                            model.setFloat(100.0f);
                        }
                        if (this.animSpeed > 0.0f && !effects.isActive) {
                            Transform sharedState = ActorEffects.sharedRenderState;
                            float distance = VectorMath.distance3D(Camera2.current.position, offset);
                            // Depth band for the shared state: with animSpeed 1 and a camera
                            // distance of 30 it runs from 20 to 1020.
                            float spread = 10.0f * this.animSpeed;
                            sharedState.setOffset(distance - spread, distance + (1000.0f - spread));
                            sharedState.setColor(this.animIndex);
                            gameEngine.getCurrentLayer().applyTransform(sharedState);
                        }
                        this.animIndex = this.defaultAnimIndex;
                        this.animSpeed = this.defaultAnimSpeed;
                        renderer.applyParameter(model, this.matrix);
                        model.setInt(0);
                        model.setFloat(100.0f);
                    }
                    this.healthPercent = this.displayHealth;
                }
                renderer.applyTransform(null);
                // Status nodes draw only in pass 3 and only for actors in view.
                if (statusFlags != 0 && pass == 3 && inView) {
                    GameEngine.instance.drawNode(renderer, matrix, this);
                }
            }
        }
    }

    /**
     * The model is flipped on Y and Z, scaled to 0.01 and placed at depth 5, with the rectangle
     * centre mapped to view coordinates. It loops the first animation by engine tick and draws
     * inside a scissor.
     */
    public void drawModel(Canvas2 canvas, int x, int y, int width, int height) {
        if (this.model != null) {
            int halfWidth = CurrentFrame.getScreenWidth() / 2;
            int halfHeight = CurrentFrame.getScreenHeight() / 2;
            float cx = (width / 2) + x;
            float cy = (height / 2) + y;
            int frame = VectorMath.percentToFixed(GameEngine.tickCounter % VectorMath.fixedToPercent(motionSet.getCountAt(0)));
            model.bindCounter(motionSet, 0);
            model.onStep(frame);
            Renderer renderer = (Renderer) canvas;
            Matrix4 rotation = new Matrix4();
            rotation.scale(1.0f, -1.0f, -1.0f);
            renderer.applyMatrix(rotation);
            Camera camera = Camera2.current;
            float aspect = ((float) CurrentFrame.getScreenWidth()) / CurrentFrame.getScreenHeight();
            float depth = MathUtil.tan(camera.fov / 2.0f) * 5.0f;
            Matrix4 offsetMatrix = new Matrix4();
            offsetMatrix.translate((((halfWidth - cx) / halfWidth) * (-(aspect * depth))) + 0.2f, (((halfHeight - cy) / halfHeight) * depth) + (-1.35f), -5.0f);
            offsetMatrix.scale(0.01f, 0.01f, 0.01f);
            renderer.setScissor(x, y, width, height);
            try {
                renderer.applyParameter(this.model, offsetMatrix);
                renderer.flush2();
            } finally {
                // Widens the scissor back to 1000×1000 even if drawing throws.
                renderer.setScissor(0, 0, 1000, 1000);
            }
        }
    }

    /**
     * Names show only when bgmPlayable is set and the actor is hoverable; in effect mode they also
     * need an active effect.
     */
    public void drawName(GameEngine gameEngine, Canvas2 canvas) {
        if (GameEngine.bgmPlayable) {
            if (hoverable && ((effectMode && effects.isActive) || !effectMode)) {
                if (GameEngine.useGlGraphics) {
                    int halfNameWidth = RuntimeStats.font.measureWidth(displayName) / 2;
                    int x = screenX - halfNameWidth;
                    // Text is centred on screenX and placed 12 pixels below the projected point.
                    int y = screenY + 12;
                    int fillColor = selected ? BattleConfig.defaultColor : (isFriendly() && !isAggressive()) ? Canvas2.opaqueColor(0, 255, 127) : Canvas2.opaqueColor(255, 255, 255);
                    int outlineColor = selected ? Canvas2.opaqueColor(0, 0, 0) : Canvas2.opaqueColor(0, 0, 0);
                    canvas.setAntialias(false);
                    RuntimeStats.drawOutlinedTextColors(canvas, displayName, x, y, fillColor, outlineColor);
                } else {
                    // Contextual label: draws name sprite
                    if (nameSprite == null) {
                        // Built lazily on first draw and kept until dispose deletes it.
                        buildNameTexture(this);
                    }
                    int halfWidth = nameSprite.getTexWidth() / 2;
                    int x = this.screenX - halfWidth;
                    int y = this.screenY + 12;
                    canvas.drawTexture(nameSprite, x, y);
                }
            }
        }
    }

    @Override
    public String toString() {
        return "PC";
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast makes the compiler treat the throwable as unchecked; the method never
        // returns, and its return type only lets callers write throw sneakyThrow(x).
        throw (T) thrown;
    }
}
