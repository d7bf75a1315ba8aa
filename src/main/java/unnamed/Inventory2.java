/*
 * Keeps the player's money, one item box, two equipment slot sets and a list of CoreSeisanSystem
 * entries, and reads and writes each of them as end-marked binary blocks. Money changes go through
 * changeMoney or spendMoney, which clamp to 0..maxMoney and bump changeCount; writeChanges and
 * isSaved compare that counter with savedChangeCount. Item gains and losses act on the single
 * ItemBag box, mostly in chunks sized by the bag, and each chunk or money change is queued on
 * PlayerUpdateCommandBuffer when GameEngine.soundOn is set, or recorded with EventLog.logSnapshot
 * otherwise. The many ItemBag and Inventory fields are aliases of box, equipment and accessories,
 * so a change through one name shows through all of them. New item uids come from the shared
 * instance's prefix and counter.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Vector;

public class Inventory2 {
   
   public static final byte[][][] tileCache = new byte[3][][];
   
   /**
    * The shared object whose uidPrefix and uidCounter nextUid reads and advances, whichever object
    * nextUid is called on.
    */
   public static Inventory2 instance;
   
   /**
    * High 32 bits of each new uid; readHeader sets it together with uidCounter and writeHeader
    * writes both back.
    */
   public  int          uidPrefix;
   /**
    * Low 32 bits of the next uid; nextUid returns it and then increments it on instance.
    */
   public  int          uidCounter;
   public  int          extraCounter;
   /**
    * Bumped by changeMoney and spendMoney; being a short it wraps after 32767, which matters
    * little since it is only tested for inequality and written with writeShort.
    */
   public  short        changeCount;
   /**
    * The changeCount value treated as saved; readMoneyState resets both counters to 0.
    */
   public  short        savedChangeCount;
   /**
    * Bumped by clear, addEntry and removeEntry when the entry list changes; readEntries does not
    * bump it.
    */
   public  short        listVersion;
   /** The int the server returns after a storage removal (StorageRecord.readRemove). */
   public  int          savedState;
   /** Item id whose part data is requested ahead of all others (EquipPanel sets it; chunk 1029 clears it). */
   public  int          pendingItemId;
   /**
    * First byte of the entries block: readEntries sets it, writeEntries writes it, clear zeroes
    * it.
    */
   public  int          mode;
   /** Sent with a battle start after the money (PlayerUpdateCommandBuffer.addBattleStartCommand). */
   public  int          turn;
   public  int          money;
   /**
    * Upper bound of the clamp in changeMoney and spendMoney.
    */
   final   int          maxMoney = 999999999;
   /**
    * Holds CoreSeisanSystem objects only, since findEntry, findSeisan and writeEntries cast each
    * element.
    */
   public  Vector       entries = new Vector();
   /**
    * Field initializers run in order, so box already exists when the alias lines below copy it.
    */
   public  ItemBag      box = new ItemBag(true);
   public  Inventory    equipment;
   public  Inventory    accessories;
   // The names the callers use for the box and for the two slot sets.
   public  ItemBag      bag = this.box, items = this.box, itemBag = this.box, storage = this.box, equipCache = this.box;
   // The shop, core and stock screens read the same box under these names.
   public  ItemBag      rules = this.box, stock = this.box, priceTable = this.box, coreBag = this.box;
   /**
    * Aliases of equipment, assigned in the constructor once equipment exists; null before that.
    */
   public  Inventory    primarySet, mainSlots, equipped, equipSlots, equipItems, inventory, ownedSlots;
   /**
    * Aliases of accessories, assigned in the constructor.
    */
   public  Inventory    secondarySet, subSlots, stored, spareItems, equipBox, battleSet, tempEquipment;
   /**
    * Same Vector as entries, so readEntries, clear and addEntry show through this name too.
    */
   public  Vector       coreSystems = this.entries;
   // Sum of the tier bonuses added at each job change (BattleHelper.switchMode).
   public  int          tally;
   // The money holder callers reach through "wallet" is this object.
   public  final Inventory2 wallet = this;
   
   /**
    * Builds the two slot sets and points every slot-set alias at them; the box and its aliases are
    * already set by the field initializers.
    */
   public Inventory2() {
      // Caption from string table entry 99; setCaption can replace it later.
      this.box.label = StringTable.lookup(99);
      this.equipment = new Inventory();
      this.accessories = new Inventory();
      this.primarySet = this.mainSlots = this.equipped = this.equipSlots = this.equipItems = this.inventory = this.ownedSlots = this.equipment;
      this.secondarySet = this.subSlots = this.stored = this.spareItems = this.equipBox = this.battleSet = this.tempEquipment = this.accessories;
   }
   
   /**
    * Re-points each occupied slot at the bag stack with the same uid, so the slots hold the bag's
    * current objects. Empty slots stay null, and the whole array is swapped in with one replaceAll
    * call instead of slot by slot.
    */
   static void syncSlots(Inventory inventory, ItemBag itemBag) {
      ItemStack[] items = new ItemStack[inventory.slots.length];
      
      for(int i = 0; i < inventory.slots.length; ++i) {
         ItemStack item = inventory.slots[i];
         if(item != null) {
            items[i] = itemBag.getByUid(item.uid);
         }
      }
      
      inventory.replaceAll(items);
   }
   
   // The shared instance's prefix fills the high 32 bits, its counter the low 32 bits.
   public long nextUid() {
      // Example: prefix 5 and counter 7 give (5 << 32) + 7 = 21474836487; the cast to long before
      // the shift keeps the prefix from being lost in 32-bit arithmetic.
      long result = ((long)instance.uidPrefix << 32) + (long)instance.uidCounter;
      // Advanced after the value is built, so the returned uid uses the counter's old value.
      instance.uidCounter++;
      return result;
   }
   
   /**
    * newItemInstance leaves uid at 0, so the stack only gets a real uid here.
    */
   public ItemStack createItem(ItemType item) {
      ItemStack itemStack = this.newItemInstance(item);
      itemStack.uid = this.nextUid();
      return itemStack;
   }
   
   /**
    * Zeroing first makes changeMoney land on the clamped target: setMoney(-5) leaves 0, and
    * changeCount rises by one.
    */
   public void setMoney(int value) {
      this.money = 0;
      this.changeMoney(value);
   }
   
   /**
    * The clamp in changeMoney applies to the balance, but the unclamped amount is what gets
    * reported with sourceId.
    */
   public void addMoney(int amount, int sourceId) {
      this.changeMoney(amount);
      if(GameEngine.soundOn) {
         PlayerUpdateCommandBuffer.instance.addSpawnCommand(sourceId, amount, 0, null, 0, false);
      } else {
         EventLog.instance.logSnapshot(16, null, 0, amount, "" + sourceId, "");
      }
      
   }
   
   /**
    * Takes numItem units out of the box and adds price to money, then reports the stack, count and
    * new balance, or logs the count as negative. removeItem throws before changeMoney if the stack
    * sits in a slot set, so money is untouched then.
    */
   public void buyItem(int price, ItemStack item, int numItem) {
         GameEngine.instance.stopSound(GeneralUtil.replacePairs(StringTable.lookup(105), new String[]{"$itemName", item.item.name, "$allNum", "" + numItem, "$allPrice", "" + price}));
         this.removeItem(item, numItem);
         this.changeMoney(price);
         if(GameEngine.soundOn) {
            PlayerUpdateCommandBuffer.instance.addUnitAttrCommand(item, numItem, this.getMoney());
         } else {
            EventLog.instance.logSnapshot(3, item, -numItem, price, "", "");
         }
         
      }
   
   /**
    * Adds count units of item in chunks the bag accepts and charges each chunk its share of price;
    * it throws before changing anything when money is below price.
    */
   public void buyStack(int price, ItemType item, int count) {
      if(this.getMoney() < price) {
         throw new RuntimeException("money tarinai");
      } else {
         GameEngine.instance.stopSound(GeneralUtil.replacePairs(StringTable.lookup(102), new String[]{"$itemName", item.name, "$allNum", "" + count}));
         ItemStack[] items = ItemStack.EMPTY;
         int[] counts = GeneralUtil.emptyInts;
         
         int chunk;
         for(int allNum = count; allNum > 0; allNum -= chunk) {
            chunk = this.box.countAddable(item, allNum);
            // Integer share of the total: price 100 for count 3 split into chunks of 2 and 1
            // charges 66 and 33, so the shares can sum to less than price.
            int allPrice = price * chunk / count;
            ItemStack itemStack = this.box.addOrCreate(item, chunk);
            this.spendMoney(allPrice);
            if(GameEngine.soundOn) {
               // Chunk sizes and stacks are collected so one group command after the loop covers
               // the whole purchase.
               counts = GeneralUtil.appendInt(counts, chunk);
               items = (ItemStack[])GeneralUtil.appendObject(new ItemStack[items.length + 1], items, itemStack);
            } else {
               EventLog.instance.logSnapshot(2, itemStack, chunk, -allPrice, "", "");
            }
         }
         
         if(GameEngine.soundOn) {
            // Sent once, with the balance left after every chunk was charged.
            PlayerUpdateCommandBuffer.instance.addGroupCommand(item, counts.length, counts, items, this.money);
         }
         
      }
   }

   public void removeItem(ItemStack item, int numItem) {
      if(this.equipment.contains(item) || this.accessories.contains(item)) {
         // The message is string table entry 100.
         throw new RuntimeException(StringTable.lookup(100));
      }

      this.box.removeCount(item, numItem);
   }
   
   /**
    * Reads the mode byte, an entry count byte, then per entry an id byte, a core count byte and
    * that many unsigned shorts, each entry and the whole block closed by an end marker. The list
    * is emptied first, so a failed read leaves only the entries read before the failure.
    */
   public void readEntries(DataInput input) {
      try {
         FileSystem instance = FileSystem.getInstance();
         this.entries.removeAllElements();
         this.mode = input.readUnsignedByte();
         int num = input.readUnsignedByte();
         
         for(int i = 0; i < num; ++i) {
            int id = input.readUnsignedByte();
            CoreSeisanSystem coreSeisanSystem = new CoreSeisanSystem(instance, id);
            int allocated = input.readUnsignedByte();
            
            for(int j = 0; j < allocated; ++j) {
               // core ids are stored as offsets from 110000
               int coreOffset = input.readUnsignedShort();
               // A zero offset is skipped; any other offset o marks the node for core id o +
               // 110000, so 25 gives 110025.
               if(coreOffset != 0) {
                  coreSeisanSystem.acquire(coreSeisanSystem.indexOfCoreId(coreOffset + 110000));
               }
            }
            
            ProtocolIo.expectEndMarker(input);
            this.entries.addElement(coreSeisanSystem);
         }
         
         ProtocolIo.expectEndMarker(input);
      } catch (Throwable thrown) {
         // Any failure, including the checked IOException from DataInput, leaves unchanged through
         // rethrow.
         throw rethrow(thrown);
      }
   }
   
   /**
    * Reads into this object's prefix and counter, in the same order writeHeader writes them.
    */
   public void readHeader(DataInputStream stream) {
      try {
         this.uidPrefix = stream.readInt();
         this.uidCounter = stream.readInt();
         ProtocolIo.expectEndMarker((DataInput) stream);
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }
   
   public void writeHeader(DataOutput stream) throws IOException {
      stream.writeInt(this.uidPrefix);
      stream.writeInt(this.uidCounter);
      ProtocolIo.writeEndMarker(stream);
   }
   
   /**
    * Compares every stack's uid with every stack in the box, so the cost grows with the square of
    * the bag size.
    */
   public void checkDuplicateUids(String context) {
      int numDuplicated = 0;
      ItemBag itemBag = this.box;
      
      for(int i = 0; i < itemBag.size(); ++i) {
         ItemStack itemStack = itemBag.getItem(i);
         int count = 0;
         
         for(int j = 0; j < itemBag.size(); ++j) {
            ItemStack item2 = itemBag.getItem(j);
            if(item2.uid == itemStack.uid) {
               ++count;
            }
         }
         
         // A stack always matches itself, so count is at least 1; two stacks sharing a uid add 2
         // to numDuplicated.
         if(count != 1) {
            ++numDuplicated;
         }
      }

      if(numDuplicated > 0) {
         // Only the context string goes to the event log; the count is shown only in developer
         // mode.
         EventLog.instance.logText(context);
         if(DebugFlags.developerMode) {
            GameLog.logMessage("重複したUIDのアイテムが" + numDuplicated + "つあります");
         }
      }
   }
   
   /**
    * The same test removeItem uses to refuse removal.
    */
   public boolean isEquipped(ItemStack item) {
      return this.equipment.contains(item) || this.accessories.contains(item);
   }
   
   /**
    * Adds count units of type to the box and returns the stacks that received them. With soundOn
    * set the bag adds them in one addItems call and base is not applied; otherwise each chunk is
    * added and logged, and base is set on equipment stacks only when it is 0 or more, so -1 leaves
    * base unchanged.
    */
   public ItemStack[] takeItems(ItemType type, int count, int base) {
      GameEngine.instance.stopSound(GeneralUtil.replaceFirst(StringTable.lookup(101), "$itemName", type.name));
      ItemStack[] result;
      if(GameEngine.soundOn) {
         result = this.box.addItems(type, count);
         PlayerUpdateCommandBuffer.instance.addUnitListCommand(type, count, result);
      } else {
         result = ItemStack.EMPTY;
         
            while(count > 0) {
               int chunk = this.box.countAddable(type, count);
               ItemStack stack = this.box.addOrCreate(type, chunk);
               EventLog.instance.logSnapshot(15, stack, chunk, 0, "", "");
               count -= chunk;
               if(stack.isEquipment() && base >= 0) {
                  stack.base = base;
               }
               
               result = (ItemStack[])GeneralUtil.appendObject(new ItemStack[result.length + 1], result, stack);
            }
      }
      
      return result;
   }
   
   public int getMoney() {
      return this.money;
   }
   
   /**
    * For equipment types the bonus starts at the type's extraA; the uid stays 0 until createItem
    * assigns one.
    */
   public ItemStack newItemInstance(ItemType item) {
         ItemStack ret = new ItemStack(0L);
         ret.item = item;
         ret.gridY = 1;
         ret.gridX = 0;
         ret.selected = true;
         if(item instanceof EquipInfo) {
            ret.bonus = ((EquipInfo)item).extraA;
         }
         
         return ret;
      }
   
   public void discardItem(ItemStack item, int num) {
      // Runs first, so an equipped stack throws before any message or log entry.
      this.removeItem(item, num);
      
      GameEngine.instance.stopSound(GeneralUtil.replaceFirst(StringTable.lookup(104), "$itemName", item.item.name));
      if(GameEngine.soundOn) {
         PlayerUpdateCommandBuffer.instance.addUnitSelectCommand(item, num);
      } else {
         EventLog.instance.logSnapshot(0, item, -num, 0, "", "");
      }
   }
   
   /**
    * Reads eight equipment uids into slots 0, 1, 3, 5, 6, 7, 8, 4 and six accessory uids into
    * slots 0, 1, 3, 5, 6, 4, in that order, then one end marker. Each uid is looked up in the box,
    * so the box must be loaded first; only accessories is cleared before filling, equipment is
    * not.
    */
   public void readEquipment(DataInput stream) {
      try {
         this.equipment.put(this.box.findByUid(stream.readLong()), 0);
         this.equipment.put(this.box.findByUid(stream.readLong()), 1);
         this.equipment.put(this.box.findByUid(stream.readLong()), 3);
         this.equipment.put(this.box.findByUid(stream.readLong()), 5);
         this.equipment.put(this.box.findByUid(stream.readLong()), 6);
         this.equipment.put(this.box.findByUid(stream.readLong()), 7);
         this.equipment.put(this.box.findByUid(stream.readLong()), 8);
         this.equipment.put(this.box.findByUid(stream.readLong()), 4);
         this.accessories.clear();
         this.accessories.put(this.box.findByUid(stream.readLong()), 0);
         this.accessories.put(this.box.findByUid(stream.readLong()), 1);
         this.accessories.put(this.box.findByUid(stream.readLong()), 3);
         this.accessories.put(this.box.findByUid(stream.readLong()), 5);
         this.accessories.put(this.box.findByUid(stream.readLong()), 6);
         this.accessories.put(this.box.findByUid(stream.readLong()), 4);
         ProtocolIo.expectEndMarker(stream);
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }
   
   /**
    * Sets money straight from the stream with no clamp and no changeCount bump, then zeroes both
    * counters so writeChanges and isSaved see no pending money change.
    */
   public void readMoneyState(DataInputStream stream) {
      try {
         this.money = stream.readInt();
         ProtocolIo.expectEndMarker((DataInput) stream);
         this.savedChangeCount = 0;
         this.changeCount = 0;
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }
   
   /**
    * Written by writeChanges after the change count; readMoneyState reads the same int and marker.
    */
   public void writeMoney(DataOutput stream) throws IOException {
      stream.writeInt(this.getMoney());
      ProtocolIo.writeEndMarker(stream);
   }
   
   /**
    * Adds count units of type to the box in chunks sized by countAddable, reporting each chunk
    * with sourceId; addItem calls it with source 0.
    */
   public void removeStack(ItemType type, int count, int sourceId) {
      GameEngine.instance.stopSound(GeneralUtil.replaceFirst(StringTable.lookup(103), "$itemName", type.name));
      
      ItemStack item;
      int chunk;
      for (; count > 0; count -= chunk) {
         chunk = this.box.countAddable(type, count);
         item = this.box.addOrCreate(type, chunk);
         if(GameEngine.soundOn) {
            PlayerUpdateCommandBuffer.instance.addSpawnCommand(sourceId, 0, 0, item, chunk, false);
         } else {
            EventLog.instance.logSnapshot(16, item, chunk, 0, "" + sourceId, "");
         }
      }
      
   }
   
   /**
    * Adds a signed amount and clamps: money 999999990 plus 20 gives 999999999, money 10 minus 30
    * gives 0. changeCount rises even when the clamp leaves money unchanged.
    */
   public void changeMoney(int amount) {
      this.money = GeneralUtil.clampInt(this.money + amount, 0, this.maxMoney);
      ++this.changeCount;
   }
   
   /**
    * Like addMoney but with the true flag and log code 20; throughout this class the spawn flag
    * false pairs with log code 16 and true with 20.
    */
   public void gainMoneyLogged(int amount, int sourceId) {
      this.changeMoney(amount);
      if(GameEngine.soundOn) {
         PlayerUpdateCommandBuffer.instance.addSpawnCommand(sourceId, amount, 0, null, 0, true);
      } else {
         EventLog.instance.logSnapshot(20, null, 0, amount, "" + sourceId, "");
      }
   }
   
   /**
    * Unlike the other removals this only logs and never queues a command; the log code depends on
    * BuildInfo.isTrialMode().
    */
   public void consumeItem(ItemStack item, int num) {
      this.removeItem(item, num);
      if(BuildInfo.isTrialMode()) {
         EventLog.instance.logSnapshot(5, item, -num, 0, "", "");
      } else {
         EventLog.instance.logSnapshot(4, item, -num, 0, "", "");
      }
   }
   
   /**
    * The same chunked add as removeStack, reported with the true flag and log code 20.
    */
   public void removeStackAndLog(ItemType type, int count, int sourceId) {
      GameEngine.instance.stopSound(GeneralUtil.replaceFirst(StringTable.lookup(103), "$itemName", type.name));
      
      ItemStack item;
      int chunk;
      for (; count > 0; count -= chunk) {
         chunk = this.box.countAddable(type, count);
         item = this.box.addOrCreate(type, chunk);
         if(GameEngine.soundOn) {
            PlayerUpdateCommandBuffer.instance.addSpawnCommand(sourceId, 0, 0, item, chunk, true);
         } else {
            EventLog.instance.logSnapshot(20, item, chunk, 0, "" + sourceId, "");
         }
      }
      
   }
   
   // Adds count units of an item by id, as giveItem does; the item type comes from a stack of
   // that id the bag holds, the only item data the bag has.
   public void addItem(int itemId, int count) {
      // Only the first stack with a matching id is used, and nothing happens when no stack in the
      // box has that id.
      for (int i = 0; i < this.box.size(); i++) {
         ItemStack stack = this.box.get(i);
         if (stack.item.itemId == itemId) {
            this.removeStack(stack.item, count, 0);
            return;
         }
      }
   }
   
   /**
    * Sums BattleHelper.getTierBonus over every value in SystemData.offsets plus one extra pass for
    * PlayerActor.accuracy; the loop runs offsets.length + 1 times, so offsets 4 and 9 with
    * accuracy 3 add the bonuses for 4, 9 and 3.
    */
   public int getTotalValue() {
      SystemData systemData = SystemData.instance;
      int value = 0;

      for (int i = 0; i <= systemData.offsets.length; i++) {
         int v = i;
         if (i < systemData.offsets.length) {
            v = systemData.offsets[i];
         }
         else {
            v = PlayerActor.instance.accuracy;
         }
         value += BattleHelper.getTierBonus(v);
      }
      return value;
   }
   
   /**
    * Subtracts and clamps like changeMoney, so money 50 minus 80 gives 0; the parameter shadows
    * the field, hence this.money.
    */
   public void spendMoney(int money) {
      this.money = GeneralUtil.clampInt(this.money - money, 0, this.maxMoney);
      ++this.changeCount;
   }
   
   /**
    * The flag says whether changeCount differs from savedChangeCount; the count and money block
    * follow only then, and the closing marker is written either way. savedChangeCount is not
    * updated here.
    */
   public void writeChanges(DataOutput stream) throws IOException {
      boolean needWrite = this.changeCount != this.savedChangeCount;
      stream.writeBoolean(needWrite);
      if(needWrite) {
         stream.writeShort(this.changeCount);
         this.writeMoney(stream);
      }

      ProtocolIo.writeEndMarker(stream);
   }
   
   public int getEntryCount() {
      return this.entries.size();
   }
   
   /**
    * Passes the difference to reduceMoney, so the target is reached through changeMoney's clamp
    * and reported: money 300 and target 120 passes -180.
    */
   public void setMoneyTo(int money) {
      this.reduceMoney(money - this.money);
   }
   
   /**
    * Charges through spendMoney and reports the amount negated, with the false flag and log code
    * 16.
    */
   public void spendMoneyLogged(int money, int sourceId) {
         this.spendMoney(money);
         if(GameEngine.soundOn) {
            PlayerUpdateCommandBuffer.instance.addSpawnCommand(sourceId, -money, 0, null, 0, false);
         } else {
            EventLog.instance.logSnapshot(16, null, 0, -money, "" + sourceId, "");
         }
   }
   
   /**
    * As spendMoneyLogged but with the true flag and log code 20.
    */
   public void spendMoneyAndLog(int money, int sourceId) {
   
      this.spendMoney(money);
      if(GameEngine.soundOn) {
         PlayerUpdateCommandBuffer.instance.addSpawnCommand(sourceId, -money, 0, null, 0, true);
      } else {
         EventLog.instance.logSnapshot(20, null, 0, -money, "" + sourceId, "");
      }
   
   }
   
   /**
    * Per entry writes its id and only the acquired nodes with no acquired children, as offsets
    * from 110000 in shorts, so core id 110025 is written as 25. The leaf test runs twice, once to
    * count and once to write, so the count byte matches the shorts that follow; writeByte keeps
    * only the low 8 bits of each count.
    */
   public void writeEntries(DataOutput stream) throws IOException {
      stream.writeByte(this.mode);
      stream.writeByte(this.entries.size());
      
      for(int i = 0; i < this.entries.size(); ++i) {
            CoreSeisanSystem e = (CoreSeisanSystem)this.entries.elementAt(i);
            stream.writeByte(e.id);
            int leafCount = 0;

            for(int k = 0; k < e.nodeCount; ++k) {
               if(e.acquired[k] && e.countAcquiredChildren(k) == 0) {
                  ++leafCount;
               }
            }

            stream.writeByte(leafCount);

            for(int k = 0; k < e.nodeCount; ++k) {
               if(e.acquired[k] && e.countAcquiredChildren(k) == 0) {
                  stream.writeShort(e.coreIds[k] - 110000);
               }
            }

            ProtocolIo.writeEndMarker(stream);
      }

      ProtocolIo.writeEndMarker(stream);
   }
   
   /**
    * listVersion rises so code comparing it sees the emptied list.
    */
   public void clear() {
      this.mode = 0;
      this.entries.removeAllElements();
      ++this.listVersion;
   }
   
   /**
    * Adds a signed amount through changeMoney, so a negative amount lowers money, then reports it
    * as a turn command or log code 15.
    */
   public void reduceMoney(int amount) {
      this.changeMoney(amount);
      if(GameEngine.soundOn) {
         PlayerUpdateCommandBuffer.instance.addTurnCommand(amount);
      } else {
         EventLog.instance.logSnapshot(15, null, 0, amount, "", "");
      }
      
   }
   
   /**
    * Takes count units of itemId out of the box in chunks sized by peekCount, each reported with a
    * negative count and source 0; each pass subtracts the chunk taken until count reaches 0.
    */
   public void discardStack(int itemId, int count) {
      while(count > 0) {
         int chunk = this.box.peekCount(itemId, count);
         ItemStack item = this.box.takeItem(itemId, chunk);
         if(GameEngine.soundOn) {
            PlayerUpdateCommandBuffer.instance.addSpawnCommand(0, 0, 0, item, -chunk, false);
         } else {
            EventLog.instance.logSnapshot(16, item, -chunk, 0, "" + 0, "");
         }
         
         count -= chunk;
      }
   }
   
   /**
    * Takes count units of type out of the box the same way as discardStack, reporting sourceId
    * with the true flag and log code 20.
    */
   public void addStack(ItemType type, int count, int sourceId) {
      while(count > 0) {
         int chunk = this.box.peekCount(type.itemId, count);
         ItemStack item = this.box.takeItem(type.itemId, chunk);
         if(GameEngine.soundOn) {
            PlayerUpdateCommandBuffer.instance.addSpawnCommand(sourceId, 0, 0, item, -chunk, true);
         } else {
            EventLog.instance.logSnapshot(20, item, -chunk, 0, "" + sourceId, "");
         }
         
         count -= chunk;
      }
      
   }
   
   /**
    * The same removal loop as addStack, reported with the false flag and log code 16.
    */
   public void dropStack(ItemType item, int num, int sourceId) {
      while(num > 0) {
         int chunk = this.box.peekCount(item.itemId, num);
         ItemStack itemStack = this.box.takeItem(item.itemId, chunk);
         if(GameEngine.soundOn) {
            PlayerUpdateCommandBuffer.instance.addSpawnCommand(sourceId, 0, 0, itemStack, -chunk, false);
         } else {
            EventLog.instance.logSnapshot(16, itemStack, -chunk, 0, "" + sourceId, "");
         }
         
         num -= chunk;
      }
   
   }
   
   /**
    * Bumps equipment.modCount, then writes a true flag, that count as a short, the fourteen slot
    * uids in the order readEquipment reads them with 0 for an empty slot, the player's appearance
    * and two end markers.
    */
   public void writeEquipment(DataOutput stream) throws IOException {
         ++this.equipment.modCount;
         if(this.equipment.modCount != this.equipment.sizeHint) {
            ;
         }

         stream.writeBoolean(true);
         stream.writeShort(this.equipment.modCount);
         stream.writeLong(this.equipment.get(0) != null ? this.equipment.get(0).uid : 0L);
         stream.writeLong(this.equipment.get(1) != null ? this.equipment.get(1).uid : 0L);
         stream.writeLong(this.equipment.get(3) != null ? this.equipment.get(3).uid : 0L);
         stream.writeLong(this.equipment.get(5) != null ? this.equipment.get(5).uid : 0L);
         stream.writeLong(this.equipment.get(6) != null ? this.equipment.get(6).uid : 0L);
         stream.writeLong(this.equipment.get(7) != null ? this.equipment.get(7).uid : 0L);
         stream.writeLong(this.equipment.get(8) != null ? this.equipment.get(8).uid : 0L);
         stream.writeLong(this.equipment.get(4) != null ? this.equipment.get(4).uid : 0L);
         stream.writeLong(this.accessories.get(0) != null ? this.accessories.get(0).uid : 0L);
         stream.writeLong(this.accessories.get(1) != null ? this.accessories.get(1).uid : 0L);
         stream.writeLong(this.accessories.get(3) != null ? this.accessories.get(3).uid : 0L);
         stream.writeLong(this.accessories.get(5) != null ? this.accessories.get(5).uid : 0L);
         stream.writeLong(this.accessories.get(6) != null ? this.accessories.get(6).uid : 0L);
         stream.writeLong(this.accessories.get(4) != null ? this.accessories.get(4).uid : 0L);
         AvatarLoader.writeAppearance(stream, PlayerActor.instance);
         ProtocolIo.writeEndMarker(stream);
         ProtocolIo.writeEndMarker(stream);
   }
   
   /**
    * Appends without checking for an existing id; findEntry and findSeisan return the first match,
    * so a later entry with a duplicate id stays hidden.
    */
   public CoreSeisanSystem addEntry(int systemType) {
      FileSystem instance = FileSystem.getInstance();
      CoreSeisanSystem sys = new CoreSeisanSystem(instance, systemType);
      this.entries.addElement(sys);
      ++this.listVersion;
      return sys;
   }
   
   /**
    * Call after the box is rebuilt so both slot sets point at its new stack objects.
    */
   public void refreshEquipment() {
      syncSlots(this.equipment, this.box);
      syncSlots(this.accessories, this.box);
   }
   
   public void removeEntry(int id) {
      // findEntry throws on an unknown id, so nothing is removed and listVersion is unchanged in
      // that case.
      CoreSeisanSystem entry = this.findEntry(id);
      this.entries.removeElement(entry);
      ++this.listVersion;
   }
   
   /**
    * With soundOn set, saved means the command buffer is empty; otherwise it means no money change
    * since the last save point and an unchanged box signature.
    */
   public boolean isSaved() {
            boolean isSaved = true;
      
            if(GameEngine.soundOn) {
               if(PlayerUpdateCommandBuffer.instance.getCommandCount() != 0) {
                  isSaved = false;
               }
            } else if(this.changeCount != this.savedChangeCount || this.box.getSignature() != this.box.getSavedSignature()) {
               isSaved = false;
            }
      
            return isSaved;
   }
   
   public CoreSeisanSystem findEntry(int id) {
      for(int i = 0; i < this.entries.size(); ++i) {
         CoreSeisanSystem entry = (CoreSeisanSystem)this.entries.elementAt(i);
         if(entry.id == id) {
            return entry;
         }
      }

      // A RuntimeException with no message when no entry has the id; findSeisan is the variant for
      // lookups that may miss.
      throw new RuntimeException();
   }
   
   // Like findEntry, but an unknown id gives null.
   public CoreSeisanSystem findSeisan(int id) {
      for(int i = 0; i < this.entries.size(); ++i) {
         CoreSeisanSystem entry = (CoreSeisanSystem)this.entries.elementAt(i);
         if(entry.id == id) {
            return entry;
         }
      }

      return null;
   }
   
   // Empties both slot sets.
   public void clearEquipment() {
      this.equipment.clear();
      this.accessories.clear();
   }
   
   // The caption shown over the box.
   public void setCaption(String caption) {
      this.box.label = caption;
   }
   
   public void resetBox() {
      this.box.normalize();
   }
   
   // Rethrows checked exceptions without declaring them.
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The cast to the erased T is unchecked, so the original throwable leaves untouched; the
      // RuntimeException return type only lets callers write throw rethrow(...) so the compiler
      // sees the block end.
      throw (T) thrown;
   }
   
}
