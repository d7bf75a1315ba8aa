package unnamed;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Vector;

/**
 * Holds quest slots, global flag bits, shared registers and area rows read from CSV; every state
 * change bumps revision so callers can compare it with saveRevision.
 */
public class QuestManager {
    public static final QuestManager INSTANCE = new QuestManager();

    public static QuestManager getInstance() {
        return INSTANCE;
    }

    public static QuestManager instance() {
        return INSTANCE;
    }

    int missionId;                              // 現在のミッションID
    public Script script;
    public short revision;
    public short saveRevision;

    final int capacity = 32;                    // パラメータ・レジスタ配列の要素数
    public boolean[] questActive;              // クエストの有効状態（稼働中かどうか）
    public int[] questIds;                   // 各スロットのクエストID
    int[][] questParams;               // クエスト固有のパラメータ値
    boolean[] questFlagA;     // 追加のステート管理用フラグ（A）
    boolean[] questFlagB;     // 追加のステート管理用フラグ（B）
    boolean[] questFlagC;     // 追加のステート管理用フラグ（C）
    public FileSystem[] questScripts; // 各スロットのスクリプトのリソース
    String[][] questHandlers;

    /**
     * Slots 0..maxActiveMissions-1 hold quests and slot maxActiveMissions holds the mission, so
     * with 6 slots quests use 0-4 and the mission uses 5.
     */
    int maxQuests;                              // スロット数（クエスト用＋ミッション用）
    int maxActiveMissions;                            // ミッション用スロットの位置（クエスト用スロットはその手前）
    public int flagBits;                              // ビットセットが保持するビット数（フラグのバイト配列を作る引数に使う）
    byte[] flagBytes;                            // フラグのビット配列
    int[] registers;                            // 各シーンやスクリプト間で共有する整数レジスタ
    int registerCount;                             // 保存するレジスタの数

    // CSVから読み込んだエリア情報
    public int loadedCount;
    public float[] height;
    public float[] radius;
    public float[] direction;
    public float[] posX;
    public float[] posY;
    public float[] posZ;

    public int[][] idLists;
    public int[] paramValues;
    public int[] extra;
    public int[] areaIds;

    public QuestManager() {
        // パラメータ、同時実行スロットの上限数
        maxQuests = 6;
        questActive = new boolean[maxQuests];
        questIds = new int[maxQuests];
        questParams = new int[maxQuests][capacity];
        questFlagA = new boolean[maxQuests];
        questFlagB = new boolean[maxQuests];
        questFlagC = new boolean[maxQuests];
        questScripts = new FileSystem[maxQuests];

        // 各スロットのスクリプトが持つハンドラ名
        questHandlers = new String[maxQuests][0];

        // 最後のスロットをミッション用に使う（クエスト用: 5個 + ミッション用: 1個）
        maxActiveMissions = maxQuests - 1;

        // フラグのビット配列
        flagBits = 256 * 8;
        // 2048 bits packed eight per byte gives 256 bytes; setFlag ignores ids at or above 2048,
        // but isFlagSet indexes without a bounds check.
        flagBytes = new byte[flagBits / 8];

        registers = new int[capacity];
        registerCount = 32;

        loadedCount = 0;
        height = new float[capacity];
        radius = new float[capacity];
        direction = new float[capacity];
        posX = new float[capacity];
        posY = new float[capacity];
        posZ = new float[capacity];
        idLists = new int[capacity][];
        paramValues = new int[capacity];
        extra = new int[capacity];
        areaIds = new int[capacity];
    }

    // アクティブなスロットのクエストファイルを読み込む。
    private void loadQuestFiles() {
        try {
            if (SaveManager.instance != null) {
                SaveManager.instance.cancelSession();
            }
            // Only slots that are active but have no script yet are listed; pointers maps each
            // slot to its position in the request list, or -1 when nothing is loaded for it.
            Vector vector = new Vector(maxQuests);
            int[] pointers = new int[maxQuests];

            for (int i = 0; i < maxQuests; i++) {
                pointers[i] = -1;
                if (questActive[i] && questScripts[i] == null) {
                    String zipPath = "quest/q" + Base64Codec.fourDigits(questIds[i]) + ".zip";
                    pointers[i] = vector.size();
                    vector.addElement(zipPath);
                }
            }

            String[] filesArray = new String[vector.size()];
            vector.copyInto(filesArray);

            int tryCount = 0;
            byte[][] dataArray;
            // Retries until every file is read, with no upper bound; tryCount is only counted, so
            // a file that never loads keeps this loop running.
            while (true) {
                try {
                    dataArray = RemoteFileRoot.sharedRoot.readAllRequired(filesArray);
                    break;
                }
                catch (Exception e) {
                    Game2.logDebugException(Messages.lookup(485), e);
                    tryCount++;
                }
            }

            for (int i = 0; i < maxQuests; i++) {
                if (questActive[i]) {
                    int dataIndex = pointers[i];
                    if (dataIndex >= 0) {
                        questScripts[i] = new ZipArchive(dataArray[dataIndex]);
                        Game2.runGcIfAllowed();
                    }
                    // Slots that still have no script get an empty handler list, so hasHandler and
                    // dispatchEvent skip them.
                    questHandlers[i] = (questScripts[i] != null ? getScript(i).localNames : Base64Codec.emptyStrings);
                }
            }
        } catch (Exception e) {
            Game2.logException("questInit", e);
        }
    }

