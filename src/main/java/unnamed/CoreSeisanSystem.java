package unnamed;

import java.lang.reflect.Array;
import java.util.Vector;

public class CoreSeisanSystem {
    public int id;
    public boolean loaded;
    public short changeCount;
    public boolean enabled = true;

    // Parallel arrays per core node
    public int[] coreIds;              // core item id per node index
    public int[][] partIds;            // required part item ids per node
    public int[][] partCounts;         // required part counts per node
    public int[] costA;                // cost A per node
    public byte[] costB;               // cost B per node
    public int[][] subIds;             // sub-part ids per node
    public int[][] subCounts;          // sub-part counts per node
    public int[] levelReq;             // amount checked against getMoney and spent by consume, per node
    public int[] rankReq;              // required rank per node
    public int[][] prereqs;            // prerequisite node indices per node
    public int[] abilityId;            // ability flag id per node
    public int[] minPoints;            // min total quest flag points per node
    public boolean[] acquired;          // acquisition state per node

    public int nodeCount;

    /// Temporary entry collector for resource loading
    Vector entries = new Vector();

    /// Item list built from the collected entries
    ItemList pending;

    /// Layout grid: [x][y] -> node index
    public int size;
    public int height;
    private int[][] grid;

    /**
     * Load core seisan data from CSV files for the given death state.
     * Reads node definitions from "item/core/node.csv" and the grid layout from "item/core/{death}_map.csv".
     * Populates all parallel arrays and builds the 2D grid mapping coordinates to node indices.
     */
    public CoreSeisanSystem(FileSystem fs, int death) {
        // Delegates with the default node table and the map file for this death state; id is set
        // only here, so the path-taking constructor leaves id at 0.
        this(fs, "item/core/node.csv", "item/core/" + death + "_map.csv", death);
        id = death;
    }

    public CoreSeisanSystem(FileSystem fs, String nodePath, String gridPath, int death) {
        try {
            CsvReader nodeReader = new CsvReader(fs, nodePath);
            // Nodes must load first, because each filled map cell is resolved through
            // indexOfCoreId against the loaded coreIds.
            loadNodes(nodeReader, death);

            // Read grid layout from map CSV
            int[] dims = new int[2];
            CsvReader mapReader = new CsvReader(fs, gridPath);
            int w = dims[0] = mapReader.headers.length;
            int h = dims[1] = mapReader.rowCount;
            size = mapReader.headers.length;
            height = mapReader.rowCount;
            // Built as grid[x][y] from {width, height}: a map with 4 columns and 3 rows gives
            // grid[0..3][0..2].
            grid = (int[][]) Array.newInstance(int.class, dims);

            // Each grid cell is either -1 (empty) or a node index
            for (int y = 0; y < h; y++) {
                mapReader.nextRow();
                for (int x = 0; x < w; x++) {
                    if (!mapReader.isFilled(x)) {
                        grid[x][y] = -1;
                    } else {
                        int coreId = mapReader.getIntField(x);
                        // A cell naming a core id outside the loaded nodes throws, is caught below
                        // and only logged, which leaves the rest of the grid at 0 rather than -1.
                        grid[x][y] = indexOfCoreId(coreId);
                    }
                }
            }
        } catch (Exception e) {
            GameLog.logError("CoreSeisanSystemErr", e);
        }
    }

