/*
 * Holds battle constants and lookup tables: an encoding of effect names into int ids, presentation
 * data for 14 status slots (labels, descriptions, colors, durations, two flag sets, effect ids),
 * stat, attribute and rank names, hair and job tables read from CSV, and per-stat growth
 * multipliers. Static fields initialize in textual order and then the static block runs. That
 * block builds colorTable, the parallel effect id and name tables and rateLookup, and creates the
 * shared defaults instance. rashRates holds {0} until loadRashRates replaces it. The hair, job and
 * multiplier fields stay at their defaults until loadHairAndJob is called on an instance.
 */
package unnamed;

import java.io.IOException;
import java.lang.reflect.Array;

public class BattleConfig {
    public boolean[] flagsB;
    public boolean[] flagsA;
    public static String bgmPath = "bgm/bgm_battle1";
    public char[] jobInitials;
    /**
     * Pairs of bounds. rangeE to rangeP together with rangeTable cover 0 to 1000000 without gaps,
     * while rangeH spans the same interval as rangeF and rangeG combined.
     */
    public static final int[] rangeE = {10000, 20000};
    public static final int[] rangeF = {20000, 30000};
    public static final int[] rangeG = {30000, 40000};
    public static final int[] rangeH = {20000, 40000};
    public static final int[] rangeI = {40000, 50000};
    public static final int[] rangeJ = {50000, 110000};
    public static final int[] rangeK = {110000, 160000};
    public static final int[] rangeL = {160000, 180000};
    public static final int[] rangeM = {180000, 190000};
    public static final int[] rangeN = {210000, 220000};
    public static final int[] rangeO = {300000, 360000};
    public static final int[] rangeP = {390000, 400000};
    /**
     * These five pairs fill exactly the gaps left between the named ranges above.
     */
    public static final int[][] rangeTable = {new int[]{0, 10000}, new int[]{190000, 210000}, new int[]{220000, 300000}, new int[]{360000, 390000}, new int[]{400000, 1000000}};
    public String[] hairNames;
    public String[] labels;
    public long[] maleModelIds;
    public int hairTypeCount;
    public static int baseEffectId = 30010;
    public static float fadeSpeed = 30.0f;
    public static float turnSpeed = 45.0f;
    public static float hitRadius = 16.0f;
    public static float margin = 4.0f;
    public static float maxDistance = 50.0f;
    public static float alphaThreshold = 0.3f;
    /**
     * Computed at class load: "eff_002_007" gives type 2, group 2 and index 7, which is 2002007.
     */
    public static int defaultEffect = parseEffectId("eff_002_007");
    public String[] attrNames;
    public int[] slotEffects;
    public static String maskText = "****";
    public static float scale = 1.5f;
    public static int defaultColor;
    public int[] statEffects;
    /**
     * Copied from baseEffectId (30010) in the static block, so a later change to baseEffectId does
     * not affect it.
     */
    public static final long seedId;
    public static final Vector3 shadowColor;
    public static final int hitEffect = parseEffectId("ef_007_001");
    public static final int emptyEffect = parseEffectId("");
    public static final int guardEffect = parseEffectId("ef_005_003");
    public static final byte[] curveA = new byte[]{0, 0, 0, 0, 1, 3, 9, 20, 36, 61};
    public static final byte[] curveB = new byte[]{0, 0, 0, 0, 1, 4, 12, 25, 43, 70};
    public static final int[] curveIds = new int[]{0, 1, 2, 3, 6, 13, 21, 38, 73, 99};
    public static final int[] paletteColors = new int[]{GeneralUtil.packRgb(0, 75, 75), GeneralUtil.packRgb(0, 0, 150), GeneralUtil.packRgb(0, 125, 255), GeneralUtil.packRgb(0, 185, 255), GeneralUtil.packRgb(0, 255, 255), GeneralUtil.packRgb(0, 255, 0), GeneralUtil.packRgb(255, 255, 0), GeneralUtil.packRgb(255, 150, 0), GeneralUtil.packRgb(175, 0, 255), GeneralUtil.packRgb(255, 0, 50), -1};
    /**
     * paletteColors.length rows of two ints, with column 0 always 0 and column 1 the palette
     * color.
     */
    public static final int[][] colorTable;
    public static int[] effectIds;
    public static int[] rashRates;
    public static int[] rateLookup;
    public static String[] effectNames;
    public static int effectCount;
    public static BattleConfig defaults;
    public int[] colors;
    public String[] statTitles;
    public String[] rankNames;
    public String[] jobNames;
    public String[] descriptions;
    public String[] statNames;
    public String[] rankTitles;
    public int[] durations;
    public float luckMultiplier = 1.0f;
    public float avoidMultiplier = 1.0f;
    public float strMultiplier = 1.0f;
    public float mdefMultiplier = 1.0f;
    public String[] jobShortNames;
    public float defMultiplier = 1.0f;
    public long[] femaleModelIds;
    public String[] attrTitles;
    public float mstrMultiplier = 1.0f;
    public float hitMultiplier = 1.0f;
    public float mmpMultiplier = 1.0f;
    public float mhpMultiplier = 1.0f;

