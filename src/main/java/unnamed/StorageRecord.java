/*
 * Builds and parses the request and reply chunks for storage operations: grid setup, adding one
 * entry, removing or restoring entries, swapping by key, and two list queries. Each begin method
 * refuses to start while PlayerInfoPacket is registered or another request is pending, stores its
 * arguments in fields, and registers a PacketDelegate in the single task slot. The write methods
 * serialise those fields. The matching read method checks the chunk id, reads resultCode and
 * applies the payload to Inventory2 only when it is 0, then unregisters and clears task. Most
 * layout branches switch at clientVersion 11062200.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

public class StorageRecord {
    /**
     * Grid request parameters set by beginSetGrid and written by writeGrid; cols and cells go out
     * as single bytes.
     */
    int gridX;
    int gridY;
    int cols;
    int cells;
    /**
     * Number of entries in the parallel request arrays below; readAdd sums quantities over this
     * many entries and readRemove removes this many stacks.
     */
    int itemCount;
    byte[] keys;
    /**
     * Written per entry by writeAdd and writeRemove; beginRestore fills it from its flags
     * argument, and it is used as the amount to remove from each stack.
     */
    byte[] extras;
    long[] uids;
    int[] slotIds;
    int[] quantities;
    String[] notes;
    byte[] weights;
    int[] prices;
    /**
     * Status byte of the last reply; the payload that follows is read only when it is 0.
     */
    public int resultCode;
    public ItemType[] stockItems;
    public int[] stockCounts;
    public int[] capacities;
    public String[] aliases;
    public String[] titles;    
    public int slotCount;    
    public int totalCount;
    public ItemStack[] items;
    public int[] itemIds;
    public byte[] flags;
    public String[] names;
    public String[] codes;
    public String[] labels;
    public int[] counts;
    public byte[] levels;
    public long[] times;
    public int timestamp;
    public int rank;
    public int level;
    /**
     * Non-null while a request is outstanding; every begin method throws Error if it is set, and
     * every read method clears it.
     */
    public Persistable task;
    /**
     * Number of entries parsed by the last successful readGrid or readEmpty.
     */
    public int entryCount;
    
    /**
     * Starts a request that carries no arguments of its own; the two guards below are repeated in
     * every begin method.
     */
    public void beginRemove() {
        if (TeikiController.instance.containsClient(PlayerInfoPacket.instance)) {
            throw new Error();
        }
        if (task != null)
        {
            throw new Error();
        }
        task = new PacketDelegate(45, this);
        TeikiController.instance.addClient(task);
    }
    
    /**
     * Stores the grid arguments for writeGrid, which writes the coordinates as shorts and cols and
     * cells as bytes, so only the low bits of larger values reach the wire.
     */
    public void beginSetGrid(int pGridX, int pGridY, int pCols, int pCells)
    {
        if (TeikiController.instance.containsClient(PlayerInfoPacket.instance))
        {
            throw new Error();
        }
        if (task != null)
        {
            throw new Error();
        }
        gridX = pGridX;
        gridY = pGridY;
        cols = pCols;
        cells = pCells;
        task = new PacketDelegate(43, this);
        TeikiController.instance.addClient(task);
    }
        
    public void beginAdd(int pSlotId, int pKey, long pUid, int pCount, int pCount2)
    {
        if (TeikiController.instance.containsClient(PlayerInfoPacket.instance))
        {
            throw new Error();
        }
        if (task != null)
        {
            throw new Error();
        }
        
        // Builds one-element arrays, since writeAdd serialises only entry 0; pKey and pCount2 are
        // narrowed to bytes, so for example 300 is sent as 44.
        itemCount = 1;
        
        keys = new byte[1];
        slotIds = new int[1];
        this.uids = new long[1];
        quantities = new int[1];
        extras = new byte[1];
        
        keys[0] = (byte)pKey;
        slotIds[0] = pSlotId;
        uids[0] = pUid;
        quantities[0] = pCount;
        extras[0] = (byte)pCount2;
        
        task = new PacketDelegate(44, this);
        TeikiController.instance.addClient(task);
    }
 
    /**
     * Keeps references to the caller's arrays rather than copies; flags becomes extras and counts
     * becomes quantities, and notes, weights and prices are used only by writeRemove.
     */
    public void beginRestore(int count, long[] uids, byte[] flags, byte[] keys, int[] counts, String[] notes, byte[] weights, int[] prices)
    {
        if (TeikiController.instance.containsClient(PlayerInfoPacket.instance))
        {
            throw new Error();
        }
        if (task != null)
        {
            throw new Error();
        }
        Inventory2 inv = Inventory2.instance;

        this.itemCount = count;
        this.uids = uids;
        this.quantities = counts;
        this.keys = keys;
        this.extras = flags;
        
        this.notes = notes;
        this.weights = weights;
        this.prices = prices;
        
        task = new PacketDelegate(40, this);
        TeikiController.instance.addClient(task);
        // When GameEngine.soundOn is set, the stacks are removed from the bag here at request
        // time; otherwise readRemove removes them after a successful reply. Each stack is found by
        // uid, reduced by its extras value and dropped from deletedItems.
        if (GameEngine.soundOn)
        {
            for (int i = 0; i < this.itemCount; i++) {
                ItemStack stack;
                stack = inv.bag.getByUid(this.uids[i]);
                inv.bag.removeCount(stack, this.extras[i]);
                inv.bag.deletedItems.removeElement(stack);
            }
        }
        
    }
    
    /**
     * Sends the local change count as a short on older clients, or the current money as an int on
     * newer ones.
     */
    public void writeRecordHeader(DataOutput stream) throws IOException
    {
        ProtocolIo.writeUShort(stream, 1023);
        if (GameTuusinUtil.clientVersion < 11062200)
        {
            stream.writeShort(Inventory2.instance.changeCount);
        }
        else
        {
            stream.writeInt(Inventory2.instance.getMoney());
        }
        ProtocolIo.writeEndMarker(stream);
    }
        
    public boolean readRecordHeader(DataInputStream stream)
        throws IOException
    {
        @SuppressWarnings("unused")
        CoreSynthesis synthesis = CoreSynthesis.instance;

        ProtocolIo.expectChunkId(stream, 1023);
        resultCode = ProtocolIo.readUnsignedByte(stream);
        if (resultCode == 0)
        {
            int moneyCheck;
            if (GameTuusinUtil.clientVersion < 11062200)
            {
                Inventory2.instance.savedChangeCount = stream.readShort();
                moneyCheck = 0;
            }
            else
            {
                moneyCheck = stream.readInt();
            }

            // Each stock entry is read as item id, name, count byte, capacity int and title, in
            // that order; aliases are not on the wire and stay empty.
            int length = stream.readUnsignedByte();
            stockItems = new ItemType[length];
            stockCounts = new int[length];
            capacities = new int[length];
            aliases = new String[length];
            titles = new String[length];
            int total = 0;
            int i;
            for (i = 0; i < length; i++)
            {
                stockItems[i] = new ItemType();
                stockItems[i].itemId = stream.readInt();
                stockItems[i].name = ProtocolIo.readString(stream);;
                stockCounts[i] = stream.readUnsignedByte();
                capacities[i] = stream.readInt();
                titles[i] = ProtocolIo.readString(stream);;
                aliases[i] = "";
                // Capacities are summed and added to money in one call; with capacities 100 and
                // 50, changeMoney receives 150. Nothing is added for an empty list.
                total += capacities[i];
            }
            slotCount = length;
            totalCount = total;
            if (length > 0)
            {
                Inventory2.instance.changeMoney(total);
            }
            // On newer clients the saved change count is synced to the local one, so only the
            // money check below can report a mismatch; older clients compare against the count
            // read from the stream.
            if (GameTuusinUtil.clientVersion >= 11062200)
            {
                Inventory2.instance.savedChangeCount = Inventory2.instance.changeCount;
            }
            if (Inventory2.instance.changeCount != Inventory2.instance.savedChangeCount)
            {
                GameEngine.logMessage(StringTable.lookup(257));
            }
            if (GameTuusinUtil.clientVersion >= 11062200 && Inventory2.instance.getMoney() != moneyCheck)
            {
                GameEngine.logMessage(StringTable.lookup(257));
            }
        }
        ProtocolIo.expectEndMarker(stream);
        TeikiController.instance.removeClient(task);
        task = null;
        return true;
    }
    
    public void beginSort()
    {
        if (TeikiController.instance.containsClient(PlayerInfoPacket.instance))
        {
            throw new Error();
        }
        if (task != null)
        {
            throw new Error();
        }
        task = new PacketDelegate(41, this);
        TeikiController.instance.addClient(task);
    }

    /**
     * Sends the swap request for the given keys; writeSwap sends only the first one.
     */
    public void beginSetData(byte[] pKeys)
    {
        if (TeikiController.instance.containsClient(PlayerInfoPacket.instance))
        {
            throw new Error();
        }
        if (task != null)
        {
            throw new Error();
        }
        keys = pKeys;
        task = new PacketDelegate(42, this);
        TeikiController.instance.addClient(task);
    }
            
    /**
     * The int written between cols and cells is always 0.
     */
    public void writeGrid(DataOutput stream)
        throws IOException
    {
        ProtocolIo.writeUShort(stream, 1027);
        stream.writeShort(gridX);
        stream.writeShort(gridY);
        stream.writeByte(cols);
        stream.writeInt(0);
        stream.writeByte(cells);
        ProtocolIo.writeEndMarker(stream);
    }
    
    public boolean readGrid(DataInputStream stream)
        throws IOException
    {
        CoreSynthesis synthesis = CoreSynthesis.instance;
        ProtocolIo.expectChunkId(stream, 1027);
        resultCode = ProtocolIo.readUnsignedByte(stream);
        if (resultCode == 0)
        {
            timestamp = stream.readInt();
            level = stream.readUnsignedShort();
            rank = stream.readUnsignedShort();
            int length = stream.readUnsignedByte();
            items = new ItemStack[length];
            itemIds = new int[length];
            flags = new byte[length];
            names = new String[length];
            codes = new String[length];
            counts = new int[length];
            labels = new String[length];
            levels = new byte[length];
            times = new long[length];
            int i;
            for (i = 0; i < length; i++)
            {
                // The field order per entry must match the wire exactly: count, level byte, code,
                // core item, 10 skipped bytes, item id, name. flags is not sent and stays 0,
                // labels stay empty and times stay 0.
                counts[i] = stream.readInt();
                levels[i] = stream.readByte();
                codes[i] = ProtocolIo.readString(stream);
                items[i] = CoreSynthesis.readCoreItem(stream);
                stream.skipBytes(10);
                itemIds[i] = stream.readInt();
                names[i] = ProtocolIo.readString(stream);;
                labels[i] = "";
                times[i] = (long)0;
            }
            entryCount = length;
        }
        ProtocolIo.expectEndMarker(stream);
        TeikiController.instance.removeClient(task);
        task = null;
        return true;
    }
    
    /**
     * Writes only entry 0, the one beginAdd prepared. It then writes the change count and bag
     * signature on older clients, or the money and the bag hash on newer ones.
     */
    public void writeAdd(DataOutput stream)
        throws IOException
    {
        ProtocolIo.writeUShort(stream, 1028);
        for (int i = 0; i < 1; i++)
        {
            stream.writeInt(slotIds[i]);
            stream.writeByte(keys[i]);
            stream.writeLong(uids[i]);
            stream.writeInt(quantities[i]);
            stream.writeByte(extras[i]);
        }
        if (GameTuusinUtil.clientVersion < 11062200)
        {
            stream.writeShort(Inventory2.instance.changeCount);
            stream.writeLong(Inventory2.instance.bag.getSignature());
        }
        else
        {
            stream.writeInt(Inventory2.instance.getMoney());
        }
        if (GameTuusinUtil.clientVersion >= 11062200)
        {
            stream.write(Inventory2.instance.bag.computeHash());
        }
        ProtocolIo.writeEndMarker(stream);
    }
    
    public boolean readAdd(DataInputStream stream)
        throws IOException
    {
        ProtocolIo.expectChunkId(stream, 1028);
        resultCode = ProtocolIo.readUnsignedByte(stream);
        if (resultCode == 0)
        {
            long hashBefore = -1;
            int expectedMoney = -1;
            // Older clients take the reference signature from the reply and skip a short; newer
            // clients read the expected money and use the bag signature from before the add.
            if (GameTuusinUtil.clientVersion < 11062200)
            {
                Inventory2.instance.savedChangeCount = stream.readShort();
                hashBefore = stream.readLong();
                stream.readShort();
            }
            else
            {
                hashBefore = Inventory2.instance.bag.getSignature();
                expectedMoney = stream.readInt();
            }
            // i totals the requested quantities, so beginAdd with pCount 3 gives 3, and that total
            // is spent below once the stack is added.
            int i = 0;
            for (int j = 0; j < itemCount; j++)
            {
                int quantity = quantities[j];
                i += quantity;
            }
            for (int k = 0; k < 1; k++)
            {
                ItemStack curStack;
                if (GameTuusinUtil.clientVersion < 11062200)
                {
                    curStack = CoreSynthesis.readCore(stream);
                }
                else
                {
                    curStack = CoreSynthesis.readCoreItem(stream);
                }
                curStack.selected = false;
                Inventory2.instance.bag.addItem(curStack);
            }
            if (itemCount > 0)
            {
                Inventory2.instance.spendMoney(i);
            }
            if (GameTuusinUtil.clientVersion >= 11062200)
            {
                Inventory2.instance.savedChangeCount = Inventory2.instance.changeCount;
            }
            if (GameTuusinUtil.clientVersion >= 11062200 && Inventory2.instance.getMoney() != expectedMoney)
            {
                GameEngine.logMessage(StringTable.lookup(257));
            }
            // Change-count and money mismatches, and a signature mismatch when soundOn is off, are
            // only logged and leave resultCode at 0.
            if (Inventory2.instance.savedChangeCount != Inventory2.instance.changeCount)
            {
                GameEngine.logMessage(StringTable.lookup(257));
            }
            if (!GameEngine.soundOn && hashBefore != Inventory2.instance.bag.getSignature())
            {
                GameEngine.logMessage(StringTable.lookup(258));
            }
        }
        ProtocolIo.expectEndMarker(stream);
        TeikiController.instance.removeClient(task);
        task = null;
        return true;
    }
        
    /**
     * Writes entry 0 of the arrays set by beginRestore, including weights, prices and notes, which
     * only beginRestore sets. Older clients put the bag signature before the entry and newer ones
     * append the bag hash.
     */
    public void writeRemove(DataOutput stream)
        throws IOException
    {
        ProtocolIo.writeUShort(stream, 1025);
        if (GameTuusinUtil.clientVersion < 11062200)
        {
            stream.writeLong(Inventory2.instance.bag.getSignature());
        }
        for (int i = 0; i < 1; i++)
        {
            stream.writeByte(keys[i]);
            stream.writeLong(uids[i]);
            stream.writeByte(extras[i]);
            stream.writeInt(quantities[i]);
            stream.writeByte(weights[i]);
            stream.writeInt(prices[i]);
            ProtocolIo.writeUtf(stream, notes[i]);
        }
        if (GameTuusinUtil.clientVersion >= 11062200)
        {
            stream.write(Inventory2.instance.bag.computeHash());
        }
        ProtocolIo.writeEndMarker(stream);
    }
    
    public boolean readRemove(DataInputStream stream)
        throws IOException
    {
        Inventory2 inv = Inventory2.instance;
        ProtocolIo.expectChunkId(stream, 1025);
        resultCode = ProtocolIo.readUnsignedByte(stream);
        if (resultCode == 0)
        {
            long signature = -1;
            // Older clients read the reference signature from the reply and skip a short; newer
            // clients use the bag signature from before any removal.
            if (GameTuusinUtil.clientVersion < 11062200)
            {
                signature = stream.readLong();
                stream.readShort();
            }
            else
            {
                signature = inv.bag.getSignature();
            }
            int i = 0;
            ItemStack stack;
            // Stacks are removed here only when soundOn is off, since with it on beginRestore
            // already removed them at request time.
            if (!GameEngine.soundOn)
            {
                int ii = itemCount;
                for(i = 0;i < ii;i++)
                {
                    stack = inv.bag.getByUid(this.uids[i]);
                    inv.bag.removeCount(stack,this.extras[i]);
                    inv.bag.deletedItems.removeElement(stack);
                }
            }
            // The int that follows the status goes into inv.savedState before the signature check
            // and the savedVersion update.
            inv.savedState = stream.readInt();
            if (!GameEngine.soundOn && signature != inv.bag.getSignature())
            {
                GameEngine.logMessage(StringTable.lookup(258));
            }
            inv.bag.savedVersion = inv.bag.version;
        }
        ProtocolIo.expectEndMarker(stream);
        TeikiController.instance.removeClient(task);
        task = null;
        return true;
    }
    
    public void writeSwap(DataOutput stream)
        throws IOException
    {
        // Sends key 0 followed by the bag signature on older clients or the bag hash on newer
        // ones.
        ProtocolIo.writeUShort(stream, 1026);
        for (int i = 0; i < 1; i++)
        {
            stream.writeByte(keys[i]);
        }
        if (GameTuusinUtil.clientVersion < 11062200)
        {
            stream.writeLong(Inventory2.instance.bag.getSignature());
        }
        if (GameTuusinUtil.clientVersion >= 11062200)
        {
            stream.write(Inventory2.instance.bag.computeHash());
        }
        ProtocolIo.writeEndMarker(stream);
    }
        
    public boolean readSwap(DataInputStream stream)
        throws IOException
    {
        ProtocolIo.expectChunkId(stream, 1026);
        resultCode = ProtocolIo.readUnsignedByte(stream);
        if (resultCode == 0)
        {
            long hashBefore = -1;
            if (GameTuusinUtil.clientVersion < 11062200)
            {
                hashBefore = stream.readLong();
                stream.readShort();
            }
            else
            {
                hashBefore = Inventory2.instance.bag.getSignature();
            }
            // The reply carries one stack, read in the older or newer core format and added to the
            // bag unselected.
            for (int i = 0; i < 1; i++)
            {
                ItemStack curStack;
                if (GameTuusinUtil.clientVersion < 11062200)
                {
                    curStack = CoreSynthesis.readCore(stream);
                }
                else
                {
                    curStack = CoreSynthesis.readCoreItem(stream);
                }
                curStack.selected = false;
                Inventory2.instance.bag.addItem(curStack);
            }
            if (!GameEngine.soundOn && Inventory2.instance.bag.getSignature() != hashBefore)
            {
                GameEngine.logMessage(StringTable.lookup(258));
            }
            Inventory2.instance.bag.savedVersion = Inventory2.instance.bag.version;
        }
        ProtocolIo.expectEndMarker(stream);
        TeikiController.instance.removeClient(task);
        task = null;
        return true;
    }
    
    public void writeEmpty(DataOutput stream)
    {
        // Chunk 1024 has no payload between the id and the end marker.
        ProtocolIo.writeUShort(stream, 1024);
        ProtocolIo.writeEndMarker(stream);
    }
        
    public boolean readEmpty(DataInputStream stream)
        throws IOException
    {
        CoreSynthesis synthesis = CoreSynthesis.instance;
        ProtocolIo.expectChunkId(stream, 1024);
        resultCode = ProtocolIo.readUnsignedByte(stream);
        if (resultCode == 0)
        {
            // The entry count is also stored in timestamp, and level and rank are zeroed because
            // this reply does not carry them.
            int count = stream.readUnsignedByte();
            timestamp = count;
            level = 0;
            rank = 0;
            items = new ItemStack[count];
            itemIds = new int[count];
            flags = new byte[count];
            names = new String[count];
            codes = new String[count];
            labels = new String[count];
            counts = new int[count];
            levels = new byte[count];
            times = new long[count];
            int i = 0;
            while (i < count)
            {
                levels[i] = stream.readByte();
                // This string is read and discarded to keep the stream aligned.
                ProtocolIo.readString(stream);
                items[i] = CoreSynthesis.readCoreItem(stream);
                itemIds[i] = stream.readInt();
                flags[i] = stream.readByte();
                labels[i] = ProtocolIo.readString(stream);;
                names[i] = ProtocolIo.readString(stream);;
                // The expiry field is on the wire only from clientVersion 11062000 and counts
                // minutes from now, so a value of 5 gives the local time plus 300000 ms. Below
                // that version, times stay 0.
                if (GameTuusinUtil.clientVersion >= 11062000)
                {
                    times[i] = SystemData.instance.getLocalMillis() + 60000 * stream.readUnsignedShort();
                }
                // counts and codes come from the local player, not from the reply.
                counts[i] = PlayerActor.instance.turnCounter;
                codes[i] = PlayerActor.instance.displayName;
                i++;
            }
            entryCount = count;
        }
        ProtocolIo.expectEndMarker(stream);
        TeikiController.instance.removeClient(task);
        task = null;
        return true;
    }
}
