package unnamed;

import java.io.IOException;

/**
 * The settings of one map, read from its config.txt (KEY=value lines, see {@link PropertyMap}).
 * Each StageMap keeps its own; {@link #current} is the one of the map the player stands on, which
 * FieldScene switches between the main map and its battle sub map. A missing file or key leaves
 * the defaults below.
 */
public class MapContext {
    public static MapContext current = new MapContext();

    /** The settings as read, kept for the debug menu. */
    PropertyMap properties = new PropertyMap();

    /** The map's path with '/' turned into '@', usable as a flat file name. */
    public String mapKey = "";
    public int mapNumber;
    public final Vector3 startPosition = new Vector3();
    /** Added to the ground height where an actor stands. */
    public float heightOffset;
    /** Steepest step up and down an actor may take in one move. */
    public float riseLimit = 1.0F;
    public float fallLimit = 1.0F;
    /** Camera field of view. */
    public float fov = 1.0F;
    /** Colour the screen is filled with when there is no background picture. */
    public int bgMode;
    public int debugValue;

    public boolean halationOn;
    public int brightLow;
    public int brightHigh = 100;
    public int colorLow;
    public int colorHigh;
    public int tintColor;

    /** Offset of the junction height map against the main one. */
    public int offsetX;
    public int offsetY;

    public int heightMode;
    public int heightLayer;
    public float heightOffsetX;
    public float heightOffsetY;
    public float heightScale = 1.0F;
    public int[] modes = new int[0];
    public int[] layers = new int[0];
    public float[] offsetsX = new float[0];
    public float[] offsetsY = new float[0];
    public float[] scales = new float[0];

    public String skyName = "";
    public int skyMode;
    public float skyScale = 1.0F;
    public int skyLayer;
    public float skyOffsetX;
    public float skyOffsetY;
    public int skyIndex;
    public int skyPercent;

    /** Per land model map_a .. map_z. */
    public int[] landIndexes = new int[26];
    public int[] landPercents = new int[26];
    public boolean[] landUsesLayer = new boolean[26];

    public void load(FileSystem fs, String path) {
        try {
            properties = new PropertyMap(fs, path);
        } catch (IOException e) {
            GameLog.printError("map_config_err", e);
            properties = new PropertyMap();
        }
        PropertyMap p = properties;
        mapNumber = p.getInt("MAP_NO", mapNumber);
        startPosition.set(p.getFloat("START_X", 0.0F), p.getFloat("START_Y", 0.0F), p.getFloat("START_Z", 0.0F));
        heightOffset = p.getFloat("HEIGHT_OFFSET", heightOffset);
        riseLimit = p.getFloat("RISE_LIMIT", riseLimit);
        fallLimit = p.getFloat("FALL_LIMIT", fallLimit);
        fov = p.getFloat("FOV", fov);
        bgMode = p.getInt("BG_COLOR", bgMode);

        halationOn = p.getBool("HALATION", halationOn);
        brightLow = p.getInt("BRIGHT_LOW", brightLow);
        brightHigh = p.getInt("BRIGHT_HIGH", brightHigh);
        colorLow = p.getInt("COLOR_LOW", colorLow);
        colorHigh = p.getInt("COLOR_HIGH", colorHigh);
        tintColor = p.getInt("TINT_COLOR", tintColor);

        offsetX = p.getInt("JUNCTION_OFFSET_X", offsetX);
        offsetY = p.getInt("JUNCTION_OFFSET_Y", offsetY);

        heightMode = p.getInt("HEIGHT_MODE", heightMode);
        heightLayer = p.getInt("HEIGHT_LAYER", heightLayer);
        heightOffsetX = p.getFloat("HEIGHT_OFFSET_X", heightOffsetX);
        heightOffsetY = p.getFloat("HEIGHT_OFFSET_Y", heightOffsetY);
        heightScale = p.getFloat("HEIGHT_SCALE", heightScale);
        if (p.has("OBJ_MODE")) {
            modes = toInts(p.getFloatArray("OBJ_MODE"));
            layers = toInts(p.getFloatArray("OBJ_LAYER"));
            offsetsX = p.getFloatArray("OBJ_OFFSET_X");
            offsetsY = p.getFloatArray("OBJ_OFFSET_Y");
            scales = p.getFloatArray("OBJ_SCALE");
        }

        skyName = p.getString("SKY_NAME", skyName);
        skyMode = p.getInt("SKY_MODE", skyMode);
        skyScale = p.getFloat("SKY_SCALE", skyScale);
        skyLayer = p.getInt("SKY_LAYER", skyLayer);
        skyOffsetX = p.getFloat("SKY_OFFSET_X", skyOffsetX);
        skyOffsetY = p.getFloat("SKY_OFFSET_Y", skyOffsetY);
        skyIndex = p.getInt("SKY_ANIM", skyIndex);
        skyPercent = p.getInt("SKY_ANIM_COUNT", skyPercent);

        for (int i = 0; i < 26; i++) {
            // 65 is 'A': the keys run LAND_A_ANIM .. LAND_Z_ANIM like the models map_a .. map_z.
            String land = "LAND_" + (char) (i + 65);
            landIndexes[i] = p.getInt(land + "_ANIM", landIndexes[i]);
            landPercents[i] = p.getInt(land + "_ANIM_COUNT", landPercents[i]);
            landUsesLayer[i] = p.getBool(land + "_LAYER", landUsesLayer[i]);
        }
    }

    /** The settings as KEY=value lines. */
    public String[] getArgs() {
        String[] keys = properties.keys();
        String[] lines = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            lines[i] = keys[i] + "=" + properties.getRaw(keys[i]);
        }
        return lines;
    }

    private static int[] toInts(float[] values) {
        int[] result = new int[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (int) values[i];
        }
        return result;
    }
}