    /**
     * Clamps large indices to the last entry; for example, with five rates, i = 9 reads
     * rashRates[4]. A negative i is not clamped and throws. Before loadRashRates runs, every
     * non-negative i returns 0.
     */
    public static int rashRate(int i) {
        int index = Math.min(i, rashRates.length - 1);
        return rashRates[index];
    }

    // Encodes an effect name as type * 1000000 + group * 1000 + index
    public static int parseEffectId(String str) {
        if (str.length() == 0) {
            return 0;
        }
        // type and offset start at the "efc_" values (type 4, prefix length 4 once reset), and
        // each branch sets offset to its prefix length. Example: "efb_003_002" gives type 3 and
        // offset 4, group "003" from 4..7 and index "002" from 8..11, so the result is 3003002.
        // The separator at offset+3 is skipped without a check. A string that is too short throws,
        // non-digit text throws NumberFormatException, and an unknown prefix throws
        // RuntimeException.
        int type = 4;
        int offset = 3;
        if (str.startsWith("ef_")) {
            type = 1;
        } else if (str.startsWith("eff_")) {
            type = 2;
            offset = 4;
        } else if (str.startsWith("efb_")) {
            type = 3;
            offset = 4;
        } else if (str.startsWith("efc_")) {
            offset = 4;
        } else if (str.startsWith("efm_")) {
            type = 5;
            offset = 4;
        } else if (str.startsWith("efe_")) {
            type = 6;
            offset = 4;
        } else {
            throw new RuntimeException("InvEffName:" + str);
        }
        int intValue = Integer.parseInt(str.substring(offset, offset + 3));
        int i2 = offset + 4;
        return Integer.parseInt(str.substring(i2, i2 + 3)) + (type * 1000000 + intValue * 1000);
    }

    public static String effectName(int i) {
        // effectIds and effectNames are parallel arrays, so the index found for id among the first
        // effectCount ids selects the name.
        int indexOfIntRequired = GeneralUtil.indexOfIntRequired(effectIds, 0, effectCount, i);
        return effectNames[indexOfIntRequired];
    }

    public static void loadRashRates(FileSystem fileSystem) throws IOException {
        // Only the first CSV row is read: each of its fields becomes one rate, so the array length
        // equals that row's field count.
        CsvReader csvReader = new CsvReader(fileSystem, "status/rash_rate.csv");
        csvReader.nextRow();
        rashRates = new int[csvReader.row.length];
        for (int i = 0; i < csvReader.row.length; i++) {
            rashRates[i] = csvReader.getIntField(i);
        }
    }

