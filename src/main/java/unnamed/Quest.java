/*
 * Holds up to six quest definitions read from per-quest CSV scripts and answers queries about
 * their description text, targets and key items. loadActiveQuests rebuilds the static quests array
 * from QuestManager's active slots, reusing Quest objects already loaded and reading the rest
 * through loadQuest, then requests an item resource for each distinct key or target item. Those
 * requests wait in pendingLoaders; resolveFlags copies finished ones into flagStates, which
 * findFlag and getActiveFlags read, so loadActiveQuests must run before them. Slot 0 takes a quest
 * whose id lies in 5001..6000 (type 1); type picks the mission or plain parameter queries.
 */
package unnamed;

import java.io.IOException;

public class Quest {
    /**
     * Indexed like pendingLoaders; an entry stays null until resolveFlags finds its loader's meta
     * set.
     */
    private static ItemType[] flagStates;
    /**
     * Outstanding item resource requests; each entry is nulled once its meta has been copied into
     * flagStates, so the array empties out as loading completes.
     */
    private static CatalogEntry[] pendingLoaders;
    /**
     * Slot 0 holds a quest with an id in 5001..6000, slots 1 to 5 the others; loadActiveQuests
     * replaces the whole array.
     */
    public static Quest[] quests = new Quest[6];
    /**
     * 1 for the quest placed in slot 0, 0 for the others; selects mission or plain parameter
     * queries in every instance method.
     */
    public int type;
    public int questId;
    public String title;
    /**
     * One array of lines per description variant; variants come from splitting the text on \p,
     * lines from splitting each variant on \n.
     */
    private String[][] segments;
    private boolean cleared;
    /**
     * Built only when there are several variants; entry i is the {a, b} pair of a variant written
     * FLG_a_b_text, or null for an unconditioned variant.
     */
    private int[][] conditions = null;
    /**
     * Raw KEY1..KEY5 values, either FLG_a_b_itemId or a plain item id.
     */
    private String[] keys = new String[5];
    public String[] targets = new String[5];
    public int[] targetCounts = new int[5];
    /**
     * 0 for MOB targets, 1 for item targets; empty slots keep the default 0.
     */
    private int[] targetKinds = new int[5];
    private String[] mobNames = new String[5];
    private int[] itemIds = new int[5];
    private int[] mobIds = new int[5];
    /**
     * Optional {a, b} pair gating isTargetActive; null means the target is always active.
     */
    private int[][] targetPositions = new int[5][];

