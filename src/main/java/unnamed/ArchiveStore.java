/*
 * Keeps a fixed scratchpad layout: a 16-byte header holding a magic value and a version, then a
 * table of 24-byte slot records. The constructor rewrites the header and table whenever the stored
 * header does not match. save splits content into at most five chunks, encodes each chunk into a
 * Sprite with a key, and resolves each sprite to an int index. It then writes the class id and
 * those indices into the slot's record. load reads the record back through readIndex and joins the
 * segment taken from each indexed sprite into one byte stream.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ArchiveStore {
	public static ArchiveStore instance;
	
	final int version = 0;
	final int magic = GeneralUtil.premultiply(65, 82, 67, 32);
	final int versionNumber = 4;
	/**
	 * Matches the five 4-byte ids a record has room for, and saveWithKeys refuses to save more
	 * than five sprites.
	 */
	final int slotCount = 5;
	public final int capacity = 200;
	
	final int recordSize = 24;		// 2 bytes for type, 1 byte for space, 1 byte for count, 20 bytes for ids
	final int headerOffset = 16;
	/**
	 * Equals headerOffset plus capacity records: 16 + 200 * 24 = 4816.
	 */
	final int dataSize = 4816;
	
	byte[][] keys = null;
	
	public ArchiveStore(FileSystem fileSystem, String tag) {
		try {
			// Any failure in the constructor is only logged; if reading the key bytes throws, keys
			// stays null.
			keys = new byte[][] { StreamUtils.readBytes(fileSystem, tag) };
			
			boolean initReq;
			DataInputStream in = DojaIoUtil.openScratchpadStreamAt(0, 0, 0x18);
			try {
				// both header fields are always read
				initReq = in.readInt() == magic & in.readUnsignedShort() == versionNumber;
			}
			finally {
				in.close();
			}
			
			// initReq is true when the header is valid, so this branch runs on a mismatch or a
			// fresh scratchpad.
			if (!initReq) {
				DataOutputStream out = DojaIoUtil.openScratchpadWriterAt(0, 0, dataSize);
				try {
					out.writeInt(magic);
					out.writeShort(versionNumber);
					// Pads the rest of the header, 16 - 6 = 10 bytes after the int and short, then
					// the 4800-byte record table.
					StreamUtils.writePadding(out, headerOffset - 6);
					StreamUtils.writePadding(out, dataSize - headerOffset);
				}
				finally {
					out.close();
				}
			}
		} catch (Exception e) {
			GameEngine.logException("", e);
		}
	}
	
	private void writeIndex(int slot, int classId, int[] indicies) throws IOException {
		// Record offsets are headerOffset + slot * 24; for example slot 2 starts at byte 64.
		DataOutputStream out = DojaIoUtil.openScratchpadWriterAt(0, headerOffset + slot * recordSize, recordSize);
		try {
			out.writeShort(classId);
			out.writeByte(0);
			out.writeByte(indicies.length);
			for (int t = 0; t < indicies.length; t++)
				out.writeInt(indicies[t]);
		}
		finally {
			out.close();
		}
	}
	
	public InputStream load(String tag, int slot, int classNum) throws IOException {
		int[] indicies = readIndex(tag, slot, classNum);
		
		InputStream out = null;
		// A null index means the slot is empty or belongs to another class; the method then
		// returns null.
		if (indicies != null) {
			System.out.println("MlArchive.load_try()" + tag);
			for (int t = 0; t < indicies.length; t++)
				System.out.println("  " + indicies[t]);
			
			PacketBuffer buf = new PacketBuffer();
			try {
				for (int t = 0; t < indicies.length; t++) {
					InputStream cIn = SpriteIndex.fromIndex(indicies[t]).openStream();
					try {
						// Segments are appended to buf in index order, and a failed extraction
						// drops the whole load.
						if (!StreamUtils.extractSegment(tag, buf, new DataInputStream(cIn))) {
							if (DebugFlags.developerMode)
								GameEngine.logDebug(tag + ":保存した画像が壊れています");
							out = null;
							return out;
						}
					}
					finally {
						cIn.close();
					}
				}
			}
			catch (CodedException e) {
				// Code 2 is treated as the not-found case and is logged only in developer mode;
				// every CodedException returns null.
				if (e.getCode() != 2)
					GameEngine.logDebugException(StringTable.msg(0xB), e); 
				else if (DebugFlags.developerMode)
					GameEngine.logDebug(tag + ":以前保存した画像が見つかりませんでした");
				return null;
			}
			finally {
				// This also runs on the early returns, so buf is always closed before data() is
				// read.
				buf.close();
			}
			out = new java.io.ByteArrayInputStream(buf.data(), 0, buf.size());
		}
		
		return out;
	}
	
	public void save(String tag, int slot, InputStream raw, int classNum, int contentSize) throws IOException {
		saveWithKeys(tag, slot, raw, classNum, contentSize, keys);
	}
	
	public void saveWithKeys(String tag, int slot, InputStream raw, int classNum, int contentSize, byte[][] keys) throws IOException {
	    // Disables the comment mode only on the P04C platform, compared without regard to case.
	    boolean comment = !RuntimeStats.platform.equalsIgnoreCase("P04C");
	    
	    Sprite[] items = null;
	    try {
	        int maxRecordSize = StreamUtils.spaceLeft(tag, keys, 100000);
	        // For example, 25000 bytes with a 10000-byte limit gives 3 sprites of 10000, 10000 and
	        // 5000 bytes.
	        int maxSprites = GeneralUtil.ceilDiv(contentSize, maxRecordSize);
	        
	        if (maxSprites > 5) {
	            GameEngine.logDebug(StringTable.msg(0x7C));
	        } else {
	            items = new Sprite[maxSprites];
	            
	            for (int t = 0; t < maxSprites; t++) {
	                // Keys are reused in turn; with one key every chunk uses it.
	                byte[] key = keys[t % keys.length];
	                int itemSize = Math.min(maxRecordSize, contentSize);
	                
	                PacketBuffer buf = new PacketBuffer(100000);
	                StreamUtils.writeWithComment(comment, tag, buf, key, raw, itemSize);
	                buf.close();
	                items[t] = ScriptLoader.loadSprite(new java.io.ByteArrayInputStream(buf.data(), 0, buf.size()));
	                
	                contentSize -= itemSize;
	            }
	            
	            for (int t = 0; t < items.length; t++) {
	                items[t].update();
	                // Returns without writing the record, and the finally block still runs.
	                if (comment && items[t].isActive()) {
	                    GameEngine.logDebug(StringTable.msg(0x77));
	                    return;
	                }
	            }
	            
	            int[] indicies = null;
	            
	            boolean fallback = false;
	            try {
	                // Platforms whose name starts with "P" skip the batch lookup and use the
	                // per-sprite fallback.
	                if ((RuntimeStats.platform.startsWith("P") && items.length >= 0)) {
	                    fallback = true;
	                } else {
	                    GameEngine.logDebug(StringTable.msg(0x78));
	                    indicies = SpriteIndex.indicesOf(items);
	                }
	            } catch (StatusException e) {
	                e.printStackTrace();
	                // Codes 2 and 4 switch to the fallback; any other code is rethrown.
	                switch (e.getErrorCode()) {
	                    case 2:
	                    case 4:
	                        /* let fallback handle it */
	                        indicies = null;
	                        fallback = true;
	                        break;
	                    default:
	                        throw e;
	                }
	            } catch (RequestException e) {
	                /* let fallback handle it */
	                fallback = true;
	            }
	            
	            if (fallback) {
	                GameEngine.logDebug(GeneralUtil.replaceFirst(StringTable.msg(0x79), "$Count", "" + items.length));
	                
	                indicies = new int[items.length];
	                for (int t = 0; t < items.length; t++) {
	                    int index = SpriteIndex.indexOf(items[t]);
	                    
	                    // One sprite without an index discards all indices, so no record is
	                    // written.
	                    if (index == -1) {
	                        indicies = null;
	                        break;
	                    } else
	                        indicies[t] = index;
	                }
	            }
	            
	            if (indicies != null) {
	                writeIndex(slot, classNum, indicies);
	                
	                System.out.println("MlArchive.save()" + tag);
	                for (int t = 0; t < indicies.length; t++)
	                    System.out.println("  " + indicies[t]);
	            } else
	                GameEngine.logDebug(StringTable.msg(0x7a));
	        }
	    } finally {
	        // Runs on every exit, including exceptions; slots left null by a failed creation are
	        // skipped.
	        if (items != null) {
	            for (int t = 0; t < items.length; t++) {
	                if (items[t] != null) {
	                    items[t].start();
	                    items[t].stop();
	                }
	            }
	        }
	    }
	}
	
	int[] readIndex(String tag, int slot, int classNum) throws IOException {
		int[] indicies = null;
		DataInputStream in = DojaIoUtil.openScratchpadStreamAt(0, headerOffset + slot * recordSize, recordSize);
		try {
			int type = in.readUnsignedShort();
			in.readByte();
			int count = in.readUnsignedByte();
			// A zero count marks an empty slot.
			if (count == 0)
				return indicies;
			
			if (type != classNum) {
				if (DebugFlags.developerMode)
					GameEngine.logDebug(GeneralUtil.replaceFirst(StringTable.msg(0x7B), "$Path", tag));
				return indicies;
			}
			
			indicies = new int[count];
			for (int t = 0; t < indicies.length; t++)
				indicies[t] = in.readInt();
		}
		finally {
			in.close();
		}
		
		return indicies;
	}
}