    public void loadHairAndJob(FileSystem fileSystem) throws IOException {
        CsvReader csvReader = new CsvReader(fileSystem, "cons/hair_type.csv");
        // The hair arrays are indexed by the ID column, not by row order, and are sized rowCount +
        // 3, so an ID at or above that size throws. hairTypeCount is the highest ID + 1; for
        // example, 5 rows with IDs up to 6 give arrays of length 8 and a count of 7.
        this.hairNames = new String[csvReader.rowCount + 3];
        this.maleModelIds = new long[this.hairNames.length];
        this.femaleModelIds = new long[this.hairNames.length];
        int i = 0;
        while (csvReader.nextRow()) {
            int i2 = csvReader.getInt("ID");
            String text = csvReader.getText("テクスチャ");
            this.hairNames[i2] = csvReader.getText("表示名");
            this.maleModelIds[i2] = Bits.modelKey(csvReader.getText("男モデル"), text, "");
            this.femaleModelIds[i2] = Bits.modelKey(csvReader.getText("女モデル"), text, "");
            i = Math.max(i2, i);
        }
        this.hairTypeCount = i + 1;
        CsvReader csvReader2 = new CsvReader(fileSystem, "job/job.csv");
        // The job tables are fixed at 64 entries indexed by ID. The initial is the first character
        // of its column, so an empty value throws, and the short name keeps the whole text.
        this.jobNames = new String[64];
        this.jobInitials = new char[64];
        this.jobShortNames = new String[64];
        while (csvReader2.nextRow()) {
            int i3 = csvReader2.getInt("ID");
            this.jobNames[i3] = csvReader2.getText("職業名");
            this.jobInitials[i3] = csvReader2.getText("頭文字").charAt(0);
            this.jobShortNames[i3] = csvReader2.getText("頭文字");
        }
        // Each growth multiplier falls back to 1.0 when its key is missing.
        PropertyMap propertyMap = new PropertyMap(fileSystem, "status/status_up.txt");
        this.mhpMultiplier = propertyMap.getFloat("MHP", 1.0f);
        this.mmpMultiplier = propertyMap.getFloat("MMP", 1.0f);
        this.strMultiplier = propertyMap.getFloat("STR", 1.0f);
        this.defMultiplier = propertyMap.getFloat("DEF", 1.0f);
        this.mstrMultiplier = propertyMap.getFloat("MSTR", 1.0f);
        this.mdefMultiplier = propertyMap.getFloat("MDEF", 1.0f);
        this.hitMultiplier = propertyMap.getFloat("HIT", 1.0f);
        this.avoidMultiplier = propertyMap.getFloat("AVOID", 1.0f);
        this.luckMultiplier = propertyMap.getFloat("LUCK", 1.0f);
    }

