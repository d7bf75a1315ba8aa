/*
 * Runs a two-step warehouse edit against the server. beginSnapshot registers pendingTask, records
 * the bag signature and puts PlayerInfoPacket first in the controller; readStatus builds the
 * warehouse contents into inventory and removes both clients. applyAdjust and applyEdit move
 * stacks between inventory and the player bag. beginCommit registers commitTask, writeCommit sends
 * both bags' contents, and readCommit applies per-stack updates, checks consistency and discards
 * inventory. Consistency problems are logged, not thrown, except for a stack count mismatch in
 * readCommit.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

public class WarehouseManager
{
    long stamp;
    ItemBag inventory;
    Persistable pendingTask;
    long commitStamp;
    Persistable commitTask;
    public int resultCode;
    public int commitResult;
    public int typeCode;
    byte[] snapshotBytes;

    public WarehouseManager() {
        this.typeCode = 111;
    }

    public void beginSnapshot(int code1, int code2) {
        this.resultCode = 0;
        this.pendingTask = new PacketDelegate(12, this);
        this.stamp = Inventory2.instance.bag.getSignature();
        TeikiController.instance.addClient(this.pendingTask);
        // inventory is cleared, so applyAdjust, applyEdit and writeCommit have no listing to use
        // until readStatus stores a new one.
        this.inventory = null;
        // If PlayerInfoPacket is already registered, a message is logged instead of inserting it
        // again; readStatus removes it either way.
        if (TeikiController.instance.containsClient(PlayerInfoPacket.instance)) {
            GameEngine.logMessage(StringTable.lookup(260));
        }
        else {
            TeikiController.instance.insertClient(PlayerInfoPacket.instance, 0);
        }
        // The hash taken here is what writeCommit sends on newer clients.
        if (GameTuusinUtil.clientVersion >= 11062200) {
            this.snapshotBytes = Inventory2.instance.bag.computeHash();
        }
    }
    
    /**
     * Looks the uid up in the warehouse bag, then passes the player bag, the warehouse bag, that
     * stack and delta to moveCores.
     */
    public void applyAdjust(long uid, int delta) {
        ItemStack stack = this.inventory.getByUid(uid);
        CoreSynthesis.moveCores(Inventory2.instance.bag, this.inventory, stack, delta);
    }
    
    public void writeStatus(DataOutput stream) throws IOException {
        ProtocolIo.writeUShort(stream, 1021);
        if (GameTuusinUtil.clientVersion < 11062200) {
            stream.writeLong(Inventory2.instance.bag.getSignature());
        }
        if (GameTuusinUtil.clientVersion >= 11062200) {
            stream.write(Inventory2.instance.bag.computeHash());
        }
        ProtocolIo.writeEndMarker(stream);
    }
    
    public boolean isLoading() {
        return this.pendingTask != null;
    }
    
    public boolean readStatus(DataInputStream stream) throws IOException {
        ProtocolIo.expectChunkId(stream, 1021);
        this.resultCode = stream.readUnsignedByte();
        System.out.println("SoukoManager.get_list_tuusin_recive()" + this.resultCode);
        if (this.resultCode == 0) {
            ItemBag savedbag = new ItemBag(true);
            savedbag.label = StringTable.lookup(261);
            int capacity = stream.readUnsignedShort();
            savedbag.capacity = capacity;
            for (int i = 0; i < capacity; i++) {
                long itemuid = stream.readLong();
                int itemId = stream.readInt();
                String itemName = ProtocolIo.readString(stream);
                int quantity = stream.readUnsignedByte();
                int flags = stream.readUnsignedShort();
                ItemType lItem_type = new ItemType();
                lItem_type.itemId = itemId;
                lItem_type.setFlags(flags);
                lItem_type.name = itemName;
                ItemStack stack = new ItemStack(lItem_type);
                stack.uid = itemuid;
                stack.count = quantity;
                stack.gridY ++;
                // Bit 0 clear marks the stack, bit 1 sets noStack on its type, and upgradeLevel
                // comes from bitField(bits, 4, 4).
                int bits = stream.readUnsignedByte();
                stack.setMarked(!GeneralUtil.testBit(bits, 0));
                stack.upgradeLevel = GeneralUtil.bitField(bits, 4, 4);
                lItem_type.noStack = GeneralUtil.testBit(bits, 1);
                stack.gridY = 0;
                stack.gridX = 0;
                savedbag.addItem(stack);
            }
            // capacity holds the received entry count while entries are added, then is replaced by
            // SystemData's maxCount.
            savedbag.capacity = SystemData.instance.maxCount;
            this.inventory = savedbag;
        }
        ProtocolIo.expectEndMarker(stream);
        // Checked whatever the result code: a change in the player bag since beginSnapshot is
        // logged.
        if (Inventory2.instance.bag.getSignature() != this.stamp) {
            GameEngine.logMessage(StringTable.lookup(262));
        }
        TeikiController.instance.removeClient(this.pendingTask);
        // Removing PlayerInfoPacket lets StorageRecord's begin methods run again, since they throw
        // while it is registered.
        TeikiController.instance.removeClient(PlayerInfoPacket.instance);
        this.pendingTask = null;
        return true;
    }
            
    /**
     * Mirror of applyAdjust: the uid is looked up in the player bag and the two bags go to
     * moveCores in the opposite order.
     */
    public void applyEdit(long uid, int change) {
        ItemStack stack = Inventory2.instance.bag.getByUid(uid);
        CoreSynthesis.moveCores(this.inventory, Inventory2.instance.bag, stack, change);
    }
    
    /**
     * Layout: header, signature on older clients, warehouse list, end marker, player bag list,
     * snapshot hash on newer clients, end marker. Each list is a short count, then uid, item id
     * and a one-byte count per stack.
     */
    public void writeCommit(DataOutput stream)
    throws IOException
    {
        ItemBag bag = Inventory2.instance.bag;
        ItemBag savedbag = this.inventory;
        ProtocolIo.writeUShort(stream, 1022);
        Inventory2.instance.writeHeader(stream);
        if (GameTuusinUtil.clientVersion < 11062200)
        {
            stream.writeLong(bag.getSignature());
        }
        stream.writeShort(savedbag.size());
        for (int i = 0; i < savedbag.size(); i++)
        {
            ItemStack stack = savedbag.getItem(i);
            stream.writeLong(stack.uid);
            stream.writeInt(stack.item.itemId);
            stream.writeByte(stack.getCount());
        }
        ProtocolIo.writeEndMarker(stream);
        stream.writeShort(bag.size());
        for (int i = 0; i < bag.size(); i++)
        {
            ItemStack stack = bag.getItem(i);
            stream.writeLong(stack.uid);
            stream.writeInt(stack.item.itemId);
            stream.writeByte(stack.getCount());
        }
        if (GameTuusinUtil.clientVersion >= 11062200)
        {
            stream.write(snapshotBytes);
        }
        ProtocolIo.writeEndMarker(stream);
    }
    
    public boolean isCommitting()
    {
        return commitTask != null;
    }
    
    public boolean readCommit(DataInputStream stream)
        throws IOException
    {
        ItemBag bag = Inventory2.instance.bag;
        ProtocolIo.expectChunkId(stream, 1022);
        commitResult = ProtocolIo.readUnsignedByte(stream);
        System.out.println("SoukoManager.editCcommit_recive()editCcommit_resultCode=" + commitResult);
        if (commitResult == 0)
        {
            // Whether the player bag changed since beginCommit took commitStamp, evaluated before
            // any of the reply is applied.
            boolean flag = commitStamp != Inventory2.instance.bag.getSignature();
            Inventory2.instance.readHeader(stream);
            long postTradeSignature = -1;
            if (GameTuusinUtil.clientVersion < 11062200)
            {
				postTradeSignature = stream.readLong();
				
                if (postTradeSignature != Inventory2.instance.bag.getSignature())
                {

                }
            }
            // Older clients take the bag version from the reply into both version and
            // savedVersion; newer clients reset both to 0.
            if (GameTuusinUtil.clientVersion < 11062200)
            {
            	Inventory2.instance.bag.savedVersion = Inventory2.instance.bag.version = stream.readShort();
            }
            else
            {
            	Inventory2.instance.bag.version = 0;
            	Inventory2.instance.bag.savedVersion = 0;
            }
            int itemCount = stream.readShort();
            System.out.println("SoukoManager.editCcommit_recive()N=" + itemCount);
            for (int i = 0; i < itemCount; i++)
            {
                // Each record is a position short, a uid and core fields; the position goes into
                // both gridX and gridY.
                int r = stream.readShort();
                ItemStack stack = bag.getByUid(stream.readLong());
                CoreSynthesis.readCoreFields(stack, stream);
                stack.gridX = (short)r;
                stack.gridY = (short)r;
            }
            // The reply must describe every stack in the bag; any other count throws Error.
            if (itemCount != bag.size())
            {
                throw new Error();
            }
            bag.clearDeleted();
            // When soundOn is off, a bag change during the commit is logged and commitResult
            // becomes 10000, so callers see a non-zero result.
            if (!GameEngine.soundOn && flag)
            {
                GameEngine.logMessage(StringTable.lookup(262));
                commitResult = 10000;
            }
            ProtocolIo.expectEndMarker(stream);
            if (GameTuusinUtil.clientVersion >= 11062200)
            {
				// On newer clients a 16-byte hash follows the end marker and is compared with the
				// bag's own hash.
				byte[] signatureValues = new byte[16];
				stream.readFully(signatureValues);
                if (!GeneralUtil.equalBytes(bag.computeHash(), signatureValues)) {
                    GameEngine.logMessage(StringTable.lookup(264));
                }
            }
        }
        else
        {
            ProtocolIo.expectEndMarker(stream);
        }
        TeikiController.instance.removeClient(commitTask);
        commitTask = null;
        // inventory is dropped on success and failure alike, so a further edit needs a new
        // snapshot.
        inventory = null;
        return true;
    }
    
    /**
     * Unlike StorageRecord, a registered PlayerInfoPacket only logs a message here. commitStamp is
     * taken before the deleted list is cleared and every stack is deselected.
     */
    public void beginCommit()
    {
        if (TeikiController.instance.containsClient(PlayerInfoPacket.instance))
        {
            GameEngine.logMessage(StringTable.lookup(263));
        }
        commitTask = new PacketDelegate(13, this);
        commitStamp = Inventory2.instance.bag.getSignature();
        TeikiController.instance.addClient(commitTask);
        ItemBag bag = Inventory2.instance.bag;
        bag.clearDeleted();
        for (int i = 0; i < bag.size(); i++)
        {
            bag.getItem(i).selected = false;
        }
    }
}
