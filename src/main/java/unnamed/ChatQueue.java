package unnamed;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Fixed-size queue of outgoing entries, written and emptied on save.
 */
public class ChatQueue implements Persistable, Scene
{
	int sessionId;
	Actor source;
	public static ChatQueue instance;
		
	byte[] kinds;
	byte[] subKinds;
	int[] ids;
	String[] texts;
	
	int capacity;
	int count;	
	
	public ChatQueue(int sessionId, Actor source)
	{
		instance = this;
		this.sessionId = sessionId;
        this.source = source;
        // Capacity is fixed at 4; enqueue never grows the arrays.
        kinds = new byte[4];
        subKinds = new byte[4];
        ids = new int[4];
        texts = new String[4];
        this.capacity = 4;
        this.count = 0;		
	}
	
	public void removeMatching(int effectIndex, int sourceId)
	{
		FxList feffects = FxList.instance;
		// Queues a kind 2 entry carrying the effect index as text, then releases matching local
		// effects.
		enqueue(2, PlayerActor.counter2, "" + effectIndex, sourceId);
		for (int i = 0; i < feffects.capacity; i++)
		{
			FxEntry effect = feffects.entries[i];
			// Releases only active effects owned by the player whose id is in
			// BattleConfig.effectIds.
			if (feffects.active[i] && feffects.owners[i] == PlayerActor.instance && GeneralUtil.indexOfIntInRange(BattleConfig.effectIds, 0, BattleConfig.effectCount, effect.id) >= 0)
			{   
				feffects.release(i);
	        }
		}
		removeMatches(feffects, effectIndex, PlayerActor.instance);
	}
	    
	public void enqueue(int kind, int id, String text, int subKind)
	{
		// When the queue is full the entry is silently dropped.
		if (this.count < this.capacity)
        {            
            this.kinds[this.count] = (byte)kind;
            this.subKinds[this.count] = (byte)subKind;
            this.ids[this.count] = id;
            this.texts[this.count] = TextFilter.instance.filter(text);
            this.count++;
        }		
	}
	public void logEntry(int id, String text, int subKind)
    {
		enqueue(1, id, text, subKind);
    }
	
	void removeMatches(FxList effects, int value, Actor actor)
    {                                                                   
        int slotIndex = effects.startById(value, actor);
        
        if (slotIndex >= 0)
        {
        	FxList.instance.resetScaled(slotIndex, 3);
        }
    }	
	
	@Override
	public void save(DataOutput stream) throws IOException
	{
		// Chunk id 1009 must match the id checked in load.
		ProtocolIo.writeUShort(stream, 1009);
        stream.writeInt(SystemData.instance.saveTime);
        // count is written as one byte; it cannot exceed 4 here.
        stream.writeByte(count);
        
        for (int i = 0; i < this.count; i++)
        {
            stream.writeByte(this.subKinds[i]);
            stream.writeByte(this.kinds[i]);            
            stream.writeInt(this.ids[i]);
            stream.writeInt(this.sessionId);
            
            // Writes offsetVector while the source has a vehicle, otherwise its position; both are
            // cut to shorts.
            if (source.vehicle != null)
            {
            	stream.writeShort((short)this.source.offsetVector.getX());
                stream.writeShort((short)this.source.offsetVector.getZ());
            }else
            {            
                stream.writeShort((short)this.source.position.getX());
                stream.writeShort((short)this.source.position.getZ());
            }
            ProtocolIo.writeUtf(stream, this.texts[i]);
            ProtocolIo.writeEndMarker(stream);
        }

        ProtocolIo.writeEndMarker(stream);
        // Saving empties the queue, so each entry is written once.
        GeneralUtil.clearObjects(texts, 0, count);
        this.count = 0;
	}	
	public void logText(String text, int subKind)
    {
        logEntry(PlayerActor.counter2, text, subKind);
    }
	
	@Override
    public void update(GameEngine mapRef)
    {
    }
	
	@Override
	public boolean load(DataInputStream stream) throws IOException
    {
        BlacklistManager blackList = BlacklistManager.instance;
        NpcSet npcSet = NpcSet.instance;
        ProtocolIo.expectChunkId(stream, 1009);
        // Reads and discards one byte.
        ProtocolIo.readSignedByte(stream);
        SystemData.instance.saveTime = stream.readInt();
        int count;

        // Entry layout read here differs from what save writes; both must match the peer's format.
        for (count = stream.readUnsignedByte(); count-- > 0;)
        {
            byte code = stream.readByte();
            byte queueType = stream.readByte();
            stream.readBoolean();
            int entryId = stream.readInt();
            String text = ProtocolIo.readString(stream);
            String payload = ProtocolIo.readString(stream);
            ProtocolIo.expectEndMarker(stream);
            // Entry order: type 1 with code 9 stops music, other type 1 plays unless the id is
            // blacklisted, type 2 removes an effect from a non-player NPC.
            if (queueType == 1 && code == 9)
            {
            	GameEngine.instance.stopBgm(payload);
            }else if (queueType == 1 && !blackList.containsId(entryId))
            {
            	GameEngine.instance.playSoundWithKey(payload, code, text, entryId);
            }else if (queueType == 2)
            {
                Actor matched = npcSet.findLocalNpc(entryId, false);

                if (matched != null && matched != PlayerActor.instance)
                {
                	// Payload must be a decimal int, or NumberFormatException escapes load.
                	int effectIndex = Integer.parseInt(payload);
                    removeMatches(FxList.instance, effectIndex, matched);
                }
            }
        }
        ProtocolIo.expectEndMarker(stream);
        return true;
    }
	
	@Override
    public void dispose()
    {
    	instance = null;
    }
    
	@Override
    public String toString()
    {
    	return "Chat";
    }
}
