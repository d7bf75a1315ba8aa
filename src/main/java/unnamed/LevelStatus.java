/*
 * Holds the player's stats, item list, guild fields and extra record, shared through the static
 * current and instance references. Experience lives on the Actor (level2 and moveSpeed2): gainExp
 * adds to it and calls levelUp while it reaches the threshold in the static expTable. loadExpTable
 * fills expTable from a CSV. Stat changes bump changeCount and, when GameEngine.soundOn is set,
 * queue a command on PlayerUpdateCommandBuffer. The read/write methods move parts of the record
 * over Data streams, ending each part with a ProtocolIo end marker.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Vector;

public class LevelStatus{
    public static LevelStatus current;
    public static LevelStatus instance;
    public static int maxLevel = 35;
    /**
     * Experience threshold per level, indexed by level; loadExpTable fills entries 1..maxLevel,
     * and index 0 is never filled.
     */
    static final int[] expTable = new int[256];
    public static int bonusCounter = 0;
    /**
     * Parallel item arrays; only the first itemCount entries are valid, and removeItem keeps them
     * aligned.
     */
    public String[] itemNames;
    public int[] itemAmounts;
    public int[] itemValues;
    /**
     * Expiry times in milliseconds; readItems converts the received seconds.
     */
    public long[] expireTimes;
    public int levelExpGained;
    public short changeCount;
    public short savedChangeCount;
    public int totalExp;
    // The guild record (login and PlayerInfoPacket): statB the guild id, 0 outside a guild (the
    // guild and G Tell tabs, the guild menu); statC the guild's flags, bit 0 letting members other
    // than the master post a recruit notice; statD the id of the guild master.
    public int statB;
    public int statC;
    public int statD;
    public int statE;
    public short fileFlags;
    public boolean hasExtra;
    public int extraA;
    public int extraI;
    public int extraJ;
    public int extraK;
    public int extraL;
    public String extraName;
    public int extraCount;
    public boolean flagO;
    public boolean flagP;
    public boolean flagQ;
    public boolean flagR;
    public int spareS;
    public int spareT;
    public int spareU;
    public int spareV;
    public int spareW;
    public int itemCount;
    public long[] itemIds;
    public int[] itemTypes;
    public Vector effects;
    public int stat1;
    public int stat2;
    public int stat3;
    public int stat4;
    public int stat5;
    
    /**
     * New records start with all five stats at 10, while reset and recalcExp set them to 8.
     */
    public LevelStatus(){
        this.effects = new Vector();
        this.stat1 =10;
        this.stat2 =10;
        this.stat3 =10;
        this.stat4 =10;
        this.stat5 =10;
    }

    /**
     * Levels at or beyond the table's 256 entries read as threshold 0.
     */
    public int expTableAt(int lv){
        return (lv >= expTable.length) ? 0 : expTable[lv];
    }

    /**
     * Skips two rows, then reads field j of the next row as the threshold for level j, stopping at
     * maxLv or the first missing field. maxLevel is set before reading, so a read failure still
     * leaves the new cap.
     */
    public static void loadExpTable(FileSystem area,String url,int maxLv){
        try{
            CsvReader r = new CsvReader(area,url);
            r.nextRow();
            r.nextRow();
            LevelStatus.maxLevel = maxLv;
            for(int i=1,j=1;i <= maxLv && r.hasIndex(j);i++,j++)
                LevelStatus.expTable[i] = r.getIntField(j);
        }catch(Exception e){
            GameEngine.logException("tnl_init_err",e);
        }
    }
    /**
     * Gain per level: 4 up to level 10, then 6 plus 2 for each full 25 levels above level 1. For
     * example, 11 gives 6, 30 gives 8, and 60 gives 10.
     */
    public static int expForLevel(int lv){
        return (lv <= 10 ? 4 : (lv - 1) / 25  * 2 + 6);
    }
    /**
     * Half the gain of level lv - 7. For example, lv 20 uses level 13: 6 / 2 = 3.
     */
    public static int expPenalty(int lv){
        int old = LevelStatus.expForLevel(lv - 8 + 1);
        return old / 2;
    }
    public void reset(){
        this.totalExp = 0;
        this.stat1 = 8;
        this.stat2 = 8;
        this.stat3 = 8;
        this.stat4 = 8;
        this.stat5 = 8;
        this.itemCount = 0;
        this.hasExtra = false;
    }

    /**
     * Precondition: 0 <= i < itemCount.
     */
    public void removeItem(int i){
        GeneralUtil.removeLongAt(this.itemIds,0,this.itemCount,i);
        GeneralUtil.removeIntAt(this.itemTypes,0,this.itemCount,i);
        GeneralUtil.removeObjectAt(this.itemNames,0,this.itemCount,i);
        GeneralUtil.removeIntAt(this.itemAmounts,0,this.itemCount,i);
        GeneralUtil.removeIntAt(this.itemValues,0,this.itemCount,i);
        GeneralUtil.removeLongAt(this.expireTimes,0,this.itemCount,i);
        this.itemCount--;
    }
    /**
     * paramF replaces totalExp; every call bumps changeCount.
     */
    public void setStats(int paramA,int paramB,int paramC,int paramD,int paramE,int paramF){
        this.stat1 = paramA;
        this.stat2 = paramB;
        this.stat3 = paramC;
        this.stat4 = paramD;
        this.stat5 = paramE;
        this.totalExp = paramF;
        this.changeCount++;
        if(GameEngine.soundOn)
            PlayerUpdateCommandBuffer.instance.addStatsCommand(this);
    }

    public void sendNotice(int msgType, int param,long expiryTime,int reward, String name) {
        BattleHelper.setSessionInfo(1, msgType, param, expiryTime, reward, name);
    }
    public void levelUp(Actor obj) {
        // rem is the threshold of the level being left. At the cap, experience is cleared;
        // otherwise the threshold is subtracted, never below 0. For example, threshold 100 with
        // 130 exp leaves 30.
        int rem = expTable[obj.level2];
        obj.level2++;
        if(obj.level2 >= LevelStatus.maxLevel)
            obj.moveSpeed2 = 0;
        else
            obj.moveSpeed2 = Math.max(0, obj.moveSpeed2 - rem);
        this.levelExpGained = 0;
        int needExp = LevelStatus.expForLevel(obj.level2);
        // Adds the new level's gain to totalExp, then restores health and energy to their caps.
        this.totalExp += needExp;
        this.changeCount++;
        System.out.println(obj.level2 + "LV\u306b\u306a\u3063\u305f");
        GameEngine.instance.setPaused(obj, true);
        obj.setHealth(obj.statCap);
        obj.energy = obj.statCapMax;
    }
    /**
     * Nothing is added at or above maxLevel. The loop may grant several levels for one gain; a
     * zero threshold from an unloaded entry levels up again without using any experience, until
     * the cap.
     */
    public void gainExp(Actor obj, int exp) {
        if(obj.getLevel() < LevelStatus.maxLevel){
            obj.moveSpeed2 += exp;
            System.out.println(  exp + "の経験値を得た");
            while(obj.getLevel() < LevelStatus.maxLevel && 
                    obj.moveSpeed2 >= this.expTableAt(obj.level2))
                this.levelUp(obj);
        }
    }
    /**
     * Format: unsigned count byte, then per item a long id, int type, string name, int amount, int
     * value, an ignored long and the expiry in seconds, followed by an end marker. Every array is
     * replaced, with length equal to the count.
     */
    public void readItems(DataInputStream r) {
        try {
            LevelStatus pl = this;
            int n = r.readUnsignedByte();
            pl.itemCount = n;
            pl.itemIds = new long[n];
            pl.expireTimes = new long[n];
            pl.itemAmounts = new int[n];
            pl.itemTypes = new int[n];
            pl.itemNames = new String[n];
            pl.itemValues = new int[n];
            for(int i=0;i<n;i++){
                pl.itemIds[i]      = r.readLong();
                pl.itemTypes[i]      = r.readInt();
                pl.itemNames[i]      = ProtocolIo.readString(r);
                pl.itemAmounts[i]      = r.readInt();
                pl.itemValues[i]      = r.readInt();
                r.readLong();
                pl.expireTimes[i]  = r.readLong() * 1000;
            }
            ProtocolIo.expectEndMarker(r);
    	}catch(Throwable e){throw sneakyThrow(e);}
    }
	/**
	 * Rethrows any Throwable unchanged without declaring it, so checked IOExceptions escape the
	 * read methods.
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable e)
	throws T {
		throw (T)e;
	}

    public void setStatsAndLog(int i,int j,int k,int l,int i1,int j1){
        this.stat1 = i;
        this.stat2 = j;
        this.stat3 = k;
        this.stat4 = l;
        this.stat5 = i1;
        this.totalExp = j1;
        this.changeCount++;
        if(GameEngine.soundOn)
            PlayerUpdateCommandBuffer.instance.addStatsFullCommand( this);
    }

    public void writeItems(DataOutput w) throws IOException{
        // savedChangeCount is set one below changeCount, so the flag is always true and the change
        // count and stats block always follow.
        this.savedChangeCount = (short) (this.changeCount - 1);
        boolean chgItems = this.savedChangeCount != this.changeCount;
        w.writeBoolean(chgItems);
        if(chgItems){
            w.writeShort(this.changeCount);
            this.writeStats(w);
        }
        ProtocolIo.writeEndMarker(w);
    }
    /**
     * Reads the six unsigned shorts written by writeStats, then resets both change counters to 0
     * as the new baseline.
     */
    public void readStats(DataInputStream r) {
    	try{
    	LevelStatus obj = this;
        obj.stat1 = r.readUnsignedShort();
        obj.stat2 = r.readUnsignedShort();
        obj.stat3 = r.readUnsignedShort();
        obj.stat4 = r.readUnsignedShort();
        obj.stat5 = r.readUnsignedShort();
        obj.totalExp = r.readUnsignedShort();
        ProtocolIo.expectEndMarker(r);
        obj.changeCount = 0;
        obj.savedChangeCount = 0;
    	}catch(Throwable e){throw sneakyThrow(e);}
    }
    public void writeStats(DataOutput w) throws IOException{
        w.writeShort(this.stat1);
        w.writeShort(this.stat2);
        w.writeShort(this.stat3);
        w.writeShort(this.stat4);
        w.writeShort(this.stat5);
        w.writeShort(this.totalExp);
        ProtocolIo.writeEndMarker(w);
    }
    /**
     * Rebuilds totalExp as the sum of gains for levels 2..level2 of the next screen's actor. For
     * example, level 3 gives 4 + 4 = 8. Stats return to 8.
     */
    public void recalcExp(){
        Actor oc = GameEngine.instance.getNextScreen();
        this.totalExp = 0;
        for(int i=2;i<=oc.level2;i++){
            this.totalExp += LevelStatus.expForLevel(i);
        }
        this.stat1 = 8;
        this.stat2 = 8;
        this.stat3 = 8;
        this.stat4 = 8;
        this.stat5 = 8;
        this.changeCount++;
        GameEngine.instance.setPaused(oc, true);
    }

    public void resetNotices(){
        BattleHelper.clearMessage();
    }
    /**
     * The extra block, including its end marker, is written only when hasExtra is set. The bytes
     * go in the order A, L, J, I, followed by the name.
     */
    public void writeExtra(DataOutput w) throws IOException{
        w.writeShort(this.fileFlags);
        w.writeBoolean(this.hasExtra);
        if(this.hasExtra){
            w.writeByte(this.extraA);
            w.writeByte(this.extraL);
            w.writeByte(this.extraJ);
            w.writeByte(this.extraI);
            ProtocolIo.writeUtf(w,this.extraName);
            // extraK is appended only for client versions at or above this threshold.
            if(GameTuusinUtil.clientVersion >= 11062001){
                w.writeByte(this.extraK);
            }
            ProtocolIo.writeEndMarker(w);
        }
    }
    @Override
     public Object clone(){
         LevelStatus obj = new LevelStatus();
        obj.stat1 = this.stat1;
        obj.stat2 = this.stat2;
        obj.stat3 = this.stat3;
        obj.stat4 = this.stat4;
        obj.stat5 = this.stat5;
        obj.totalExp = this.totalExp;
        for(int i=0;i<this.effects.size();i++){
            Waza ss = (Waza)this.effects.elementAt(i);
            obj.effects.addElement(ss);
        }
        return obj;
    }
    /**
     * Logs the actor's level, experience, next threshold and combat fields as labelled lines.
     */
    public void printStatus(Actor id){
        Vector buf = new Vector();
        buf.addElement( "name = " + id.displayName);
        buf.addElement( "lv = " + id.level2);
        buf.addElement( "exp = " + id.moveSpeed2);
        buf.addElement( "next_exp = " + expTableAt(id.level2));
        buf.addElement( "mhp = " + id.statCap);
        buf.addElement( "mmp = " + id.statCapMax);
        buf.addElement( "hit = " + id.str);
        buf.addElement( "avoid = " + id.rate);
        buf.addElement( "atk_count = " + id.unitCount);
        buf.addElement( "atk = " + id.level);
        buf.addElement( "def = " + id.mp);
        buf.addElement( "matk = " + id.hp);
        buf.addElement( "mdef = " + id.exp);
        GameLog.logLines(buf);
    }
}
