/*
 * Loads one job's stats and up to ten skills from "job/job.csv" by matching the first column
 * against the requested id, and copies that id into PlayerActor.instance.accuracy. The static
 * helpers sort an exp value into four tiers of width 16. They also turn an EquipInfo's
 * generationBits into the configured job initials or short names, one for each set bit whose table
 * entry is present.
 */
package unnamed;

public class JobData {

    public static JobData instance;
    public int jobId;
    public String jobName;
    public float speed;
    public float defense;
    public float hitRate;
    public float evade;
    public float critical;
    public float growth;
    public float hpRate;
    public float mpRate;
    public float atkRate;
    public int maxHp;
    public int maxMp;
    public int strength;
    public int agility;
    public int intellect;
    public int wisdom;
    public int luck;
    public int stamina;
    public int charm;
    public int skillCount;
    /**
     * Skills are stored at their column slot rather than packed, and slots whose id is not
     * positive keep whatever they held before.
     */
    public int[] skillIds = new int[10];
    public byte[] skillLevels = new byte[10];

    public JobData(int jobId) {
        loadJob(jobId);
    }

    public void loadJob(int targetJobId) {
        int tmpIndex;
        boolean success = false;
        String[] lines = MiscUtil.readLines("job/job.csv" , FileSystem.getInstance());
        for (int line = 1; line < lines.length; line++) {
            String[] csvs = MiscUtil.split(lines[line], ",");
            tmpIndex = Integer.parseInt(csvs[0]);
            // The first matching row wins because the loop breaks after parsing it.
            if (tmpIndex != targetJobId) {
                continue;
            }

            PlayerActor.instance.accuracy = targetJobId;
            jobId = targetJobId;
            jobName = csvs[1];

            // Column 2 is never read, and stats start at column 3.
            speed = Float.parseFloat(csvs[3]);
            defense = Float.parseFloat(csvs[4]);
            hitRate = Float.parseFloat(csvs[5]);
            evade = Float.parseFloat(csvs[6]);
            critical = Float.parseFloat(csvs[7]);
            growth = Float.parseFloat(csvs[8]);

            hpRate = Float.parseFloat(csvs[9]);
            mpRate = Float.parseFloat(csvs[10]);
            atkRate = Float.parseFloat(csvs[11]);
            maxHp = Integer.parseInt(csvs[12]);
            maxMp = Integer.parseInt(csvs[13]);

            strength = Integer.parseInt(csvs[14]);
            agility = Integer.parseInt(csvs[15]);
            intellect = Integer.parseInt(csvs[16]);
            wisdom = Integer.parseInt(csvs[17]);
            luck = Integer.parseInt(csvs[18]);
            stamina = Integer.parseInt(csvs[19]);
            charm = Integer.parseInt(csvs[20]);

            skillCount = 0;
            for (int skill = 0; skill < 10; skill++) {
                // Skill k takes its id from column 21+2k and its level from column 22+2k. For
                // example, skill 3 uses columns 27 and 28, so a row needs 41 columns for all ten
                // skills.
                if (Integer.parseInt(csvs[21 + skill * 2]) > 0) {
                    skillIds[skill] = Integer.parseInt(csvs[21 + skill * 2]);
                    skillLevels[skill] = Byte.parseByte(csvs[22 + skill * 2]);
                    skillCount++;
                }
            }
            success = true;
            break;
        }
        // When no row matches, every field keeps its earlier value and only a log line is written.
        if (!success) {
            GameEngine.logMessage("job dat load failed:" + targetJobId);
        }
    }

    /**
     * For example, 20 gives tier 1, 47 gives tier 2, and 48 or more gives tier 3; anything below
     * 16, including negatives, gives tier 0.
     */
    public static int tierOf(int exp) {
        return exp < 16 ? 0 : exp < 32 ? 1 : exp < 48 ? 2 : 3;
    }

    //jobNamesと同じ意味。こっちは頭文字。
    public static char[] toChars(EquipInfo uke) {
        // The first pass counts the matches to size the array and the second fills it. Bit i
        // selects jobInitials[i], index 0 is never used, and '\0' entries are skipped. For
        // example, bits 0b1010 with entries present at 1 and 3 give {jobInitials[1],
        // jobInitials[3]}.
        char[] ret;
        // A zero mask returns an empty array without reading the config table.
        if (uke.generationBits == 0) {
            ret = new char[0];
        } else {
            int flg = 0;
            for (int i = 1; i < BattleConfig.defaults.jobInitials.length; i++) {
                if (BattleConfig.defaults.jobInitials[i] == '\0') {
                    continue;
                }

                if (((uke.generationBits >> i) & 1) != 0) {
                    flg++;
                }
            }

            ret = new char[flg];
            flg = 0;
            for (int i = 1; i < BattleConfig.defaults.jobInitials.length; i++) {
                if (BattleConfig.defaults.jobInitials[i] == '\0') {
                    continue;
                }

                if (((uke.generationBits >> i) & 1) != 0) {
                    ret[flg] = BattleConfig.defaults.jobInitials[i];
                    flg++;
                }
            }
        }
        return ret;
    }

    public static String[] toJobNames(EquipInfo uke) {
        // Uses the same two-pass count-then-fill as toChars, but over jobShortNames with null
        // entries skipped; it also prints trace lines to standard output.
        String[] ret;
        if (uke.generationBits == 0) {
            ret = new String[0];
        } else {
            int flg = 0;
            for (int i = 1; i < BattleConfig.defaults.jobShortNames.length; i++) {
                if (BattleConfig.defaults.jobShortNames[i] == null) {
                    continue;
                }
                if (((uke.generationBits >> i) & 1) != 0) {
                    flg++;
                }
            }
            ret = new String[flg];
            flg = 0;
            System.out.println("TEST1.0.0.");
            for (int i = 1; i < BattleConfig.defaults.jobShortNames.length; i++) {
                if (BattleConfig.defaults.jobShortNames[i] == null) {
                    continue;
                }
                if (((uke.generationBits >> i) & 1) != 0) {
                    ret[flg] = BattleConfig.defaults.jobShortNames[i];
                    System.out.println("職種頭文字：" + ret[flg]);
                    flg++;
                }
            }
            System.out.println("TEST1.0.1");
        }
        return ret;
    }

}
