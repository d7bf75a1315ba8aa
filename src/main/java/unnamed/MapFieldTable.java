/*
 * Loads a map field CSV into parallel per-row arrays (id, resource folder name, display name, BGM
 * path and one more int column) shared through INSTANCE. Callers find a field's row by resource
 * name.
 */
package unnamed;

public class MapFieldTable {
    public static final MapFieldTable INSTANCE =new MapFieldTable();
    public int[] ids;
    public String[] resources;
    public String[] names;
    public String[] bgmPaths;
    public int[] appearFlags;
    public int count;

    public static String getFieldDir(String resource) {
        return "map/field/" + resource + "/";
    }

    public int indexOf(String resource) {
        // Searches only the rows actually loaded, [0, count).
        return GeneralUtil.indexOfObjectRequired(resources, 0, count, resource);
    }

    public void load(FileSystem fileSystem, String csvPath) {
        try {
            CsvReader reader = new CsvReader(fileSystem, csvPath, 2);
            int rowCount = reader.rowCount;
            ids = new int[rowCount];
            resources = new String[rowCount];
            names = new String[rowCount];
            bgmPaths = new String[rowCount];
            appearFlags = new int[rowCount];
            int row = 0;

            while (reader.nextRow()) {
                ids[row] = reader.getInt("マップ.ＩＤ");
                resources[row] = reader.getText("リソース.ＩＤ");
                names[row] = reader.getText("管理番号.マップ名称");
                bgmPaths[row] = "bgm/" + reader.getText("リソース.ＢＧＭ");
                // On iOS this column is not read, so every appearFlags entry stays 0.
                if (!GameEngine.isIOS) {
                    appearFlags[row] = reader.getInt("出現モンスター.ＩＤ１");
                }
                ++row;
            }
            count = row;
            return;
        } catch (Exception e) {
            // On failure the error is logged; arrays may be partly filled and count keeps its
            // previous value.
            GameEngine.logException(StringTable.lookup(113), e);
            return;
        }
    }

}
