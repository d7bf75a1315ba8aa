/*
 * Loads every .mld sound effect from one platform-chosen folder and opens each clip. It then reads
 * se/se.csv to give each row a name, a primary clip and an optional alternate clip. getSound maps
 * a name to that row's primary clip. CSV rows are matched against the clip list built from the
 * directory, so each row's file names must appear in that folder.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public class SeResourceList {
    public static final SeResourceList INSTANCE = new SeResourceList();
    public static final SeResourceList instance = INSTANCE;
    public static boolean enabled = true;    // determines if se is enabled

    Script2[] seClips;                // Loaded sound clips.
    public int count;
    Script2[] seSounds;
    Script2[] seAlternates;
    public String[] names;
    int[] priorities;

    public Script2 getSound(String soundName) {
        // Searches only the first count names, and load sets count last, so lookups find nothing
        // until loading has finished; an unknown name gives null.
        int soundId = Base64Codec.indexOfObject(names, 0, count, soundName);
        return soundId >= 0 ? seSounds[soundId] : null;
    }

    public void load(FileSystem scripts) throws IOException {
        boolean isNecDevice = false;

        if (RuntimeStats.platform.startsWith("N903i") || RuntimeStats.platform.startsWith("N904i")) {
            isNecDevice = true;
        }

        String seFolderPath;

        // Debug builds always use the se/nec/ set, as do the two device families matched above.
        if ((Game2.debugMode ? true : isNecDevice)) {
            seFolderPath = "se/nec/";
        } else {
            seFolderPath = "se/def/";
        }
        Vector seList = scripts.listDirectoryVector(seFolderPath);

        for (int i = 0; i < seList.size(); i++) {
            String seFile = (String) seList.elementAt(i);
            if (seFile.endsWith(".mld")) {
                seList.setElementAt(seFolderPath + seFile, i);
            } else {
                // Stepping i back keeps the element that shifted into this slot from being
                // skipped.
                seList.removeElementAt(i);
                i--;
            }
        }

        int seClipCount = seList.size();
        seClips = new Script2[seClipCount];

        for (int i = 0; i < seClipCount; i++) {
            if (Game2.isIOS) {
                // Each branch keeps the .mld list for matching but may open an .aac file of the
                // same name: a bundled resource on iOS, a relative path in Android stream mode,
                // and otherwise the raw bytes read from storage.
                seClips[i] = ScriptLoader.loadScript("resource:///" + Base64Codec.replaceFirst((String) seList.elementAt(i), ".mld", ".aac"));
            } else if (BgmPlayer.streamMode && Game2.isAndroid) {
                seClips[i] = ScriptLoader.loadScript(Base64Codec.replaceFirst((String) seList.elementAt(i), ".mld", ".aac"));
                System.out.println("SoundResouceList:" + Base64Codec.replaceFirst((String) seList.elementAt(i), ".mld", ".aac"));
            } else {
                byte[] fileData = CharsetConfig.readBytes(scripts, (String) seList.elementAt(i));
                seClips[i] = ScriptLoader.loadScriptBytes(fileData);
            }
            if (DebugLog.debugLog != null) DebugLog.debugLog.addElement(new Object[]{"sound?", seClips[i]});
            seClips[i].open(null, true);
            Game2.runGcIfAllowed();
        }

        CsvReader arcReader = new CsvReader(scripts, "se/" + "se.csv");
        int csvRowCount = arcReader.rowCount;

        this.seAlternates = new Script2[csvRowCount];
        this.seSounds = new Script2[csvRowCount];
        this.names = new String[csvRowCount];
        this.priorities = new int[csvRowCount];

        for (int j = 0; j < csvRowCount; j++) {
            arcReader.nextRow();
            String keyString = arcReader.getString("b", "");
            this.names[j] = arcReader.getText("name");
            String currentLabel = this.names[j];

            // Column a names the primary file without folder or extension; a name missing from the
            // folder gives index -1, and the array access then throws.
            int primarySeIndex = seList.indexOf(seFolderPath + arcReader.getText("a") + ".mld");
            this.seSounds[j] = seClips[primarySeIndex];

            // Column b is optional, and its empty default leaves the alternate slot null.
            if (keyString.length() > 0) {
                int altSeIndex = seList.indexOf(seFolderPath + keyString + ".mld");
                this.seAlternates[j] = (seClips[altSeIndex]);
            }

            this.priorities[j] = (keyString != null ? 400 : 100);
            Game2.runGcIfAllowed();
        }

        count = csvRowCount;
        Game2.runGcIfAllowed();
    }
}