    /**
     * Reinstall a core node: consume quantities and equip it.
     * If charge is true, deducts money (costA + costB) from inventory in addition to consuming parts.
     * After processing, queues an equipment list update via PlayerUpdateCommandBuffer when GameEngine.soundOn is set.
     */
    private void reinstall(int index, boolean charge) {
        Inventory2 inv = Inventory2.instance;
        if (GameEngine.soundOn) {
            inv.resetBox();
        }
        ItemStack[] consumed = ItemStack.EMPTY;
        int[] consumedCounts = GeneralUtil.emptyInts;

        if (charge) {
            for (int i = 0; i < partCount(index); i++) {
                int pid = partIds[index][i];
                int remaining = partCounts[index][i];
                // takeAvailable may give fewer than asked, so this loops, logging one snapshot and
                // recording one consumed stack per partial take; if it returned 0 while remaining
                // was positive the loop would not end.
                while (remaining > 0) {
                    int count = inv.storage.peekCount(pid, remaining);
                    ItemStack stack = inv.storage.takeItem(pid, count);
                    EventLog.instance.logSnapshotSync(8, stack, -count, 0, "0", "", false);
                    consumed = (ItemStack[]) GeneralUtil.appendObject(new ItemStack[consumed.length + 1], consumed, stack);
                    consumedCounts = GeneralUtil.appendInt(consumedCounts, count);
                    remaining -= count;
                }
            }
            // Both costs are charged: costA through spendMoney and costB straight off the money
            // field, which is what releaseRecursive adds back.
            inv.spendMoney(costA[index]);
            inv.money -= costB[index];
        }

        markAcquired(index);
        ItemType nodeItem = getNode(index);
        ItemStack resultStack = inv.storage.addOrCreate(nodeItem, 1);
        // The money delta is logged as -costA only; costB is not part of the logged amount.
        EventLog.instance.logSnapshotSync(8, resultStack, 1, -(charge ? costA[index] : 0), "0", "", false);
        EventLog.instance.nextHandle();
        if (GameEngine.soundOn) {
            PlayerUpdateCommandBuffer.instance.addEquipListCommand(id, resultStack, consumed.length, consumed, consumedCounts);
        }
    }

    /** Get the core item ItemType at the given node index. */
    public ItemType getNode(int index) {
        return pending.getItemById(coreIds[index]);
    }

    /** Get a required part ItemType at the given node and part index. */
    public ItemType getPart(int index, int partIndex) {
        return pending.getItemById(partIds[index][partIndex]);
    }

    /** Build the entries vector from all node core ids, part ids, and sub-part ids, then create an ItemList with pending loading. */
    public void buildEntries() {
        TeikiController.instance.reset();
        for (int i = 0; i < nodeCount; i++) {
            // Callers of getNode, getPart and getRequiredPart rely on these entries having been
            // collected into pending by flushPending.
            entries.addElement(GameTuusinUtil.getItemRes(coreIds[i]));
            for (int p = 0; p < partCount(i); p++) {
                entries.addElement(GameTuusinUtil.getItemRes(partIds[i][p]));
            }
            for (int s = 0; s < subCount(i); s++) {
                entries.addElement(GameTuusinUtil.getItemRes(subIds[i][s]));
            }
        }
        // The list is sized to the total number of collected entries, and ids shared by several
        // nodes are added more than once.
        pending = new ItemList(entries.size());
    }

    /**
     * Remove a core node: return the core stack to inventory, then cascade-release all dependents.
     */
    public void removeCore(int index, ItemStack coreStack) {
        Inventory2 inv = Inventory2.instance;
        if (coreStack != null) {
            // The core stack goes back to storage before the cascade, and the buffered command is
            // sent even when coreStack is null.
            inv.storage.removeCount(coreStack, 1);
            EventLog.instance.logSnapshot(24, coreStack, -1, 0, "" + id, "" + coreIds[index]);
        }
        // Throws if the node is not acquired.
        releaseRecursive(index);
        if (GameEngine.soundOn) {
            PlayerUpdateCommandBuffer.instance.addItemCommand(coreIds[index], coreStack);
        }
    }

