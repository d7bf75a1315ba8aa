package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Loaded form of one actor directory: model with its textures, animation with state mapping, skill
 * list, scale, offset and bone anchors. release() frees what it owns and puts the fields back to
 * an empty state.
 */
public class ActorModel {
    public SkillList skillData;
    public Counter animation;
    public float scale;
    public int[] animIndices;
    public boolean sharedAnim;
    public Vector3 boneHead;
    public Vector3 boneMask;
    public Vector3 boneBody;
    /**
     * Maps a directory name to a loaded model. Filled by loadAll and emptied by clearCache, which
     * releases each entry first.
     */
    public static Hashtable cache = new Hashtable();
    public String[] animNames;
    public Vector3 offset;
    public String name;
    public ParameterBinder model;
    public Chunk[] textures;

    public ActorModel() {
        this.skillData = SkillList.sortedList;
        this.animNames = new String[0];
        this.name = "";
        this.offset = new Vector3();
    }

    /**
     * Never throws. On any failure it logs and returns a fresh empty model, so callers always get
     * an object back, though model and animation may be null.
     */
    public static ActorModel load(FileSystem fileSystem, String str, String str2) {
        try {
            return loadWithParts(fileSystem, str, str2, null);
        } catch (Exception e) {
            if (DebugFlags.showFps) {
                GameLog.logThrowable("skin_set_err:" + str, e);
            } else {
                GameLog.printError("skin_set_err:" + str, e);
            }
            return new ActorModel();
        }
    }