    static {
        int[] iArr = new int[2];
        iArr[1] = 2;
        iArr[0] = paletteColors.length;
        // Creates a paletteColors.length × 2 int array through reflection, the same shape as new
        // int[length][2].
        colorTable = (int[][]) Array.newInstance(Integer.TYPE, iArr);
        for (int i = 0; i < paletteColors.length; i++) {
            colorTable[i][0] = 0;
            colorTable[i][1] = paletteColors[i];
        }
        shadowColor = new Vector3(15.0f, 0.0f, 105.0f);
        defaultColor = Canvas2.opaqueColor(96, 253, 255);
        seedId = baseEffectId;
        // Created after the earlier static fields. The constructor relies only on parseEffectId
        // and StringTable.
        defaults = new BattleConfig();
        // Fourteen ids, parallel to the fourteen effectNames; entry 0 has id 0.
        effectIds = new int[]{0, FxUtil.idOf("eff_002_001"), FxUtil.idOf("eff_002_006"), FxUtil.idOf("ef_009_001"), FxUtil.idOf("ef_009_002"), FxUtil.idOf("ef_009_003"), FxUtil.idOf("ef_009_004"), FxUtil.idOf("ef_009_005"), FxUtil.idOf("ef_009_006"), FxUtil.idOf("ef_009_007"), FxUtil.idOf("ef_009_008"), FxUtil.idOf("ef_009_009"), FxUtil.idOf("ef_009_010"), FxUtil.idOf("ef_009_011")};
        effectNames = new String[]{StringTable.lookup(139), StringTable.lookup(140), StringTable.lookup(489), StringTable.lookup(490), StringTable.lookup(141), StringTable.lookup(142), StringTable.lookup(143), StringTable.lookup(144), StringTable.lookup(491), StringTable.lookup(145), StringTable.lookup(146), StringTable.lookup(147), StringTable.lookup(492), StringTable.lookup(493)};
        effectCount = effectIds.length;
        rashRates = new int[]{0};
        // 105 entries, -1 unless assigned. The assignments are: 1–2 → 5, 3–4 → 0, 5–6 → 1, 7 → 3,
        // 8 → 6, 9 → 3, 10–21 → 6, 22–33 → 0, 46–56 → 3 and 57–67 → 0. Entries 0, 34–45 and 68–104
        // stay -1.
        rateLookup = new int[105];
        for (int i = 0; i < rateLookup.length; i++) {
            rateLookup[i] = -1;
        }
        rateLookup[5] = 1;
        rateLookup[6] = 1;
        rateLookup[1] = 5;
        rateLookup[2] = 5;
        for (int i2 = 10; i2 < 22; i2++) {
            rateLookup[i2] = 6;
        }
        rateLookup[8] = 6;
        for (int i3 = 46; i3 < 57; i3++) {
            rateLookup[i3] = 3;
        }
        rateLookup[9] = 3;
        rateLookup[7] = 3;
        rateLookup[3] = 0;
        rateLookup[4] = 0;
        for (int i4 = 22; i4 < 34; i4++) {
            rateLookup[i4] = 0;
        }
        for (int i5 = 57; i5 <= 67; i5++) {
            rateLookup[i5] = 0;
        }
    }