    /**
     * Returns null for a non-positive id, an id absent from QuestManager.questIds, no matching
     * row, or a read error. Target parsing example: TGT "MOB_x_12_3_4" gives kind 0, mob id 12,
     * position {3, 4}; TGT "305_2_1" gives kind 1, item 305, position {2, 1}.
     */
    private static Quest loadQuest(int questType, int questId) {
        Quest quest = null;
        if (questId > 0) {
            GameEngine.runGcIfAllowed();
            CsvReader csv = null;

            try {
                QuestManager qm = QuestManager.INSTANCE;
                int qIdx = -1;

                // The index found here selects which entry of questScripts holds this quest's
                // info.csv.
                for(int i = 0; i < qm.questIds.length; ++i) {
                    if (qm.questIds[i] == questId) {
                        qIdx = i;
                        break;
                    }
                }

                if (qIdx < 0) {
                    return quest;
                }

                csv = new CsvReader(qm.questScripts[qIdx], "info.csv");

                // Scans rows until the ID matches; the break after filling the quest stops at the
                // first match.
                while(csv.nextRow()) {
                    if (csv.getInt("ID") == questId) {
                        quest = new Quest();
                        quest.type = questType;
                        quest.questId = questId;
                        quest.title = csv.getText("\u984c\u540d"); // 題名
                        String desc = csv.getString("\u6982\u8981", null); // 概要
                        String[] descLevels = CharUtil.split(desc, "\\p");
                        quest.segments = new String[descLevels.length][];
                        // Example: "FLG_2_7_Go\nnow\pDone" yields conditions[0] = {2, 7} with
                        // segments[0] = {"Go", "now"}, and conditions[1] = null with segments[1] =
                        // {"Done"}.
                        if (descLevels.length > 1) {
                            quest.conditions = new int[descLevels.length][];

                            for(int i = 0; i < descLevels.length; ++i) {
                                String[] parts = CharUtil.split(descLevels[i], "_");
                                if (parts[0].equals("FLG")) {
                                    quest.conditions[i] = new int[2];
                                    quest.conditions[i][0] = Integer.parseInt(parts[1]);
                                    quest.conditions[i][1] = Integer.parseInt(parts[2]);
                                    quest.segments[i] = CharUtil.split(parts[3], "\\n");
                                } else {
                                    quest.segments[i] = CharUtil.split(parts[0], "\\n");
                                }
                            }
                        } else {
                            quest.segments[0] = CharUtil.split(descLevels[0], "\\n");
                        }

                        for(int i = 0; i < 5; ++i) {
                            quest.keys[i] = csv.getString("KEY" + (i + 1), null);
                            String key = csv.getString("TGT" + (i + 1), null);
                            if (key != null) {
                                // A missing count column yields -1.
                                quest.targetCounts[i] = csv.getIntOr("TGT\u6570" + (i + 1), -1); // TGT数
                                quest.targets[i] = key;
                                String[] tgt = CharUtil.split(key, "_");
                                if (tgt[0].equals("MOB")) {
                                    quest.targetKinds[i] = 0;
                                    quest.mobNames[i] = tgt[1];
                                    quest.mobIds[i] = Integer.parseInt(tgt[2]);
                                    // Five parts mean the name and mob id are followed by a
                                    // position pair; any other length leaves the position null.
                                    if (tgt.length == 5) {
                                        quest.targetPositions[i] = new int[2];
                                        quest.targetPositions[i][0] = Integer.parseInt(tgt[3]);
                                        quest.targetPositions[i][1] = Integer.parseInt(tgt[4]);
                                    }
                                } else {
                                    quest.targetKinds[i] = 1;
                                    quest.itemIds[i] = Integer.parseInt(tgt[0]);
                                    if (tgt.length == 3) {
                                        quest.targetPositions[i] = new int[2];
                                        quest.targetPositions[i][0] = Integer.parseInt(tgt[1]);
                                        quest.targetPositions[i][1] = Integer.parseInt(tgt[2]);
                                    }
                                }
                            }
                        }
                        break;
                    }
                }
            } catch (IOException readError) {
                readError.printStackTrace();
                // a quest only counts as loaded once its row was read completely
                return null;
            } finally {
                // Closing in finally releases the reader both after a normal scan and after the
                // IOException branch returns.
                if (csv != null) {
                    try {
                        csv.close();
                        GameEngine.runGcIfAllowed();
                    } catch (Exception closeError) {
                        closeError.printStackTrace();
                    }
                }

            }

            // Reached only for a missing row; a read error has already returned without logging
            // here.
            if (quest == null) {
                GameEngine.logMessage("QuestID" + questId + "DB not found.");
            }
        }

        return quest;
    }

