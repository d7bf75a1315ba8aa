/*
 * Decodes a bit-packed binary model into ModelData, can rebind its groups onto a reference model's
 * groups, merges a base model with variant models, and writes ModelData back into the same byte
 * layout for Model.parseBytes. On the loading path, load reads the bytes and parse decodes the
 * header, packed vertex runs, index entries and group transforms. loadWithVariants attaches each
 * variant's vertices to one base group, then calls merge and serialize. groupOfVertex and
 * groupStart tie each index in positionBits to a group and its first vertex. merge relies on them
 * to renumber indices after regrouping.
 */
package unnamed;

import java.io.IOException;

public abstract class ModelLoader {
   public static boolean logEnabled = false;

   // Index of the occurrence-th group matching the transform, else the last match.
   static int findNthMatch(ModelGroup[] groups, Matrix4 transform, int occurrence) {
      int result = -1;
      int nthMatch = -1;
      int count = 0;

      for(int i = 0; i < groups.length; ++i) {
         if (groups[i] != null && matches(groups[i].transform, transform)) {
            ++count;
            if (count == occurrence) {
               result = i;
               nthMatch = i;
            } else {
               result = i;
            }
         }
      }

      // result tracks the latest match and nthMatch tracks only the occurrence-th. With matches at
      // 2, 5 and 7, occurrence 2 returns 5, occurrence 4 returns 7, and no match at all returns
      // -1.
      if (count <= 0 || nthMatch >= 0) {
         result = nthMatch;
      }

      return result;
   }

   public static int findGroupAt(ModelGroup[] groups, Vector3 position) {
      int found = -1;

      for(int i = 0; i < groups.length; ++i) {
         if (groups[i] != null) {
            Matrix4 transform = groups[i].transform;
            // Compares the translation entries 3, 7 and 11 with the position after truncating both
            // to int, and the last matching group wins.
            if ((int)transform.get(3) == (int)position.getX() && (int)transform.get(7) == (int)position.getY() && (int)transform.get(11) == (int)position.getZ()) {
               found = i;
            }
         }
      }

      return found;
   }

   public static final ModelData load(FileSystem fileSystem, String name) throws IOException {
      byte[] data = StreamUtils.readBytes(fileSystem, name);
      return parse(data, name);
   }

   public static final ModelData loadRemapped(FileSystem fileSystem, String name, ModelData reference, int occurrence) throws IOException {
      byte[] data = StreamUtils.readBytes(fileSystem, name);
      return parseRemapped(data, name, reference, occurrence);
   }