    /**
     * Load node data from CSV, filtering by the neighbor set of the given death state.
     * Each CSV row contains: [coreId, _, deathNo, _, rankReq, costB, costA, _,
     *   partId0, partCount0, ..., partId4, partCount4, _, prereqId0..4, levelReq,
     *   subId0, subCount0, ..., subId4, subCount4]
     */
    void loadNodes(CsvReader reader, int death) {
        int[] neighbors = BattleHelper.getNeighbors(death);
        coreIds = new int[200];
        partIds = new int[200][];
        partCounts = new int[200][];
        costA = new int[200];
        costB = new byte[200];
        subIds = new int[200][];
        subCounts = new int[200][];
        levelReq = new int[200];
        rankReq = new int[200];
        prereqs = new int[200][];
        abilityId = new int[200];
        minPoints = new int[200];
        acquired = new boolean[200];

        // Temporary storage for prerequisite core ids (resolved to node indices later)
        int[][] tempPrereqIds = new int[200][];
        int count = 0;

        while (reader.nextRow()) {
            // Skip rows whose deathNo is not in the neighbor set
            if (death >= 0 && GeneralUtil.indexOfIntInRange(neighbors, 0, neighbors.length, reader.getIntField(2)) < 0) {
                continue;
            }
            // Arrays hold 200 nodes; the 201st matching row aborts loading.
            if (count >= 200) {
                throw new RuntimeException(StringTable.lookup(256));
            }

            // Count required parts, prerequisites, and sub-parts
            int numPrereqs = 0;
            int numSubs = 0;
            int numParts = 0;
            // Each of the five slots counts as present when its id column is non-zero; the filled
            // slots are assumed to sit at the front, since the copies below read only the first n
            // columns.
            for (int i = 0; i < 5; i++) {
                if (reader.getIntAt(8 + i * 2, 0) != 0) numParts++;
                if (reader.getIntAt(19 + i, 0) != 0) numPrereqs++;
                if (reader.getIntAt(25 + i * 2, 0) != 0) numSubs++;
            }

            partIds[count] = new int[numParts];
            partCounts[count] = new int[numParts];
            subIds[count] = new int[numSubs];
            subCounts[count] = new int[numSubs];
            tempPrereqIds[count] = new int[numPrereqs];

            coreIds[count] = reader.getIntField(0);
            // field 1 ignored
            // field 2 = deathNo (already filtered)
            // field 3 ignored
            rankReq[count] = reader.getIntField(4);
            // Narrowed to a byte, so a value of 300 in the sheet is stored as 44.
            costB[count] = (byte) reader.getIntField(5);
            costA[count] = reader.getIntField(6);
            // field 7 ignored
            for (int i = 0; i < numParts; i++) {
                partIds[count][i] = reader.getIntField(8 + i * 2);
                partCounts[count][i] = reader.getIntField(9 + i * 2);
            }
            for (int i = 0; i < numPrereqs; i++) {
                tempPrereqIds[count][i] = reader.getIntField(19 + i);
            }
            // field 24 = levelReq
            levelReq[count] = reader.getIntField(24);
            for (int i = 0; i < numSubs; i++) {
                subIds[count][i] = reader.getIntField(25 + i * 2);
                subCounts[count][i] = reader.getIntField(26 + i * 2);
            }

            count++;
        }

        // Resolve prerequisite core ids to node indices
        nodeCount = count;
        for (int i = 0; i < nodeCount; i++) {
            int plen = tempPrereqIds[i].length;
            prereqs[i] = new int[plen];
            for (int j = 0; j < plen; j++) {
                int idx = indexOfCoreId(tempPrereqIds[i][j]);
                prereqs[i][j] = idx;
            }
        }
        loaded = true;
    }

    /** Get the number of required parts for the given node. */
    public int partCount(int index) {
        return partIds[index].length;
    }

    /** Get the required sub-part ItemType for the given node and sub-index. */
    public ItemType getRequiredPart(int index, int subIndex) {
        return pending.getItemById(subIds[index][subIndex]);
    }

    /** Flush pending item collection. Returns true when all items have been loaded. */
    public boolean flushPending() {
        boolean done = true;
        if (entries.size() > 0) {
            // collectItems is expected to drain entries as it loads them; anything left means
            // another flush is needed.
            BattleHelper.collectItems(pending, entries);
            if (entries.size() != 0) {
                done = false;
            }
        }
        return done;
    }

    /** Get the number of required sub-parts for the given node. */
    public int subCount(int index) {
        return subIds[index].length;
    }