    // 対応するクエストIDの設定をInactiveへ変更
    private void clearQuest(int questId) {
        // Throws when the id is not an active quest, so the slot is never cleared by mistake; the
        // mission slot is not searched.
        int idx = findActiveQuest(questId);
        questActive[idx] = false;
        questScripts[idx] = null;
        questHandlers[idx] = Base64Codec.emptyStrings;
        revision++;
    }

    public int getRegister(int index) {
        return registers[index];
    }

    public void setRegister(int index, int value) {
        registers[index] = value;
        revision++;
    }

    public void setParam(int questId, int paramIndex, int value) {
        int quest = findActiveQuest(questId);
        questParams[quest][paramIndex] = value;
        revision++;
    }

    public void setParamBit(int questId, int paramIndex, int bitIndex, boolean set) {
        int num = findActiveQuest(questId);
        questParams[num][paramIndex] = Base64Codec.setBit(questParams[num][paramIndex], bitIndex, set);
        revision++;
    }

    public void setRegisterBit(int index, int bitIndex, boolean set) {
        registers[index] = Base64Codec.setBit(registers[index], bitIndex, set);
        revision++;
    }

    // クエストを開始
    public void startQuest(int questId, FileSystem questScripts) {
        if (isQuestActive(questId)) {
            throw new RuntimeException(questId + " is allredy start");
        }
        int slot = allocateSlot();
        this.questActive[slot] = true;
        this.questIds[slot] = questId;
        this.questFlagA[slot] = false;
        this.questFlagB[slot] = false;
        this.questFlagC[slot] = false;
        this.questScripts[slot] = questScripts;
        // Clears all 32 parameters, although save and load keep only the first six.
        Base64Codec.clearInts(this.questParams[slot], 0, 32);

        // クエストファイルをロード
        loadQuestFiles();
        revision++;

        // クエスト開始
        EventLog.instance.logPair(questId, 0);
    }

    public void loadQuestCsv(FileSystem scripts, String filename) throws IOException {
        CsvReader csvResults = new CsvReader(scripts, filename);
        while (csvResults.nextRow()) {
            // An empty column splits into one empty string and gives an empty id list; any other
            // entry must parse as an integer or the row throws.
            String[] splitVal = Base64Codec.splitByChar(csvResults.getString("許容クエストID", ""), ',');
            int j;
            int ints[];
            if (splitVal[0].length() == 0) {
                j = 0;
                ints = new int[j];
            } else {
                ints = new int[splitVal.length];
                for (int i = 0; i < splitVal.length; i++) {
                    ints[i] = Integer.parseInt(splitVal[i]);
                }
            }

            // Rows go into fixed arrays of length capacity (32); loadedCount is never reset here,
            // so a 33rd row over all calls throws.
            j = loadedCount;
            areaIds[j] = csvResults.getInt("エリアID");
            paramValues[j] = csvResults.getIntOr("パラメーター", 0);
            idLists[j] = ints;
            radius[j] = csvResults.getFloatValue("r");
            direction[j] = csvResults.getIntOr("dir", 1);
            height[j] = csvResults.getFloat("h", 1.0F);
            posX[j] = csvResults.getFloatValue("x");
            posY[j] = csvResults.getFloatValue("y");
            posZ[j] = csvResults.getFloatValue("z");
            loadedCount++;
        }
    }

