/*
 * Persistable chunk 1035 handled with TeikiController. save writes the sub ids of every stack in
 * the player's bag, prefixed by their total. load reads back parallel arrays of id, name, kind and
 * sub-kind. register resets the controller and adds this object as a client. load removes it
 * again, after which canRemove returns true.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

public class ItemIndex implements Persistable {
   public int count;
   public int[] ids;
   public byte[] kinds;
   public byte[] subKinds;
   public String[] names;

   public int indexOf(int id) {
      return GeneralUtil.indexOfIntRequired(this.ids, 0, this.count, id);
   }

   public void register() {
      TeikiController.instance.reset();
      TeikiController.instance.addClient(this);
   }

   @Override
   public void save(DataOutput output) throws IOException {
      ItemBag bag = Inventory2.instance.bag;
      ProtocolIo.writeUShort(output, 1035);
      int total = 0;

      int index;
      // Totalling first is needed because the count is written before the ids.
      for(index = 0; index < bag.size(); ++index) {
         total += bag.getItem(index).subIds.length;
      }

      output.writeShort(total);

      for(index = 0; index < bag.size(); ++index) {
         ItemStack stack = bag.getItem(index);

         for(int sub = 0; sub < stack.subIds.length; ++sub) {
            output.writeInt(stack.subIds[sub]);
         }
      }

      ProtocolIo.writeEndMarker(output);
   }

   @Override
   public boolean load(DataInputStream stream) throws IOException {
      // A signed byte after the chunk id is read and discarded; each record is an int id, a string
      // name, then kind and sub-kind bytes.
      ProtocolIo.expectChunkId(stream, 1035);
      ProtocolIo.readSignedByte(stream);
      int size = stream.readUnsignedShort();
      this.count = size;
      this.ids = new int[size];
      this.kinds = new byte[size];
      this.subKinds = new byte[size];
      this.names = new String[size];

      for(int index = 0; index < size; ++index) {
         this.ids[index] = stream.readInt();
         this.names[index] = ProtocolIo.readString(stream);
         this.kinds[index] = stream.readByte();
         this.subKinds[index] = stream.readByte();
      }

      ProtocolIo.expectEndMarker(stream);
      TeikiController.instance.removeClient(this);
      return true;
   }

   public boolean canRemove() {
      return !TeikiController.instance.containsClient(this);
   }
}
