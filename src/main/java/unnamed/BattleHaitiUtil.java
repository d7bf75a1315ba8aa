/*
 * Loads battle layouts from the CSV files listed in haiti/list.txt into parallel arrays, one index
 * per file, and applies one of them by id. Each file gives one camera row for the start preset,
 * one for the run preset, and rows of enemy and NPC positions with angles. applyById copies the
 * chosen presets into BattleCamera's static fields and hands the enemy and NPC arrays to
 * Battle.instance. loadLayouts must finish before applyById, which takes the index modulo count.
 */
package unnamed;

public class BattleHaitiUtil {
    public static final BattleHaitiUtil INSTANCE = new BattleHaitiUtil();

    /**
     * Set only after every file has loaded; a failure anywhere leaves it at its earlier value.
     */
    int count;

    int[] layoutIds;

    Vector3[] cameraAt;

    float[] cameraDistance;
    float[] cameraAngle;
    float[] cameraSpin;
    float[] cameraHeight;

    Vector3[] cameraAt2;
    float[] cameraDistance2;
    float[] cameraAngle2;
    float[] cameraSpin2;

    int[] enemyCount;
    Vector3[][] enemyPos;
    float[][] enemyAngle;

    int[] npcCount;
    Vector3[][] npcPos;
    float[][] npcAngle;

    BattleHaitiUtil() {
    }

    /**
     * Searches the first count ids; an unknown id falls back to layout 0.
     */
    int pickIndex(int id) {
        int idx = GeneralUtil.indexOfIntInRange(layoutIds, 0, count, id);

        return (idx >= 0) ? idx : 0;
    }