    // プレイヤーのセーブデータを読み込み、システムへ展開する
    public void load(DataInputStream input) {
        try {
            reset();

            // クエストデータ初期化
            for (int iQuest = 0; iQuest < maxQuests; iQuest++) {
                questActive[iQuest] = false;
                questFlagA[iQuest] = false;
                questFlagB[iQuest] = false;
                questFlagC[iQuest] = false;
                questScripts[iQuest] = null;
                Base64Codec.clearInts(questParams[iQuest], 0, 32);
            }

            // フラグの読み出し
            missionId = input.readUnsignedShort();
            int iFlag;
            // Each flag byte is followed by a marker the reader checks; a stored size over 256
            // throws on the array.
            for (int flagSize = input.readUnsignedShort(), i = 0; i < flagSize; i++) {
                flagBytes[i] = input.readByte();
                CommandWriter.expectEndMarker(input);
            }

            // アクティブクエストデータを読み出し
            Base64Codec.clearBooleans(questActive, 0, maxQuests);
            // Quests are packed into slots 0..count-1 in saved order, so slot positions may differ
            // from before the save.
            iFlag = input.readUnsignedByte();
            for (int i = 0; i < iFlag; i++) {
                questActive[i] = true;
                questIds[i] = input.readUnsignedShort();
                // Only parameters 0-5 are in the save format; the rest stay cleared.
                for (int j = 0; j < 6; j++)
                    questParams[i][j] = input.readInt();
                CommandWriter.expectEndMarker(input);
            }

            // ミッションデータを読み出し
            if (input.readBoolean()) {
                int iBuff = maxActiveMissions;
                questActive[iBuff] = true;
                questIds[iBuff] = input.readUnsignedShort();
                for (int j = 0; j < 6; j++)
                    questParams[iBuff][j] = input.readInt();
                CommandWriter.expectEndMarker(input);
            }

            // レジスタデータを読み出し
            for (int i = 0, l = input.readUnsignedShort(); i < l; i++) {
                registers[i] = input.readInt();
            }

            // Both counters start at zero after a load, so nothing counts as changed.
            revision = 0;
            saveRevision = 0;
            loadQuestFiles();
        } catch (Throwable t) {
            // Rethrows any failure, checked or not, without wrapping it, so the caller sees the
            // original type.
            throw sneakyThrow(t);
        }
    }

    // レジスター（0～31、32bit）の値をストリームへ保存
    public void saveRegisters(DataOutput output) throws IOException {
        output.writeShort(registerCount);
        for (int i = 0; i < registerCount; i++) {
            output.writeInt(registers[i]);
        }
    }

    // クエストとミッションの情報を保存する
    public void save(DataOutput output, boolean extended) throws IOException {
        // ミッションIDを保存
        output.writeShort(missionId);
        // Layout must match load: mission id, flag count, then each byte plus a marker.
        output.writeShort(flagBytes.length);
        // フラグを保存
        for (int i = 0; i < flagBytes.length; i++) {
            output.writeByte(flagBytes[i]);
            CommandWriter.writeEndMarker(output);
        }
        // This marker and the one after the quest list have no matching reads in load.
        CommandWriter.writeEndMarker(output);

        // アクティブクエストを保存
        output.writeByte(countActiveQuests());
        for (int i = 0; i < maxActiveMissions; i++) {
            if (questActive[i]) {
                output.writeShort(questIds[i]);
                for (int j = 0; j < 6; j++)
                    output.writeInt(questParams[i][j]);
                CommandWriter.writeEndMarker(output);
            }
        }

        CommandWriter.writeEndMarker(output);

        // 現在のアクティブミッションを保存
        int iActiveMission = countActiveMissions();
        output.writeBoolean(iActiveMission > 0);
        if (iActiveMission > 0) {
            int buff = maxActiveMissions;
            output.writeShort(questIds[buff]);

            for (int i = 0; i < 6; i++) {
                output.writeInt(questParams[buff][i]);
            }

            CommandWriter.writeEndMarker(output);
        }

        if (extended) {
            // Only the extended form appends revision; load never reads it.
            output.writeShort(revision);
        }
    }

    public void dispatchEvent(String eventId, Object[] args) {
        for (int i = 0; i < maxQuests; i++) {
            // Each quest's handler runs inside its own try, so one failing script does not stop
            // the others.
            if (questActive[i] && hasHandler(i, eventId)) {
                try {
                    Script file = getScript(i);
                    Vm.instance.pushAll(args);
                    Vm.instance.callWithHost(EventScriptRunner.instance, file, eventId);
                } catch (Exception e) {
                    Game2.logDebugException(Messages.lookup(31), e);
                }
            }
        }

    }

    // 戦闘結果を各クエストへ通知する
    public void onBattleResult(Vector vector) {
        dispatchEvent("on_bat_result", new Object[]{vector});
    }

    // 特定の制御・処理ハンドラが登録されているかチェック
    public boolean hasHandler(int questId, String handler) {
        return Base64Codec.indexOfObject(questHandlers[questId], 0, questHandlers[questId].length, handler) >= 0;
    }

