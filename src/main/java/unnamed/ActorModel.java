/*
 * Loads a creature's model, textures, skill list, scale and offset settings, and animation from
 * files that share one path prefix, and keeps loaded models in a static cache keyed by directory
 * name. load wraps loadWithParts and turns any exception into a blank ActorModel. loadAll scans
 * the mob and npc directories to fill the cache, and clearCache releases every cached entry.
 * release closes the textures and the model, and closes the animation unless sharedAnim marks it
 * as belonging to MotionTable.instance; it then drops those references.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class ActorModel {
    public SkillList skillData;
    public Counter animation;
    public float scale;
    /**
     * Maps a motion-table state index to an animation index in this model; it is built by
     * buildStateMap or by the numbered fallback in loadWithParts.
     */
    public int[] animIndices;
    /**
     * True when animation and animNames come from MotionTable.instance; release then leaves the
     * animation open.
     */
    public boolean sharedAnim;
    public Vector3 boneHead;
    public Vector3 boneMask;
    public Vector3 boneBody;
    /**
     * Raw table from directory name to ActorModel, filled by loadAll and emptied by clearCache.
     */
    public static Hashtable cache = new Hashtable();
    public String[] animNames;
    public Vector3 offset;
    public String name;
    public ParameterBinder model;
    public Chunk[] textures;

    public ActorModel() {
        // Defaults keep a blank instance usable: the shared skill list, no animation names, an
        // empty name and a zero offset.
        this.skillData = SkillList.sortedList;
        this.animNames = new String[0];
        this.name = "";
        this.offset = new Vector3();
    }

    public static ActorModel load(FileSystem fileSystem, String prefix, String name) {
        try {
            return loadWithParts(fileSystem, prefix, name, null);
        } catch (Exception e) {
            if (DebugFlags.showFps) {
                GameLog.logThrowable("skin_set_err:" + prefix, e);
            } else {
                GameLog.printError("skin_set_err:" + prefix, e);
            }
            return new ActorModel();
        }
    }

    /**
     * prefix is a path prefix that file names get appended to, such as "mob/x/x_". partKeys holds
     * optional part keys; when it is null or empty a single model with one texture is loaded. On
     * failure everything loaded so far is released before the exception is rethrown.
     */
    public static ActorModel loadWithParts(FileSystem fileSystem, String prefix, String name, long[] partKeys) throws IOException {
        String bmpPath;
        String mbacPath;
        MotionTable motionTable = MotionTable.instance;
        ActorModel actorModel = new ActorModel();
        try {
            // The skill data is replaced only when skill_effect.csv exists; otherwise it stays the
            // shared sortedList set by the constructor. The .bin file is preferred over the .csv
            // file, and if neither exists defaultList is used.
            String skillEffectPath = prefix + "skill_effect.csv";
            if (fileSystem.exists(skillEffectPath)) {
                String skillBinPath = prefix + "skill_data.bin";
                String skillCsvPath = prefix + "skill_data.csv";
                if (fileSystem.exists(skillBinPath)) {
                    actorModel.skillData = new SkillList(fileSystem, skillBinPath, skillEffectPath, 777);
                } else if (fileSystem.exists(skillCsvPath)) {
                    actorModel.skillData = new SkillList(fileSystem, skillCsvPath, skillEffectPath, 777);
                } else {
                    actorModel.skillData = null;
                }
                if (actorModel.skillData != null) {
                    // Adds the id-0 entry from the shared sorted list to this actor's own list.
                    actorModel.skillData.add(SkillList.sortedList.getById(0));
                } else {
                    actorModel.skillData = SkillList.defaultList;
                }
            }
            PropertyMap propertyMap = new PropertyMap(fileSystem, prefix + "config.txt");
            // Worked example: with the default export_scale of 640, 640 / 64 = 10, so the scale is
            // 0.1; an export_scale of 320 gives 0.2. The optional "scale" factor, which defaults
            // to 1, then multiplies the result.
            actorModel.scale = 1.0f / (propertyMap.getFloat("export_scale", 640.0f) / 64.0f);
            actorModel.scale *= propertyMap.getFloatOr("scale", 1.0f);
            actorModel.name = name;
            // Only the X offset is negated; Y and Z are used as read.
            actorModel.offset.setX(-propertyMap.getFloatOr("BAT_OFFSET_X", 0.0f));
            actorModel.offset.setY(propertyMap.getFloatOr("BAT_OFFSET_Y", 0.0f));
            actorModel.offset.setZ(propertyMap.getFloatOr("BAT_OFFSET_Z", 0.0f));
            actorModel.boneHead = DojaIoUtil.parseVector3(propertyMap, "bone_head");
            actorModel.boneMask = DojaIoUtil.parseVector3(propertyMap, "bone_mask");
            actorModel.boneBody = DojaIoUtil.parseVector3(propertyMap, "bone_body");
            // Without part keys, the model is one model.mbac with a single tex.bmp chunk.
            if (partKeys == null || partKeys.length <= 0) {
                actorModel.model = (ParameterBinder) DojaIoUtil.loadScene(fileSystem, prefix + "model.mbac");
                actorModel.model.setBool(true);
                actorModel.textures = new Chunk[]{(Chunk) DojaIoUtil.loadScene(fileSystem, prefix + "tex.bmp")};
                actorModel.model.addChunks(actorModel.textures);
            } else {
                String[] partModelPaths;
                Vector3[] partBones;
                String[] partTexturePaths;
                if (partKeys != null) {
                    partModelPaths = new String[partKeys.length];
                    partBones = new Vector3[partKeys.length];
                    partTexturePaths = new String[partKeys.length];
                    for (int i = 0; i < partKeys.length; i++) {
                        // Slot 3 attaches the part to the head bone, slot 4 to the mask bone, and
                        // any other slot to the body bone. The file paths are built the same way
                        // under "pet_parts/" whatever the slot.
                        int partType = Bits.slotOf(partKeys[i]);
                        Vector3 bone;
                        if (partType == 3) {
                            bmpPath = Bits.bmpPath("pet_parts/", partKeys[i], 0);
                            mbacPath = Bits.mbacPath("pet_parts/", partKeys[i], 0);
                            bone = actorModel.boneHead;
                        } else if (partType == 4) {
                            bmpPath = Bits.bmpPath("pet_parts/", partKeys[i], 0);
                            mbacPath = Bits.mbacPath("pet_parts/", partKeys[i], 0);
                            bone = actorModel.boneMask;
                        } else {
                            bmpPath = Bits.bmpPath("pet_parts/", partKeys[i], 0);
                            mbacPath = Bits.mbacPath("pet_parts/", partKeys[i], 0);
                            bone = actorModel.boneBody;
                        }
                        partTexturePaths[i] = bmpPath;
                        partModelPaths[i] = mbacPath;
                        partBones[i] = bone;
                    }
                } else {
                    partTexturePaths = new String[]{"pc/parts/he_001_777_cm.bmp", "pc/parts/he_001_777_cm.bmp", "pc/parts/he_001_777_cm.bmp"};
                    partModelPaths = new String[]{"pc/parts/he_001_777_cm.mbac", "pc/parts/he_001_777_cm.mbac", "pc/parts/he_001_777_cm.mbac"};
                    partBones = new Vector3[]{actorModel.boneHead, actorModel.boneMask, actorModel.boneBody};
                }
                // The texture array keeps the base tex.bmp at index 0, followed by one texture per
                // part in partKeys order, so two parts give three chunks.
                actorModel.model = ModelLoader.loadWithVariants(fileSystem, prefix + "model.mbac", partModelPaths, partBones);
                actorModel.model.setBool(true);
                actorModel.textures = new Chunk[partTexturePaths.length + 1];
                actorModel.textures[0] = (Chunk) DojaIoUtil.loadScene(fileSystem, prefix + "tex.bmp");
                for (int i = 0; i < partTexturePaths.length; i++) {
                    actorModel.textures[i + 1] = (Chunk) DojaIoUtil.loadScene(fileSystem, partTexturePaths[i]);
                }
                actorModel.model.addChunks(actorModel.textures);
            }
            // NPCs without their own animation file share a preloaded motion
            if (prefix.startsWith("npc/") && !fileSystem.exists(prefix + "anim.mtra")) {
                // substring(8) throws when name is shorter than 8 characters.
                // indexOfObjectRequired is expected to fail if no motion has the derived name.
                String motionName = "npc_" + name.substring(8) + "_anim";
                int motionIndex = GeneralUtil.indexOfObjectRequired(MotionTable.instance.motionNames, 0, MotionTable.instance.loadedCount, motionName);
                // Flagging the animation as shared stops release from closing a motion owned by
                // MotionTable.instance.
                actorModel.sharedAnim = true;
                actorModel.animation = MotionTable.instance.motions[motionIndex];
                actorModel.animNames = MotionTable.instance.motionTags[motionIndex];
                actorModel.animIndices = motionTable.buildStateMap(actorModel.animNames);
            } else if (fileSystem.exists(prefix + "anim.mtra")) {
                // With its own anim.mtra, a model takes its state names from anim.txt; these are
                // translated, then marked dead when the name starts with "p", and finally mapped
                // to states.
                actorModel.animation = (Counter) DojaIoUtil.loadScene(fileSystem, prefix + "anim.mtra");
                if (fileSystem.exists(prefix + "anim.txt")) {
                    actorModel.animNames = StreamUtils.readLines(fileSystem, prefix + "anim.txt");
                    motionTable.translateStates(actorModel.animNames);
                    if (name.startsWith("p")) {
                        motionTable.markDeadStates(actorModel.animNames);
                    }
                    actorModel.animIndices = motionTable.buildStateMap(actorModel.animNames);
                } else {
                    // Without anim.txt, each animation is named by its index ("0", "1", …). States
                    // 1, 2 and 3 map to animations 0, 1 and 2 as far as animations exist, and
                    // every other state stays 0. Example: with two animations, indices[1]=0,
                    // indices[2]=1 and indices[3]=0.
                    actorModel.animNames = new String[actorModel.animation.getCount()];
                    for (int i = 0; i < actorModel.animNames.length; i++) {
                        actorModel.animNames[i] = "" + i;
                    }
                    actorModel.animIndices = new int[motionTable.stateCount];
                    actorModel.animIndices[1] = 0;
                    if (1 < actorModel.animation.getCount()) {
                        actorModel.animIndices[2] = 1;
                    }
                    if (2 < actorModel.animation.getCount()) {
                        actorModel.animIndices[3] = 2;
                    }
                }
                // Only this branch binds the animation to the model, at index 0.
                actorModel.model.bindCounter(actorModel.animation, 0);
            }
        } catch (Exception e) {
            // Frees whatever was loaded before the failure, then rethrows to the caller.
            actorModel.release();
            throw e;
        }
        // Runs only after a successful load.
        GameEngine.runGcIfAllowed();
        return actorModel;
    }

    public static void loadAll(FileSystem fileSystem) {
        try {
            String[] kinds = {"mob", "npc"};
            for (int i = 0; i < kinds.length; i++) {
                String kind = kinds[i];
                String[] dirs = fileSystem.listDirectoryNames(kind);
                for (int i2 = 0; i2 < dirs.length; i2++) {
                    // Example: directory "a01" under "mob" gives the prefix "mob/a01/a01_", so the
                    // check looks for "mob/a01/a01_model.mbac". Because load never throws, a
                    // failed load still caches a blank model, and a repeated name overwrites the
                    // earlier entry.
                    String prefix = kind + "/" + dirs[i2] + "/" + dirs[i2] + "_";
                    if (fileSystem.exists(prefix + "model.mbac")) {
                        cache.put(dirs[i2], load(fileSystem, prefix, dirs[i2]));
                    }
                }
            }
        } catch (Exception e) {
            // An exception here, such as from listDirectoryNames, ends the whole scan, and models
            // cached before it stay cached.
            GameEngine.logException("cahe_err", e);
        }
    }

    public static void clearCache() {
        // Resets the default skill list and its dirty flag, then releases every cached model
        // before emptying the table.
        SkillList.defaultList.clear();
        SkillList.dirty = false;
        Enumeration keys = cache.keys();
        while (keys.hasMoreElements()) {
            ((ActorModel) cache.get(keys.nextElement())).release();
        }
        cache.clear();
    }

    public void release() {
        // skillData goes back to the shared list instead of null, so code that reads it after
        // release still gets a list.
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
