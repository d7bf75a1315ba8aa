/*
 * Loads crafting recipes from a CSV file and carries out crafting against the player's bag. Each
 * recipe has up to five input slots, named by a category or an item id, and up to three weighted
 * rewards. Item resources for ids are queued during load() and resolved into pool by isReady(),
 * which must finish before getItem() or getRewardItem() can find them. craftRecipe() picks the
 * outcome with pickOutput(), charges the cost, takes the inputs and grants the reward, logging
 * each change under one handle.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public class RecipeTable {
  public String name;
  public ItemType lastItem;
  public int lastAmount;
  public ItemList pool;
  public int count;
  public String[] names;
  public String[] notes;
  /**
   * Money cost of each recipe, spent by craftRecipe().
   */
  public int[] counts;
  public int[] sizes;
  public byte[][] kinds;
  public int[][] itemIds;
  public byte[][] amounts;
  public byte[][] flags;
  public int[] slotCounts;
  /**
   * Sum of the weights of every non-zero reward column, including negative ids that yield no
   * reward, so those act as failure weight.
   */
  public int[] totals;
  public int[][] rewardIds;
  public byte[][] minAmounts;
  public byte[][] maxAmounts;
  public int[][] weights;
  Vector pending;
  public String prefix;
  public String suffix;

  public RecipeTable() {
    pending = new Vector();
    prefix = "";
    suffix = "";
  }

  public ItemType getItem(int recipe, int slot) {
    return pool.getItemById(itemIds[recipe][slot]);
  }

  public void load(FileSystem fileSystem, String file) throws IOException {
    CsvReader reader = new CsvReader(fileSystem, file, 0);
    reader.readHeaders(1);
    int rows = reader.rowCount;
    name = file;
    count = 0;
    counts = new int[rows];
    names = new String[rows];
    notes = new String[rows];
    sizes = new int[rows];
    kinds = new byte[rows][];
    itemIds = new int[rows][];
    amounts = new byte[rows][];
    flags = new byte[rows][];
    slotCounts = new int[rows];
    totals = new int[rows];
    rewardIds = new int[rows][];
    minAmounts = new byte[rows][];
    maxAmounts = new byte[rows][];
    weights = new int[rows][];
    int n = 0;
    while (reader.nextRow()) {
      int slotCount = 0;
      int k = 0;
      // Counts input slots whose kind column is not "0"; the slots are then read from the first
      // columns in order, so used slots must come first.
      while (k < 5) {
        if (!reader.getStringAt(k * 3 + 2, "0").equals("0"))
          slotCount++;
        k++;
      }
      int rewardCount = 0;
      k = 0;
      // Counts reward columns with a positive id.
      while (k < 3) {
        if (reader.getIntAt(17 + k * 4, 0) > 0)
          rewardCount++;
        k++;
      }
      names[n] = reader.getField(0);
      counts[n] = reader.getIntField(1);
      totals[n] = 0;
      sizes[n] = slotCount;
      kinds[n] = new byte[slotCount];
      itemIds[n] = new int[slotCount];
      amounts[n] = new byte[slotCount];
      flags[n] = new byte[slotCount];
      for (k = 0; k < slotCount; k++) {
        String field = reader.getField(2 + k * 3);
        if (field.equals("CpItem"))
          kinds[n][k] = 1;
        else if (field.equals("CpUsable"))
          kinds[n][k] = 2;
        else if (field.equals("CpEquip"))
          kinds[n][k] = 3;
        else if (field.equals("CpHead"))
          kinds[n][k] = 10;
        else if (field.equals("CpUwagoromo"))
          kinds[n][k] = 11;
        else if (field.equals("CpSitagoromo"))
          kinds[n][k] = 12;
        else if (field.equals("CpMask"))
          kinds[n][k] = 13;
        else if (field.equals("CpArms"))
          kinds[n][k] = 14;
        else if (field.equals("CpShield"))
          kinds[n][k] = 15;
        else {
          // Anything that is not a category name must be an item id; its resource is queued for
          // pool.
          kinds[n][k] = 0;
          itemIds[n][k] = Integer.parseInt(field);
          pending.addElement(GameTuusinUtil
              .getItemRes(itemIds[n][k]));
        }
        amounts[n][k] = (byte) reader.getIntField(3 + k * 3);
        flags[n][k] = (byte) reader.getIntAt(4 + k * 3, 0);
      }
      slotCounts[n] = rewardCount;
      rewardIds[n] = new int[rewardCount];
      minAmounts[n] = new byte[rewardCount];
      maxAmounts[n] = new byte[rewardCount];
      weights[n] = new int[rewardCount];
      k = 0;
      int weightIndex = 0;
      while (k < 3) {
        int field = reader.getIntAt(17 + k * 4, 0);
        if (field != 0) {
          // Only positive ids become rewards, but any non-zero id adds its weight to the total.
          if (field > 0) {
            rewardIds[n][weightIndex] = field;
            minAmounts[n][weightIndex] = (byte) reader
                .getIntField(18 + k * 4);
            maxAmounts[n][weightIndex] = (byte) reader
                .getIntField(19 + k * 4);
            weights[n][weightIndex] = reader.getIntField(20 + k * 4);
            weightIndex++;
            pending.addElement(GameTuusinUtil
                .getItemRes(field));
          }
          totals[n] += reader.getIntField(20 + k * 4);
        }
        k++;
      }
      notes[n] = reader.getField(29);
      n++;
      count = n;
    }
    // pool is sized only after every resource has been queued.
    TeikiController.instance.reset();
    pool = new ItemList(pending.size());
    if (GameEngine.soundOn)
      Inventory2.instance.refreshEquipment();
  }

  /**
   * Moves resolved resources into pool; false while any stay pending.
   */
  public boolean isReady() {
    boolean ready = true;
    if (pending.size() > 0) {
      BattleHelper.collectItems(pool, pending);
      if (pending.size() != 0)
        ready = false;
    }
    return ready;
  }

  /**
   * True only if every possible reward fits at its maximum amount, whichever one pickOutput()
   * would choose.
   */
  public boolean hasItems(int recipe) {
    boolean ok = false;
    for (int i = 0; i < slotCounts[recipe]; i++) {
      ItemType item = getRewardItem(recipe, i);
      byte amount = maxAmounts[recipe][i];
      if (!Inventory2.instance.bag.canAdd(item, amount))
        return ok;
    }
    ok = true;
    return ok;
  }

  public boolean craftRecipe(int recipe, int inputCount,
      ItemStack[] inputStacks, byte[] inputAmounts) {
    ItemBag inventory = Inventory2.instance.bag;
    String recipeName = names[recipe];
    // The outcome is chosen before anything is spent, and the cost and inputs are taken whether or
    // not a reward results.
    int output = pickOutput(recipe);
    Inventory2.instance.spendMoney(counts[recipe]);
    EventLog.instance.logSnapshotSync(23, null, 0,
        -counts[recipe], name, recipeName, false);
    int i;
    // Caller-given stacks are used when inputCount is positive; otherwise the recipe's own slot
    // items are taken by id.
    if (inputCount > 0) {
      i = 0;
      while (i < inputCount) {
        ItemStack item = inputStacks[i];
        byte amount = inputAmounts[i];
        inventory.removeCount(item, amount);
        EventLog.instance.logSnapshotSync(23, item,
            -amount, 0, name, recipeName, false);
        i++;
      }
    }
    else {
      i = 0;
      while (i < sizes[recipe]) {
        ItemType item = getItem(recipe, i);
        byte amount = amounts[recipe][i];
        ItemStack taken = inventory.takeItem(item.itemId, amount);
        EventLog.instance.logSnapshotSync(23, taken,
            -amount, 0, name, recipeName, false);
        i++;
      }
    }
    if (output >= 0) {
      ItemType reward = getRewardItem(recipe, output);
      int total = GeneralUtil.rightSomeOf(
          minAmounts[recipe][output],
          (maxAmounts[recipe][output] + 1));
      // The reward amount is added in as many pieces as the bag accepts, each logged.
      for (i = total; i > 0;) {
        int give = inventory.countAddable(reward, i);
        ItemStack slot = inventory.addOrCreate(reward, give);
        EventLog.instance.logSnapshotSync(23, slot, give,
            0, name, recipeName, false);
        i -= give;
      }
      lastItem = reward;
      lastAmount = total;
      GameEngine.instance.stopSound(GeneralUtil
          .replacePairs(StringTable
              .lookup(248), new String[] {
              "$ItemName", reward.name, "$Num",
              new StringBuilder().append(total).toString() }));
    }
    else {
      lastItem = null;
      GameEngine.instance.stopSound(StringTable.lookup(249));
    }
    // Closes the group of log entries for this craft.
    EventLog.instance.nextHandle();
    return output >= 0;
  }

  /**
   * Subtracts each weight from a draw below the total until it goes negative; with weights 60 and
   * 40 and a failure weight of 20 the total is 120, so a draw of 70 lands on reward 1 and a draw
   * of 110 returns -1.
   */
  protected int pickOutput(int recipe) {
    int pick = GeneralUtil.randomBelow(totals[recipe]);
    int i = 0;
    while (i < slotCounts[recipe]) {
      pick -= weights[recipe][i];
      if (pick < 0)
        return i;
      i++;
    }
    return -1;
  }

  public ItemType getRewardItem(int recipe, int slot) {
    return pool.getItemById(rewardIds[recipe][slot]);
  }
}