   public static final ModelData parse(byte[] data, String name) {
      boolean wasLogEnabled = logEnabled;
      logEnabled = false;
      ModelData model = new ModelData();
      BitStream stream = new BitStream(data);
      if (stream == null) {
         model = null;
      } else {
         // Skips 5 header bytes, reads a format byte (2 means an extra per-vertex block follows
         // the vertices) and skips 2 more bytes; every following 16-bit read is little-endian
         // because the stream is byte-aligned.
         stream.bytePos += 5;
         int format = stream.readBits(8);
         boolean hasExtraBlock = format == 2;
         stream.bytePos += 2;
         int packedCount = stream.readBits(16);
         int splitIndex = stream.readBits(16);
         // Each count is stored as a split index followed by the number of entries after it, so 10
         // and 6 give a vertexCount of 16.
         int vertexCount = splitIndex + stream.readBits(16);
         int groupCount = stream.readBits(16);
         int solidSplit = stream.readBits(16);
         int solidVertexCount = solidSplit + stream.readBits(16);
         int spanCount = stream.readBits(16);
         stream.readBits(16);
         int solidFlag = stream.readBits(16);
         // Spans and solidFlag may not both be present. With no spans, one span from solidSplit to
         // solidVertexCount is built and the model is marked solid.
         if (spanCount > 0 && solidFlag > 0) {
            throw new RuntimeException("solidCol err");
         } else {
            stream.bytePos += 4;
            if (spanCount > 0) {
               model.splitIndex = splitIndex;
               model.vertexCount = vertexCount;
               model.spans = new BoneSpan[spanCount];

               for(int i = 0; i < spanCount; ++i) {
                  BoneSpan span = new BoneSpan();
                  model.spans[i] = span;
                  span.start = stream.readBits(16);
                  span.length = stream.readBits(16);
               }
            } else {
               model.solid = true;
               model.splitIndex = solidSplit;
               model.vertexCount = solidVertexCount;
               model.spans = new BoneSpan[1];

               for(int i = 0; i < 1; ++i) {
                  BoneSpan span = new BoneSpan();
                  model.spans[i] = span;
                  span.start = solidSplit;
                  span.length = solidVertexCount - solidSplit;
               }
            }

            // The array starts zeroed, which lets the components be OR-ed into place.
            model.packedVertices = new long[packedCount];

            // Runs of vertices sharing one component bit width.
            int vertex = 0;
            while(vertex < packedCount) {
               int runLength = stream.readBits(6) + 1;
               int sizeCode = stream.readBits(2);
               // Each run header is 8 bits: a 6-bit length minus one, then a 2-bit size code.
               // Codes 0 to 3 give 8, 10, 13 or 16 bits per component; for example, code 2 gives 5
               // + 8 = 13.
               int componentBits = 1 == sizeCode ? 2 : (2 == sizeCode ? 5 : (3 == sizeCode ? 8 : 0));
               componentBits += 8;

               for(int runEnd = vertex + runLength; vertex < runEnd; ++vertex) {
                  // Each component is sign-extended, then masked to 16 bits and placed at bit 0,
                  // 16 or 32, so -1 is stored as 0xFFFF and the top 16 bits stay zero.
                  model.packedVertices[vertex] |= (long)(stream.readSignedBits(componentBits) & '\uffff') << 0;
                  model.packedVertices[vertex] |= (long)(stream.readSignedBits(componentBits) & '\uffff') << 16;
                  model.packedVertices[vertex] |= (long)(stream.readSignedBits(componentBits) & '\uffff') << 32;
               }
            }

            // The block is read only to skip it: after byte alignment, each vertex has a 7-bit
            // field followed by 3 more bits if that field equals 64, otherwise 8 more bits.
            if (hasExtraBlock) {
               if (stream.bitPos != 0) {
                  ++stream.bytePos;
                  stream.bitPos = 0;
               }

               for(int i = 0; i < packedCount; ++i) {
                  if (64 == stream.readBits(7)) {
                     stream.readBits(3);
                  } else {
                     stream.readBits(8);
                  }
               }
            }

            if (stream.bitPos != 0) {
               ++stream.bytePos;
               stream.bitPos = 0;
            }

            // Bit widths for the bone index, each position index, each secondary value and the
            // solid-mode extra value.
            int boneBits = stream.readBits(8);
            int positionWidth = stream.readBits(8);
            int secondaryWidth = stream.readBits(8);
            int extraWidth = stream.readBits(8);
            model.boneIndices = new byte[model.vertexCount];
            model.positionBits = new long[model.vertexCount];
            model.secondaryBits = new long[model.vertexCount];
            if (solidFlag != 0) {
               model.extraData = stream.readBits(32);
            }

            int vertexIndex = 0;

            // Three indices per entry up to splitIndex, four after it.
            for(int indicesPerEntry = 3; indicesPerEntry <= 4; ++indicesPerEntry) {
               int end = indicesPerEntry == 3 ? model.splitIndex : model.vertexCount;
               // Each index goes into its own 16-bit lane of positionBits. Without solidFlag there
               // are twice as many 8-bit-lane secondary values, so a four-index entry fills 64
               // bits of both arrays.
               int secondaryCount = solidFlag == 0 ? indicesPerEntry * 2 : 0;

               while(vertexIndex < end) {
                  int bone = stream.readBits(boneBits);
                  model.boneIndices[vertexIndex] = (byte)bone;

                  for(int k = 0; k < indicesPerEntry; ++k) {
                     long value = (long)stream.readBits(positionWidth);
                     model.positionBits[vertexIndex] |= value << k * 16;
                  }

                  for(int k = 0; k < secondaryCount; ++k) {
                     long value = (long)stream.readBits(secondaryWidth);
                     model.secondaryBits[vertexIndex] |= value << k * 8;
                  }

                  if (solidFlag != 0) {
                     // In solid mode the bone byte is shifted left once and secondaryBits holds a
                     // single extra value; serialize shifts the bone back with >>> 1.
                     model.boneIndices[vertexIndex] = (byte)(model.boneIndices[vertexIndex] << 1);
                     long value = (long)stream.readBits(extraWidth);
                     model.secondaryBits[vertexIndex] = value;
                  }

                  ++vertexIndex;
               }
            }

            if (stream.bitPos != 0) {
               ++stream.bytePos;
               stream.bitPos = 0;
            }

            // groupOfVertex and groupStart are indexed by packed vertex. Groups take consecutive
            // vertex ranges in file order, starting at 0.
            model.groups = new ModelGroup[groupCount];
            model.groupOfVertex = new int[model.packedVertices.length];
            model.groupStart = new int[model.packedVertices.length];
            int start = 0;

            for(int groupIndex = 0; groupIndex < groupCount; ++groupIndex) {
               ModelGroup group = new ModelGroup();
               model.groups[groupIndex] = group;
               group.startVertex = start;
               group.vertexCount = stream.readBits(16);
               // The parent index is signed; a negative value marks a group with no parent.
               group.parentIndex = stream.readSignedBits(16);

               for(int k = 0; k < 12; ++k) {
                  short raw = (short)stream.readBits(16);
                  group.rawValues[k] = raw;
                  // Entries 3, 7 and 11 are translations stored as whole numbers, and the rest are
                  // fixed-point with 4096 as one, so a raw 2048 at entry 0 gives 0.5. rawValues
                  // keeps the original shorts for serialize.
                  float value = raw / (float)(k % 4 == 3 ? 1 : 4096);
                  group.transform.set(k, value);
               }

               // The parent must come earlier in the list, because later entries of model.groups
               // are still null here. The stored transform becomes parent times local, so nested
               // groups accumulate their ancestors.
               if (group.parentIndex >= 0) {
                  ModelGroup parent = model.groups[group.parentIndex];
                  Matrix4 local = group.transform;
                  group.transform = new Matrix4(parent.transform);
                  group.transform.multiply(local);
               }

               for(int k = 0; k < group.vertexCount; ++k) {
                  model.groupOfVertex[group.startVertex + k] = groupIndex;
                  model.groupStart[group.startVertex + k] = group.startVertex;
               }

               start += group.vertexCount;
            }

            // Skips the 20-byte trailer. A mismatch with the array length is only printed, not
            // thrown.
            stream.bytePos += 20;
            if (stream.bytePos != stream.data.length) {
               System.out.println("mbac_eof_err:" + stream.bytePos + "/" + stream.data.length);
            }

         }
      }
      return model;
   }