    /**
     * str is a path prefix that file names get appended to, such as "mob/x/x_". jArr holds
     * optional part keys; when it is null or empty a single model with one texture is loaded. On
     * failure everything loaded so far is released before the exception is rethrown.
     */
    public static ActorModel loadWithParts(FileSystem fileSystem, String str, String str2, long[] jArr) throws IOException {
        String bmpPath;
        String mbacPath;
        MotionTable motionTable = MotionTable.instance;
        ActorModel acttorModel = new ActorModel();
        try {
            String str3 = str + "skill_effect.csv";
            // A skill list is built only when skill_effect.csv exists. The binary data file is
            // tried before the csv one, and if neither exists the default list is used.
            if (fileSystem.exists(str3)) {
                String str4 = str + "skill_data.bin";
                String str5 = str + "skill_data.csv";
                if (fileSystem.exists(str4)) {
                    acttorModel.skillData = new SkillList(fileSystem, str4, str3, 777);
                } else if (fileSystem.exists(str5)) {
                    acttorModel.skillData = new SkillList(fileSystem, str5, str3, 777);
                } else {
                    acttorModel.skillData = null;
                }
                if (acttorModel.skillData != null) {
                    // Appends the entry with id 0 from the sorted list to every custom list.
                    acttorModel.skillData.add(SkillList.sortedList.getById(0));
                } else {
                    acttorModel.skillData = SkillList.defaultList;
                }
            }
            PropertyMap propertyMap = new PropertyMap(fileSystem, str + "config.txt");
            // The base divisor is 64. For example, export_scale 640 gives 1 / (640 / 64) = 0.1,
            // and scale then multiplies that value.
            acttorModel.scale = 1.0f / (propertyMap.getFloat("export_scale", 640.0f) / 64.0f);
            acttorModel.scale *= propertyMap.getFloatOr("scale", 1.0f);
            acttorModel.name = str2;
            // The X offset from the config is negated, while Y and Z are used as read.
            acttorModel.offset.setX(-propertyMap.getFloatOr("BAT_OFFSET_X", 0.0f));
            acttorModel.offset.setY(propertyMap.getFloatOr("BAT_OFFSET_Y", 0.0f));
            acttorModel.offset.setZ(propertyMap.getFloatOr("BAT_OFFSET_Z", 0.0f));
            acttorModel.boneHead = DojaIoUtil.parseVector3(propertyMap, "bone_head");
            acttorModel.boneMask = DojaIoUtil.parseVector3(propertyMap, "bone_mask");
            acttorModel.boneBody = DojaIoUtil.parseVector3(propertyMap, "bone_body");
            if (jArr == null || jArr.length <= 0) {
                acttorModel.model = (ParameterBinder) DojaIoUtil.loadScene(fileSystem, str + "model.mbac");
                acttorModel.model.setBool(true);
                acttorModel.textures = new Chunk[]{(Chunk) DojaIoUtil.loadScene(fileSystem, str + "tex.bmp")};
                acttorModel.model.addChunks(acttorModel.textures);
            } else {
                String[] strArr;
                Vector3[] vector3Arr;
                String[] strArr2;
                // This test is always true because the branch above already handles null, so the
                // fixed paths in the else branch never run.
                if (jArr != null) {
                    strArr = new String[jArr.length];
                    vector3Arr = new Vector3[jArr.length];
                    strArr2 = new String[jArr.length];
                    for (int i = 0; i < jArr.length; i++) {
                        // Type 3 attaches to the head bone, type 4 to the mask bone, and every
                        // other type to the body bone. All types take their files from pet_parts/.
                        int partType = Bits.slotOf(jArr[i]);
                        Vector3 bone;
                        if (partType == 3) {
                            bmpPath = Bits.bmpPath("pet_parts/", jArr[i], 0);
                            mbacPath = Bits.mbacPath("pet_parts/", jArr[i], 0);
                            bone = acttorModel.boneHead;
                        } else if (partType == 4) {
                            bmpPath = Bits.bmpPath("pet_parts/", jArr[i], 0);
                            mbacPath = Bits.mbacPath("pet_parts/", jArr[i], 0);
                            bone = acttorModel.boneMask;
                        } else {
                            bmpPath = Bits.bmpPath("pet_parts/", jArr[i], 0);
                            mbacPath = Bits.mbacPath("pet_parts/", jArr[i], 0);
                            bone = acttorModel.boneBody;
                        }
                        strArr2[i] = bmpPath;
                        strArr[i] = mbacPath;
                        vector3Arr[i] = bone;
                    }
                } else {
                    strArr2 = new String[]{"pc/parts/he_001_777_cm.bmp", "pc/parts/he_001_777_cm.bmp", "pc/parts/he_001_777_cm.bmp"};
                    strArr = new String[]{"pc/parts/he_001_777_cm.mbac", "pc/parts/he_001_777_cm.mbac", "pc/parts/he_001_777_cm.mbac"};
                    vector3Arr = new Vector3[]{acttorModel.boneHead, acttorModel.boneMask, acttorModel.boneBody};
                }
                acttorModel.model = ModelLoader.loadWithVariants(fileSystem, str + "model.mbac", strArr, vector3Arr);
                acttorModel.model.setBool(true);
                // Slot 0 holds the base texture and slot i+1 holds the texture for part i, so
                // indices line up with the part arrays.
                acttorModel.textures = new Chunk[strArr2.length + 1];
                acttorModel.textures[0] = (Chunk) DojaIoUtil.loadScene(fileSystem, str + "tex.bmp");
                for (int i2 = 0; i2 < strArr2.length; i2++) {
                    acttorModel.textures[i2 + 1] = (Chunk) DojaIoUtil.loadScene(fileSystem, strArr2[i2]);
                }
                acttorModel.model.addChunks(acttorModel.textures);
            }
            // NPCs without their own animation file share a preloaded motion
            if (str.startsWith("npc/") && !fileSystem.exists(str + "anim.mtra")) {
                // substring(8) throws when str2 is shorter than 8 characters.
                // indexOfObjectRequired is expected to fail if no motion has the derived name.
                String str6 = "npc_" + str2.substring(8) + "_anim";
                int i3 = GeneralUtil.indexOfObjectRequired(MotionTable.instance.motionNames, 0, MotionTable.instance.loadedCount, str6);
                // Marks the animation as owned by MotionTable so that release() does not close it.
                acttorModel.sharedAnim = true;
                acttorModel.animation = MotionTable.instance.motions[i3];
                acttorModel.animNames = MotionTable.instance.motionTags[i3];
                acttorModel.animIndices = motionTable.buildStateMap(acttorModel.animNames);
            } else if (fileSystem.exists(str + "anim.mtra")) {
                acttorModel.animation = (Counter) DojaIoUtil.loadScene(fileSystem, str + "anim.mtra");
                if (fileSystem.exists(str + "anim.txt")) {
                    acttorModel.animNames = StreamUtils.readLines(fileSystem, str + "anim.txt");
                    motionTable.translateStates(acttorModel.animNames);
                    if (str2.startsWith("p")) {
                        motionTable.markDeadStates(acttorModel.animNames);
                    }
                    acttorModel.animIndices = motionTable.buildStateMap(acttorModel.animNames);
                } else {
                    // Without anim.txt the clips get the names "0", "1", and so on. Up to the
                    // first three clips map to states 1, 2 and 3, and a state is mapped only when
                    // a clip exists for it.
                    acttorModel.animNames = new String[acttorModel.animation.getCount()];
                    for (int i4 = 0; i4 < acttorModel.animNames.length; i4++) {
                        acttorModel.animNames[i4] = "" + i4;
                    }
                    acttorModel.animIndices = new int[motionTable.stateCount];
                    acttorModel.animIndices[1] = 0;
                    if (1 < acttorModel.animation.getCount()) {
                        acttorModel.animIndices[2] = 1;
                    }
                    if (2 < acttorModel.animation.getCount()) {
                        acttorModel.animIndices[3] = 2;
                    }
                }
                // Only an animation this model loaded itself is bound here. The shared NPC motion
                // is not bound in this method.
                acttorModel.model.bindCounter(acttorModel.animation, 0);
            }
        } catch (Exception e) {
            acttorModel.release();
            throw e;
        }
        GameEngine.runGcIfAllowed();
        return acttorModel;
    }