    /** Check if nodeIndex has prerequisite targetIndex. */
    boolean hasPrereq(int nodeIndex, int targetIndex) {
        boolean found = false;
        for (int i = 0; i < prereqs[nodeIndex].length; i++) {
            if (prereqs[nodeIndex][i] == targetIndex) {
                found = true;
                break;
            }
        }
        return found;
    }

    /** Count how many prerequisite nodes of nodeIndex are currently acquired. */
    int countAcquiredPrereqs(int nodeIndex) {
        int acquired_count = 0;
        for (int i = 0; i < prereqs[nodeIndex].length; i++) {
            int prereqIndex = prereqs[nodeIndex][i];
            if (acquired[prereqIndex]) {
                acquired_count++;
            }
        }
        return acquired_count;
    }

    /** Get the node index at the given grid coordinates (x, y). Returns -1 if empty. */
    public int getGridId(int x, int y) {
        return grid[x][y];
    }

    /** Count how many acquired nodes have nodeIndex as a prerequisite (i.e., children that depend on it). */
    public int countAcquiredChildren(int nodeIndex) {
        int count = 0;
        for (int i = 0; i < nodeCount; i++) {
            if (acquired[i] && hasPrereq(i, nodeIndex)) {
                count++;
            }
        }
        return count;
    }

