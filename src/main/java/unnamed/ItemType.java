/*
 * Describes one kind of item, with id, name, flags and stacking limit, and builds the matching
 * subclass from a stream. readItem reads a one-byte tag and passes it to readItemOfType, which
 * reads the fields shared by all kinds through ItemList.readItem and then the tag's own fields.
 * isSignedTag picks between two layouts of the same data, and readItem always uses the signed one.
 * setFlags derives maxStack from the flags, and isStackable combines maxStack with noStack.
 */
package unnamed;

import java.io.DataInput;
import java.io.IOException;

public class ItemType
{
  public int itemId;
  public String name;
  public String description;
  public int flags;
  public int weight;
  public int price;
  public int tier;
  /**
   * Keeps a kind from stacking even when maxStack is above 1.
   */
  public boolean noStack;
  /**
   * Units per stack; setFlags sets 99 or 1, and ItemBag multiplies it by free slots when checking
   * room.
   */
  public int maxStack = 1;
  
  /**
   * Linear search over [start, endExclusive); index of the first match, or -1.
   */
  public static int indexOfItem(int itemId, ItemType[] items, int start, int endExclusive)
  {
    for (int i = start; i < endExclusive; i++) {
      if (items[i].itemId == itemId) {
        return i;
      }
    }
    return -1;
  }
  
