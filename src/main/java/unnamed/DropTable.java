/*
 * Holds timed drop tables read from a two-section CSV file, rolls them for a pet and later pays
 * the rolled items into the inventory. load() fills one row of parallel arrays per table, each
 * with up to 15 entries. rollDrop() decides which entries hit and records the outcome on the pet.
 * prepareCache() queues item resources for every pet's rolled items, flushPending() moves them
 * into dropPool as they become available, and returnItems() needs that pool to turn ids into items
 * before clearing the pet's record.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public class DropTable {
  public int rowCount;
  int[] ids;
  public String[] names;
  public int[] counts;
  /**
   * Table duration in whole minutes, from parseDuration() of the fourth column.
   */
  public int[] intervalMinutes;
  public int[] entryCounts;
  /**
   * Per-table entry arrays, each sized 15 by load(); entryCounts says how many are filled.
   */
  public byte[][] minLevels;
  public float[][] chances;
  public int[][] itemIds;
  public byte[][] minAmounts;
  public byte[][] maxAmounts;
  public byte[][] requiredTypes;
  public float[][] bonusChances;
  public ItemList dropPool;
  Vector pendingItems;

  /**
   * Accepts "days h:m" or "h:m", each with optional seconds, and returns milliseconds; "1 02:30"
   * gives 86400000 + 7200000 + 1800000 = 95400000.
   */
  public static long parseDuration(String s) {
    String[] parts = GeneralUtil.splitByChar(s, ' ');
    int days = (parts.length >= 2) ? Integer.parseInt(parts[0]) : 0;
    String[] clock = GeneralUtil.splitByChar((parts.length >= 2) ? parts[1]
        : parts[0], ':');
    int hours = Integer.parseInt(clock[0]);
    int minutes = Integer.parseInt(clock[1]);
    int seconds = (clock.length >= 3) ? Integer.parseInt(clock[2]) : 0;
    return (seconds * 1000 + 60000 * minutes + 3600000 * hours + 86400000L * days);
  }

  public void rollDrop(int i, PetRoster pet, int petIndex) {
    int grade = pet.getGradeIndex(petIndex);
    int petType = pet.petTypeId[petIndex];
    int[] rolled = new int[entryCounts[i]];
    int[] rolledAmounts = new int[entryCounts[i]];
    byte count = 0;
    byte topLevel = 0;
    for (int j = 0; j < entryCounts[i]; j++) {
      // Only entries whose grade index is at or below the pet's grade roll.
      if (grade >= minLevels[i][j]) {
        float chance = chances[i][j];
        // The bonus applies only when the entry's required type equals the pet's type; chances are
        // percentages compared with a draw in [0, 100).
        if (requiredTypes[i][j] == petType)
          chance += bonusChances[i][j];
        if (GeneralUtil.random.nextFloat() * 100.0F < chance) {
          // topLevel keeps the highest grade among the entries that hit, or 0 when none do.
          topLevel = (byte) Math.max(topLevel, minLevels[i][j]);
          rolled[count] = itemIds[i][j];
          // The amount comes from rightSomeOf over the minimum and the maximum + 1, cast to byte.
          rolledAmounts[count] = (byte) GeneralUtil.rightSomeOf(
              minAmounts[i][j], (maxAmounts[i][j] + 1));
          count++;
        }
      }
    }
    // With soundOn the result goes out through a queued command; otherwise it is written straight
    // into the pet's record.
    if (GameEngine.soundOn) {
      PlayerUpdateCommandBuffer.instance.addUnitHealCommand(
          new Object[] { pet, new Integer(petIndex) }, pet, petIndex,
          ids[i]);
    }
    else {
      pet.dirtyCount++;
      pet.evoId[petIndex] = ids[i];
      pet.evoStage[petIndex] = topLevel;
      pet.evoTime[petIndex] = intervalMinutes[i];
      pet.evoName[petIndex] = names[i];
      // Stores the end time in absolute minutes: local seconds / 60 plus the table's duration.
      pet.evoTimer[petIndex] = (SystemData.instance.getLocalSeconds()) / 60
          + intervalMinutes[i];
      pet.evoSeed[petIndex] = 0;
      pet.evoSkillCount[petIndex] = count;
      pet.evoSkillIds[petIndex] = rolled;
      pet.evoSkillLevels[petIndex] = rolledAmounts;
    }
    // The pet currently in use is deactivated once the drop is recorded.
    if (petIndex == pet.currentIndex())
      pet.deactivate(false);
  }

  /**
   * Queues one resource per rolled item of every pet, duplicates included, and sizes dropPool to
   * that count.
   */
  public void prepareCache(PetRoster pet) {
    pendingItems = new Vector<>(60);
    for (int i = 0; i < pet.petCount; i++) {
      for (int n = 0; n < pet.evoSkillCount[i]; n++)
        pendingItems.addElement(GameTuusinUtil
            .getItemRes(pet.evoSkillIds[i][n]));
    }
    dropPool = new ItemList(pendingItems.size());
  }

  /**
   * Needs dropPool filled through flushPending() first, since each rolled id is resolved through
   * it.
   */
  public void returnItems(PetRoster pet, int index, Actor actor) {
    QuestManager.getInstance().dispatchEvent(
        "on_ensei_return",
        new Object[] { new Integer(pet.evoId[index]),
            pet.evoSkillIds[index] });
    ItemBag inventory = Inventory2.instance.bag;
    for (int i = 0; i < pet.evoSkillCount[index]; i++) {
      ItemType item = dropPool
          .getItemById(pet.evoSkillIds[index][i]);
      int remaining = pet.evoSkillLevels[index][i];
      GameEngine.instance.stopSound(GeneralUtil.replaceFirst(
          StringTable.lookup(244), "$ItemName", item.name));
      // An amount larger than the bag accepts at once is added in several pieces, each logged.
      while (remaining > 0) {
        int give = inventory.countAddable(item, remaining);
        ItemStack slot = inventory.addOrCreate(item, give);
        EventLog.instance.logSnapshot(26, slot, give, 0,
            pet.evoName[index], "");
        remaining -= give;
      }
    }
    // Clears the pet's record; evoTime is left as it was.
    pet.dirtyCount++;
    pet.evoId[index] = 0;
    pet.evoStage[index] = 0;
    pet.evoName[index] = "";
    pet.evoTimer[index] = 0;
    pet.evoSeed[index] = 0;
    pet.evoSkillCount[index] = 0;
    pet.evoSkillIds[index] = null;
    pet.evoSkillLevels[index] = null;
    if (actor != null)
      pet.followOwner(PlayerActor.instance, actor);
  }

  public void load(FileSystem fileSystem, String file) throws IOException {
    CsvReader reader = new CsvReader(fileSystem, file);
    int rows = reader.rowCount;
    rowCount = 0;
    ids = new int[rows];
    names = new String[rows];
    counts = new int[rows];
    intervalMinutes = new int[rows];
    entryCounts = new int[rows];
    minLevels = new byte[rows][];
    chances = new float[rows][];
    itemIds = new int[rows][];
    minAmounts = new byte[rows][];
    maxAmounts = new byte[rows][];
    requiredTypes = new byte[rows][];
    bonusChances = new float[rows][];
    // the first section lists the tables and ends at the header row of the entry section
    while (reader.nextRow() && !reader.getField(0).equals("\u5185\u90e8ID")) {
      int index = rowCount;
      ids[index] = reader.getIntField(0);
      names[index] = reader.getField(1);
      counts[index] = reader.getIntAt(2, 1);
      intervalMinutes[index] = (int) (parseDuration(reader.getField(3)) / 60000L);
      entryCounts[index] = 0;
      // Each table holds at most 15 entries; a 16th entry for the same id throws
      // ArrayIndexOutOfBoundsException.
      minLevels[index] = new byte[15];
      chances[index] = new float[15];
      itemIds[index] = new int[15];
      minAmounts[index] = new byte[15];
      maxAmounts[index] = new byte[15];
      requiredTypes[index] = new byte[15];
      bonusChances[index] = new float[15];
      rowCount++;
    }
    // The row that ended the first section becomes the header row for the second.
    reader.headers = new String[reader.row.length];
    System.arraycopy(reader.row, 0, reader.headers, 0, reader.row.length);
    while (reader.nextRow()) {
      int id = reader.getIntField(0);
      // Entries are matched to tables by id through indexOfIntRequired over the rowCount tables
      // loaded.
      int index = GeneralUtil.indexOfIntRequired(ids, 0, rowCount, id);
      int off = entryCounts[index];
      // The grade letter in column 1 is stored as its index in PetRoster.grades.
      minLevels[index][off] = (byte) GeneralUtil.indexOfCharRequired(
          PetRoster.grades, 0, PetRoster.grades.length, reader.getField(1).charAt(0));
      chances[index][off] = reader.getFloatField(2);
      itemIds[index][off] = reader.getIntField(3);
      minAmounts[index][off] = (byte) reader.getIntField(4);
      maxAmounts[index][off] = (byte) reader.getIntField(5);
      requiredTypes[index][off] = (byte) reader.getIntField(6);
      bonusChances[index][off] = reader.getFloatField(7);
      entryCounts[index]++;
    }
  }

  /**
   * Always true; readiness is reported by flushPending().
   */
  public boolean isReady() {
    boolean ready = true;
    return ready;
  }

  /**
   * Returns false at the first resource whose meta is still null, leaving it and the rest queued
   * for a later call; returns true once the queue is empty or was never made.
   */
  public boolean flushPending() {
    if (pendingItems != null) {
      while (pendingItems.size() > 0) {
        CatalogEntry res = (CatalogEntry) pendingItems
            .elementAt(0);
        if (res.meta == null)
          return false;
        pendingItems.removeElementAt(0);
        dropPool.addItem(res.meta);
      }
      pendingItems = null;
    }
    return true;
  }
}
