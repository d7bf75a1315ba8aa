/*
 * Reads the names of states 1 to 3 from "_sys/anim.ini" and fixes the other state names. Each
 * "npc/motion/" entry ending in "mtra" is loaded as a Counter, together with a tag list read from
 * a derived text path. Tags are cut at their first comma, and the numeric codes 1 to 4 are
 * rewritten into state names. stateIndexOf and buildStateMap turn such tag lists into a per-state
 * table of tag positions, with fallbacks for missing states.
 */
package unnamed;

public class MotionTable {
    public static MotionTable instance;
    
    public int stateCount;
    public String[] stateNames;
    public String[] motionNames;
    public Counter[] motions;
    public String[][] motionTags;
    public int loadedCount;

    public MotionTable(FileSystem fileSystem) {
        try {

            IniParser anim = new IniParser(fileSystem, "_sys/anim.ini");

            // Indexes 1 to 3 come from the ini keys "stand", "walk" and "atack"; the remaining
            // slots hold constant names.
            stateCount = 8;
            stateNames = new String[stateCount];

            stateNames[0] = "Unknown";
            stateNames[1] = anim.getValue("SystemAnimName", "stand");
            stateNames[2] = anim.getValue("SystemAnimName", "walk");
            stateNames[3] = anim.getValue("SystemAnimName", "atack");
            stateNames[4] = "Critical Attack";
            stateNames[5] = "Damage";
            stateNames[6] = "Idle Battle";
            stateNames[7] = "Run Away";

            String[] names = fileSystem.listDirectoryNames("npc/motion/");
            motionNames = new String[names.length];
            // These arrays are sized by every directory entry, but only the first loadedCount
            // slots are filled, so non-mtra entries leave null slots at the end.
            motions = new Counter[names.length];
            motionTags = new String[names.length][];
            loadedCount = 0;

            for (int i = 0; i < names.length; i++) {
                if (names[i].endsWith("mtra")) {
                    String assetPath = "npc/motion/" + names[i];
                    String tagPath = StreamUtils.resolveClassName(assetPath, "txt");

                    motionNames[loadedCount] = StreamUtils.resolveClassName(names[i], "");
                    motions[loadedCount] = (Counter)DojaIoUtil.loadScene(fileSystem, assetPath);
                    // The order matters: commas are stripped before translateStates, which
                    // compares whole strings.
                    motionTags[loadedCount] = stripComments(StreamUtils.readLines(fileSystem, tagPath));
                    translateStates(motionTags[loadedCount]);
                    loadedCount++;
                }
            }
        } catch(Exception e) {
            // Any failure becomes a RuntimeException after the stack trace is printed; the
            // original exception is not attached as the cause.
            e.printStackTrace();
            throw new RuntimeException("Cons init fail");
        }
    }

    /**
     * Cuts each tag at its first comma in place and returns the same array.
     */
    public static String[] stripComments(String[] tags) {
        for (int i = 0; i < tags.length; i++) {
            String tag = tags[i];
            int idx = tag.indexOf(',');
            if (idx >= 0) {
                tag = tag.substring(0, idx);
            }
            tags[i] = tag;
        }
        return tags;
    }

    /**
     * Numeric codes map as 1 to slot 2, 2 to slot 1, 3 to slot 3 and 4 to slot 5, matching
     * translateStates. Any other name is matched by substring in either direction against
     * stateNames from index 0 upward, so the earliest match wins, and -1 is returned when nothing
     * matches.
     */
    public int stateIndexOf(String name) {
        int index = 0;
        int comma = name.indexOf(',');
        if (comma >= 0) {
            name = name.substring(0, comma);
        }
        if (name.equals("001") || name.equals("01") || name.equals("1")) {
            index = 2;
        } else if (name.equals("002") || name.equals("02") || name.equals("2")) {
            index = 1;
        } else if (name.equals("003") || name.equals("03") || name.equals("3")) {
            index = 3;
        } else if (name.equals("004") || name.equals("04") || name.equals("4")) {
            index = 5;
        } else if (name.equals("Idle Normal")) {
            index = 1;
        } else if (name.equals("Move Normal")) {
            index = 2;
        } else {
            for (index = 0; index < stateCount; index++) {
                if (name.indexOf(stateNames[index]) >= 0 || stateNames[index].indexOf(name) >= 0) {
                    break;
                }
            }
            if (index == stateCount) {
                return -1;
            }
        }
        return index;
    }

    /**
     * Maps each state slot to the position of the last tag resolving to it. For example, if the
     * ini names are stand and walk, tags {"stand","walk"} give [0,0,1,0,0,0,0,1]: slot 6 copies
     * slot 1, slot 7 copies slot 2, and the still-empty slots become 0.
     */
    public int[] buildStateMap(String[] states) {
        int[] states2 = new int[stateCount];
        for (int i = 0; i < states2.length; i++) {
            states2[i] = -1;
        }
        for (int i = 0; i < states.length; i++) {
            int index = stateIndexOf(states[i]);
            if (index >= 0) {
                states2[index] = i;
            }
        }
        // The fallbacks run before the zero-fill, so they copy real positions rather than the
        // placeholder 0.
        if (states2[6] < 0) {
            states2[6] = states2[1];
        }
        if (states2[4] < 0) {
            states2[4] = states2[3];
        }
        if (states2[7] < 0) {
            states2[7] = states2[2];
        }
        for (int i = 0; i < states2.length; i++) {
            if (states2[i] < 0) {
                states2[i] = 0;
            }
        }
        return states2;
    }

    /**
     * Rewrites in place, again cutting at the comma, and uses the same code-to-slot mapping as
     * stateIndexOf.
     */
    public void translateStates(String[] states) {
        for (int i = 0; i < states.length; i++) {
            String state = states[i];
            int comma = state.indexOf(',');
            if (comma >= 0) {
                state = state.substring(0, comma);
            }
            if (state.equals("1") || state.equals("01") || state.equals("001")) {
                states[i] = stateNames[2];
            } else if (state.equals("2") || state.equals("02") || state.equals("002")) {
                states[i] = stateNames[1];
            } else if (state.equals("3") || state.equals("03") || state.equals("003")) {
                states[i] = stateNames[3];
            } else if (state.equals("4") || state.equals("04") || state.equals("004")) {
                states[i] = stateNames[5];
            } else {
                states[i] = state;
            }
        }
    }

    /**
     * Only an exact "5", "05" or "005" becomes "Dead", and the constructor does not call this.
     */
    public void markDeadStates(String[] states) {
        for (int i = 0; i < states.length; i++) {
            String state = states[i];
            if (state.equals("5") || state.equals("05") || state.equals("005")) {
                states[i] = "Dead";
            }
        }
    }

}