   public static final ModelData parseRemapped(byte[] data, String name, ModelData reference, int occurrence) {
      ModelData model = parse(data, name);
      // Results go into fresh copies of the reference's groups with their own transforms and
      // rawValues arrays, so reference.groups is not modified.
      ModelGroup[] parsedGroups = new ModelGroup[model.groups.length];
      System.arraycopy(model.groups, 0, parsedGroups, 0, parsedGroups.length);
      ModelGroup[] remappedGroups = new ModelGroup[reference.groups.length];

      for(int i = 0; i < remappedGroups.length; ++i) {
         ModelGroup source = reference.groups[i];
         remappedGroups[i] = new ModelGroup();
         remappedGroups[i].transform = new Matrix4(source.transform);
         remappedGroups[i].parentIndex = source.parentIndex;
         remappedGroups[i].rawValues = new short[source.rawValues.length];
         System.arraycopy(source.rawValues, 0, remappedGroups[i].rawValues, 0, source.rawValues.length);
      }

      for(int i = 0; i < parsedGroups.length; ++i) {
         ModelGroup group = parsedGroups[i];
         if (group.vertexCount != 0) {
            // Each non-empty parsed group is matched to a reference group by transform, and
            // occurrence picks among equal transforms. If there is no match, the code throws with
            // a message built from StringTable entry 219.
            int target = findNthMatch(reference.groups, group.transform, occurrence);
            if (target < 0) {
               throw new RuntimeException(GeneralUtil.replacePairs(StringTable.lookup(219), new String[]{"", name, "", "" + i}));
            }

            ModelGroup targetGroup = remappedGroups[target];
            if (group.startVertex <= -1) {
               throw new RuntimeException("inv vert sort");
            }

            targetGroup.vertexCount = group.vertexCount;
            targetGroup.startVertex = group.startVertex;

            // From here on, groupOfVertex holds reference group indices, which merge uses when it
            // renumbers indices.
            for(int k = 0; k < targetGroup.vertexCount; ++k) {
               model.groupOfVertex[targetGroup.startVertex + k] = target;
               model.groupStart[targetGroup.startVertex + k] = targetGroup.startVertex;
            }
         }
      }

      model.groups = remappedGroups;
      return model;
   }

