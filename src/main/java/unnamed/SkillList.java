/*
 * Holds an array of Waza skill definitions in which only the first size entries count, along with
 * static shared lists and tables. A list is built from a binary file and then patched by skill
 * pattern, either from a second binary file of extra records or from CSV rows through parseText.
 * Each binary file has a 12-byte header, an int count and its records, and any trailing byte is
 * rejected. readFrom and readBinaryFrom instead read an unsigned-byte count from a stream. Lookups
 * scan linearly by id.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

public class SkillList
{
    /**
     * Only indices below size hold skills; the stream readers leave 4 spare slots so that add can
     * fill them without growing the array.
     */
    public Waza[] skills;
    public int size;
    public static boolean loaded;
    public static SkillList emptyList;
    public static SkillList sortedList;
    public static Vector pending = new Vector();
    public static boolean dirty;
    public static SkillList defaultList;
    public static SkillList sharedList;
    public static int maxSize;
    public static int[] ids;
    public static byte[] data;
    public static Vector queue;
    public static int[] defaults;
    public static int version;
    public static int versionCopy;
    public static int[] emptyIds;
    public static SkillList emptyInstance;
    
    public SkillList() {
        super();
        this.skills = new Waza[0];
        this.size = 0;
    }
    
    /**
     * The binary skills load first, then the extra-record updates, with a GC chance after each
     * step. Any failure is logged and leaves whatever loading had set by then.
     */
    public SkillList(final FileSystem fs, final String path, final String log) {
        super();
        try {
            this.loadBinary(fs, path);
            GameEngine.runGcIfAllowed();
            this.loadUpdates(fs, log);
            GameEngine.runGcIfAllowed();
        }
        catch (Exception e) {
            GameLog.logError(StringTable.lookup(48), e);
        }
    }
    
    /**
     * Same as the other loader, but the patch step reads CSV text through parseText, with no GC
     * calls in between.
     */
    public SkillList(final FileSystem fs, final String path, final String log, final int version) {
        super();
        try {
            this.loadBinary(fs, path);
            this.parseText(fs, log);
        }
        catch (Exception e) {
            GameLog.logError(StringTable.lookup(49), e);
        }
    }
    
    SkillList(final Waza[] waza) {
        super();
        final int n = waza.length;
        this.skills = new Waza[n];
        // Copies the array, so later changes to the caller's array do not affect this list.
        System.arraycopy(waza, 0, this.skills, 0, n);
        this.size = n;
    }
    
    private void loadUpdates(final FileSystem fs, final String path) throws IOException {
        // One scratch Waza is refilled for each record, and only the listed fields are copied from
        // it into matching skills.
        final Waza db = new Waza();
        final DataInputStream ds = fs.openDataStream(path);
        try {
            ds.skipBytes(12);
            for (int ne = ds.readInt(), i = 0; i < ne; ++i) {
                Waza.readExtra(db, ds);
                for (int j = 0; j < this.size; ++j) {
                    final Waza sk = this.skills[j];
                    // Every skill whose pattern matches receives the update, so duplicates of a
                    // pattern all change; records that match nothing are ignored.
                    if (sk.pattern == db.pattern) {
                        sk.effectDelay = db.effectDelay;
                        sk.castSound = db.castSound;
                        sk.animDelay = db.animDelay;
                        sk.endSound = db.endSound;
                        sk.extraFlags = db.extraFlags;
                        sk.variant = db.variant;
                        sk.shakeAmount = db.shakeAmount;
                        sk.shakeCount = db.shakeCount;
                        sk.effectName = db.effectName;
                        sk.effectId = db.effectId;
                        sk.castAnim = db.castAnim;
                        sk.range = db.range;
                        sk.description = db.description;
                        sk.hitAnim = db.hitAnim;
                        sk.hitOffset = db.hitOffset;
                        sk.adjustedOffset = db.adjustedOffset;
                        sk.targetMode = db.targetMode;
                        sk.cooldown = db.cooldown;
                    }
                }
            }
            // A byte left after the last record fails the load; the stream is still closed by the
            // finally block.
            if (ds.read() >= 0) {
                throw new EOFException();
            }
        }
        finally {
            ds.close();
        }
    }
    
    public void clear() {
        this.size = 0;
        // Nulls the whole backing array, not only the first size entries.
        GeneralUtil.clearObjects(this.skills, 0, this.skills.length);
    }
    
    /**
     * idx must be below size. The last entry is simply nulled; any other is removed through
     * GeneralUtil.removeObjectAt over the filled range.
     */
    public void removeAt(final int idx) {
        if (idx == this.size - 1) {
            this.skills[idx] = null;
        }
        else {
            GeneralUtil.removeObjectAt(this.skills, 0, this.size, idx);
        }
        --this.size;
    }
    
    public void add(final Waza o) {
        if (this.skills.length > this.size) {
            this.skills[this.size] = o;
        }
        else {
            // When full, a new array of size+4 receives the old entries plus o, so 4 full slots
            // grow to 8.
            this.skills = (Waza[])(Object)GeneralUtil.appendObject(new Waza[this.size + 4], this.skills, o);
        }
        ++this.size;
    }
    
    /**
     * Each CSV row is matched by the pattern in column 0, and rows matching no skill are skipped.
     * Rows of 17 or more fields set cooldown and targetMode and scale the shake amount by 100.
     * Shorter rows use other columns, clear castSound and effectDelay, and leave cooldown and
     * targetMode untouched; column 2 is read by neither layout.
     */
    public void parseText(final FileSystem fs, final String path) throws IOException {
        final FxUtil u = FxUtil.instance;
        final SeResourceList sfxs = SeResourceList.instance;
        final MotionTable ts = MotionTable.instance;
        final CsvReader r = new CsvReader(fs, path, 0);
        while (r.nextRow()) {
            final int pattern = r.getIntField(0);
            for (int j = 0; j < this.size; ++j) {
                final Waza sk = this.skills[j];
                if (sk.pattern == pattern) {
                    if (r.row.length >= 17) {
                        sk.effectDelay = r.getIntField(3);
                        sk.castSound = sfxs.getSound(r.getField(4));
                        sk.animDelay = r.getIntField(5);
                        sk.endSound = sfxs.getSound(r.getField(6));
                        sk.extraFlags = r.getIntField(7);
                        sk.variant = r.getIntField(8);
                        sk.shakeAmount = r.getIntField(9) * 100;
                        sk.shakeCount = r.getIntField(10);
                        sk.effectName = r.getField(11);
                        sk.castAnim = u.findById(r.getIntField(12));
                        sk.range = r.getIntField(13);
                        sk.hitAnim = u.findById(r.getIntField(14));
                        sk.hitOffset = r.getIntField(15);
                        sk.targetMode = r.getIntField(16);
                        sk.adjustedOffset = sk.hitOffset;
                        sk.description = "";
                        // effectId is derived from effectName through MotionTable, so it must
                        // follow the effectName assignment.
                        sk.effectId = ts.stateIndexOf(sk.effectName);
                        sk.cooldown = r.getIntField(1);
                    }
                    else {
                        sk.effectName = r.getField(9);
                        sk.effectId = ts.stateIndexOf(sk.effectName);
                        sk.castAnim = u.findById(r.getIntField(10));
                        sk.castSound = null;
                        sk.effectDelay = 0;
                        sk.range = r.getIntField(11);
                        sk.description = "";
                        sk.hitAnim = u.findById(r.getIntField(12));
                        sk.endSound = sfxs.getSound(r.getField(4));
                        sk.animDelay = r.getIntField(3);
                        sk.hitOffset = r.getIntField(13);
                        sk.adjustedOffset = r.getIntField(13);
                        sk.extraFlags = r.getIntField(5);
                        sk.variant = r.getIntField(6);
                        sk.shakeAmount = r.getIntField(7) * 1;
                        sk.shakeCount = r.getIntField(8);
                    }
                }
            }
        }
    }
    
    /**
     * The count is one unsigned byte, so at most 255 skills. size is set only after every record
     * reads, so a failure partway leaves size 0.
     */
    public void readFrom(final DataInput ds) throws IOException {
        final int ne = ds.readUnsignedByte();
        this.skills = new Waza[ne + 4];
        this.size = 0;
        for (int i = 0; i < ne; ++i) {
            final Waza z = Waza.read(ds);
            this.skills[i] = z;
        }
        this.size = ne;
    }
    
    /**
     * Returns the first skill with a matching id among the filled entries, or null when none
     * matches.
     */
    public Waza findById(final int id) {
        for (int i = 0; i < this.size; ++i) {
            if (this.skills[i].id == id) {
                return this.skills[i];
            }
        }
        return null;
    }
    
    /**
     * The count here is a 4-byte int, and the array is sized exactly to it. size is set only after
     * the trailing-byte check passes, so a bad file leaves size 0.
     */
    void loadBinary(final FileSystem fs, final String path) throws IOException {
        final DataInputStream ds = fs.openDataStream(path);
        try {
            ds.skipBytes(12);
            final int ne = ds.readInt();
            this.skills = new Waza[ne];
            this.size = 0;
            for (int i = 0; i < ne; ++i) {
                final Waza z = Waza.readBody(ds, false);
                this.skills[i] = z;
            }
            if (ds.read() >= 0) {
                throw new EOFException();
            }
            this.size = ne;
        }
        finally {
            ds.close();
        }
    }
    
    /**
     * Same as readFrom, but each record is read with Waza.readFull.
     */
    public void readBinaryFrom(final DataInput ds) throws IOException {
        final int ne = ds.readUnsignedByte();
        this.skills = new Waza[ne + 4];
        this.size = 0;
        for (int i = 0; i < ne; ++i) {
            final Waza z = Waza.readFull(ds);
            this.skills[i] = z;
        }
        this.size = ne;
    }
    
    /**
     * Unlike findById, an unknown id throws a RuntimeException whose message starts with the id.
     */
    public Waza getById(final int id) {
        final Waza defi = this.findById(id);
        if (defi == null) {
            throw new RuntimeException(id + ":NoSuchSkillId");
        }
        return defi;
    }
    
    static {
        // emptyInstance, defaultList and sharedList all start with no skills, and versionCopy
        // takes the value version has at class load.
        SkillList.emptyInstance = new SkillList(new Waza[0]);
        SkillList.defaultList = new SkillList();
        SkillList.sharedList = new SkillList();
        SkillList.queue = new Vector();
        SkillList.defaults = GeneralUtil.emptyInts;
        SkillList.version = 1;
        SkillList.versionCopy = SkillList.version;
        SkillList.emptyIds = new int[0];
    }
}