    /** Check if the given node can be started: meets levelReq, rank, ability, quest flags, sub-part, and prerequisite requirements. */
    public boolean canStart(int index) {
        boolean result = false;
        Inventory2 inv = Inventory2.instance;
        QuestManager qm = QuestManager.getInstance();

        // levelReq is compared with money, not player level; the rank uses level2.
        if (inv.getMoney() >= levelReq[index] && PlayerActor.instance.level2 >= rankReq[index]) {
            int abId = abilityId[index];
            // An ability id of 0 or below means no ability flag is needed.
            if (abId <= 0 || qm.isFlagSet(abId)) {
                if (qm.countFlags() >= minPoints[index]) {
                    // Check sub-part requirements
                    for (int i = 0; i < subCount(index); i++) {
                        int needed = subCounts[index][i];
                        int subId = subIds[index][i];
                        if (inv.storage.countType(subId) < needed) {
                            // Fails on the first short sub-part without checking further.
                            return result;
                        }
                    }
                    // Check prerequisites
                    if (countAcquiredPrereqs(index) >= prereqs[index].length) {
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /** Consume a node: deduct part quantities and money, then equip the core. */
    public void consume(int index) {
        Inventory2 inv = Inventory2.instance;
        if (GameEngine.soundOn) {
            inv.resetBox();
        }
        ItemStack[] consumed = ItemStack.EMPTY;
        int[] consumedCounts = GeneralUtil.emptyInts;

        // consume spends sub-parts and levelReq, while acquire spends parts plus costA and costB;
        // canStart and canConsume check the matching sets.
        for (int i = 0; i < subCount(index); i++) {
            int pid = subIds[index][i];
            int remaining = subCounts[index][i];
            while (remaining > 0) {
                int taken = inv.storage.peekCount(pid, remaining);
                ItemStack stack = inv.storage.takeItem(pid, taken);
                EventLog.instance.logSnapshotSync(8, stack, -taken, 0, "1", "", false);
                // Consumed stacks are recorded only when an update command will be sent.
                if (GameEngine.soundOn) {
                    consumed = (ItemStack[]) GeneralUtil.appendObject(new ItemStack[consumed.length + 1], consumed, stack);
                    consumedCounts = GeneralUtil.appendInt(consumedCounts, taken);
                }
                remaining -= taken;
            }
        }
        inv.spendMoney(levelReq[index]);
        ItemType nodeItem = getNode(index);
        ItemStack resultStack = inv.storage.addOrCreate(nodeItem, 1);
        EventLog.instance.logSnapshotSync(8, resultStack, 1, -levelReq[index], "1", "", false);
        EventLog.instance.nextHandle();
        if (GameEngine.soundOn) {
            PlayerUpdateCommandBuffer.instance.addEquipListCommand(id, resultStack, consumed.length, consumed, consumedCounts);
        }
    }

    /** Check if the given node can be consumed: meets money/level/ability/flags/part requirements. */
    public boolean canConsume(int index) {
        boolean result = false;
        Inventory2 inv = Inventory2.instance;
        QuestManager qm = QuestManager.getInstance();

        // costB is checked against the raw money field and costA against getMoney, matching how
        // reinstall charges each.
        if (inv.money >= costB[index] && inv.getMoney() >= costA[index] && PlayerActor.instance.level2 >= rankReq[index]) {
            int abId = abilityId[index];
            if (abId <= 0 || qm.isFlagSet(abId)) {
                if (qm.countFlags() >= minPoints[index]) {
                    // Check required part quantities in storage
                    for (int i = 0; i < partCount(index); i++) {
                        int needed = partCounts[index][i];
                        ItemType partItem = getPart(index, i);
                        if (inv.storage.countOf(partItem) < needed) {
                            return result;
                        }
                    }
                    // Check prerequisites
                    if (countAcquiredPrereqs(index) >= prereqs[index].length) {
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /** Acquire (equip) a core node, consuming parts and money. */
    public void acquire(int index) {
        reinstall(index, true);
    }

    /** Check if the node can be released: acquired, has refund cost, and no acquired dependents. */
    public boolean canRelease(int index) {
        boolean result = false;
        // A node with costB of 0 can never be released.
        if (acquired[index] && costB[index] != 0) {
            for (int i = 0; i < nodeCount; i++) {
                // A node is blocked only by acquired dependents that are themselves releasable;
                // dependents that cannot be released do not block it, yet releaseRecursive would
                // still cascade into them.
                if (acquired[i] && hasPrereq(i, index) && canRelease(i)) {
                    return result;
                }
            }
            result = true;
        }
        return result;
    }

    /**
     * Recursively release a node: add its costB back to money, mark unacquired,
     * then cascade-release all acquired nodes that depend on it.
     */
    void releaseRecursive(int index) {
        if (!acquired[index]) {
            throw new RuntimeException();
        }
        // Refunds costB for each node in the cascade, so releasing one node refunds its whole
        // acquired dependent chain.
        Inventory2.instance.money += costB[index];
        acquired[index] = false;
        int cc = changeCount + 1;
        // The counter is a short and wraps to -32768 after 32767.
        changeCount = (short) cc;
        Inventory2.instance.listVersion++;

        for (int i = 0; i < nodeCount; i++) {
            // Each dependent is released once, since releaseRecursive clears acquired before
            // recursing; a cycle in the prerequisites would not loop.
            if (acquired[i] && hasPrereq(i, index)) {
                releaseRecursive(i);
            }
        }
    }

    /** Mark a node as acquired and increment change counters. */
    public void markAcquired(int index) {
        acquired[index] = true;
        int cc = changeCount + 1;
        changeCount = (short) cc;
        Inventory2.instance.listVersion++;
    }

    /** Recursively acquire a node and all its prerequisites. */
    public void acquireRecursive(int index) {
        // Marking before recursing stops prerequisite cycles from recursing forever; costs are not
        // charged, and the counters rise once per visited node, repeats included.
        acquired[index] = true;
        for (int i = 0; i < prereqs[index].length; i++) {
            acquireRecursive(prereqs[index][i]);
        }
        int cc = changeCount + 1;
        changeCount = (short) cc;
        Inventory2.instance.listVersion++;
    }

    /**
     * Find the node index for a given core item ID.
     * Throws RuntimeException if not found.
     */
    public int indexOfCoreId(int coreId) {
        // Only the first nodeCount entries are searched, so calls made during loadNodes before
        // nodeCount is set see no nodes.
        int index = GeneralUtil.indexOfIntInRange(coreIds, 0, nodeCount, coreId);
        if (index < 0) {
            throw new RuntimeException(coreId + ":noSuchCoreId");
        }
        return index;
    }
}