   /**
    * Each variant gets the base's group hierarchy, with rawValues arrays shared rather than
    * copied. All of its packed vertices go into the group found at anchors[i], or into group 0
    * when the anchor is null or unmatched. anchors must be at least as long as variantNames.
    */
   public static ParameterBinder loadWithVariants(FileSystem fileSystem, String name, String[] variantNames, Vector3[] anchors) throws IOException {
      ModelData base = load(fileSystem, name);
      ModelData[] parts = new ModelData[variantNames.length + 1];
      parts[0] = base;

      for(int i = 0; i < variantNames.length; ++i) {
         ModelData variant = load(fileSystem, variantNames[i]);
         parts[i + 1] = variant;
         // The variant's own parsed groups are replaced, giving every part the same group count,
         // which merge requires.
         variant.groups = new ModelGroup[base.groups.length];

         int groupIndex;
         for(groupIndex = 0; groupIndex < variant.groups.length; ++groupIndex) {
            ModelGroup source = base.groups[groupIndex];
            ModelGroup copy = new ModelGroup();
            variant.groups[groupIndex] = copy;
            copy.rawValues = source.rawValues;
            copy.parentIndex = source.parentIndex;
            copy.transform.set(source.transform);
         }

         // The whole variant is attached to the group at its anchor.
         if (anchors[i] == null) {
            groupIndex = 0;
         } else {
            groupIndex = findGroupAt(variant.groups, anchors[i]);
            if (groupIndex < 0) {
               groupIndex = 0;
            }
         }

         // Every packed vertex maps to this one group with group start 0, so merge places them all
         // under it.
         variant.groups[groupIndex].startVertex = 0;
         variant.groups[groupIndex].vertexCount = variant.packedVertices.length;

         for(int k = 0; k < variant.packedVertices.length; ++k) {
            variant.groupOfVertex[k] = groupIndex;
            variant.groupStart[k] = 0;
         }
      }

      ModelData merged = merge(parts);
      return serialize(merged, name);
   }