    public static void loadActiveQuests() {
        QuestManager qm = QuestManager.INSTANCE;
        // -1 marks a slot with no active quest.
        int[] activeQuestIds = new int[6];

        for(int i = 0; i < activeQuestIds.length; ++i) {
            activeQuestIds[i] = -1;
        }

        int activeCount = 0;

        // Example: active ids 5003, 12, 40 give {5003, 12, 40, -1, -1, -1}. With two ids in
        // 5001..6000, the later one overwrites slot 0.
        for(int i = 0; i < 6; ++i) {
            if (qm.questActive[i]) {
                if (5001 <= qm.questIds[i] && qm.questIds[i] <= 6000) {
                    activeQuestIds[0] = qm.questIds[i];
                } else {
                    activeQuestIds[activeCount + 1] = qm.questIds[i];
                    ++activeCount;
                }
            }
        }

        Quest[] tempQuests = new Quest[6];
        if (activeQuestIds[0] >= 0) {
            // Reusing the loaded object keeps its cleared flag; a freshly loaded quest starts
            // uncleared.
            if (quests[0] != null && activeQuestIds[0] == quests[0].questId) {
                tempQuests[0] = quests[0];
            } else {
                tempQuests[0] = loadQuest(1, activeQuestIds[0]);
            }
        }

        for(int i = 1; i < activeQuestIds.length; ++i) {
            if (activeQuestIds[i] >= 0) {
                // Searches all of slots 1 to 5 because a quest may move to a different slot when
                // others become inactive.
                for(int j = 1; j < 6; ++j) {
                    if (quests[j] != null && activeQuestIds[i] == quests[j].questId) {
                        tempQuests[i] = quests[j];
                        break;
                    }
                }

                if (tempQuests[i] == null) {
                    tempQuests[i] = loadQuest(0, activeQuestIds[i]);
                }
            }
        }

        // Quests no longer active are dropped here, along with their cleared state.
        quests = tempQuests;
        // 60 = 6 quests × (5 keys + 5 item targets), so distinct ids cannot exceed the capacity.
        int[] flaggedItemIds = new int[60];
        int totalFlagCount = 0;

        for(int i = 0; i < quests.length; ++i) {
            if (quests[i] != null) {
                int itemId;
                for(int j = 0; j < quests[i].keys.length; ++j) {
                    if (quests[i].keys[j] != null) {
                        String[] keyParts = CharUtil.split(quests[i].keys[j], "_");
                        // A FLG key names its item in the fourth field.
                        if (keyParts[0].equals("FLG")) {
                            itemId = Integer.parseInt(keyParts[3]);
                        } else {
                            itemId = Integer.parseInt(keyParts[0]);
                        }

                        if (itemId > 0) {
                            boolean found = false;

                            for(int k = 0; k < totalFlagCount; ++k) {
                                if (flaggedItemIds[k] == itemId) {
                                    found = true;
                                    break;
                                }
                            }

                            if (!found) {
                                flaggedItemIds[totalFlagCount++] = itemId;
                            }
                        }
                    }
                }

                // itemIds stays 0 for MOB and empty targets, so the itemId > 0 test skips them.
                for(int j = 0; j < quests[i].itemIds.length; ++j) {
                    itemId = quests[i].itemIds[j];
                    if (itemId > 0) {
                        boolean found = false;

                        for(int k = 0; k < totalFlagCount; ++k) {
                            if (flaggedItemIds[k] == itemId) {
                                found = true;
                                break;
                            }
                        }

                        if (!found) {
                            flaggedItemIds[totalFlagCount++] = itemId;
                        }
                    }
                }
            }
        }

        // flagStates starts all null and is filled later by resolveFlags.
        Quest.flagStates = new ItemType[totalFlagCount];
        pendingLoaders = new CatalogEntry[totalFlagCount];

        for(int i = 0; i < totalFlagCount; ++i) {
            pendingLoaders[i] = GameTuusinUtil.getItemRes(flaggedItemIds[i]);
        }

    }

    /**
     * Changes only the first loaded quest with this id; has no effect when the quest is not in
     * quests.
     */
    public static void setQuestCleared(int id, boolean cleared) {
        for(int i = 0; i < quests.length; ++i) {
            if (quests[i] != null && quests[i].questId == id) {
                quests[i].cleared = cleared;
                break;
            }
        }

    }

    /**
     * Returns false when no loaded quest has this id.
     */
    public static boolean isQuestCleared(int questId) {
        boolean cleared = false;

        for(int i = 0; i < quests.length; ++i) {
            if (quests[i] != null && quests[i].questId == questId) {
                cleared = quests[i].cleared;
                break;
            }
        }

        return cleared;
    }

    /**
     * Returns false at the first loader whose meta is still null; entries before it stay moved, so
     * later calls resume where this one stopped. Returns true once every loader is null, including
     * when there were none.
     */
    public static boolean resolveFlags() {
        for(int i = 0; i < pendingLoaders.length; ++i) {
            if (pendingLoaders[i] != null) {
                if (pendingLoaders[i].meta == null) {
                    return false;
                }

                flagStates[i] = pendingLoaders[i].meta;
                pendingLoaders[i] = null;
            }
        }

        return true;
    }

    /**
     * Returns null when no resolved entry matches, including while its loader is still pending.
     */
    public static ItemType findFlag(int itemId) {
        for(int i = 0; i < flagStates.length; ++i) {
            if (flagStates[i] != null && flagStates[i].itemId == itemId) {
                return flagStates[i];
            }
        }

        return null;
    }

