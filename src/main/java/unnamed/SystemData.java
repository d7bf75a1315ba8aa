/*
 * Single shared holder for game-wide state, mostly public fields read and written elsewhere. It
 * also loads preset archives and CSV values, reads parts data, gives local-time helpers, and saves
 * a small record. loadPresets picks how many levels to load from free memory, packs their archives
 * into one buffer behind a chained loader, then fills presetValues. loadParts and loadAllParts
 * read through the loader that loadPresets sets. loadSystemData and saveSystemData use the same
 * record layout in scratchpad 2.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class SystemData
{
    /**
     * シングルトンインスタンス.
     */
    public static final SystemData instance = new SystemData();


	public boolean enabled = false;
	public int[] sizes = {0};
	/**
	 * Fixed 512000-byte buffer allocated once with the singleton.
	 */
	public byte[] byteBuffer = new byte[512000];
	public String text = "";
	public long baseTime = BattleConfig.seedId;
	public boolean ready;
	public int presetCount;
	public FileSystem loader;
	public byte[] buffer;

	public final Vector3 lock = new Vector3(BattleConfig.shadowColor);


/********************* ローダー処理関係 *********************/
	public int maxCount = 10;
	public int minCount = 1;
    /**
     * minLevel and maxLevel clamp the level count that loadPresets computes.
     */
    public int minLevel = 1;
    public int maxLevel = 4;
	/**
	 * -1 until loadPresets sets the number of levels loaded.
	 */
	public int currentLevel = -1;
	public int [] presetValues = {};

	public PropertyMap fileHolder = new PropertyMap();

	public int selectedLevel = 1;

	public int [] offsets = {};


	/************* ******メモリ内のみの変数 *******************************/

	public Vector listA = new Vector();
	public Vector listB = new Vector();
	public Vector listC = new Vector();
	public Vector listD = new Vector();
	public Vector listE = new Vector();
	public Vector listF = new Vector();
	public Vector listG = new Vector();
	public Vector listH = new Vector();


	/** プリセットデータを読み込む. */
	public void loadPresets(boolean accessAll, FileSystem locale, ResourceArchive2 resources) throws IOException {

		// 空きメモリに応じて読み込むレベル数を決める
		if (!accessAll)
		{
			currentLevel = 1;
		}
		else
		{
            // Free memory divided by 1000, less 2000, floored at 1000, then divided by 300.
            // Example: 2600000 gives 600, floored to 1000, giving 3; 5000000 gives 3000, giving
            // 10, which the clamp below cuts to maxLevel. With the defaults, this branch always
            // ends at 3 or 4.
            currentLevel = (int) (Math.max(MemoryMonitor.create().getFreeMemory()[0] / 1000L - 2000L, 1000L) / 300L);
            currentLevel = Math.max(minLevel, currentLevel);
	}
		currentLevel = Math.min(maxLevel, currentLevel);
		
		// About 300 KB per level plus 100 KB; level 4 gives (1200 + 100) * 1024 = 1331200 bytes.
		buffer = new byte[(currentLevel*300+100)*1024];
		int [] size = {0};
		int offset = 0;
		// 全てまとめて読みだす場合
		FileSystem [] bufs = new FileSystem[currentLevel+1];
		for(int lvCount = 0; lvCount <= currentLevel; lvCount++)
		{	
			bufs[lvCount] = resources.openSync(size, buffer, offset,  "preset_lv"+lvCount);
			offset = offset+size[0];
		}
		loader = resources.chain(new ChainedLoader(bufs));
		
		Game2.runGcIfAllowed();
		
		// Room for 250 values per level, so the CSV files together must not have more rows than
		// that.
		presetValues = new int[currentLevel*250];

		// CSV files start at level 1, unlike the archives above; field 1 of each row is appended
		// at presetCount.
		for (int index = 1; index <= currentLevel; ++index) {
			CsvReader recordRef = new CsvReader(locale, "preset/preset_lv" + index + ".csv");
			int numLines = recordRef.rowCount;
			for (int lineCount = 0; lineCount < numLines; lineCount++) {
				recordRef.nextRow();
				presetValues[presetCount++] = recordRef.getIntField(1);
			}
		}
		
		Game2.runGcIfAllowed();
	}
	public boolean isConfigured()
	{
		return Game2.instance.getCurrentScreen().screenState.isReady();
	}

	/* PC用パーツ読み込み */
	public byte[][] loadParts(long partsCode, int index )	throws IOException {
		byte[][] data = new byte[3][];

		if(partsCode != 0)
		{
			data[0] = CharsetConfig.readBytes(loader, Bits.mbacPath("pc/parts/", partsCode, index));
			data[1] = CharsetConfig.readBytes(loader, Bits.bmpPath("pc/parts/", partsCode, index));
			String pathStr;
			if((pathStr = Bits.palettePath("pc/parts/", partsCode, index)) != null )
			{
				data[2] = CharsetConfig.readBytes(loader, pathStr);
			}
		}
		return data;

	}

	/* PC用パーツ読み込み */
	public byte[][][] loadAllParts(EquipInfo parts, int index )	throws IOException {
		byte[][][] datas = new byte[parts.highestTier()][][];



		for(int tierCount = 0; tierCount < datas.length; tierCount++)
		{
			datas[tierCount] = loadParts(parts.getMask(tierCount), index);
		}
		return datas;

	}
	/**
	 * 秒 で返す
	 * 
	 * @return
	 */
	public int getSeconds() {

		// Integer division truncates, so 1999 ms gives 1.
		return (int) (timeMillis / 1000);
	}

	/**
	 * 
	 * @return ローカルなミリ秒 (UTC+9時間)
	 */
	public long getLocalMillis() {
		return timeMillis + 32400000L;
	}

	/**
	 * 
	 * @return 秒で返す
	 */
	public int getLocalSeconds() {
		return (int) (getLocalMillis() / 1000);
	}

	/**
	 * 
	 * @return 日数で返す
	 */
	public int getLocalDays() {
		// Days since the epoch in the shifted time, at 86400000 ms per day; the int cast truncates
		// the partial day.
		return (int) (getLocalMillis() / (1000 * 60 * 60 * 24));
	}


    /**サウンドデバイスの優先順位を決定する復活空間周りの変数*/
    public boolean systemFlagOne;

    
    public boolean systemFlagTwo;

    

    /*******************保存周り*************************************/

    public void loadSystemData()
    {
        try{
            DataInputStream streams   = DebugLog.  openScratchpadStream(2, 0);
            try{
                streams.readShort();
                streams.readShort();
                systemTime = streams.readLong();
                systemFlagOne = streams.readBoolean();
                systemFlagTwo = streams.readBoolean();
                
            }finally{
                streams.close();
            }
        } catch (Exception e) {
            GameLog.printError("load_systemData_err", e);
        }
    }

    public void saveSystemData()
    {
        try{
            DataOutputStream streams   = DebugLog.  openScratchpadWriter(2, 0);
            try{
                // Two zero shorts fill the slots loadSystemData skips.
                streams.writeShort(0);
                streams.writeShort(0);
                streams.writeLong(systemTime);
                streams.writeBoolean(systemFlagOne);
                streams.writeBoolean(systemFlagTwo);
                
            }
            finally{
                streams.close();
            }
        } catch (Exception e) {
            GameLog.printError("save_systemData_err", e);
        }
    }   

    public short appVersion;



	public boolean isIdle() {
		// True only when Game2 reports finished and listH is empty.
		return Game2.instance.isFinished() && listH.size() == 0 ;

    }


	public String errorText;
    public String altText;
    public String resultText;
    public int[] indices;
    public String[] names;
    public String[] labels;
    public boolean[] flags;
    public Throwable lastError;
    public Throwable lastThrowable;
    public int intValueK;
    public String sessionName;
    public short statusCode;
    public long systemTime;
    public long timeMillis;
    public int intValueM;
    public int sampleCount;
    public int offlineFlag;
    public int[] sampleData;
    public int[] sampleData1;
    public int errorCount;
    public String stringValueU;
    public int woffMode;
    public int intValueV;
    public String stringValueZ;
    public float floatValueP;
    public float floatValueQ;
    public int intValueT;
    public int intValueY;
    public boolean boolValueL;
    public boolean boolValueR;
    public boolean boolValueS;
    public boolean boolValueV;
    public boolean boolValueW;
    public boolean boolValueX;
	public boolean cached;
	public boolean presetsReady;
	public boolean paused;

    /** Result of the startup check (GameTuusinUtil.checkStartup): 0 passed, 1 refused, -1/-2 failed, 100+ other. */
    public int startupStatus;
    public Throwable startupError;
    /** A notice came with the startup check: its date (clientId), title (clientKey) and text (clientToken). */
    public boolean startupDone;
    /** The notice's date differs from the one seen last (systemTime), so the title shows it at once. */
    public boolean startupChanged;
    public boolean firstFlag;
    public String clientId;
    public String clientKey;
    public String clientToken;
    /** Result of the account request (GameTuusinUtil.getAccountData): 0 ok, 8 maintenance, -1/-2 failed. */
    public int accountStatus;
    public Throwable accountError;
    public boolean maintenance;
    public boolean pendingMente;
    public boolean isDocomoMarket;
    /** Number of kept entries of the server list. */
    public int count;
    public long sessionTime;
    public int serverTime;
    public float posX;
    public float posY;
    public int intValueN;
    public int cursor;
    public int returnMapId;
    public final Vector3 returnPosition = new Vector3();
    public int startEffectId;
    public final Vector3 startPosition = new Vector3();
    public int startLevel;
    public int levelCap;
    public Object pendingNotice;
    public String selectedName;
    public boolean messageOn;
    public int displayMode;
    /** Counts each change of offsets. */
    public int offsetVersion;
    public short shortValue;
    public short sessionId;
    public int saveTime;
    public int buildNumber;

    /** Today's day number in local time, as the scripts compare dates. */
    public int getToday() {
        return getLocalDays();
    }
}