   /**
    * Writes the layout that parse reads, using format byte 0 so no extra block follows. The whole
    * encoding must fit the 16384-byte buffer, or a write throws ArrayIndexOutOfBoundsException.
    */
   public static ParameterBinder serialize(ModelData model, String name) {
      BitStream stream = new BitStream(16384);
      stream.writeBytes(new byte[] {'M', 'B', 0, 0, 0});
      stream.writeByte(0);
      stream.writeBytes(new byte[2]);
      stream.writeShort(model.packedVertices.length);
      // In solid mode the split and count go into the second pair of count slots, spanCount is 0
      // and the slot parse reads as solidFlag gets spans.length. The last two shorts fill the 4
      // bytes that parse skips.
      if (model.solid) {
         stream.writeShort(0);
         stream.writeShort(0);
         stream.writeShort(model.groups.length);
         stream.writeShort(model.splitIndex);
         stream.writeShort(model.vertexCount - model.splitIndex);
         stream.writeShort(0);
         stream.writeShort(1);
         stream.writeShort(model.spans.length);
         stream.writeShort(model.splitIndex);
         stream.writeShort(model.vertexCount - model.splitIndex);
      } else {
         // The non-solid header writes solidFlag as 0 and is followed by the span list that parse
         // reads.
         stream.writeShort(model.splitIndex);
         stream.writeShort(model.vertexCount - model.splitIndex);
         stream.writeShort(model.groups.length);
         stream.writeShort(0);
         stream.writeShort(0);
         stream.writeShort(model.spans.length);
         stream.writeShort(1);
         stream.writeShort(0);
         stream.writeShort(0);
         stream.writeShort(0);

         for(int i = 0; i < model.spans.length; ++i) {
            stream.writeShort(model.spans[i].start);
            stream.writeShort(model.spans[i].length);
         }
      }

      stream.alignToByte();

      int index;
      for(int i = 0; i < model.packedVertices.length; ++i) {
         // Each run of up to 64 vertices gets a header byte.
         if (i % 64 == 0) {
            index = model.packedVertices.length - i;
            if (index > 64) {
               index = 64;
            }

            index += -1;
            // The low 6 bits hold run length minus one and the top 2 bits hold size code 3, so
            // every component is 16 bits. For example, 100 vertices give header bytes 0xFF and
            // then 0xE3.
            stream.writeByte(index | 192);
         }

         // Six little-endian bytes carry the three 16-bit components.
         stream.writeLong(model.packedVertices[i], 6);
      }

      stream.alignToByte();
      // Fixed widths: 8 for the bone index, 16 for each position index, 8 for each secondary
      // value, and 8 for the extra value in solid mode, otherwise 0.
      stream.writeByte(8);
      stream.writeByte(16);
      stream.writeByte(8);
      stream.writeByte(model.solid ? 8 : 0);
      int k;
      if (model.solid) {
         // For each entry: the bone byte shifted back down, 3 or 4 position indices (6 or 8 bytes)
         // and one 8-bit extra value, matching parse's solid path where secondaryCount is 0.
         stream.writeInt(model.extraData);

         for(index = 0; index < model.splitIndex; ++index) {
            stream.writeByte(model.boneIndices[index] >>> 1);
            stream.writeLong(model.positionBits[index], 6);
            stream.writeByte((int)model.secondaryBits[index]);
         }

         while(index < model.vertexCount) {
            stream.writeByte(model.boneIndices[index] >>> 1);
            stream.writeLong(model.positionBits[index], 8);
            stream.writeByte((int)model.secondaryBits[index]);
            ++index;
         }
      } else {
         // The 6 or 8 secondary bytes match the 6 or 8 secondary values that parse reads at width
         // 8.
         for(index = 0; index < model.splitIndex; ++index) {
            stream.writeByte(model.boneIndices[index]);
            stream.writeLong(model.positionBits[index], 6);
            stream.writeLong(model.secondaryBits[index], 6);
         }

         while(index < model.vertexCount) {
            stream.writeByte(model.boneIndices[index]);
            stream.writeLong(model.positionBits[index], 8);
            stream.writeLong(model.secondaryBits[index], 8);
            ++index;
         }
      }

      stream.alignToByte();

      // The matrix is written from rawValues, not from transform, so a change made only to
      // transform is not serialized.
      for(index = 0; index < model.groups.length; ++index) {
         ModelGroup group = model.groups[index];
         stream.writeShort(group.vertexCount);
         stream.writeShort(group.parentIndex);

         for(k = 0; k < 12; ++k) {
            stream.writeShort(group.rawValues[k]);
         }
      }

      stream.alignToByte();
      // Twenty zero bytes fill the trailer that parse skips.
      stream.writeBytes(new byte[20]);
      ParameterBinder binder = (ParameterBinder)Model.parseBytes(stream.data);
      // When DojaIoUtil.debugLog is set, each result is recorded with its name.
      if (DojaIoUtil.debugLog != null) {
         DojaIoUtil.debugLog.addElement(new Object[]{name, binder});
      }

      return binder;
   }

