/*
 * Holds a bounded list of item stacks and keeps it in step with a server. Adding, taking and
 * merging methods change stack counts and bump two kinds of version: the bag's version when the
 * list itself changes, and each stack's gridY when a stack changes. Removed stacks wait in
 * deletedItems until readDeleted sees them confirmed. writeItems sends the list plus every stack
 * whose gridY differs from gridX, and readDeleted copies acknowledged versions into gridX, so a
 * stack counts as changed from its edit until its acknowledgement. readItems and readFrom replace
 * the whole list from a stream.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Vector;

public class ItemBag
{
  /**
   * Read once at class load; when true, sortItems and mergeStacks check that counts survive the
   * operation and throw Error if they change.
   */
  static final boolean debugChecks = DebugFlags.developerMode;
  /**
   * Version last confirmed by the server; set by readItems, readDeleted and reset, and used by
   * getSavedSignature.
   */
  public short savedVersion;
  /**
   * Bumped, wrapping as a short, when a stack enters or leaves items or when sortItems changes
   * their order; a count change inside one stack bumps only that stack's gridY.
   */
  public short version;
  /**
   * Maximum number of stacks; freeSlots is measured against it, while each stack holds up to
   * maxStack units of its kind.
   */
  public int capacity = 50;
  /**
   * Stacks removed but not yet confirmed; writeDeleted sends their uids and readDeleted drops the
   * confirmed ones. Sized from capacity, which is initialised first.
   */
  public Vector deletedItems = new Vector(capacity);
  public String label = StringTable.lookup(106);
  /**
   * Chooses between Inventory2.createItem and newItemInstance whenever a new stack is made, and
   * switches on the EventLog entries in mergeStacks.
   */
  boolean useRandomFactory = true;
  public Vector items;
  
  public ItemBag(boolean inUseRandomFactory)
  {
    // Starts with an empty list sized for the default capacity of 50.
    this(inUseRandomFactory, new Vector(50));
  }
  
  /**
   * Linear search by uid shared by findByUid and readDeleted; returns the first match or null, so
   * duplicate uids resolve to the earliest stack.
   */
  private static ItemStack findInList(Vector items, long uid)
  {
    for (int i = 0; i < items.size(); i++)
    {
      ItemStack item = (ItemStack)items.elementAt(i);
      if (item.uid == uid) {
        return item;
      }
    }
    return null;
  }
  
  /**
   * Stable insertion sort by ItemStack.compareTo: each stack goes before the first placed stack it
   * compares less than, so equal stacks keep their order. movesMade counts stacks placed ahead of
   * an earlier one; for [B, A] with A < B, A goes to index 0, movesMade becomes 1 and version is
   * bumped, while an already sorted list leaves version alone.
   */
  private void sortItems()
  {
    int initialCount = debugChecks ? totalCount() : 0;
    Vector ordered = new Vector(items.size());
    int movesMade = 0;
    for (int i = 0; i < items.size(); i++)
    {
      ItemStack item = (ItemStack)items.elementAt(i);
      int insertAt = ordered.size();
      for (int j = 0; j < ordered.size(); j++) {
        if (item.compareTo((ItemStack)ordered.elementAt(j)) < 0)
        {
          insertAt = j;
          movesMade++;
          break;
        }
      }
      ordered.insertElementAt(item, insertAt);
    }
    // Copies back into the same Vector instead of replacing it, since the constructor may have
    // been handed a vector that others also hold.
    for (int i = 0; i < items.size(); i++) {
      items.setElementAt(ordered.elementAt(i), i);
    }
    if (movesMade > 0) {
      version = ((short)(version + 1));
    }
    if ((debugChecks) && (totalCount() != initialCount))
    {
      GameLog.logMessage(StringTable.lookup(108));
      throw new Error(StringTable.lookup(108));
    }
  }
  
  /**
   * Keeps the given vector itself as items, so changes made through the bag show up for its other
   * holders.
   */
  public ItemBag(boolean inUseRandomFactory, Vector items)
  {
    useRandomFactory = inUseRandomFactory;
    this.items = items;
  }
  
  public int countOf(ItemType itemKind)
  {
    return countType(itemKind.itemId);
  }
  
  public final ItemStack get(int index)
  {
    return getItem(index);
  }
  
  public final ItemStack getItem(int index)
  {
    return (ItemStack)items.elementAt(index);
  }
  
  /**
   * Takes amount units from the first stack of typeId holding at least that many, via removeCount;
   * a stack emptied this way has already left items and sits in deletedItems when returned. Throws
   * RuntimeException for amount <= 0 and Error when no single stack is big enough, even if several
   * together would be.
   */
  public ItemStack takeItem(int typeId, int amount)
  {
    if (amount <= 0) {
      throw new RuntimeException();
    }
    for (int i = 0; i < items.size(); i++)
    {
      ItemStack candidate = (ItemStack)items.elementAt(i);
      if ((candidate.item.itemId == typeId) && (candidate.getCount() >= amount))
      {
        removeCount(candidate, amount);
        return candidate;
      }
    }
    throw new Error("bag_rem_err");
  }
  
  /**
   * Like findByUid, but throws RuntimeException naming the uid when nothing matches.
   */
  public ItemStack getByUid(long uid)
  {
    ItemStack result = findByUid(uid);
    if (result == null) {
      throw new RuntimeException(uid + " nosuch uid");
    }
    return result;
  }
  
  /**
   * Drops both live and pending-deleted stacks; the version bump marks the list as changed for the
   * next writeItems.
   */
  public void clear()
  {
    items.removeAllElements();
    clearDeleted();
    version = ((short)(version + 1));
  }
  
  /**
   * Applies the same layer data to every equipment stack of that type, not just the first.
   */
  public void setDataForType(int alphaItemId, byte[][][] data)
  {
    for (int i = 0; i < size(); i++)
    {
      ItemStack it = getItem(i);
      if ((it.item.itemId == alphaItemId) && (it.isEquipment())) {
        it.setLayers(data);
      }
    }
  }
  
  /**
   * Skips a leading long and reads the list without a version, which sets version and savedVersion
   * to 0; an IOException is rethrown unchecked through sneakyThrow.
   */
  public void readFrom(DataInputStream in)
  {
    try
    {
      in.readLong();
      
      readItems(in, false);
    }
    catch (Throwable thrown)
    {
      throw sneakyThrow(thrown);
    }
  }
  
  /**
   * Layout: an optional version short, an unsigned count, that many stacks from
   * CoreSynthesis.readCore, then an end marker. Items are cleared first, so an exception partway
   * leaves only the stacks read so far. Both version and savedVersion take the read value, 0 when
   * withVersion is false, so a freshly read bag counts as in sync.
   */
  public void readItems(DataInputStream in, boolean withVersion)
    throws IOException
  {
    CoreSynthesis synth = CoreSynthesis.instance;
    items.removeAllElements();
    short tmpVersion = 0;
    if (withVersion) {
      tmpVersion = in.readShort();
    }
    int count = in.readUnsignedShort();
    System.out.println("ItemList.read()N=" + count);
    for (int i = 0; i < count; i++)
    {
      ItemStack item = CoreSynthesis.readCore(in);
      items.addElement(item);
    }
    ProtocolIo.expectEndMarker(in);
    version = (this.savedVersion = tmpVersion);
  }
  
  /**
   * Writes a flag, then, when deletions are pending, the count twice and each deleted stack's uid
   * followed by an end marker, then markers closing the list and the block. Nothing is removed
   * from deletedItems here; entries leave only through readDeleted or clearDeleted.
   */
  public void writeDeleted(DataOutput out)
    throws IOException
  {
    boolean hasDeleted = deletedItems.size() > 0;
    out.writeBoolean(hasDeleted);
    if (hasDeleted)
    {
      out.writeShort(deletedItems.size());
      out.writeShort(deletedItems.size());
      for (int i = 0; i < deletedItems.size(); i++)
      {
        ItemStack it = (ItemStack)deletedItems.elementAt(i);
        System.out.println("ItemList.write_deleted()" + it.item.name);
        out.writeLong(it.uid);
        ProtocolIo.writeEndMarker(out);
      }
      ProtocolIo.writeEndMarker(out);
    }
    ProtocolIo.writeEndMarker(out);
  }
  
  /**
   * Writes the signature, a true flag, version and the uid of every stack, then a second block
   * with each changed stack's gridY, selected flag and full data. A stack counts as changed when
   * fullSend is set or its gridY differs from its acknowledged gridX.
   */
  public void writeItems(DataOutput out, boolean fullSend)
    throws IOException
  {
    out.writeLong(getSignature());
    if (savedVersion != version) {}
    out.writeBoolean(true);
    out.writeShort(version);
    out.writeShort(items.size());
    for (int i = 0; i < items.size(); i++)
    {
      out.writeLong(((ItemStack)items.elementAt(i)).uid);
      ProtocolIo.writeEndMarker(out);
    }
    ProtocolIo.writeEndMarker(out);
    ProtocolIo.writeEndMarker(out);
    // Counted in a separate pass because the count must precede the records; the second loop has
    // to use the same condition or count and records disagree.
    int dirtyCount = 0;
    for (int i = 0; i < items.size(); i++)
    {
      ItemStack it = (ItemStack)items.elementAt(i);
      if ((fullSend) || (it.gridY != it.gridX)) {
        dirtyCount++;
      }
    }
    out.writeBoolean(dirtyCount > 0);
    if (dirtyCount > 0)
    {
      out.writeShort(dirtyCount);
      for (int i = 0; i < items.size(); i++)
      {
        ItemStack it = (ItemStack)items.elementAt(i);
        if ((fullSend) || (it.gridY != it.gridX))
        {
          if (it.subIds.length > 0) {
            System.out.println("__________________send=" + it.gridY);
          }
          int nSelected = it.selected ? 1 : 0;
          out.writeShort(it.gridY);
          out.writeByte(nSelected);
          
          CoreSynthesis.writeCore(it, out);
        }
      }
      ProtocolIo.writeEndMarker(out);
    }
    ProtocolIo.writeEndMarker(out);
  }
  
  public boolean contains(ItemStack it)
  {
    return items.contains(it);
  }
  
  /**
   * Removing the whole count moves the stack to deletedItems and returns true; a partial removal
   * lowers count and bumps gridY so the stack is resent. Example: count 10 with qty 4 leaves 6 and
   * returns false, qty 10 returns true, qty 11 throws Error.
   */
  public boolean removeCount(ItemStack it, int qty)
  {
    if (qty > it.getCount()) {
      throw new Error("bag_rem_err:" + qty + "/" + it.getCount());
    }
    boolean removed = false;
    if (qty == it.getCount())
    {
      moveToDeleted(it);
      removed = true;
    }
    else
    {
      it.count = ((short)(it.getCount() - qty));
      it.gridY = ((short)(it.gridY + 1));
    }
    return removed;
  }
  
  /**
   * First credits every free slot with a full stack, then, for stackable kinds only, the excess of
   * each existing stack of that kind. Example: maxStack 99, 2 free slots, quantity 250 leaves 250
   * - 198 = 52, so the result is true only if those stacks report at least 52 excess in total. A
   * quantity of 0 or less is always true.
   */
  public boolean canAdd(ItemType itemKind, int quantity)
  {
    int amountLeft = quantity;
    int openSlots = freeSlots();
    
    amountLeft -= openSlots * itemKind.maxStack;
    if (amountLeft <= 0) {
      return true;
    }
    if (itemKind.isStackable()) {
      for (int i = 0; i < items.size(); i++)
      {
        ItemStack s = (ItemStack)items.elementAt(i);
        if (s.item.itemId == itemKind.itemId)
        {
          amountLeft -= s.getExcess();
          if (amountLeft <= 0) {
            return true;
          }
        }
      }
    }
    return false;
  }
  
  /**
   * range[0] and range[1] go to GeneralUtil.inRange as bounds; the result keeps bag order and is
   * an empty array, not null, when nothing matches.
   */
  public ItemStack[] findInRange(int[] range)
  {
    Vector matched = new Vector();
    for (int i = 0; i < items.size(); i++)
    {
      ItemStack it = getItem(i);
      if (GeneralUtil.inRange(it.item.itemId, range[0], range[1])) {
        matched.addElement(it);
      }
    }
    ItemStack[] found = new ItemStack[matched.size()];
    matched.copyInto(found);
    return found;
  }
  
  /**
   * Sums over all stacks of itemId, so several partial stacks add up.
   */
  public int countType(int itemId)
  {
    int total = 0;
    for (int i = 0; i < items.size(); i++)
    {
      ItemStack it = (ItemStack)items.elementAt(i);
      if (it.item.itemId == itemId) {
        total += it.getCount();
      }
    }
    return total;
  }
  
  /** The first stack of itemKind holding at least amount, as takeItem picks it but left in the bag; null when none does. */
  public ItemStack findStack(ItemType itemKind, int amount)
  {
    for (int i = 0; i < items.size(); i++)
    {
      ItemStack candidate = (ItemStack)items.elementAt(i);
      if ((candidate.item.itemId == itemKind.itemId) && (candidate.getCount() >= amount)) {
        return candidate;
      }
    }
    return null;
  }
  
  public ItemStack[] toArray()
  {
    ItemStack[] all = new ItemStack[items.size()];
    items.copyInto(all);
    return all;
  }
  
  /**
   * Unlike takeItem, uses the first stack of typeId with any units and reports how much of amount
   * that stack alone could supply, changing nothing; a first stack of 3 with amount 5 gives 3.
   * Throws like takeItem when no such stack exists.
   */
  public int peekCount(int typeId, int amount)
  {
    if (amount <= 0) {
      throw new RuntimeException();
    }
    for (int i = 0; i < items.size(); i++)
    {
      ItemStack s = (ItemStack)items.elementAt(i);
      if ((s.item.itemId == typeId) && (s.getCount() > 0)) {
        return Math.min(s.getCount(), amount);
      }
    }
    throw new Error("bag_rem_err");
  }
  
  /**
   * Existing excess (stackable kinds only) plus maxStack per free slot; e.g. excess 9 and 2 free
   * slots with maxStack 99 gives 207.
   */
  public int maxAddable(ItemType kind)
  {
    int stackRoom = 0;
    if (kind.isStackable()) {
      for (int i = 0; i < items.size(); i++)
      {
        ItemStack candidate = (ItemStack)items.elementAt(i);
        if (candidate.item.itemId == kind.itemId) {
          stackRoom += candidate.getExcess();
        }
      }
    }
    return stackRoom + freeSlots() * kind.maxStack;
  }
  
  public ItemStack findByUid(long uid)
  {
    return findInList(items, uid);
  }
  
  public void clearDeleted()
  {
    deletedItems.removeAllElements();
  }
  
  /**
   * Marks the bag as in sync with the server, as after a fresh login: no deletions are left to
   * send and the current version counts as saved.
   */
  public void reset()
  {
    clearDeleted();
    savedVersion = version;
  }
  
  /**
   * Queues the stack for deletion before taking it out of items, then bumps version. While
   * GameEngine.soundOn is set the stack's count is also zeroed and its gridY bumped.
   */
  public void moveToDeleted(ItemStack it)
  {
    deletedItems.addElement(it);
    if (!items.removeElement(it)) {
      throw new Error("bag_rem_err");
    }
    if (GameEngine.soundOn)
    {
      it.count = 0;
      it.gridY += 1;
    }
    version = ((short)(version + 1));
  }
  
  /**
   * Reads a server acknowledgement: an ignored short, the saved version, a list of (version, uid)
   * pairs and a list of uids. Each pair copies the version into that stack's gridX and clears
   * selected, so once gridX equals gridY writeItems stops resending it; unknown uids are skipped.
   * The uid list drops confirmed stacks from deletedItems.
   */
  public void readDeleted(DataInputStream in)
    throws IOException
  {
    in.readShort();
    savedVersion = in.readShort();
    int count = in.readUnsignedShort();
    for (int i = 0; i < count; i++)
    {
      short recv_ver = in.readShort();
      long uid = in.readLong();
      ProtocolIo.expectEndMarker(in);
      ItemStack src = findByUid(uid);
      if (src != null)
      {
        if (src.subIds.length > 0) {
          System.out.println("______________________rec=" + recv_ver);
        }
        src.gridX = recv_ver;
        src.selected = false;
      }
    }
    count = in.readUnsignedShort();
    for (int i = 0; i < count; i++)
    {
      long uid = in.readLong();
      ItemStack itemFound = findInList(deletedItems, uid);
      if (itemFound != null) {
        deletedItems.removeElement(itemFound);
      }
    }
  }
  
  /**
   * Fills existing stacks of a stackable kind first, then opens new stacks of at most maxStack
   * each, returning every stack touched. Example: maxStack 99, one stack with excess 9, qty 30: 9
   * go into the old stack, 21 into a new one, and both come back. qty <= 0 is treated as 1, and
   * canAdd must approve the whole amount first or RuntimeException is thrown.
   */
  public ItemStack[] addItems(ItemType kind, int qty)
  {
    if (qty <= 0) {
      qty = 1;
    }
    ItemStack[] added = ItemStack.EMPTY;
    if (!canAdd(kind, qty)) {
      throw new RuntimeException("bag_add_err");
    }
    if (kind.isStackable()) {
      for (int i = 0; i < items.size(); i++)
      {
        ItemStack it = (ItemStack)items.elementAt(i);
        if (it.item.itemId == kind.itemId)
        {
          int canAdd = Math.min(it.getExcess(), qty);
          if (canAdd > 0)
          {
            added = (ItemStack[])GeneralUtil.appendObject(new ItemStack[added.length + 1], added, it);
            it.count = ((short)(it.getCount() + canAdd));
            it.gridY = ((short)(it.gridY + 1));
            qty -= canAdd;
            if (qty <= 0) {
              break;
            }
          }
        }
      }
    }
    while (qty > 0)
    {
      int slots = freeSlots();
      if (slots == 0) {
        throw new Error("bag_add_err");
      }
      int stCt = Math.min(kind.maxStack, qty);
      
      ItemStack item = null;
      if (useRandomFactory) {
        item = Inventory2.instance.createItem(kind);
      } else {
        item = Inventory2.instance.newItemInstance(kind);
      }
      item.count = ((short)stCt);
      item.gridY = ((short)(item.gridY + 1));
      qty -= stCt;
      items.addElement(item);
      version = ((short)(version + 1));
      added = (ItemStack[])GeneralUtil.appendObject(new ItemStack[added.length + 1], added, item);
    }
    return added;
  }
  
  public ItemStack findFirstOfType(int typeId)
  {
    for (int i = 0; i < items.size(); i++)
    {
      ItemStack it = (ItemStack)items.elementAt(i);
      if (it.item.itemId == typeId) {
        return it;
      }
    }
    return null;
  }
  
  public ItemStack findFirstOf(ItemType itemKind)
  {
    return findFirstOfType(itemKind.itemId);
  }
  
  /**
   * Removes without queueing in deletedItems, so writeDeleted will not list this stack; Error when
   * the stack is absent.
   */
  public void removeItem(ItemStack it)
  {
    if (!items.removeElement(it)) {
      throw new Error("bag_rem_err");
    }
    version = ((short)(version + 1));
  }
  
  /**
   * Same filling as addItems without collecting the touched stacks. canAdd runs before quantity <=
   * 0 is raised to 1, so such a call passes the check and then adds one unit.
   */
  public void addCount(ItemType itemKind, int quantity)
  {
    if (!canAdd(itemKind, quantity)) {
      throw new RuntimeException("bag_add_err");
    }
    if (quantity <= 0) {
      quantity = 1;
    }
    if (itemKind.isStackable()) {
      for (int i = 0; i < items.size(); i++)
      {
        ItemStack s = (ItemStack)items.elementAt(i);
        if (s.item.itemId == itemKind.itemId)
        {
          int bonus = Math.min(s.getExcess(), quantity);
          if (bonus > 0)
          {
            s.count = ((short)(s.getCount() + bonus));
            s.gridY = ((short)(s.gridY + 1));
            quantity -= bonus;
            if (quantity <= 0) {
              break;
            }
          }
        }
      }
    }
    while (quantity > 0)
    {
      int openSlots = freeSlots();
      if (openSlots == 0) {
        throw new Error("bag_add_err");
      }
      int chunk = Math.min(itemKind.maxStack, quantity);
      
      ItemStack it = null;
      if (useRandomFactory) {
        it = Inventory2.instance.createItem(itemKind);
      } else {
        it = Inventory2.instance.newItemInstance(itemKind);
      }
      it.count = ((short)chunk);
      it.gridY = ((short)(it.gridY + 1));
      quantity -= chunk;
      items.addElement(it);
      
      version = ((short)(version + 1));
    }
  }
  
  /**
   * MD5 over the stacks sorted by ascending uid, so the digest ignores bag order. Each stack adds
   * a fixed-layout record: uid, item id, a zero byte, count, flags, quantity, upgradeLevel, nine
   * (byte, short) stat pairs zeroed past upgradeLevel, bonus, base, and eight subIds shifted by
   * -110000 and zeroed past the array. Changing any field, width or padding changes every digest.
   */
  public byte[] computeHash()
  {
    Md5Digest md5 = Md5Digest.getInstance("MD5");
    Vector ordered = new Vector(items.size());
    for (int i = 0; i < items.size(); i++)
    {
      ItemStack item = (ItemStack)items.elementAt(i);
      int insertAt = ordered.size();
      for (int j = 0; j < ordered.size(); j++) {
        if (item.uid < ((ItemStack)ordered.elementAt(j)).uid)
        {
          insertAt = j;
          break;
        }
      }
      ordered.insertElementAt(item, insertAt);
    }
    for (int k = 0; k < ordered.size(); k++)
    {
      ItemStack it = (ItemStack)ordered.elementAt(k);
      VectorMath.writeLong(md5, it.uid);
      VectorMath.writeInt(md5, it.item.itemId);
      VectorMath.writeByte(md5, 0);
      VectorMath.writeShort(md5, it.count);
      VectorMath.writeByte(md5, it.flags);
      VectorMath.writeByte(md5, it.quantity);
      VectorMath.writeByte(md5, it.upgradeLevel);
      for (int j = 0; j < 9; j++) {
        if (j < it.upgradeLevel)
        {
          VectorMath.writeByte(md5, it.statsA[j]);
          VectorMath.writeShort(md5, it.statsB[j]);
        }
        else
        {
          VectorMath.writeByte(md5, 0);
          VectorMath.writeShort(md5, 0);
        }
      }
      VectorMath.writeByte(md5, it.bonus);
      VectorMath.writeByte(md5, it.base);
      for (int j = 0; j < 8; j++) {
        if (j < it.subIds.length) {
          VectorMath.writeShort(md5, it.subIds[j] - 110000);
        } else {
          VectorMath.writeShort(md5, 0);
        }
      }
    }
    return md5.digest();
  }
  
  public final int size()
  {
    return items.size();
  }
  
  /**
   * Puts all of qty into one stack: the first stack of the kind with enough excess, otherwise a
   * new stack. Throws Error when qty <= 0, no slot is free, or qty exceeds maxStack; with maxStack
   * 99, qty 120 fails unless one existing stack reports 120 excess.
   */
  public ItemStack addOrCreate(ItemType kind, int qty)
  {
    if (qty <= 0) {
      throw new Error("bag_add_err");
    }
    ItemStack destination = null;
    if (kind.isStackable()) {
      for (int i = 0; i < items.size(); i++)
      {
        ItemStack candidate = (ItemStack)items.elementAt(i);
        if ((candidate.item.itemId == kind.itemId) && (candidate.getExcess() >= qty))
        {
          destination = candidate;
          candidate.count = ((short)(candidate.getCount() + qty));
          candidate.gridY = ((short)(candidate.gridY + 1));
          qty = 0;
          break;
        }
      }
    }
    if ((qty > 0) && (destination == null))
    {
      int slots = freeSlots();
      if (slots == 0) {
        throw new Error("bag_add_err");
      }
      destination = null;
      if (qty > kind.maxStack) {
        throw new Error("bag_add_err");
      }
      if (useRandomFactory) {
        destination = Inventory2.instance.createItem(kind);
      } else {
        destination = Inventory2.instance.newItemInstance(kind);
      }
      destination.count = ((short)qty);
      destination.gridY = ((short)(destination.gridY + 1));
      items.addElement(destination);
      
      version = ((short)(version + 1));
    }
    return destination;
  }
  
  /**
   * Adds the stack as it is, without merging into others of its kind; Error when no slot is free.
   */
  public void addItem(ItemStack it)
  {
    if (freeSlots() == 0) {
      throw new Error();
    }
    items.addElement(it);
    version = ((short)(version + 1));
  }
  
  /**
   * Layers of the first equipment stack of that type that has any, or null.
   */
  public byte[][][] getDataForType(int alphaItemId)
  {
    for (int i = 0; i < size(); i++)
    {
      ItemStack it = getItem(i);
      if ((it.item.itemId == alphaItemId) && (it.isEquipment()) && (it.getLayers() != null)) {
        return it.getLayers();
      }
    }
    return (byte[][][])null;
  }
  
  /**
   * Clamped at 0 because items can outgrow capacity, for example through a larger vector given to
   * the constructor or read by readItems.
   */
  public int freeSlots()
  {
    return Math.max(0, capacity - items.size());
  }
  
  /**
   * How much of wantQty a single step would place: the excess of the first stack of the kind with
   * room, capped at wantQty, otherwise up to one new full stack. A first stack with excess 5 and
   * wantQty 20 gives 5.
   */
  public int countAddable(ItemType itemKind, int wantQty)
  {
    if (wantQty <= 0) {
      throw new Error("bag_add_err");
    }
    if (itemKind.isStackable()) {
      for (int i = 0; i < items.size(); i++)
      {
        ItemStack it = (ItemStack)items.elementAt(i);
        if ((it.item.itemId == itemKind.itemId) && (it.getExcess() > 0)) {
          return Math.min(it.getExcess(), wantQty);
        }
      }
    }
    int slots = freeSlots();
    if (slots == 0) {
      throw new Error("bag_add_err");
    }
    return Math.min(itemKind.maxStack, wantQty);
  }
  
  public int totalCount()
  {
    int total = 0;
    for (int i = 0; i < items.size(); i++) {
      total += ((ItemStack)items.elementAt(i)).getCount();
    }
    return total;
  }
  
  /**
   * For each stackable stack with room, pulls units from later stacks of the same kind, scanning
   * from the end, until it is full. Scanning backwards keeps indexes valid when removeCount
   * empties a donor and takes it out of items. With useRandomFactory each move is logged for both
   * stacks and one nextHandle follows all merges.
   */
  public void mergeStacks()
  {
    int initialCount = debugChecks ? totalCount() : 0;
    int mergeCount = 0;
    for (int i = 0; i < items.size(); i++)
    {
      ItemStack target = (ItemStack)items.elementAt(i);
      if ((target.getExcess() > 0) && (target.item.isStackable()))
      {
        int prevOfType = 0;
        if (debugChecks) {
          prevOfType = countOf(target.item);
        }
        for (int k = items.size() - 1; k > i; k--)
        {
          ItemStack donor = (ItemStack)items.elementAt(k);
          if (donor.item.itemId == target.item.itemId)
          {
            int toMove = Math.min(target.getExcess(), donor.getCount());
            if (toMove > 0)
            {
              mergeCount++;
              target.count = ((short)(target.getCount() + toMove));
              target.gridY = ((short)(target.gridY + 1));
              removeCount(donor, toMove);
              if (useRandomFactory)
              {
                EventLog.instance.logSnapshotSync(6, target, toMove, 0, "", "", false);
                EventLog.instance.logSnapshotSync(6, donor, -toMove, 0, "", "", false);
              }
              if (target.getExcess() == 0) {
                break;
              }
            }
          }
        }
        if ((debugChecks) && (countOf(target.item) != prevOfType))
        {
          GameLog.logMessage(GeneralUtil.replaceFirst(StringTable.lookup(107), "$alphaMasName", target.item.name));
          
          throw new Error(GeneralUtil.replaceFirst(StringTable.lookup(107), "$alphaMasName", target.item.name));
        }
      }
    }
    if ((useRandomFactory) && (mergeCount > 0)) {
      EventLog.instance.nextHandle();
    }
    if ((debugChecks) && (totalCount() != initialCount))
    {
      GameLog.logMessage(StringTable.lookup(108));
      throw new Error(StringTable.lookup(108));
    }
  }
  
  /**
   * Sorts before merging, so merging walks the sorted order; then, for the player's main bag while
   * GameEngine.soundOn is set, queues an end command.
   */
  public void normalize()
  {
    sortItems();
    mergeStacks();
    if ((this == Inventory2.instance.bag) && (GameEngine.soundOn)) {
      PlayerUpdateCommandBuffer.instance.addEndCommand();
    }
  }
  
  // version in the high 32 bits, sum of item versions in the low bits
  public long getSignature()
  {
    // Example: version 3 with stacks at gridY 2 and 5 gives (3 << 32) + 7.
    long sig = (version & 0xFFFFL) << 32;
    for (int i = 0; i < size(); i++)
    {
      ItemStack it = getItem(i);
      sig += (it.gridY & 0xFFFF);
    }
    return sig;
  }
  
  /**
   * Same layout as getSignature but from savedVersion and each stack's acknowledged gridX, so the
   * two match when the versions agree and every gridX equals its gridY.
   */
  public long getSavedSignature()
  {
    long sig = (savedVersion & 0xFFFFL) << 32;
    for (int i = 0; i < size(); i++)
    {
      ItemStack it = getItem(i);
      sig += (it.gridX & 0xFFFF);
    }
    return sig;
  }
  
  // rethrows any throwable, checked ones included, without wrapping
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown)
    throws T
  {
    // The cast to T is erased, so the throwable propagates unchanged; the RuntimeException return
    // type only lets callers write throw.
    throw (T)thrown;
  }
}