    public void loadLayouts(FileSystem fs) {
        try {
            //查找情報ファイル一覧を取得する
            String[] list = StreamUtils.readLines(fs, "haiti/list.txt");
            //データ初期化

            int length = list.length;
            this.layoutIds = new int[length];
            this.cameraAt = new Vector3[length];
            this.cameraDistance = new float[length];
            this.cameraAngle = new float[length];
            this.cameraSpin = new float[length];
            this.cameraHeight = new float[length];
            this.cameraAt2 = new Vector3[length];
            this.cameraDistance2 = new float[length];
            this.cameraAngle2 = new float[length];
            this.cameraSpin2 = new float[length];
            this.enemyCount = new int[length];
            // Room for 6 enemies and 8 NPCs per layout. An extra row throws, which the catch below
            // logs, ending the whole load.
            this.enemyPos = new Vector3[length][6];
            this.enemyAngle = new float[length][6];
            this.npcCount = new int[length];
            this.npcPos = new Vector3[length][8];
            this.npcAngle = new float[length][8];
            //全情報ファイルの読み込み

            for (int fp = 0; fp < list.length; fp++) {
                //ファイルを読む

                String path = "haiti/" + list[fp];
                CsvReader fr = new CsvReader(fs, path);
                int enemy = 0;
                int npc = 0;
                int camera = 0;
                int camera2 = 0;
                while (fr.nextRow()) {
                    //分岐する

                    String name = StreamUtils.baseName(list[fp]);
                    // The id is the size offset plus the number after the first 16 characters of
                    // the base name: a file named battle_layout_M_12 gives 1000 + 12 = 1012. It is
                    // set per row, so a file with no rows keeps id 0.
                    int slot = (name.indexOf("S_") >= 0) ? 0 : ((name.indexOf("M_") >= 0) ? 1000 : ((name.indexOf("L_") >= 0) ? 2000 : 10000));
                    String str = name.substring("battle_layout_*_".length());
                    this.layoutIds[fp] = slot + Integer.parseInt(str);
                    String cmd = fr.getText("npc");
                    // The "boy" prefix is tested first because it also starts with "b", which
                    // would otherwise make the row an enemy.
                    if (cmd.startsWith("boy")) {
                        //NPC登場カード情報

                        float x = fr.getFloatValue("x");
                        float z = fr.getFloatValue("z");
                        this.npcPos[fp][npc] = new Vector3(x, 0.0f, z);
                        this.npcAngle[fp][npc] = fr.getFloatValue("角度");
                        npc++;
                    } else if (cmd.startsWith("m") || cmd.startsWith("b")) {
                        //敵キャラクタ登場カード情報

                        float x2 = fr.getFloatValue("x");
                        float z2 = fr.getFloatValue("z");
                        this.enemyPos[fp][enemy] = new Vector3(x2, 0.0f, z2);
                        this.enemyAngle[fp][enemy] = fr.getFloatValue("角度");
                        enemy++;
                    } else if (cmd.equals("*camera")) {
                        //カメラ動作情報

                        float x3 = fr.getFloatValue("at.x");
                        float y = fr.getFloatValue("at.y");
                        float z3 = fr.getFloatValue("at.z");
                        // Start-preset row: the at point, distance from the z column, 角度, あおり, and
                        // offset.y, which becomes startRoll.
                        this.cameraAt[fp] = new Vector3(x3, y, z3);
                        this.cameraDistance[fp] = fr.getFloatValue("z");
                        this.cameraAngle[fp] = fr.getFloatValue("角度");
                        this.cameraSpin[fp] = fr.getFloatValue("あおり");
                        this.cameraHeight[fp] = fr.getFloatValue("offset.y");
                        camera++;
                    } else if (cmd.equals("*camera2")) {
                        //カメラ動作情報その他

                        float x4 = fr.getFloatValue("at.x");
                        float y2 = fr.getFloatValue("at.y");
                        float z2 = fr.getFloatValue("at.z");
                        // Same columns as the start row but without offset.y; applyById sends
                        // these to the run preset.
                        this.cameraAt2[fp] = new Vector3(x4, y2, z2);
                        this.cameraDistance2[fp] = fr.getFloatValue("z");
                        this.cameraAngle2[fp] = fr.getFloatValue("角度");
                        this.cameraSpin2[fp] = fr.getFloatValue("あおり");
                        camera2++;
                    }
                }

                this.npcCount[fp] = npc;
                this.enemyCount[fp] = enemy;
                //必要なデータが存在しないと警報する

                if (camera == 0 || camera2 == 0) {
                    GameEngine.logMessagePair(StringTable.get(226), path);
                }
                // Offers a garbage collection after each file.
                GameEngine.runGcIfAllowed();
            }
            this.count = list.length;
        } catch (Exception ex) {
            GameEngine.logException(StringTable.get(227), ex);
        }
    }

    /**
     * After wrapping the index, the start fields take the first camera set and the run fields the
     * second. The enemy and NPC arrays are shared by reference, not copied.
     */
    void applyById(int layout_id) {
        System.out.println("BattleHaitiUtil.applyBy_id()" + layout_id);
        //添え字を決める

        int idx = pickIndex(layout_id) % count;
        //カメラ

        BattleCamera.startAt.set(this.cameraAt[idx]);
        BattleCamera.startDistance = this.cameraDistance[idx];
        BattleCamera.startYaw = this.cameraAngle[idx];
        BattleCamera.startPitch = this.cameraSpin[idx];
        BattleCamera.startRoll = this.cameraHeight[idx];

        BattleCamera.runAt.set(this.cameraAt2[idx]);
        BattleCamera.runDistance = this.cameraDistance2[idx];
        BattleCamera.runYaw = this.cameraAngle2[idx];
        BattleCamera.runPitch = this.cameraSpin2[idx];

        //ゲストのカード

        Battle.instance.actionQueue.layoutPositions = this.enemyPos[idx];
        Battle.instance.actionQueue.layoutAngles = this.enemyAngle[idx];
        Battle.instance.actionQueue.layoutCount = this.enemyCount[idx];

        //ＮＰＣの位置

        Battle.instance.slots = this.npcPos[idx];
        Battle.instance.slotAngles = this.npcAngle[idx];
        Battle.instance.slotCount = this.npcCount[idx];
    }
}