    // 特定のクエストIDがアクティブな状態として登録されている配列インデックスを検索
    int findActiveQuest(int questId) {
        int index = indexOfQuest(questId);
        if (index < 0) throw new RuntimeException(questId + " isnot activeQuest");
        return index;
    }

    // オブジェクトの内部状態をデフォルトへリセットする
    public void reset() {
        missionId = 0;
        Base64Codec.clearBooleans(questActive, 0, maxQuests);

        // フラグ状態をリセットする
        Base64Codec.clearBytes(flagBytes, 0, flagBytes.length);
        Base64Codec.clearInts(registers, 0, registerCount);
    }

    // 特定のアクティブミッション設定値パラメータの、特定のビットを設定・解除する
    public void setMissionParamBit(int questId, int bit, int value, boolean flag) {
        // Checked only in developer mode; otherwise writes go to the mission slot whatever id is
        // given.
        checkMission(questId);
        int iMission = maxActiveMissions;
        questParams[iMission][bit] = Base64Codec.setBit(questParams[iMission][bit], value, flag);
        revision++;
    }

    // 新規ミッションの実行を開始する
    public void startMission(int questId, FileSystem questScripts) {
        // Only one mission can run at once because a single slot is reserved for it.
        if (countActiveMissions() > 0) {
            throw new RuntimeException("mission is allredy start");
        }
        int iMisson = maxActiveMissions;
        questActive[iMisson] = true;

        questIds[iMisson] = questId;
        questFlagA[iMisson] = false;
        questFlagB[iMisson] = false;
        questFlagC[iMisson] = false;
        this.questScripts[iMisson] = questScripts;
        Base64Codec.clearInts(this.questParams[iMisson], 0, 32);
        loadQuestFiles();
        revision++;
    }

    public boolean hasRegisterBit(int index, int bit) {
        return Base64Codec.testBit(registers[index], bit);
    }


    // クエストパラメータの指定ビット状態を確認する
    public boolean hasParamBit(int questId, int bitIndex, int paramBit) {
        int index = findActiveQuest(questId);
        return Base64Codec.testBit(questParams[index][bitIndex], paramBit);
    }

    // 指定されたクエストIDがアクティブである場合、そのスロットのインデックスを返す
    int indexOfQuest(int numId) {
        // Stops before the mission slot, so mission ids are never found here.
        for (int i = 0; i < maxActiveMissions; i++) {
            if (questActive[i] && questIds[i] == numId)
                return i;
        }

        return -1;
    }

    // 特定のクエストIDのパラメータを取得

    public int getParam(int numId, int bit) {
        int idx = findActiveQuest(numId);
        return questParams[idx][bit];
    }

    // アクティブミッションのパラメータ値の指定データを変更
    public void setMissionParam(int numId, int bitIndex, int value) {
        checkMission(numId);
        int iBuff = maxActiveMissions;
        questParams[iBuff][bitIndex] = value;
        revision++;
    }

    // フラグのバイト配列をゼロリセットする
    public void clearFlags() {
        Base64Codec.clearBytes(flagBytes, 0, flagBytes.length);
        revision++;
    }

    // 立っているフラグの数を数える
    public int countFlags() {
        int count = 0;

        for (int i = 0; i < flagBits; i++) {
            if (isFlagSet(i))
                count++;
        }

        return count;
    }

    // 指定のクエストIDが現在アクティブかどうか
    public boolean isQuestActive(int numId) {
        return indexOfQuest(numId) >= 0;
    }

    public int getMissionParam(int numId, int index) {
        checkMission(numId);
        int iBuff = maxActiveMissions;
        return questParams[iBuff][index];
    }

    // アクティブミッションのパラメータ値の指定ビット状態を確認
    public boolean hasMissionParamBit(int questId, int bitIndex, int index) {
        checkMission(questId);
        int iBuff = maxActiveMissions;
        return Base64Codec.testBit(questParams[iBuff][bitIndex], index);
    }

    // 現在アクティブなクエストの総数を算出
    int countActiveQuests() {
        int count = 0;

        for (int i = 0; i < maxActiveMissions; i++) {
            if (questActive[i])
                count++;
        }

        return count;
    }

    // 指定されたフラグ領域の対象ビットが「1（真）」かどうかを検証
    public boolean isFlagSet(int numId) {
        // Bit n is at byte n/8, bit n%8; for example flag 10 is byte 1, bit 2.
        int bitFlag = numId / 8;
        int bitIndex = numId % 8;
        return Base64Codec.testBit(flagBytes[bitFlag], bitIndex);
    }