    /**
     * Expects the layout <kind>/<dir>/<dir>_model.mbac. Directories without a model are skipped.
     * Because load never throws, a broken actor is still cached as an empty model.
     */
    public static void loadAll(FileSystem fileSystem) {
        try {
            String[] strArr = {"mob", "npc"};
            for (int i = 0; i < strArr.length; i++) {
                String str = strArr[i];
                String[] dirs = fileSystem.listDirectoryNames(str);
                for (int i2 = 0; i2 < dirs.length; i2++) {
                    String str2 = str + "/" + dirs[i2] + "/" + dirs[i2] + "_";
                    if (fileSystem.exists(str2 + "model.mbac")) {
                        ActorModel acttorModel = load(fileSystem, str2, dirs[i2]);
                        cache.put(dirs[i2], acttorModel);
                    }
                }
            }
        } catch (Exception e) {
            GameEngine.logException("cahe_err", e);
        }
    }

    /**
     * Resets the default skill list along with the model cache. Every cached model is released
     * before the map is cleared.
     */
    public static void clearCache() {
        SkillList.defaultList.clear();
        SkillList.dirty = false;
        Enumeration keys = cache.keys();
        while (keys.hasMoreElements()) {
            ((ActorModel) cache.get(keys.nextElement())).release();
        }
        cache.clear();
    }

    /**
     * Puts skillData back to the sorted list and closes the textures and the model. The animation
     * is closed only when this model owns it, and the fields are nulled so that a second call
     * closes nothing twice.
     */
    public void release() {
        this.skillData = SkillList.sortedList;
        RuntimeStats.closeAll(this.textures);
        if (!this.sharedAnim) {
            RuntimeStats.closeQuietly(this.animation);
        }
        RuntimeStats.closeQuietly(this.model);
        this.animNames = null;
        this.animIndices = null;
        this.textures = null;
        this.animation = null;
        this.model = null;
        this.sharedAnim = false;
    }
}