  /**
   * Each tag reads the shared fields first, then its own in fixed order; reading any field out of
   * order shifts every later one. Unknown tags throw RuntimeException.
   */
  public static ItemType readItemOfType(int flags, DataInput in, boolean isSignedTag)
    throws IOException
  {
    switch (flags)
    {
    case 5: 
      GlowSlot window = new GlowSlot();
      ItemList.readItem(window, in);
      window.itemIndex = in.readInt();
      window.count = in.readUnsignedByte();
      window.rank = in.readInt();
      window.enabled = (in.readUnsignedByte() != 0);
      window.cooldown = in.readUnsignedByte();
      return window;
    case 4: 
      ItemType basic2 = new ItemType();
      ItemList.readItem(basic2, in);
      // The unsigned layout carries one extra byte, read and dropped.
      if (!isSignedTag) {
        in.readByte();
      }
      return basic2;
    case 1: 
      ItemState state = new ItemState();
      ItemList.readItem(state, in);
      in.readInt();
      state.kind = in.readUnsignedByte();
      state.flags2 = in.readUnsignedByte();
      state.rawData = ScriptReader.readBytes(in);
      // Fixed here, not read from the stream.
      state.index = 7;
      return state;
    case 3: 
      ItemType basic1 = new ItemType();
      ItemList.readItem(basic1, in);
      return basic1;
    case 2: 
      ItemStats stats = new ItemStats();
      ItemList.readItem(stats, in);
      stats.power = in.readUnsignedShort();
      stats.durability = in.readInt();
      if (isSignedTag)
      {
        stats.weight2 = in.readInt();
      }
      else
      {
        // five comma-separated fields, summed with weights 44640, 10080, 1440, 60 and 1
        String spec = StreamUtils.readShortString(in);
        String[] parts = GeneralUtil.splitByCharCount(spec, ',', 5);
        stats.weight2 = 0;
        // Example: "0,0,1,2,30" gives 30 + 2*60 + 1*1440 = 1590.
        stats.weight2 += Integer.parseInt(parts[4]);
        stats.weight2 += Integer.parseInt(parts[3]) * 60;
        stats.weight2 += Integer.parseInt(parts[2]) * 1440;
        stats.weight2 += Integer.parseInt(parts[1]) * 10080;
        stats.weight2 += Integer.parseInt(parts[0]) * 44640;
      }
      return stats;
    case 6: 
      EquipInfo nested = new EquipInfo();
      ItemList.readItem(nested, in);
      // Stored one less than on the wire, so a 0 byte gives -1.
      nested.kind = (in.readUnsignedByte() - 1);
      nested.level = in.readUnsignedByte();
      if (isSignedTag)
      {
        nested.primaryMask = in.readLong();
        nested.classBits = in.readByte();
        nested.generationBits = in.readLong();
      }
      else
      {
        int a = in.readInt();
        int b = in.readInt();
        int c = in.readUnsignedShort();
        // When the first int is 0 the mask keeps its default; b and c are still read so the stream
        // stays aligned.
        if (a != 0) {
          nested.primaryMask = Bits.pack(a, b, c);
        }
        // Bit 0 of the byte sets bit 1 of classBits and bit 1 sets bit 0, unlike the signed
        // layout, which stores the byte as it is.
        int classByte = in.readUnsignedByte();
        boolean hasClassA = GeneralUtil.testBit(classByte, 0);
        boolean hasClassB = GeneralUtil.testBit(classByte, 1);
        
        nested.classBits = GeneralUtil.setBit(nested.classBits, 0, hasClassB);
        
        nested.classBits = GeneralUtil.setBit(nested.classBits, 1, hasClassA);
        
        nested.generationBits = Bits.pack(in.readInt(), in.readInt(), in.readInt(), in.readInt());
      }
      nested.minRank = in.readUnsignedByte();
      nested.extraA = in.readUnsignedByte();
      nested.extraB = in.readShort();
      nested.extraC = in.readShort();
      nested.extraD = in.readShort();
      nested.extraE = in.readShort();
      byte[] data = ScriptReader.readBytes(in);
      nested.data = data;
      return nested;
    case 7: 
      EquipInfo nested2 = new EquipInfo();
      ItemList.readItem(nested2, in);
      nested2.kind = (in.readUnsignedByte() - 1);
      nested2.level = in.readUnsignedByte();
      if (isSignedTag)
      {
        nested2.primaryMask = in.readLong();
        nested2.secondaryMask = in.readLong();
        nested2.tertiaryMask = in.readLong();
        nested2.classBits = in.readByte();
        nested2.generationBits = in.readLong();
        // Trailing byte present only in the signed layout, discarded.
        in.readByte();
      }
      else
      {
        int a = in.readInt();
        int b = in.readInt();
        int c = in.readUnsignedShort();
        if (a != 0) {
          nested2.primaryMask = Bits.pack(a, b, c);
        }
        a = in.readInt();
        b = in.readInt();
        c = in.readUnsignedShort();
        if (a != 0) {
          nested2.secondaryMask = Bits.pack(a, b, c);
        }
        a = in.readInt();
        b = in.readInt();
        c = in.readUnsignedShort();
        if (a != 0) {
          nested2.tertiaryMask = Bits.pack(a, b, c);
        }
        int classByte = in.readUnsignedByte();
        boolean hasClassA = GeneralUtil.testBit(classByte, 0);
        boolean hasClassB = GeneralUtil.testBit(classByte, 1);
        
        nested2.classBits = GeneralUtil.setBit(nested2.classBits, 0, hasClassB);
        
        nested2.classBits = GeneralUtil.setBit(nested2.classBits, 1, hasClassA);
        
        nested2.generationBits = Bits.pack(in.readInt(), in.readInt(), in.readInt(), in.readInt());
      }
      byte[] data2 = ScriptReader.readBytes(in);
      nested2.data = data2;
      return nested2;
    }
    throw new RuntimeException(flags + ":NoScuhItemType");
  }
  
  public static ItemType readItem(DataInput in)
    throws IOException
  {
    int flags = in.readUnsignedByte();
    return readItemOfType(flags, in, true);
  }
  
  public void setFlags(int f)
  {
    flags = f;
    // Bit 3 alone decides stacking: set gives 99 per stack, clear gives 1.
    maxStack = (GeneralUtil.testBit(f, 3) ? 99 : 1);
  }
  
  public int getCategory()
  {
    // Integer division; id 120345 gives category 12.
    return itemId / 10000;
  }
  
  public boolean isTradeable()
  {
    return GeneralUtil.testBit(flags, 2);
  }
  
  public boolean isDroppable()
  {
    return GeneralUtil.testBit(flags, 1);
  }
  
  public boolean isLocked()
  {
    return GeneralUtil.testBit(flags, 0);
  }
  
  public boolean isStackable()
  {
    // A kind with maxStack 99 still does not stack when noStack is set.
    return (maxStack > 1) && (!noStack);
  }
  
  public boolean isSpecialType()
  {
    // ItemState is what tag 1 of readItemOfType builds.
    return this instanceof ItemState;
  }
}