    // 指定したクエストを完遂状態に移行させる
    public void completeQuest(int questId) {
        clearQuest(questId);
        // The quest id is also the flag number, so completing quest 10 sets flag 10.
        setFlag(questId);
        EventLog.instance.logPair(questId, 1);
    }

    // 空いている（未使用の）クエスト格納スロットが存在するかどうか
    public boolean hasFreeSlot() {
        return findFreeSlot() >= 0;
    }

    // 空いているスロットを返す。空きがなければ例外を投げる
    int allocateSlot() {
        int num = findFreeSlot();

        if (num < 0) {
            throw new RuntimeException("full activeQuest");
        } else {
            return num;
        }
    }

    // 指定されたビット位置のグローバルフラグを 1 (true) に更新する
    public void setFlag(int numId) {
        int condNum = numId / 8;
        int idNum = numId % 8;
        if (condNum < flagBytes.length)
            flagBytes[condNum] = (byte) Base64Codec.setBit(flagBytes[condNum], idNum, true);
        revision++;
    }

    // 空いている（無効化されている）スロットのインデックスを配列から線形探索する
    int findFreeSlot() {
        // Searches quest slots only, so the mission slot is never handed out.
        for (int numLimit = 0; numLimit < maxActiveMissions; numLimit++) {
            if (!questActive[numLimit])
                return numLimit;
        }

        return -1;
    }

    // クエストを中断・中止させる
    public void cancelQuest(int questId) {
        int index = findActiveQuest(questId);
        // Runs the on_dispose handler while the slot still holds its script, before clearQuest
        // removes it.
        disposeQuest(index);
        clearQuest(questId);
        EventLog.instance.logPair(questId, 2);
    }

    // 実行中のミッションのクエストIDを返す。なければ -1 を返す
    public int getActiveQuestId() {
        // Returns -1 when no mission is running; getActiveMissionId returns 0 for the same case.
        return questActive[maxActiveMissions] ? questIds[maxActiveMissions] : -1;
    }

    // 指定したスロットのクエストのスクリプトを取得する
    public Script getScript(int index) {
        Script sf = Script.load(questScripts[index], "script");
        // Tags the loaded script with the slot's quest id.
        sf.flags = questIds[index];
        return sf;
    }

    int countActiveMissions() {
        return questActive[maxActiveMissions] ? 1 : 0;
    }

    // クエストのキャンセルを認めるかをスクリプトに問い合わせる
    public boolean confirmCancel(int numId) {
        if (hasHandler(numId, "on_cancel")) {
            Script sf = getScript(numId);
            Vm.instance.callWithHost(EventScriptRunner.instance, sf, "on_cancel");
            // The handler's first return value decides whether cancelling is allowed; with no
            // handler it is always allowed.
            return Vm.instance.peekBoolean(0);
        }

        return true;
    }

    public int getMissionId() {
        return missionId;
    }

    // クエストを破棄するときに追加の処理を実行する
    public void disposeQuest(int questId) {
        if (hasHandler(questId, "on_dispose")) {
            try {
                Script sf = getScript(questId);
                sf.run(EventScriptRunner.instance, "on_dispose", new Object[]{new Integer(CommandWriter.getLowWord())});
            } catch (Exception e) {
                Game2.logDebugException(Messages.lookup(31), e);
            }
        }
    }

    public int getActiveMissionId() {
        return questActive[maxActiveMissions] ? questIds[maxActiveMissions] : 0;
    }

    // ミッションIDをセットする
    public void setMissionId(int id) {
        missionId = id;
        revision++;
    }

    public void changeMission(int questId) {
        endMission(questId);
        // Throws first, via checkMission in developer mode, when the given id is not the running
        // mission.
        missionId = questId;
    }

    // 現在のミッションが指定したIDのものかどうかを確認する
    public boolean isMissionActive(int questId) {
        return countActiveMissions() != 0 && questIds[maxActiveMissions] == questId;
    }

    // 現在のミッションを終了し、スロットを解放する
    public void endMission(int questId) {
        checkMission(questId);
        questActive[maxActiveMissions] = false;
        revision++;
    }

    // 指定したクエストIDが現アクティブミッションであるかデバッグ検証する
    void checkMission(int questId) {
        int num = maxActiveMissions;
        // Checked only in developer mode; in normal builds any id passes.
        if (Config.developerMode && (!questActive[num] || questIds[num] != questId))
            throw new RuntimeException(questId + " isnot activeMission");
    }

    // 検査例外を宣言せずに投げ直す
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
