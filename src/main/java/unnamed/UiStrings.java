/*
 * Loads ui/txt/ui_strings.txt on the first getStrings call and keeps it as sections indexed by
 * position in screenNames. Each section is a title line, then text lines, then a line that is
 * exactly ";", and each text line is split on "<br>". Example: the lines MiniMap, a<br>b, c and ;
 * give strings[17] = {{"a","b"},{"c"}}.
 */
package unnamed;

public class UiStrings {

    private static final String[] screenNames = new String[]{
            "FieldUIJob",
            "BattleUIJob",
            "Chat",
            "Shortcut",
            "BattleMenu",
            "BattleResult",
            "BattleSubMenu",
            "CharacterMenu",
            "EquipItemDetailView",
            "EquipItemStatusView",
            "EquipMenu",
            "EquipShop",
            "GuildList",
            "ItemMenu",
            "ItemShop",
            "KoukaView",
            "MainMenu",
            "MiniMap",
            "PartyMenuOld",
            "PostMenu",
            "QuestMenu",
            "ScrollTextView",
            "ServerNameLabel",
            "ShopSubmitInfoPanel",
            "SkillMenu",
            "StatusMenu",
            "TitleMenu",
            "UIDraw",
            "UIGameConstants",
            "UIUtilImpl",
            "WaitingDialog",
            "WarpMenu",
            "SceneCtrl"
    };

    /**
     * Null until the first load. Entries for screens with no section in the file stay null.
     */
    private static String[][][] strings;

    private static void loadStrings() {
        final String KEY_NEWLINE = ";";
        String[] lines = MiscUtil.readLines("ui/txt/ui_strings.txt", FileSystem.getInstance());
        strings = new String[screenNames.length][][];

        int i = 0;
        while (i < lines.length) {
            // The title is trimmed, but the terminator must match exactly. A section without one
            // runs past the end of lines and throws.
            String title = lines[i].trim();
            int sectionStart = i + 1;

            int nameIndex = -1;
            for (int j = 0; j < screenNames.length; j++) {
                if (screenNames[j].equals(title)) {
                    nameIndex = j;
                    break;
                }
            }

            int sectionEnd = sectionStart;
            while (lines[sectionEnd].equals(KEY_NEWLINE) == false)
                sectionEnd++;

            // Unknown titles are skipped, and a repeated title replaces the earlier section.
            if (nameIndex >= 0) {
                String[][] section = new String[sectionEnd - sectionStart][];
                for (int k = 0; k < section.length; k++) {
                    section[k] = MiscUtil.split(lines[sectionStart + k], "<br>");
                }
                strings[nameIndex] = section;
            }

            i = sectionEnd + 1;
        }
    }

    public static String[][] getStrings(int screenIndex) {
        if (strings == null)
            loadStrings();

        return strings[screenIndex];
    }
}
