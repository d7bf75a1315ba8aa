/*
 * Holds an ordered list of item ids for a shop and resolves positions in that list through an
 * ItemList table. The list is built by name substring, by id ranges or from a CSV resource.
 * rebuildTable replaces the table with an empty one and queues one resource per id, which
 * flushEntries hands on until the queue is empty. beginPurchase registers a PacketDelegate and
 * records the chosen position, and writeState sends it in chunk 1016. readState parses the reply
 * into data, unregisters the delegate and clears loaded.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Vector;

public class ShopList
{
    ItemList table;
    Persistable task;
    /**
     * Only the first count entries are meaningful; the array can be longer than count when it is
     * built by filtering.
     */
    public int[] itemIds;
    public int count;
    public int multiplier;
    public byte[][][] data;
    Vector pendingResources;
    int index;
    public boolean loaded;
    
    public ShopList(ItemList table, String pName)
    {
        multiplier = 1;
        count = 0;
        pendingResources = new Vector();
        // Collects the ids of all items whose name contains pName
        itemIds = new int[table.count];
        for (int i = 0; i < table.count; i++)
        {
            if (table.items[i].name.indexOf(pName) >= 0)
            {
                // itemIds is sized for the worst case, so with 5 items of which 2 match, count
                // ends at 2 and positions 2 to 4 stay 0.
                itemIds[count++] = table.items[i].itemId;
            }
        }
        this.table = table;
    }
    
    public ShopList(ItemList table, int[][] lockedRanges) {
    	multiplier = 1;
        count = 0;
        pendingResources = new Vector();
        // Collects the ids of all items that fall into one of the given ranges
        itemIds = new int[table.count];
        for (int i = 0; i < table.count; i++)
        {
        	for (int j=0; j<lockedRanges.length; j++) {
        		if (GeneralUtil.inRange(table.items[i].itemId, lockedRanges[j][0], lockedRanges[j][1]))
	            {
	                itemIds[count++] = table.items[i].itemId;
	                // The break keeps an item that falls in several ranges from being added more
	                // than once.
	                break;
	            }
        	}
        }
        this.table = table;
    }
        
    public ShopList(String pFile)
    {
        multiplier = 1;
        pendingResources = new Vector();
        try
        {
            FileSystem file = FieldScene.current.areaMapData;
            CsvReader reader = new CsvReader(file, pFile);
            loadShop(reader);
        }
        catch (Exception e)
        {
            GameEngine.logException(StringTable.lookup(259), e);
        }
    }

    public ItemType getItem(int pIndex)
    {
        // pIndex is a position in itemIds, not an item id; the id is then resolved against
        // whatever table is current.
        return table.getItemById(itemIds[pIndex]);
    }
    
    void loadShop(CsvReader reader)
    {
        try
        {
            int rows = reader.rowCount;
            this.itemIds = new int[rows];
            for (int i = 0; i < rows; i++)
            {
                reader.nextRow();                
                this.itemIds[i] = reader.getInt("アイテムID");
            }
            // count is set only after every row has been read, so a failure part-way through is
            // logged and leaves count at 0.
            this.count = rows;
            this.table = CoreSynthesis.instance.stock;            
        }
        catch (Exception e)
        {
            GameEngine.logException("shopInit", e);
        }
    }
    
    public void writeState(DataOutput stream)
    throws IOException
    {
        ProtocolIo.writeUShort(stream, 1016);
        stream.writeByte(PlayerActor.instance.gender);
        stream.writeInt(index);
        ProtocolIo.writeEndMarker(stream);
    }

    // Passes pending resources to the table; true once none are pending
    public boolean flushEntries()
    {
        if (pendingResources.size() > 0) {
            BattleHelper.collectItems(table, pendingResources);
        }
        return pendingResources.size() == 0;
    }
                
    public boolean readState(DataInputStream stream)
        throws IOException
    {
        ProtocolIo.expectChunkId(stream, 1016);
        // Reads and discards a signed byte so the stream stays aligned before the part bytes.
        ProtocolIo.readSignedByte(stream);
        data = GameTuusinUtil.readByteMatrix(stream);
        ProtocolIo.expectEndMarker(stream);
        TeikiController.instance.removeClient(task);
        task = null;
        loaded = false;
        return true;
    }
    
    public int totalPrice(int pIndex)
    {
        // Example: with price 120 and the default multiplier 1, the result is 120.
        return multiplier * getItem(pIndex).price;
    }
        
    public void rebuildTable(int pIndex)
    {
        TeikiController.instance.reset();
        table = new ItemList(count);
        for (int i = 0; i < count; i++)
        {
            pendingResources.addElement(GameTuusinUtil.getItemRes(itemIds[i]));
        }
    }
    
    public void beginPurchase(int pIndex)
    {
        task = new PacketDelegate(11, this);
        TeikiController.instance.addClient(task);
        index = pIndex;
        loaded = true;
        rowCount = 0;
        data = null;
    }
    
    public int rowCount;

}