   /**
    * Null or empty input throws IllegalArgumentException, and a single part is returned as is.
    * Otherwise spans are concatenated, packed vertices are regrouped group by group across parts,
    * and index entries are laid out with every part's three-index entries before any four-index
    * ones, then renumbered. Returns null if the groups do not cover every packed vertex or an
    * index points into an empty group.
    */
   public static ModelData merge(ModelData[] parts) {
      if (parts != null && parts.length != 0) {
         ModelData merged;
         if (1 == parts.length) {
            merged = parts[0];
         } else {
            merged = new ModelData();
            merged.solid = parts[0].solid;
            merged.extraData = parts[0].extraData;
            int spanTotal = 0;
            int packedTotal = 0;

            for(int i = 0; i < parts.length; ++i) {
               ModelData part = parts[i];
               // Summing the split indices gives the merged split, because all three-index entries
               // are placed first.
               merged.splitIndex += part.splitIndex;
               merged.vertexCount += part.vertexCount;
               spanTotal += part.spans.length;
               packedTotal += part.packedVertices.length;
            }

            merged.spans = new BoneSpan[spanTotal];
            merged.packedVertices = new long[packedTotal];
            merged.boneIndices = new byte[merged.vertexCount];
            merged.positionBits = new long[merged.vertexCount];
            merged.secondaryBits = new long[merged.vertexCount];
            // Group hierarchy and rawValues come from part 0, and every part must have the same
            // number of groups or "inv bone" is thrown.
            merged.groups = new ModelGroup[parts[0].groups.length];
            int spanIndex = 0;

            for(int i = 0; i < parts.length; ++i) {
               ModelData part = parts[i];
               if (part.groups.length != merged.groups.length) {
                  throw new RuntimeException("inv bone");
               }

               for(int k = 0; k < part.spans.length; ++k) {
                  BoneSpan span = part.spans[k];
                  merged.spans[spanIndex] = new BoneSpan();
                  merged.spans[spanIndex].start = span.start;
                  merged.spans[spanIndex].length = span.length;
                  ++spanIndex;
               }
            }

            int packedIndex = 0;
            // Offset of each part's group within the merged vertex list, -1 if empty.
            int[][] groupOffsets = new int[parts.length][parts[0].groups.length];

            // For each group, the parts' vertices are appended in part order. Group 0 with 4 base
            // and 2 variant vertices gives offsets 0 and 4, and group 1 then starts at 6.
            for(int groupIndex = 0; groupIndex < merged.groups.length; ++groupIndex) {
               ModelGroup first = parts[0].groups[groupIndex];
               merged.groups[groupIndex] = new ModelGroup();
               merged.groups[groupIndex].parentIndex = first.parentIndex;
               merged.groups[groupIndex].rawValues = first.rawValues;

               for(int partIndex = 0; partIndex < parts.length; ++partIndex) {
                  ModelData part = parts[partIndex];
                  ModelGroup group = part.groups[groupIndex];
                  if (group.vertexCount == 0) {
                     groupOffsets[partIndex][groupIndex] = -1;
                  } else {
                     groupOffsets[partIndex][groupIndex] = packedIndex;

                     for(int k = 0; k < group.vertexCount; ++k) {
                        merged.packedVertices[packedIndex] = part.packedVertices[group.startVertex + k];
                        ++packedIndex;
                     }

                     merged.groups[groupIndex].vertexCount += group.vertexCount;
                  }
               }
            }

            // If the groups' vertex counts do not add up to the total packed count, the result is
            // null.
            if (packedIndex != merged.packedVertices.length) {
               return null;
            }

            int vertexIndex = 0;

            for(int indicesPerEntry = 3; indicesPerEntry <= 4; ++indicesPerEntry) {
               for(int partIndex = 0; partIndex < parts.length; ++partIndex) {
                  ModelData part = parts[partIndex];

                  int from;
                  int to;
                  if (indicesPerEntry == 3) {
                     from = 0;
                     to = part.splitIndex;
                  } else {
                     from = part.splitIndex;
                     to = part.vertexCount;
                  }

                  for(int entry = from; entry < to; ++entry) {
                     merged.boneIndices[vertexIndex] = part.boneIndices[entry];
                     // The bone byte and secondaryBits are copied unchanged.
                     merged.secondaryBits[vertexIndex] = part.secondaryBits[entry];

                     for(int k = 0; k < indicesPerEntry; ++k) {
                        // Each 16-bit index is mapped to its group, offset from the group start
                        // and moved to that part's base for the group. Index 7 in a group starting
                        // at 5 with base 12 becomes 14.
                        int packed = (int)(part.positionBits[entry] >> k * 16) & '\uffff';
                        int groupIndex = part.groupOfVertex[packed];
                        int offset = packed - part.groupStart[packed];
                        int base = groupOffsets[partIndex][groupIndex];
                        if (base < 0) {
                           return null;
                        }

                        merged.positionBits[vertexIndex] |= (long)(offset + base) << k * 16;
                     }

                     ++vertexIndex;
                  }
               }
            }
         }

         return merged;
      } else {
         throw new IllegalArgumentException();
      }
   }

   /**
    * Compares all 16 entries truncated to fixed point, with entries 3, 7, 11 and 15 as whole
    * numbers and the others times 4096, allowing a difference of 1. Scaled values 2048 and 2049
    * match, but 2048 and 2050 do not.
    */
   static boolean matches(Matrix4 first, Matrix4 second) {
      boolean result = true;

      for(int i = 0; i < 16; ++i) {
         float factor = i % 4 == 3 ? 1.0F : 4096.0F;
         if (Math.abs((int)(first.get(i) * factor) - (int)(factor * second.get(i))) > 1) {
            return false;
         }
      }

      return result;
   }
}