    /**
     * Fills 14 slots. Every label starts at lookup(148), and slot 11 keeps only that label. Slots
     * with no assignment keep color 0, duration 0, false flags and effect id 0; slots 0, 12 and
     * 13, for example, get no color or duration. As an example, slot 1's effect "ef_004_001"
     * encodes to 1004001.
     */
    public BattleConfig() {
        this.labels = new String[14];
        this.durations = new int[14];
        this.colors = new int[14];
        this.flagsA = new boolean[14];
        this.flagsB = new boolean[14];
        this.descriptions = new String[14];
        this.slotEffects = new int[14];
        for (int i = 0; i < 14; i++) {
            this.labels[i] = StringTable.lookup(148);
        }
        this.colors[7] = GeneralUtil.packRgb(160, 160, 160);
        this.durations[7] = 60;
        this.flagsA[7] = true;
        this.flagsB[7] = true;
        this.labels[7] = StringTable.lookup(149);
        this.descriptions[7] = StringTable.lookup(163);
        this.colors[1] = GeneralUtil.packRgb(0, 94, 21);
        this.durations[1] = 60;
        this.labels[1] = StringTable.lookup(150);
        this.descriptions[1] = StringTable.lookup(164);
        this.slotEffects[1] = parseEffectId("ef_004_001");
        this.labels[5] = StringTable.lookup(151);
        this.descriptions[5] = StringTable.lookup(165);
        this.colors[5] = GeneralUtil.packRgb(0, 94, 21);
        this.durations[5] = 60;
        this.slotEffects[5] = parseEffectId("ef_004_001");
        this.colors[3] = GeneralUtil.packRgb(146, 7, 131);
        this.durations[3] = 60;
        this.labels[3] = StringTable.lookup(152);
        this.descriptions[3] = StringTable.lookup(166);
        this.flagsB[3] = true;
        this.slotEffects[3] = parseEffectId("ef_004_002");
        this.colors[6] = GeneralUtil.packRgb(0, 0, 0);
        this.durations[6] = 60;
        this.flagsA[6] = true;
        this.labels[6] = StringTable.lookup(153);
        this.descriptions[6] = StringTable.lookup(167);
        this.colors[2] = GeneralUtil.packRgb(183, 171, 0);
        this.durations[2] = 60;
        this.flagsA[2] = true;
        this.flagsB[2] = true;
        this.labels[2] = StringTable.lookup(154);
        this.descriptions[2] = StringTable.lookup(168);
        this.slotEffects[2] = parseEffectId("ef_004_004");
        this.flagsA[0] = true;
        this.flagsB[0] = true;
        this.labels[0] = StringTable.lookup(155);
        this.descriptions[0] = StringTable.lookup(169);
        this.slotEffects[0] = parseEffectId("ef_004_003");
        this.flagsB[4] = true;
        this.labels[4] = StringTable.lookup(156);
        this.descriptions[4] = StringTable.lookup(170);
        this.colors[4] = GeneralUtil.packRgb(255, 43, 0);
        this.durations[4] = 60;
        this.slotEffects[4] = parseEffectId("ef_004_005");
        this.labels[8] = StringTable.lookup(157);
        this.descriptions[8] = StringTable.lookup(171);
        this.colors[8] = GeneralUtil.packRgb(0, 116, 205);
        this.durations[8] = 60;
        this.flagsB[8] = true;
        this.slotEffects[8] = parseEffectId("ef_004_010");
        this.flagsB[9] = true;
        this.labels[9] = StringTable.lookup(158);
        this.descriptions[9] = StringTable.lookup(172);
        this.colors[9] = GeneralUtil.packRgb(168, 243, 255);
        this.durations[9] = 60;
        this.slotEffects[9] = parseEffectId("ef_004_006");
        this.flagsB[10] = true;
        this.labels[10] = StringTable.lookup(159);
        this.descriptions[10] = StringTable.lookup(173);
        this.colors[10] = GeneralUtil.packRgb(168, 243, 255);
        this.durations[10] = 60;
        this.slotEffects[10] = parseEffectId("ef_004_006");
        this.flagsB[12] = true;
        this.labels[12] = StringTable.lookup(160);
        this.descriptions[12] = StringTable.lookup(174);
        this.flagsB[13] = true;
        this.labels[13] = StringTable.lookup(161);
        this.descriptions[13] = StringTable.lookup(175);
        // statNames, statTitles and statEffects are parallel arrays of nine, and the last two
        // stats share effect 3003001. The attribute and rank arrays hold three entries each.
        this.statNames = new String[]{StringTable.lookup(176), StringTable.lookup(177), StringTable.lookup(178), StringTable.lookup(179), StringTable.lookup(180), StringTable.lookup(181), StringTable.lookup(182), StringTable.lookup(183), StringTable.lookup(184)};
        this.statTitles = new String[]{StringTable.lookup(188), StringTable.lookup(189), StringTable.lookup(190), StringTable.lookup(191), StringTable.lookup(192), StringTable.lookup(193), StringTable.lookup(194), StringTable.lookup(195), StringTable.lookup(196)};
        this.statEffects = new int[this.statNames.length];
        this.statEffects[0] = parseEffectId("efb_003_002");
        this.statEffects[1] = parseEffectId("efb_003_003");
        this.statEffects[2] = parseEffectId("efb_003_004");
        this.statEffects[3] = parseEffectId("efb_003_005");
        this.statEffects[4] = parseEffectId("efb_003_006");
        this.statEffects[5] = parseEffectId("efb_003_007");
        this.statEffects[6] = parseEffectId("efb_003_008");
        this.statEffects[7] = parseEffectId("efb_003_001");
        this.statEffects[8] = parseEffectId("efb_003_001");
        this.attrNames = new String[]{StringTable.lookup(185), StringTable.lookup(186), StringTable.lookup(187)};
        this.attrTitles = new String[]{StringTable.lookup(197), StringTable.lookup(198), StringTable.lookup(199)};
        this.rankNames = new String[]{StringTable.lookup(200), StringTable.lookup(201), StringTable.lookup(202)};
        this.rankTitles = new String[]{StringTable.lookup(203), StringTable.lookup(204), StringTable.lookup(205)};
    }
}
