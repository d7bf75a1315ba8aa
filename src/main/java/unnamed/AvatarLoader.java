/*
 * Loads character appearance data and builds each actor's skinned model from packed part keys. The
 * constructor runs initSlots first, because the skin and hair palette loaders read from slotFiles.
 * It then loads the palette tables, the base model, the animation scene and names, the skeleton
 * sampler and a fallback LOD model, calling GameEngine.runGcIfAllowed between steps. It finishes
 * by reading the per-gender default part lists. changeSkinWithBytes calls buildSkinModel to merge
 * one model and one texture chunk per part key, then installs the results on the Actor. The static
 * writeAppearance/readAppearance pair moves appearance fields and part keys over Data streams.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Vector;

public class AvatarLoader {

    /**
     * Palette sizes: SMALL for body palettes (bodyImg), LARGE for face palettes (faceImg).
     */
    final int SMALL = 16;
    final int LARGE = 64;
    
    /**
     * Set to true by the constructor; while true, changeSkinWithBytes falls back to the LOD model
     * instead of returning an error string.
     */
    boolean disableExceptions;
    String[] faceNames;
    String[] bodyNames;
    /**
     * Face palettes indexed by the skin table's ID column; rows without a face palette stay null.
     */
    int[][] faceImg;
    int[][] bodyImg;
    public String[] displayNames;
    public int slotCount;
    public String[] slotNames;
    FileSystem[] slotFiles;
    /**
     * Per-slot flag: the part's own palette file is ignored, and the face palette of faceImg is
     * used when no other colours apply (slot 2).
     */
    boolean[] slotOtNone;
    /**
     * Per-slot flag: a bodyImg palette of SMALL entries is placed before the part palette (slots 5
     * and 6).
     */
    boolean[] slotOt_bodyImg;
    /**
     * Palette size per slot; slots 7 and 8 are never set and stay 0.
     */
    int[] slotSizes;

    /**
     * One row of packed part keys per file in defaultPartFiles, in file order; filled by dispose.
     */
    public long[][] defaultParts;
    public String[] defaultPartFiles;
    FileSystem skinArea;
    FileSystem partsArea;
    int hairColSize;
    String[] hairNames;
    int[][] hairImg;
    public String[] hairDisplayNames;
    public static AvatarLoader instance;
    public static boolean profiling;
    ModelData model;
    public Counter anime;
    public String[] animeNames;
    public int[] animeNameIndices;
    public PoseSampler skeleton;
    public ParameterBinder lodModel;
    
    /**
     * Each step depends only on colsArea or skinArea. A failure logs the exception and skips the
     * remaining loads, but dispose still runs afterwards.
     */
    public AvatarLoader(FileSystem colsArea,FileSystem skinArea){
        try{
            this.disableExceptions = true;
            // partsArea shares the chained skin area, so every slot reads from the same
            // FileSystem.
            this.skinArea = ResourceArchive2.instance.chain(skinArea);
            this.partsArea = this.skinArea;
            this.initSlots();
            GameEngine.runGcIfAllowed();
            this.loadSkinTable(colsArea);
            GameEngine.runGcIfAllowed();
            this.hairColSize = 32;
            CsvReader csv = new CsvReader(colsArea,"cons/hair_col.csv");
            // Arrays are sized rowCount + 1 so that IDs 1..rowCount index directly; an ID above
            // rowCount throws and aborts the rest of the constructor.
            this.hairNames = new String[csv.rowCount + 1];
            this.hairImg = new int[csv.rowCount + 1][];
            this.hairDisplayNames = new String[csv.rowCount + 1];
            while(csv.nextRow()){
                int id = csv.getInt("ID");
                this.hairNames[id] = csv.getString("パレット",null);
                this.hairDisplayNames[id] = csv.getText("名称");
                // Only rows with a palette name read a palette, from slot 3's file area, with
                // hairColSize entries.
                if(this.hairNames[id] != null)
                    this.hairImg[id] = StreamUtils.readPalette(this.slotFiles[3],this.hairNames[id],this.hairColSize);
            }
            GameEngine.runGcIfAllowed();
            this.model = ModelLoader.load(colsArea,"pc/anim/" + "model.mbac");
            GameEngine.runGcIfAllowed();
            this.anime = (Counter) DojaIoUtil.loadScene(colsArea,"pc/anim/" + "anim.mtra");
            GameEngine.runGcIfAllowed();
            this.animeNames = MotionTable.stripComments(StreamUtils.readLines(colsArea,"pc/anim/" + "anim.txt"));
            GameEngine.runGcIfAllowed();
            this.animeNameIndices = MotionTable.instance.buildStateMap(this.animeNames);
            GameEngine.runGcIfAllowed();
            ParameterBinder bb = (ParameterBinder) DojaIoUtil.loadScene(colsArea,"pc/anim/" + "model.mbac");
            GameEngine.runGcIfAllowed();
            this.skeleton = new PoseSampler(
                    bb, 
                    new PropertyMap(colsArea,"pc/anim/" + "bone.txt"), 0.01F);
            GameEngine.runGcIfAllowed();
            // The fallback model remaps the LOD file onto a fresh load of the base model with type
            // 1. changeSkinWithBytes installs it when part loading fails.
            this.lodModel = ModelLoader.serialize(ModelLoader.loadRemapped(colsArea, "_test/PC_LOD.mbac", ModelLoader.load(colsArea, "pc/anim/model.mbac"),1),"_test/PC_LOD.mbac");
            
        }catch(Exception e){
            GameEngine.logException("",e);
        }
        // Loads the default part lists; it runs even when the loads above threw.
        this.dispose();
        GameEngine.runGcIfAllowed();
    }
    
    /**
     * Fills nine parallel slot arrays. The slot number of a part key (Bits.slotOf) indexes every
     * one of them in buildSkinModel.
     */
    private void initSlots(){
        this.slotNames = new String[9];
        this.slotFiles = new FileSystem[9];
        this.slotOtNone = new boolean[9];
        this.slotOt_bodyImg = new boolean[9];
        this.slotSizes = new int[9];
        this.slotCount = 9;
        this.slotNames[0] = StringTable.lookup(206);
        this.slotSizes[0]= 64;
        this.slotFiles[0] = this.skinArea;
        this.slotNames[1] = StringTable.lookup(207);
        this.slotSizes[1]= 64;
        this.slotFiles[1] = this.partsArea;
        this.slotNames[2] = StringTable.lookup(208);
        this.slotSizes[2] = 64;
        this.slotOtNone[2] = true;
        this.slotFiles[2] = this.partsArea;
        this.slotNames[3] = StringTable.lookup(209);
        this.slotSizes[3] = 64;
        this.slotFiles[3] = this.partsArea;
        this.slotNames[4] = StringTable.lookup(210);
        this.slotSizes[4] = 32;
        this.slotFiles[4] = this.partsArea;
        this.slotNames[5] = StringTable.lookup(211);
        this.slotSizes[5] = 128;
        this.slotOt_bodyImg[5] = true;
        this.slotFiles[5] = this.partsArea;
        this.slotNames[6] = StringTable.lookup(212);
        this.slotSizes[6] = 128;
        this.slotOt_bodyImg[6] = true;
        this.slotFiles[6] = this.skinArea;
        this.slotNames[7] = StringTable.lookup(213);
        this.slotFiles[7] = this.partsArea;
        this.slotNames[8] = StringTable.lookup(214);
        this.slotFiles[8] = this.partsArea;

    }
    /**
     * Reads the skin colour table. Each row may name a body palette, read from slot 5's area with
     * SMALL entries, and a face palette, read from slot 2's area with LARGE entries.
     */
    private void loadSkinTable(FileSystem colsArea) throws IOException{
        CsvReader csv = new CsvReader(colsArea,"cons/skin_col.csv");
        this.bodyNames = new String[csv.rowCount + 1];
        this.faceNames = new String[csv.rowCount + 1];
        this.bodyImg = new int[csv.rowCount + 1][];
        this.faceImg = new int[csv.rowCount + 1][];
        this.displayNames = new String[csv.rowCount + 1];
        while(csv.nextRow()){
            int id = csv.getInt("ID");
            this.bodyNames[id] = csv.getString("パレット",null);
            this.faceNames[id] = csv.getString("顔パレット",null);
            this.displayNames[id] = csv.getText("表示名");
            if(this.bodyNames[id] != null)
                this.bodyImg[id] = StreamUtils.readPalette(this.slotFiles[5],this.bodyNames[id], SMALL);
            if(this.faceNames[id] != null)
                this.faceImg[id] = StreamUtils.readPalette(this.slotFiles[2],this.faceNames[id],LARGE);
        }
        
    }
    
    
    /**
     * Writes the hair, face and body styles, then accessory as a short and gender as a byte. It
     * then writes a count byte and only the action codes whose slot is nonzero, and ends with
     * revision as a short.
     */
    public static void writeAppearance(DataOutput w,Actor obj) throws IOException{
        w.writeByte(obj.hairStyle);
        w.writeByte(obj.faceStyle);
        w.writeByte(obj.bodyStyle);
        w.writeShort(obj.accessory);
        w.writeByte(obj.gender);
        // With no codes, a zero count is written so the reader gets an empty key array.
        if(obj.actionCodes == null){
            w.writeByte(0);
        }else{
            // First pass counts the codes to keep, because the count byte must precede them. Codes
            // whose slot is 0 are dropped in both passes.
            int n = 0;
            for(int i=0;i<obj.actionCodes.length;i++){
                if(Bits.slotOf(obj.actionCodes[i]) != 0)
                    n++;
            }
            w.writeByte(n);
            for(int i=0;i<obj.actionCodes.length;i++){
                if(Bits.slotOf(obj.actionCodes[i]) != 0)
                    w.writeLong(obj.actionCodes[i]);
            }
        }
        w.writeShort(obj.revision);
    }

    /**
     * Reads the same leading fields as writeAppearance, then the per-part byte block from
     * readPartBytes and a ProtocolIo end marker. The style fields are always overwritten. Keys,
     * bytes and revision replace the actor's only when they differ.
     */
    public static void readAppearance(Actor obj,DataInput r) throws IOException{
        byte hs = r.readByte();
        byte fs = r.readByte();
        byte bs = r.readByte();
        short as = r.readShort();
        byte gs = r.readByte();
        long[] s_s = new long[r.readUnsignedByte()];
        for(int i=0;i<s_s.length;i++){
            s_s[i] = r.readLong();
        }
        short rev = r.readShort();
        byte[][][] buf = readPartBytes(r);
        // Developer-only diagnostics: counts parts and non-null byte arrays and passes a summary
        // string to GameEngine.instance.stopSound.
        if(DebugFlags.developerMode){
            int s_num = (buf != null?buf.length:0);
            int bin_s_num = 0;
            int bin_s_byte_size = 0;
            if(buf != null){
                for(int i=0;i<s_num;i++){
                    for(int j=0;j<3;j++){
                        if(buf[i][j] != null){
                            bin_s_num++;
                            bin_s_byte_size += buf[i][j].length;
                        }
                    }
                }
            }
            if(s_num > 0)
                GameEngine.instance.stopSound("rev=" + (int)rev + "setS_num=" + s_num + "/" + s_s.length + ",binS_num=" + bin_s_num);
        }
        // With no part bytes and useUltraDownload off, the received keys are discarded; is_diff is
        // then false and the actor's stored parts stay unchanged.
        if(buf != null || GameEngine.useUltraDownload){
        }else{
            s_s = new long[]{};
        }
        ProtocolIo.expectEndMarker(r);
        // True only for a non-empty key list that differs from the actor's actionCodes or arrives
        // with different hair, face, body or gender. The new keys go into timestamps, not
        // actionCodes.
        boolean is_diff = s_s.length > 0
        	&& (obj.actionCodes == null
                || !AvatarLoader.sameParts(s_s,obj.actionCodes)
                || obj.hairStyle != hs
                || obj.faceStyle != fs
                || obj.bodyStyle != bs
                || obj.gender != gs);
        if(is_diff){
            obj.timestamps = s_s;
            obj.tileData = buf;
            obj.revision = rev;
        }
        obj.hairStyle = hs;
        obj.faceStyle = fs;
        obj.bodyStyle = bs;
        obj.accessory = as;
        obj.gender = gs;
    }
    
    public static long partKeyA = Bits.packKey(4391937,4194305,0);
    public static long partKeyB = Bits.packKey(4587521,4195329,0);
    public static long partKeyC = Bits.packKey(4653057,4195329,0);

    /**
     * Clamps tier into 1..hairTypeCount-1 and indexes the male table for gender 0, the female
     * table otherwise. For example, with hairTypeCount 5, tier 0 uses index 1 and tier 9 uses
     * index 4.
     */
    public static long lookupPartKey(int tier,int gender){
        int t = GeneralUtil.clampInt(tier,1,BattleConfig.defaults.hairTypeCount - 1);
        return (gender == 0
          ? BattleConfig.defaults.maleModelIds[t]
          : BattleConfig.defaults.femaleModelIds[t]);
    }
    /**
     * Null-aware element comparison: the same array, including both null, is equal; one null or
     * differing lengths is unequal.
     */
    public static boolean sameParts(long[] a,long[] b){
        if(a == b)
            return true;
        if(a == null || b == null || a.length != b.length)
            return false;
        for(int i=0;i<a.length;i++){
            if(a[i] != b[i])
                return false;
        }
        return true;
    }
    
    /**
     * The count is an unsigned byte. A count of 0 returns null rather than an empty array, which
     * readAppearance treats as no part bytes.
     */
    public static byte[][][] readPartBytes(DataInput r) throws IOException{
        int n = r.readUnsignedByte();
        if(n > 0){
            byte[][][] buf = new byte[n][][];
            for(int i=0;i<n;i++){
                // per part: texture, model and palette bytes, each optional
                buf[i] = new byte[3][];
                for(int j=0;j<3;j++){
                    buf[i][j] = ProtocolIo.readOptionalBytes(r);
                }
            }
            return buf;
        }
        return null;
    }

    /**
     * Searches slotNames over 0..slotCount for the given name through
     * GeneralUtil.indexOfObjectRequired.
     */
    public int findSlot(String key){
        return GeneralUtil.indexOfObjectRequired(this.slotNames,0,this.slotCount,key);
    }

    public String changeSkin(Actor obj, long[] s_s) {
        return changeSkinWithBytes(obj,s_s,null);
    }
    /**
     * Returns null on success, "noArg" for an empty key list, or an error string when building
     * fails and disableExceptions is false. In those non-null cases obj is left unchanged.
     */
    public String changeSkinWithBytes(Actor obj,long[] s_s,byte[][][] buf){
        String fail = null;
        Chunk[] textures = null;
        boolean error = false;
        ParameterBinder mainModel;
        Counter anime;
        String[] animeNames;
        int[] animeNameIndices;

        try{
            if(s_s.length == 0)
                return "noArg";
            textures = new Chunk[s_s.length];
            mainModel = buildSkinModel(textures,obj,s_s,buf);
        }catch(Exception e){
            if(!this.disableExceptions){
                GameEngine.logDebugException(StringTable.lookup(33),e);
                return StringTable.lookup(215);
            }
            // Fallback path: the actor gets the shared LOD model with no texture chunks, and
            // fallbackUsed records the failure.
            error = true;
            GameLog.printError("let_skin_change",e);
            mainModel = AvatarLoader.instance.lodModel;
            textures = null;
        }
        
    	anime = this.anime;
        animeNames = this.animeNames;
        animeNameIndices = this.animeNameIndices;
        // Base scale is 0.01; a nonzero gender scales it by 0.97, giving 0.0097.
        obj.scale = 0.01F;
        if(obj.gender != 0)
            obj.scale *= 0.97F;

        obj.model = mainModel;
        obj.parts = textures;
        obj.fallbackUsed = error;
        obj.motionSet = anime;
        obj.dirtySkin = true;
        obj.animNames = animeNames;
        obj.frameMap = animeNameIndices;
        obj.dirtySkin = true;
        obj.actionCodes = s_s;
        obj.motionPlayer = this.skeleton;
        // Chunks are attached only on success, because the fallback path leaves textures null.
        if(textures != null)
            mainModel.addChunks(textures);
        // Binds the shared animation counter at 0 on whichever model was installed.
        mainModel.bindCounter(anime,0);
        return fail;
    }
    
    /**
     * For each key i, loads a remapped model and a texture chunk into outTextures[i], then merges
     * the models and serializes the result under the actor's displayName. Slot and variant come
     * from the key. outTextures must have at least s_s.length entries.
     */
    public ParameterBinder buildSkinModel(Chunk[] outTextures, Actor actor,
                                    long[] s_s, byte[][][] buf) throws IOException{
        try{
            int palIndex = BattleConfig.paletteColors[actor.colorIndex];
            int[] colTable = BattleConfig.colorTable[actor.colorIndex];
            int hairIndex = actor.hairStyle;
            int colorStyle = actor.bodyStyle;
            int altColor = actor.getAltColor();
            ModelData[] models = new ModelData[s_s.length];
            ModelData animModel = this.model;
            // Parts are remapped onto the base model, so a failed base load stops here.
            if(animModel == null) throw new RuntimeException("inv base");
            for(int i=0;i<s_s.length;i++){
                int slot = Bits.slotOf(s_s[i]);
                int f =Bits.variantOf(s_s[i]);
                // The three paths are derived from the same key and gender; imgFile is parsed as
                // the model and mbaFile is loaded as the texture chunk.
                String imgFile = Bits.mbacPath("pc/parts/",s_s[i],actor.gender);
                String mbaFile = Bits.bmpPath("pc/parts/",s_s[i],actor.gender);
                String palFile = Bits.palettePath("pc/parts/",s_s[i],actor.gender);
                FileSystem area = this.slotFiles[slot];
                if(this.slotOtNone[slot])
                    palFile = null;
                int imgSize = this.slotSizes[slot];
                boolean isEmbed = false;
                byte[] texData = null;
                byte[] modelData = null;
                int[] palData = null;
                // Bytes supplied in buf take precedence per entry; any missing entry is read from
                // the slot's FileSystem. isEmbed is true only when the chunk bytes came from buf.
                if(buf != null && buf[i] != null){
                    texData = buf[i][0];
                    modelData = buf[i][1];
                    isEmbed = (modelData != null);
                    if(texData == null)
                        texData = StreamUtils.readBytes(area,imgFile);
                    if(modelData == null)
                        modelData = StreamUtils.readBytes(area,mbaFile);
                    if(palFile != null){
                        // A supplied palette is parsed first; the palette file is read only when
                        // none was supplied or parsing yields null.
                        palData = (buf[i][2] == null)? null : 
                            StreamUtils.parsePalette(buf[i][2],palFile,imgSize);
                        if(palData == null)
                            palData = StreamUtils.readPalette(area,palFile,imgSize);
                    }
                }else{
                    texData = StreamUtils.readBytes(area,imgFile);
                    modelData = StreamUtils.readBytes(area,mbaFile);
                    palData = (palFile == null? null : StreamUtils.readPalette(area,palFile,imgSize));
                }
                int type = 1;
                // Slot 0 variants 2, 5, 6 and 7 are remapped with type 2; every other part uses
                // type 1.
                boolean hSpecial = (slot == 0 && (f == 2 || f == 5 || f == 6 || f == 7));
                if(hSpecial)
                    type = 2;
                // Slot 3 variants 1, 3 and 5 take a hair colour palette indexed by bodyStyle,
                // except variant 5, which uses the actor's alt colour.
                boolean patchFace = (slot == 3 && (f == 1 || f == 3 || f == 5));
                boolean hasHairImg = patchFace;
                int idx = colorStyle;
                if(patchFace && f == 5)
                    idx = altColor;

                models[i] = ModelLoader.parseRemapped(texData,imgFile,animModel,type);
                if(models[i] == null)
                    throw new RuntimeException(imgFile + ":err");
                Chunk hHair = null;
                int[] texSizes = null;
                int[][] texColors = null;
                boolean has_imgs = false;
                // Colour tables are chosen in order: slot 0 with a palette index gets the battle
                // colour table, followed by the part palette when one exists. Otherwise, hair,
                // body or face palettes precede the part palette. For example, slot 0 with a
                // 64-entry palette gives sizes {colTable.length, 64}.
                if(slot == 0 && palIndex >= 0){
                    if(palData != null){
                        texSizes = new int[]{colTable.length,imgSize};
                        texColors = new int[][]{colTable,palData};
                    }else{
                        texSizes = new int[]{colTable.length};
                        texColors = new int[][]{colTable};
                    }
                }else if(palData != null){
                    if(hasHairImg){
                        texColors = new int[][]{this.hairImg[idx],palData};
                        texSizes = new int[]{this.hairColSize,imgSize};
                        has_imgs = (texColors[0] != null);
                    }else if(this.slotOt_bodyImg[slot]){
                        // bodyImg and faceImg are indexed here by actor.hairStyle.
                        texColors = new int[][]{this.bodyImg[hairIndex],palData};
                        texSizes = new int[]{SMALL,imgSize};
                        has_imgs = (texColors[0] != null);
                    }else{
                        texSizes = new int[]{imgSize};
                        texColors = new int[][]{palData};
                    }
                }else if(hasHairImg){
                    texSizes = new int[]{this.hairColSize};
                    texColors = new int[][]{this.hairImg[idx]};
                    has_imgs = (texColors[0] != null);
                }else if(this.slotOt_bodyImg[slot]){
                    texSizes = new int[]{SMALL};
                    texColors = new int[][]{this.bodyImg[hairIndex]};
                    has_imgs = (texColors[0] != null);
                }else if(this.slotOtNone[slot]){
                    texSizes = new int[]{LARGE};
                    texColors = new int[][]{this.faceImg[hairIndex]};
                    has_imgs = (texColors[0] != null);
                }
                if(texSizes != null){
                    // When a looked-up palette exists and the chunk bytes came from buf, a copy is
                    // passed, so loadModel gets a fresh array rather than the one held in buf.
                    byte[] tmp = (has_imgs && isEmbed ? new byte[modelData.length] : modelData);
                    if(has_imgs && isEmbed)
                        System.arraycopy(modelData,0,tmp,0,tmp.length);
                    hHair = DojaIoUtil.loadModel(
                        mbaFile,tmp,
                        texSizes,texColors);
                }else{
                    // No colour tables apply, so the raw chunk bytes are loaded unchanged.
                    hHair = DojaIoUtil.loadPxBytes(mbaFile,modelData);
                }
                outTextures[i] = hHair;
                if(AvatarLoader.profiling)
                    GameEngine.runGcIfAllowed();
            }
            ModelData mainModel = ModelLoader.merge(models);
            ParameterBinder merged = ModelLoader.serialize(mainModel,actor.displayName);
            if(AvatarLoader.profiling)
                GameEngine.runGcIfAllowed();
            return merged;
        }catch(Exception e){
            // Any failure closes the chunks built so far and nulls outTextures before rethrowing,
            // so the caller never keeps partially built textures.
            RuntimeStats.closeAll(outTextures);
            GeneralUtil.fillArray(outTextures,null);
            throw e;
        }
    }

    /**
     * Reference checks: usesAnimTrack tells whether the actor shares this loader's animation
     * counter; usesLodModel tells whether it received the fallback model.
     */
    public boolean usesAnimTrack(Actor o){
        return o.motionSet == this.anime;
    }
    /**
     * Returns the first default part list, the one read from pc/boy.txt.
     */
    public long[] getDefaultParts(){
        return this.defaultParts[0];
    }
    public boolean usesLodModel(Actor o){
        return o.model == this.lodModel;
    }
    /**
     * Returns {ParameterBinder, Chunk[]} so the caller can install them itself. Unlike
     * changeSkinWithBytes, it has no fallback.
     */
    public Object[] buildSkinWithParts(Actor obj, long[] s_s, byte[][][] buf) throws IOException{
        Chunk[] texs = new Chunk[s_s.length];
    	return new Object[]{buildSkinModel(texs,obj,s_s,buf),texs};
    }
    /**
     * Reads pc/boy.txt and pc/girl.txt from FileSystem.current into defaultParts. Each non-empty
     * line is "a,b" or "a,b,c", packed with Bits.packKey and a missing third value as 0; "12,3"
     * gives packKey(12,3,0). Fields are assigned only after both files parse, so a failure leaves
     * them as they were.
     */
    private void dispose(){
        try{
            String[] kFiles = new String[]{"pc/boy.txt","pc/girl.txt"};
            long[][] kParts = new long[kFiles.length][];
            for(int i=0;i<kFiles.length;i++){
                String[] lines = StreamUtils.readLines(FileSystem.current,kFiles[i]);
                Vector fl = new Vector();
                for(int j=0;j<lines.length;j++){
                    if(lines[j].length() > 0)
                        fl.addElement(lines[j]);
                }
                // Empty lines are dropped by copying the kept lines into a shorter array; lines
                // with more than three fields use only the first three.
                if(lines.length != fl.size()){
                    lines = new String[fl.size()];
                    fl.copyInto(lines);
                }
                kParts[i] = new long[lines.length];
                for(int j=0;j<kParts[i].length;j++){
                    int numArgs = GeneralUtil.countChar(lines[j], ',') + 1;
                    String[] args = GeneralUtil.splitByCharCount(
                            lines[j], ',', numArgs);
                    kParts[i][j] = Bits.packKey(Integer.parseInt(args[0]),Integer.parseInt(args[1]),
                            numArgs >= 3 ? Integer.parseInt(args[2]) :0);
                }
            }
            this.defaultPartFiles = kFiles;
            this.defaultParts = kParts;
        }catch(Exception e){
            GameEngine.logException("def_parts_err",e);
        }
    }

}
