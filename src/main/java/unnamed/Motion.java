/*
 * Holds an actor's model, animation set and placement, and advances and samples its animation. A
 * clip is chosen by index through setFrame, by state number through frameMap in setState, or by
 * name through findAnim; each choice resets progress, which advanceFrame then moves forward in
 * fixed point, 65536 per 100 frameInterval. buildTransform turns offset, groundY and scale into
 * matrix, which applyTransform and getBone use directly or pass to motionPlayer for posed bone
 * data. Loading goes through loadMotion and applyMotionData, and reset and clearMotion close
 * earlier resources depending on ownsModel and hasData.
 */
package unnamed;

public abstract class Motion extends BattleStats implements Scene {
    public short priority;
    // The skin part keys now applied (set by AvatarLoader after a skin load); Actor.timestamps
    // holds the keys still waiting for KisekaeTask.
    public long[] actionCodes;
    /**
     * Set by every loader here; clearMotion closes motionSet only while this is false.
     */
    public boolean hasData;
    /**
     * setModel and reset close the current model and parts only while this is false.
     */
    public boolean ownsModel;
    private int state;
    /**
     * Heading angle: buildTransform rotates the model by it, and the walking code steps along it.
     */
    public float groundY;
    public int defaultFrame;
    public int startFrame;
    public int speedCap;
    /**
     * Maps a state number to a clip index for setState. It is null until motion data is loaded,
     * and setState does nothing while it is null.
     */
    public int[] frameMap;
    public Counter motionSet;
    public PoseSampler motionPlayer;
    public int frame;
    public boolean finished;
    /**
     * State to enter when the current clip runs out, or -1; setFrame and setState clear it.
     */
    public int pendingFrame;
    public ParameterBinder model;
    public Chunk[] parts;
    public ActorModel motionData;
    public SkillList space;
    int stateOverride;
    public boolean enabled;
    public final Vector3 offset;
    public float scale;
    final Matrix4 matrix;
    public int gender;
    /**
     * A value of 0 or more overrides defaultFrame in getAnimFrame.
     */
    public int forcedFrame;
    public int lastFrame;
    public float moveSpeed;
    public String[] animNames;
    public String animName;
    public boolean looping;
    /**
     * Position in the current clip in fixed point; getProgress divides by 65536 and multiplies by
     * 100, so 32768 reads as 50.
     */
    public int progress;
    /**
     * The debug frame stepper's position in progress units (65536 a frame). While it is 0 or more,
     * advanceFrame holds the animation there; a negative value lets it play on.
     */
    public int frameOffset = -1;
    /**
     * When set, a looping clip restarts at 0. Only the clip named "Move Normal" clears it, and
     * that clip carries its overshoot into the next loop instead.
     */
    private boolean loopFlag;
    /**
     * Row-major 4x4 array that starts as identity; buildTransform rewrites only its rotation,
     * scale and translation cells.
     */
    private float[] transform;
    
    public Motion(){
        this.space = SkillList.sortedList;
        this.stateOverride = 2;
        this.enabled = true;
        this.offset = new Vector3();
        this.scale = 0.01f;
        this.matrix = new Matrix4();
        this.gender = 0;
        this.forcedFrame = -1;
        this.lastFrame = 0;
        this.moveSpeed = 2.0f;
        this.animNames = GeneralUtil.emptyStrings;
        this.animName = "";
        this.looping = true;
        this.loopFlag = true;
        this.transform = new float[] { 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f };
        
    }
    
    public int getAnimFrame(){
        return this.forcedFrame >= 0 ? this.forcedFrame : this.defaultFrame;
    }
    