    /**
     * Returns null both while flags are still loading and when no key qualifies, so callers cannot
     * tell the two apart. FLG keys are included when the quest's parameter bit query returns true,
     * whatever allFlags is; plain keys are included only when allFlags is false and the bag holds
     * at least one. The result keeps key order without gaps.
     */
    public ItemType[] getActiveFlags(boolean allFlags) {
        if (!resolveFlags()) {
            return null;
        } else {
            ItemType[] activeFlags = new ItemType[keys.length];

            for(int i = 0; i < keys.length; ++i) {
                if (keys[i] != null) {
                    ItemType flag;
                    String[] keyParts;
                    if ((keyParts = CharUtil.split(keys[i], "_"))[0].equals("FLG")) {
                        flag = findFlag(Integer.parseInt(keyParts[3]));
                    } else {
                        // A plain key is parsed whole as the item id.
                        flag = findFlag(Integer.parseInt(keys[i]));
                    }

                    if (keyParts[0].equals("FLG")) {
                        if (type == 0) {
                            if (QuestManager.INSTANCE.hasParamBit(questId, Integer.parseInt(keyParts[1]), Integer.parseInt(keyParts[2]))) {
                                activeFlags[i] = flag;
                            }
                        } else if (QuestManager.INSTANCE.hasMissionParamBit(questId, Integer.parseInt(keyParts[1]), Integer.parseInt(keyParts[2]))) {
                            activeFlags[i] = flag;
                        }
                    } else if (!allFlags && Inventory2.instance.bag.countOf(flag) > 0) {
                        activeFlags[i] = flag;
                    }
                }
            }

            // Counting first sizes the result exactly, so it holds no null entries.
            int flagCount = 0;

            int count;
            for(count = 0; count < activeFlags.length; ++count) {
                if (activeFlags[count] != null) {
                    ++flagCount;
                }
            }

            ItemType[] result = null;
            if (flagCount > 0) {
                result = new ItemType[flagCount];
                int next = 0;

                for(count = 0; count < activeFlags.length; ++count) {
                    if (activeFlags[count] != null) {
                        result[next++] = activeFlags[count];
                    }
                }
            }

            return result;
        }
    }

    /**
     * Returns false for an empty target slot and true for a target without a position pair.
     */
    public boolean isTargetActive(int targetIndex) {
        boolean active = false;
        if (targets[targetIndex] != null) {
            if (targetPositions[targetIndex] == null) {
                active = true;
            } else if (type == 1) {
                if (QuestManager.INSTANCE.hasMissionParamBit(questId, targetPositions[targetIndex][0], targetPositions[targetIndex][1])) {
                    active = true;
                }
            } else if (QuestManager.INSTANCE.hasParamBit(questId, targetPositions[targetIndex][0], targetPositions[targetIndex][1])) {
                active = true;
            }
        }

        return active;
    }

    /**
     * Returns null for item targets and also for empty slots, whose mob name was never set.
     */
    public String getMobName(int targetIndex) {
        return targetKinds[targetIndex] == 0 ? mobNames[targetIndex] : null;
    }

    /**
     * Variants are tried in stored order and the first with a null condition or a set bit wins, so
     * earlier variants take priority; returns null when none qualifies. A single variant is
     * returned without any check.
     */
    public String[] getDescription() {
        if (segments == null) {
            return null;
        } else if (segments.length > 1) {
            for(int i = 0; i < conditions.length; ++i) {
                if (conditions[i] == null) {
                    return segments[i];
                }

                if (type == 1) {
                    if (QuestManager.INSTANCE.hasMissionParamBit(questId, conditions[i][0], conditions[i][1])) {
                        return segments[i];
                    }
                } else if (QuestManager.INSTANCE.hasParamBit(questId, conditions[i][0], conditions[i][1])) {
                    return segments[i];
                }
            }

            return null;
        } else {
            return segments[0];
        }
    }

    /**
     * Returns -1 for MOB targets and for empty slots, whose kind defaults to 0.
     */
    public int getItemId(int targetIndex) {
        return targetKinds[targetIndex] == 1 ? itemIds[targetIndex] : -1;
    }

    /**
     * MOB targets read a progress value from QuestManager keyed by the mob id; item targets count
     * matching items in the bag.
     */
    public int getTargetCount(int targetIndex) {
        return targetKinds[targetIndex] == 0 ? (type == 1 ? QuestManager.INSTANCE.getMissionParam(questId, mobIds[targetIndex]) : QuestManager.INSTANCE.getParam(questId, mobIds[targetIndex])) : Inventory2.instance.bag.countType(itemIds[targetIndex]);
    }
}
