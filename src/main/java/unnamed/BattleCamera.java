/*
 * Keeps the battle camera's start and run presets in static fields and places a Camera2 in one of
 * several modes: intro, overview, run, following a unit, centring on a point, orbit or zoom.
 * updateCamera picks the mode each frame while the camera is not ready, using flags set by
 * setFollowTarget and startBattle. The same object also reads and writes a unit's battle-stats
 * record and rolls vehicle hits. It runs queued scenes through updateEffects, fades other actors'
 * healthPercent around one acting actor, and draws a radial flash. The preset values here are
 * defaults that BattleHaitiUtil.applyById overwrites from layout files.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Vector;

//========================================================================
//戦闘カメラ

public class BattleCamera {
    //全フィールド共通のカメラ基点
    static Vector3 defaultAt = new Vector3();
    //開始時のカメラ基点

    public static Vector3 startAt = new Vector3();
    //この点を基点とします
    public static Vector3 runAt = new Vector3();
    //開始時のカメラ距離
    public static float startDistance;
    //開始時のカメラ角度Ｙ
    public static float startYaw;
    //開始時のカメラ角度Ｘ
    public static float startPitch;

    /**
     * Copied into camera.lastFrameTime by applyIntroCamera.
     */
    public static float startRoll;

    /**
     * Run preset used by applyRunCamera; BattleHaitiUtil.applyById reloads it from a layout's
     * second camera row.
     */
    public static float runDistance;
    public static float runYaw;
    public static float runPitch;

    static {
        // Built-in defaults, in use until a layout is applied.
        startAt.set(20.73f, 1.14f, 15.72f);
        startDistance = 10.685f;
        startYaw = 318.554f;
        startPitch = -4.820f;
        startRoll = -0.065f;

        runAt.set(20.31f, -0.55f, 17.79f);
        runDistance = 13.425f;
        runYaw = 326.675f;
        runPitch = -12.920f;
    }

    /**
     * カメラ移動の切替え
     */
    protected boolean pendingSwitch;

    //主人公注目
    protected boolean focusPending;


    /**
     * 味方参照
     */
    protected boolean followFriend;

    /**
     * カメラの目標
     */
    protected Actor targetUnit;

    /**
     * 0 looks for an acting actor, 1 fades the others out, 2 fades them back.
     */
    int phase;

    /**
     * Kept within 0..100 and written into the healthPercent of the affected actors.
     */
    int phaseTimer;

    Actor phaseUnit;

    /**
     * Milliseconds counted by orbitUnit; it sets the orbit angle.
     */
    int elapsed;
    /**
     * Filled by saveCamera and read back by restoreCamera.
     */
    protected boolean savedCameraMode;
    protected boolean savedValid;
    protected boolean savedB;
    protected float savedDistance;
    protected float savedPitch;
    protected float savedYaw;

    BattleCamera() {
    }

    /**
     * The field battle-status record ("btl_st"): the same stats in the same order as
     * BattleImpl.readUnitStats, less the two caps, which come in the "hp" record before it.
     * The layout must match writeUnit byte for byte. With a null unit the same bytes are skipped;
     * either way the end marker must follow.
     */
    public static void readUnit(Actor unit, DataInputStream dis) throws IOException {
        if (unit != null) {
            unit.level = dis.readUnsignedShort();
            unit.unitCount = dis.readUnsignedShort();
            unit.hp = dis.readUnsignedShort();
            unit.mp = dis.readUnsignedShort();
            unit.exp = dis.readUnsignedShort();
            unit.str = dis.readUnsignedShort();
            unit.rate = dis.readUnsignedShort();
            unit.def = dis.readUnsignedShort();
            for (int i = 0; i < 9; i++) {
                unit.statusBonus[i] = dis.readShort();
            }
            for (int i = 0; i < 3; i++) {
                unit.elementBonus[i] = dis.readShort();
            }
            for (int i = 0; i < 9; i++) {
                unit.statusResist[i] = dis.readShort();
            }
            for (int i = 0; i < 3; i++) {
                unit.elementResist[i] = dis.readShort();
            }
            unit.hit = dis.readUnsignedShort();
            unit.avoid = dis.readUnsignedByte();
            for (int i = 0; i < 9; i++) {
                unit.skillLevels[i] = dis.readUnsignedByte();
            }
            unit.skillPoints = dis.readUnsignedByte();
            unit.growthType = dis.readUnsignedByte();
            // 読み捨て
            dis.readUnsignedByte();
        } else {
            // Skips the same 79 bytes the other branch reads: 16 for the eight stats, 24 for each
            // group of twelve bonus or resist shorts, 3 for hit and avoid, 11 for the skill
            // levels, points and growth type, then one byte below.
            dis.skipBytes(16);
            dis.skipBytes((3) * 8);
            dis.skipBytes((3) * 8);
            dis.skipBytes((3) * 1);
            dis.skipBytes(11);
            dis.readByte();
        }
        // Checked in both branches, so a record of the wrong length fails here.
        ProtocolIo.expectEndMarker(dis);
    }

    /**
     * Writes the fields in readUnit's order, each with writeShort or writeByte as listed, then
     * flags and the end marker; unit must not be null.
     */
    public static void writeUnit(DataOutput dos, Actor unit) throws IOException {
        dos.writeShort(unit.level);
        dos.writeShort(unit.unitCount);
        dos.writeShort(unit.hp);
        dos.writeShort(unit.mp);
        dos.writeShort(unit.exp);
        dos.writeShort(unit.str);
        dos.writeShort(unit.rate);
        dos.writeShort(unit.def);
        for (int i = 0; i < 9; i++) {
            dos.writeShort(unit.statusBonus[i]);
        }
        for (int i = 0; i < 3; i++) {
            dos.writeShort(unit.elementBonus[i]);
        }
        for (int i = 0; i < 9; i++) {
            dos.writeShort(unit.statusResist[i]);
        }
        for (int i = 0; i < 3; i++) {
            dos.writeShort(unit.elementResist[i]);
        }
        dos.writeShort(unit.hit);
        dos.writeByte(unit.avoid);
        for (int i = 0; i < 9; i++) {
            dos.writeShort(unit.skillLevels[i]);
        }
        dos.writeShort(unit.skillPoints);
        dos.writeShort(unit.growthType);
        dos.writeByte(unit.flags);
        ProtocolIo.writeEndMarker(dos);
    }

    /**
     * Rolls only when unit is the current screen and has a vehicle; otherwise it always hits. The
     * chance is 75 plus 5 per level of level2 above the vehicle's baseLevel, clamped to 5..95.
     * Three levels above gives 90; five above would give 100 and is cut to 95.
     */
    public static boolean rollHit(Actor unit) {
        boolean b = true;
        if (unit == GameEngine.instance.getCurrentScreen() && unit.vehicle != null) {
            int hit = GeneralUtil.clampInt((5 * (unit.level2 - unit.vehicle.baseLevel)) + 75, 5, 95);
            // nextInt(100) yields 0..99, so rnd < hit succeeds in hit cases out of 100.
            int rnd = GeneralUtil.random.nextInt(100);
            b = (rnd < hit);
        }
        return b;
    }

    /**
     * Resets the camera, then copies the run preset into eye, distance, pitch and yaw as assigned
     * below. BattleApproachAction calls this every frame before blending.
     */
    public static void applyRunCamera(Camera2 camera) {
        camera.reset();
        camera.eye.set(runAt);
        camera.distance = runDistance;
        camera.pitch = runYaw;
        camera.yaw = runPitch;
    }


    /**
     * フラッシュ情報
     */
    protected int flashTime = -1;
    /**
     * フラッシュ期間
     */
    protected int flashDuration = 800;

    /**
     * フラッシュ線分の角度
     */
    protected float[] flashAngles = new float[16];
    /**
     * Reused three-point buffers for each triangle drawFlash passes to writePixels.
     */
    protected int[] flashX = new int[3];
    protected int[] flashY = new int[3];

    /**
     * The followed point stored by saveCamera.
     */
    protected final Vector3 savedAt = new Vector3();

    /**
     * Starts the flash on the next drawFlash call and gives each of its 16 lines a new random
     * angle.
     */
    public void resetFlash() {
        this.flashTime = 0;
        for (int i = 0; i < this.flashAngles.length; i++) {
            this.flashAngles[i] = GeneralUtil.randomBelow(360);
        }
    }

    /**
     * Point that applyPointCamera centres on; setFollowTarget sets it to the unit's position, and
     * startBattle to the group's average centre.
     */
    protected Vector3 unitAt = new Vector3();

    /**
     * Default enemy slots; placeUnit reads only the first layoutCount entries.
     */
    public Vector3[] layoutPositions = {new Vector3(22.26f,0.00f,14.07f),new Vector3(21.64f,0.00f,17.28f),new Vector3(19.17f,0.00f,15.01f),new Vector3(19.38f,0.00f,19.36f),new Vector3(17.26f,0.00f,17.61f)};

    public float[] layoutAngles = {
            134.924f,
            134.924f,
            134.924f,
            134.924f,
            134.924f};

    /**
     * placeUnit wraps slot numbers by this count.
     */
    public int layoutCount = 5;

    /**
     * Sets the followed point and the zoom and angle fields from the start preset, then derives at
     * from them and stores it in defaultAt. applyUnitCamera and applyPointCamera start from
     * defaultAt, which stays at the origin until this has run.
     */
    public void applyIntroCamera(Camera2 camera) {
        camera.invertYaw = false;
        camera.followTargetEnabled = false;
        camera.up.set(startAt);
        camera.zoom = startDistance;
        camera.maxDistance = startYaw;
        camera.minDistance = startPitch;
        camera.lastFrameTime = startRoll;
        VectorMath.transformPoint(camera.at, camera.up, camera.minDistance, camera.maxDistance, camera.zoom);
        camera.smoothing = true;
        defaultAt.set(camera.at);
    }

    /**
     * @param camera
     * @param unit
     */
    public void applyUnitCamera(Camera2 camera, Actor unit) {
        camera.up.set(unit.position);
        camera.up.addY(1.14f);
        camera.zoom = 8.0f;
        camera.reset();
        camera.smoothing = true;
        camera.at.set(defaultAt);
        camera.dolly(-4.5f);
    }

    /**
     * Same placement as applyUnitCamera, around a given point instead of a unit.
     */
    public void applyPointCamera(Camera2 camera, Vector3 v) {
        camera.up.set(v);
        camera.up.addY(1.14f);
        camera.zoom = 8.0f;
        camera.reset();
        camera.smoothing = true;
        camera.at.set(defaultAt);
        camera.dolly(-4.5f);
    }

    /**
     * Slot numbers wrap: with layoutCount 5, slot 7 uses entry 2.
     */
    public void placeUnit(Actor unit, int slotOffset) {
        slotOffset %= layoutCount;
        unit.position.set(layoutPositions[slotOffset]);
        unit.groundY = layoutAngles[slotOffset];

        // The model's battle offset (BAT_OFFSET_X/Y/Z, ActorModel.offset) shifts the unit off its slot.
        if (unit.motionData != null)
            unit.position.add(unit.motionData.offset);
    }

    /**
     * One step per call. Phases 1 and 2 move phaseTimer by 500 / lastFps in integer division, so
     * at 30 fps the step is 16 and a full fade takes 7 calls.
     */
    void advancePhase(Vector actors) {
        {
            int step = 500 / GameEngine.lastFps;
            if (this.phase == 0) {
                //戦闘開始指令がなければ終了

                Actor found = null;
                for (int i = 0; i < actors.size(); i++) {
                    Actor actor = (Actor) actors.elementAt(i);
                    if (actor.animator.isActive()) {
                        if (!actor.animator.isWaiting()) {
                            // Only a command limited to NPCs or to players starts a fade; the
                            // first such actor in list order wins.
                            if (actor.animator.getCommand().isNpcOnly() || actor.animator.getCommand().isPlayerOnly()) {
                                found = actor;
                                break;
                            }
                        }
                    }
                }
                {
                    if (found != null) {
                        this.phaseUnit = found;
                        this.phaseTimer = 100;
                        this.phase = 1;
                    }
                }
            } else if (this.phase == 1) {
                // 関係のないアクターの値を0へ近づける

                this.phaseTimer -= step;
                this.phaseTimer = GeneralUtil.clampInt(this.phaseTimer, 0, 100);
                for (int i = 0; i < actors.size(); i++) {
                    Actor actor = (Actor) actors.elementAt(i);
                    if (actor != this.phaseUnit) {
                        // The acting unit and the actors it targets keep their value.
                        if (!this.phaseUnit.animator.hasTarget(actor)) {
                            actor.healthPercent = this.phaseTimer;
                        }
                    }
                }

                // The fade-out holds until the acting animator finishes, then phase 2 counts back
                // up from 0.
                if (!this.phaseUnit.animator.isActive()) {
                    this.phaseTimer = 0;
                    this.phase = 2;
                }
            } else {
                // 対象側のアクターの値を100へ戻す

                this.phaseTimer += step;
                this.phaseTimer = GeneralUtil.clampInt(this.phaseTimer, 0, 100);
                // Only one side is restored: with a player-only command the non-immortal actors,
                // with an NPC-only command the immortal ones.
                boolean plOnly = this.phaseUnit.animator.getCommand().isPlayerOnly();
                boolean npcOnly = this.phaseUnit.animator.getCommand().isNpcOnly();
                for (int i = 0; i < actors.size(); i++) {
                    Actor actor = (Actor) actors.elementAt(i);
                    if (actor != this.phaseUnit) {
                        if (!this.phaseUnit.animator.hasTarget(actor)) {
                            if (plOnly && !actor.immortal || npcOnly && actor.immortal) {
                                actor.healthPercent = this.phaseTimer;
                            }
                        }
                    }
                }

                // Back at 100, the phase machine returns to 0 and looks for the next acting actor.
                if (this.phaseTimer >= 100) {
                    this.phaseUnit = null;
                    this.phase = 0;
                }
            }
        }
    }

    /**
     * Holds BaseScene entries; updateEffects casts each one.
     */
    protected Vector effects = new Vector();
    // The same vector under the name BattleImpl uses for the queued approach actions.
    public Vector actionEntries = this.effects;

    /**
     * Each entry gets handleEvent only while active, and update every frame. Once inactive it is
     * removed and i is stepped back, so the entry that shifts into slot i is not skipped.
     */
    protected void updateEffects(GameEngine scr) {
        for (int i = 0; i < this.effects.size(); i++) {
            BaseScene sc = (BaseScene) this.effects.elementAt(i);
            if (sc.isActive()) {
                sc.handleEvent(scr, InputState.instance);
            }
            sc.update(scr);
            if (!sc.isActive()) {
                this.effects.removeElementAt(i);
                i--;
            }
        }
    }

    /**
     * Acts only while camera.ready is false. A pending switch is served once. followFriend alone
     * gives applyUnitCamera, and both flags give applyPointCamera on unitAt. Neither gives
     * applyFollowCamera, and focusPending alone gives applyZoomCamera.
     */
    void updateCamera(GameEngine scr, Camera2 camera) {
        if (!camera.ready) {
            //カメラ移動命令＠味方参照または主人公注目

            if (this.pendingSwitch) {
                if (this.followFriend && !this.focusPending) {
                    applyUnitCamera(camera, this.targetUnit);
                } else if (this.followFriend && this.focusPending) {
                    applyPointCamera(camera, this.unitAt);
                } else if (!this.followFriend && !this.focusPending) {
                    applyFollowCamera(camera, this.targetUnit);
                } else {
                    applyZoomCamera(camera);
                }
                this.pendingSwitch = false;
            } else {
                //戦場の常時

                applyIntroCamera(camera);
                this.pendingSwitch = false;

                // With no switch pending, the intro camera is set first. Then comes the overview
                // preset for the first 3000 ms after the next screen starts, and the run preset
                // after that.
                if (scr.getNextScreen().started && scr.getNextScreen().elapsedTime < 3000) {
                    applyOverviewCamera(camera);
                } else {
                    applyRunCamera(camera);
                }
            }
        }
    }

    /**
     * Draws only while flashTime is 0 or more.
     */
    void drawFlash(Canvas2 scr) {
        if (this.flashTime >= 0) {
            {
                final float flashStep = 7.475f;
                {
                    scr.setMode(Canvas2.opaqueColor(200, 255, 255));
                    for (int i = 0; i < this.flashAngles.length; i++) {
                        // tRate grows 7.475 times faster than flashTime / flashDuration: at
                        // flashTime 200 with duration 800 it is 1.86875.
                        final float timeRate = flashStep * this.flashTime;
                        final float tRate = timeRate / this.flashDuration;
                        //各線分が生成される角度

                        final float ang = this.flashAngles[i];
                        //内径

                        final float ir = i * 4 + 50 + (1 - tRate) * 100;
                        //外径
                        final float or = ir + 150;

                        if (or <= 50) {
                            continue;
                        }
                        final float ir2 = Math.max(50, ir);
                        final float angS = 1 + (float) i / this.flashAngles.length;
                        // Each line is a thin triangle from the inner point to two outer points 2
                        // degrees apart, centred on screen point (120, 130).
                        final int x1 = ((int) (ir2 * MathUtil.cosDeg(ang)) + 120);
                        final int y1 = ((int) (ir2 * MathUtil.sinDeg(ang)) + 130);
                        final int x2 = ((int) (or * MathUtil.cosDeg(ang)) + 120);
                        final int y2 = ((int) (or * MathUtil.sinDeg(ang)) + 130);
                        final int x3 = ((int) (or * MathUtil.cosDeg(2.0f + ang)) + 120);
                        final int y3 = ((int) (or * MathUtil.sinDeg(ang + 2.0f)) + 130);

                        this.flashX[0] = x1;
                        this.flashX[1] = x2;
                        this.flashX[2] = x3;
                        this.flashY[0] = y1;
                        this.flashY[1] = y2;
                        this.flashY[2] = y3;
                        scr.writePixels(this.flashX, this.flashY, 3);
                    }
                    // Advances once per draw and stops the flash at −1 once it reaches 1.3 ×
                    // flashDuration, 1040 ms at the default 800.
                    this.flashTime += GameEngine.frameInterval;
                    if (this.flashTime >= this.flashDuration * 1.3) {
                        this.flashTime = -1;
                    }
                }
            }
        }
    }

    /**
     * group must hold at least one actor. setFollowTarget clears focusPending, so it is set again
     * afterwards and unitAt is overwritten with the group centre. The next updateCamera then
     * centres on that point if group[0] is immortal, and uses the zoom camera otherwise.
     */
    public void startBattle(Actor[] group) {
        setFollowTarget(group[0]);
        focusPending = true;
        Actor.averageCenter(unitAt, group);
    }

    /**
     * @param camera
     * @param unit
     */
    public void applyFollowCamera(Camera2 camera, Actor unit) {
        camera.up.set(unit.position);
        camera.up.addY(1.14f);
        camera.zoom = 8.0f;
        camera.reset();
        camera.smoothing = true;
        camera.at.set(unit.position);
        camera.at.add(-3.0f,0.0f,3.0f);
        camera.at.addY(camera.eye.getY());
        camera.target2 = "pcUpCameraWork_exec";
        camera.lastTarget = camera.target2;
    }

    /**
     * Takes effect at the next updateCamera while the camera is not ready; followFriend copies the
     * unit's immortal flag.
     */
    public void setFollowTarget(Actor unit) {
        this.targetUnit = unit;
        this.focusPending = false;
        this.followFriend = unit.immortal;
        this.pendingSwitch = true;
        this.unitAt.set(unit.position);
    }

    /**
     * @param camera
     */
    public void applyOverviewCamera(Camera2 camera) {
        camera.reset();
        camera.eye.set(startAt);
        camera.distance = startDistance;
        camera.pitch = startYaw;
        camera.yaw = startPitch;
    }

    /**
     * ユニットの周りを回るカメラ配置。
     *
     * @param camera
     * @param actor
     */
    public void orbitUnit(Camera2 camera, Actor actor) {
        final int sp = 10000;
        final int t = elapsed % sp;
        camera.reset();
        camera.eye.set(actor.position);
        camera.eye.add(0, 1, 0);
        camera.pitch = actor.groundY + 180;
        camera.distance = 3 + 0.5f * MathUtil.cosDeg(360 * t / sp);
        // tracking is cleared on the first call only.
        if (elapsed == 0) camera.tracking = false;
        elapsed += GameEngine.frameInterval;
    }

    /**
     * After reset only the distance is changed.
     */
    public void applyZoomCamera(Camera2 camera) {
        camera.reset();
        camera.distance = 14.685f;
    }

    /**
     * Records the followed point and the zoom and angle fields. savedValid stays true once set, so
     * every later restore uses the latest save.
     */
    void saveCamera(Camera2 camera) {
        savedCameraMode = camera.hasFlag;
        savedValid = true;
        savedB = camera.invertYaw;
        savedDistance = camera.zoom;
        savedYaw = camera.maxDistance;
        savedPitch = camera.minDistance;
        savedAt.set(camera.up);
    }

    /**
     * Without a save only initialize runs. With one, follow targeting is switched on and
     * lastFrameTime is zeroed along with the saved fields.
     */
    void restoreCamera(Camera2 camera) {
        if (savedValid) {
            camera.hasFlag = savedCameraMode;
            camera.followTargetEnabled = true;
            camera.zoom = savedDistance;
            camera.maxDistance = savedYaw;
            camera.minDistance = savedPitch;
            camera.invertYaw = savedB;
            camera.lastFrameTime = 0.0f;
            camera.up.set(savedAt);
        }
        camera.initialize();
    }
}