    /**
     * Returns the first name that contains s, or is contained in s, and ends with s2, or -1. For
     * example, "Attack Sword hm" matches s "Attack Sword" with s2 " hm".
     */
    public int indexOfAnim(final String[] array, final String s, final String s2) {
        for (int i = 0; i < array.length; ++i) {
            if ((array[i].indexOf(s) >= 0 || s.indexOf(array[i]) >= 0) && array[i].endsWith(s2)) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Without a motion player and set, the bone falls back to offset, raised one unit for one
     * specific bone name. A null vector is replaced by a new one, so callers may pass null.
     */
    public Vector3 getBone(Vector3 vector, final String s) {
        if (vector == null) {
            vector = new Vector3();
        }
        if (this.motionPlayer != null && this.motionSet != null) {
            this.motionPlayer.applyNamedFrame(vector, s, this.matrix, this.motionSet, this.frame, this.getProgress());
        }
        else {
            vector.set(this.offset);
            if (s.equals("\u982d")) {
                vector.add(0.0f, 1.0f, 0.0f);
            }
        }
        return vector;
    }
    
    /**
     * reset runs first so the earlier model and parts are handled before the new data is
     * installed; ownsModel then becomes true.
     */
    public void applyMotionData(final ActorModel motionData) {
        this.reset();
        this.model = motionData.model;
        this.hasData = true;
        this.motionSet = motionData.animation;
        this.animNames = motionData.animNames;
        this.frameMap = motionData.animIndices;
        this.ownsModel = true;
        this.parts = motionData.textures;
        this.scale = motionData.scale;
        this.motionData = motionData;
        this.space = motionData.skillData;
    }
    
    @Override
    public void update(final GameEngine gameEngine) {
        this.buildTransform();
    }
    
    /**
     * Clip names become their indices "0", "1" and so on. frameMap is a fresh all-zero array sized
     * to MotionTable's state count, so every state maps to clip 0.
     */
    public void setMotionSet(final Counter motionSet) {
        this.clearMotion();
        this.motionSet = motionSet;
        this.hasData = true;
        this.animNames = new String[motionSet.getCount()];
        this.frameMap = new int[MotionTable.instance.stateCount];
        for (int i = 0; i < this.animNames.length; ++i) {
            this.animNames[i] = "" + i;
        }
    }
    
    /**
     * The earlier model and parts are closed only while ownsModel is false. ownsModel is left
     * false afterwards, so the next setModel or reset closes these.
     */
    public void setModel(final ParameterBinder model, final Chunk[] parts) {
        if (!this.ownsModel) {
            RuntimeStats.closeAll(this.parts);
            RuntimeStats.closeQuietly(this.model);
        }
        this.ownsModel = false;
        this.model = model;
        this.parts = parts;
    }
    
    public void applyTransform(final Matrix4 matrix4, final int n) {
        if (this.motionPlayer != null && this.motionSet != null) {
            this.motionPlayer.applyFrame(matrix4, n, this.matrix, this.motionSet, this.frame, this.getProgress());
        }
        else {
            matrix4.set(this.matrix);
        }
    }
    
    /**
     * Faces the actor toward vector3; a NaN yaw leaves groundY unchanged.
     */
    public void setGroundHeight(final Vector3 vector3) {
        final float yawAngle = VectorMath.yawAngle(this.offset, vector3);
        if (!Float.isNaN(yawAngle)) {
            this.groundY = yawAngle;
        }
    }
    
    public boolean isState(final int n) {
        return this.state == n;
    }
    
    public boolean loadMobMotion(final FileSystem fileSystem, final String s) {
        return this.loadMotion(fileSystem, "mob/" + s + "/" + s + "_", s, true);
    }
    
    /**
     * With b set, results are cached under s2 only when a model loaded, so a failed load is
     * retried next time. The data is applied either way, and the result reports whether a model
     * exists.
     */
    public boolean loadMotion(final FileSystem fileSystem, final String s, final String s2, final boolean b) {
        ActorModel load;
        if (b) {
            load = (ActorModel)ActorModel.cache.get(s2);
            if (load == null) {
                load = ActorModel.load(fileSystem, s, s2);
                if (load.model != null) {
                    ActorModel.cache.put(s2, load);
                }
            }
        }
        else {
            load = ActorModel.load(fileSystem, s, s2);
        }
        this.applyMotionData(load);
        return load.model != null;
    }
    
    public boolean hasAnim(final String s) {
        return this.findAnim(s) >= 0;
    }
    
    public final int getState() {
        return this.state;
    }
    
    /**
     * Inverse of getProgress: n = 50 gives 32768.
     */
    public void setProgress(final int n) {
        this.progress = 65536 * n / 100;
    }
    
    public void loadNpcMotion(final FileSystem fileSystem, final String s) {
        this.loadMotion(fileSystem, "npc/" + s + "/" + s + "_", s, true);
        // If the set has fewer than two clips, setFrame keeps the current clip but still resets
        // playback.
        this.setFrame(1);
    }
    
    /**
     * Falls back to clip 0 when no name matches and reports whether a match was found.
     */
    public final boolean trySelectAnim(final String s) {
        boolean b = false;
        final int anim;
        if ((anim = this.findAnim(s)) < 0) {
        	this.setFrame(0);
        }
        else {
        	this.setFrame(anim);
            b = true;
        }
        return b;
    }
    
    public final void setState(final int n) {
        if (this.frameMap != null) {
            final MotionTable instance = MotionTable.instance;
            // setFrame sets state to -1, so the state must be stored after it. An n outside
            // frameMap throws.
            this.setFrame(this.frameMap[n]);
            this.state = n;
            this.pendingFrame = -1;
        }
    }
    
    public boolean loadDefault(final String s) {
        return this.loadMobMotion(FileSystem.current, s);
    }
    
    public final int getFrame() {
        return this.frame;
    }
    
    /**
     * With no motion set, or an index at or beyond the clip count, the current clip is kept. The
     * rest of the reset still runs: name, state, progress, looping, pending state and finished.
     */
    public void setFrame(final int frame) {
        if (this.motionSet != null && frame < this.motionSet.getCount()) {
            this.frame = frame;
        }
        this.animName = ((this.animNames != null && this.animNames.length > this.frame) ? this.animNames[this.frame] : "");
        this.state = -1;
        this.progress = 0;
        this.looping = true;
        this.pendingFrame = -1;
        this.finished = false;
        this.loopFlag = true;
        if (this.animName.equals("Move Normal")) {
            this.loopFlag = false;
        }
    }
    
    public void selectAnim(final String s) {
        this.loadNpcMotion(FileSystem.current, s);
    }
    
    public final int getProgress() {
        return this.progress * 100 / 65536;
    }
    
    public int findAnim(final String s) {
        String s2 = s;
        // For "ATTACK" and "Critical", the first action code in slot 0 picks the weapon variant:
        // kind 1 gives Sword, kind 3 gives Stuff, and any other kind gives Gun. Codes in other
        // slots are skipped, and with no slot-0 code the name stays as given.
        if (this.actionCodes != null && s.equals("ATTACK")) {
            for (int i = 0; i < this.actionCodes.length; ++i) {
                final int primaryOf = Bits.slotOf(this.actionCodes[i]);
                final int secondaryOf = Bits.kindOf(this.actionCodes[i]);
                if (primaryOf == 0 && secondaryOf == 1) {
                    s2 = "Attack Sword";
                    break;
                }
                if (primaryOf == 0 && secondaryOf == 3) {
                    s2 = "Attack Stuff";
                    break;
                }
                if (primaryOf == 0) {
                    s2 = "Attack Gun";
                    break;
                }
            }
        }
        else if (this.actionCodes != null && s.equals("Critical")) {
            for (int j = 0; j < this.actionCodes.length; ++j) {
                final int primaryOf2 = Bits.slotOf(this.actionCodes[j]);
                final int secondaryOf2 = Bits.kindOf(this.actionCodes[j]);
                if (primaryOf2 == 0 && secondaryOf2 == 1) {
                    s2 = "Critical Sword";
                    break;
                }
                if (primaryOf2 == 0 && secondaryOf2 == 3) {
                    s2 = "Critical Stuff";
                    break;
                }
                if (primaryOf2 == 0) {
                    s2 = "Critical Gun";
                    break;
                }
            }
        }
        // A gendered match, " hf" for gender 1 or " hm" for 0, is preferred; otherwise, and for
        // any other gender, indexOfBestString searches all names.
        int indexOfBestString = -1;
        if (this.gender == 1) {
            indexOfBestString = this.indexOfAnim(this.animNames, s2, " hf");
        }
        else if (this.gender == 0) {
            indexOfBestString = this.indexOfAnim(this.animNames, s2, " hm");
        }
        return (indexOfBestString < 0) ? GeneralUtil.indexOfBestString(this.animNames, s2) : indexOfBestString;
    }
    
    public final int getSpeedPercent() {
        // Clip length in getProgress units; with no motion set the 655360 default gives 1000.
        return this.getFrameLength() * 100 / 65536;
    }
    
    public final int getFrameLength() {
        return (this.motionSet == null) ? 655360 : this.motionSet.getCountAt(this.frame);
    }
    
    public final void advanceFrame() {
        if (this.motionSet != null && !this.finished) {
            final int frame = this.frame;
            // A frameInterval of 50 adds 32768 per call.
            final int n = 65536 * GameEngine.frameInterval / 100;
            final int frameLength = this.getFrameLength();
            int n2;
            if ((n2 = n + this.progress) > frameLength) {
                // On overrun, a pending state wins, and the 0 progress from setState is kept.
                // Otherwise a looping clip restarts at 0 when loopFlag is set or keeps its
                // overshoot when it is not; length 65536, progress 60000 and a step of 32768 give
                // 27232. A non-looping clip stops at its length.
                if (this.pendingFrame >= 0) {
                    this.setState(this.pendingFrame);
                    n2 = this.progress;
                }
                else if (this.looping) {
                    if (GameEngine.ready && GameEngine.frameMillis == 100 && this.loopFlag) {
                        n2 = 0;
                    }
                    else if (this.loopFlag) {
                        n2 = 0;
                    }
                    else {
                        n2 -= frameLength;
                    }
                }
                else {
                    n2 = frameLength;
                }
            }
            this.progress = n2;
            if (this.frameOffset >= 0) {
                this.progress = this.frameOffset;
            }
        }
    }
    
    public void buildTransform() {
        // Builds a Y-axis rotation by groundY, scaled uniformly. Cells 0, 2, 8 and 10 hold cos and
        // sin times scale, cell 5 holds scale, and cells 3, 7 and 11 hold the position; groundY 0
        // with scale 0.01 gives a diagonal of 0.01.
        final float n = MathUtil.cos(this.groundY) * this.scale;
        final float n2 = MathUtil.sin(this.groundY) * this.scale;
        this.transform[0] = n;
        this.transform[2] = n2;
        this.transform[5] = this.scale;
        this.transform[8] = -n2;
        this.transform[10] = n;
        this.transform[3] = this.offset.getX();
        this.transform[7] = this.offset.getY();
        this.transform[11] = this.offset.getZ();
        this.matrix.set(this.transform);
    }
    
    public void reset() {
        // The motion is cleared first. The model and parts are closed only when not owned, and
        // space and stateOverride return to their constructor values.
        this.clearMotion();
        this.space = SkillList.sortedList;
        if (!this.ownsModel) {
            RuntimeStats.closeAll(this.parts);
            RuntimeStats.closeQuietly(this.model);
        }
        this.parts = null;
        this.model = null;
        this.ownsModel = false;
        this.stateOverride = 2;
        this.motionData = null;
    }
    
    void clearMotion() {
        this.motionPlayer = null;
        // Each loader here sets hasData true, so the sets they install are dropped without being
        // closed.
        if (!this.hasData) {
            RuntimeStats.closeQuietly(this.motionSet);
        }
        this.animNames = GeneralUtil.emptyStrings;
        this.frameMap = null;
        this.motionSet = null;
        this.frame = 0;
        this.hasData = false;
    }
    
    /**
     * Shares AvatarLoader's skeleton, animation set, names and index map instead of loading;
     * hasData true keeps clearMotion from closing them.
     */
    public void loadDefaults() {
        this.clearMotion();
        this.motionPlayer = AvatarLoader.instance.skeleton;
        this.motionSet = AvatarLoader.instance.anime;
        this.hasData = true;
        this.animNames = AvatarLoader.instance.animeNames;
        this.frameMap = AvatarLoader.instance.animeNameIndices;
    }
    
    public void resetToDefault() {
        // reset must run before the defaults are installed. ownsModel true then makes a later
        // reset leave lodModel open.
        this.reset();
        this.loadDefaults();
        this.scale = 0.01f;
        this.model = AvatarLoader.instance.lodModel;
        this.parts = null;
        this.ownsModel = true;
    }
    
    @Override
    public String toString() {
        return "Motion";
    }
}
