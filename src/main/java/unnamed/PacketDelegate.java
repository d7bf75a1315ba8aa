/*
 * PacketDelegate pairs an integer request type with a payload and turns it into one outgoing chunk
 * (save) or reads the matching reply (load). For most types it only casts the payload and calls
 * that object's own writer or reader. Its own methods cover the rest. Those methods read and
 * change shared singletons: SystemData's catalog lists, the SkillList lists, NpcSet,
 * PendingRequests and TeikiController. A writer and its reader for the same type use the same
 * chunk id (for example 1029 for type 30). The SystemData lists act as queues of outstanding keys:
 * writers send whatever is still queued, and readers remove each entry once the reply fills it in.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Vector;

/**
 * One instance stands for one request. save and load must be called with the same type value,
 * because each switch branch expects exactly the chunk layout its counterpart produces.
 */
public class PacketDelegate implements Persistable {

    /**
     * Selects the branch in both save and load; 0 and any value without a case make either method
     * throw.
     */
    public int type;
    /**
     * Its runtime class depends on type (EventLog for 4, StorageRecord for 40 to 45, NpcSet for 1
     * and 2, and so on); a mismatch surfaces as a ClassCastException in save or load.
     */
    Object payload;
    /**
     * Passed through only to the ItemShopData and PartyData readers for types 17, 18 and 50.
     */
    public IntValue owner;
    /**
     * Read only by type 17, which casts it to String and hands it to saveWithName.
     */
    Object extra;

    /**
     * Leaves owner and extra null, so types 17, 18 and 50 built this way pass a null owner to
     * their readers.
     */
    public PacketDelegate(int type, Object payload) {
        this(null, type, payload, null);
    }

    public PacketDelegate(IntValue owner, int type, Object payload, Object extra) {
        // Type 30 discards the caller's payload and installs two scratch arrays of length four;
        // writeEqResources fills them and never writes past index 3 because its loops stop at four
        // pairs.
        if (type == 30) {
            payload = new Object[]{
                new byte[4], new int[4]
            };
        }
        this.type = type;
        this.payload = payload;
        this.owner = owner;
        this.extra = extra;
    }

    /**
     * Looks the id up in GameEngine.resourceTable and returns null when nothing is registered. It
     * then requires every non-null animation to pass isValid. Since isValid as written returns
     * true, the result equals the table lookup.
     */
    static Waza findEntry(int id) {
        Waza waza = GameEngine.resourceTable.findById(id);
        if (waza == null) {
            return null;
        }
        // Starts true and is ANDed with each present animation's check, so an entry with no
        // animations at all is accepted.
        boolean bool = true;
        if (waza.castAnim != null) {
            bool &= isValid(waza.castAnim);
        }
        if (waza.hitAnim != null) {
            bool &= isValid(waza.hitAnim);
        }
        return bool ? waza : null;
    }

    /**
     * Writes only the cast animation's loaded buffers to local storage; null buffers are skipped.
     * A null castAnim writes nothing.
     */
    static void saveEntryData(Waza waza) throws IOException {
        if (waza.castAnim == null) {
            return;
        }
        if (waza.castAnim.modelData != null) {
            ResourceStorage.saveResource(waza.castAnim.modelPath, waza.castAnim.modelData, 0, waza.castAnim.modelData.length);
        }
        if (waza.castAnim.textureData != null) {
            ResourceStorage.saveResource(waza.castAnim.texturePath, waza.castAnim.textureData, 0, waza.castAnim.textureData.length);
        }
        if (waza.castAnim.animData != null) {
            ResourceStorage.saveResource(waza.castAnim.animPath, waza.castAnim.animData, 0, waza.castAnim.animData.length);
        }
    }

    /**
     * Drains vector2 of every id that findEntry can resolve locally. For each such id it appends
     * zeroInteger to vector and the Waza to list. Ids that do not resolve stay in vector2 so the
     * next request still asks for them.
     */
    static void moveEntries(Vector vector, SkillList list, Vector vector2) {
        for (int i = 0; i < vector2.size(); i++) {
            Waza waza = findEntry(((Integer) vector2.elementAt(i)).intValue());
            if (waza == null) {
                continue;
            }
            vector.addElement(GeneralUtil.zeroInteger);
            list.add(waza);
            // Removing in place shifts later ids down, and i-- makes the loop look at the shifted
            // element. For example, with [5, 7, 9] and only 7 resolvable, removal at i = 1 is
            // followed by i = 0 then i = 1, which checks 9.
            vector2.removeElementAt(i);
            i--;
        }
    }

    static boolean isValid(FxEntry entry) {
        return true;
    }

    /**
     * Returns true on the first PacketDelegate among teiki.clients whose type equals n; other
     * Persistable entries are skipped, and an empty client list yields false.
     */
    public static boolean containsType(TeikiController teiki, int n) {
        boolean r = false;
        for (int i = 0; i < teiki.clients.size(); i++) {
            Persistable persistable = (Persistable) teiki.clients.elementAt(i);
            if (!(persistable instanceof PacketDelegate)) {
                continue;
            }
            PacketDelegate Tt = (PacketDelegate) persistable;
            if (Tt.type != n) {
                continue;
            }
            r = true;
            break;
        }
        return r;
    }

    /**
     * Like moveEntries, but each id is a glow item id whose entry's itemIndex gives the resource id.
     * The slot id itself goes into vector, and the count moved is returned so the caller can
     * refresh only when needed.
     */
    static int moveMatchedEntries(Vector vector, SkillList list, Vector vector2) {
        int r = 0;
        for (int i = 0; i < vector2.size(); i++) {
            Integer t = (Integer) vector2.elementAt(i);
            // getSlot must return a GlowSlot for every queued id; a null slot throws here.
            GlowSlot slot = (GlowSlot) CoreSynthesis.instance.view.findItemById(t.intValue());
            Waza waza = findEntry(slot.itemIndex);
            if (waza == null) {
                continue;
            }
            r++;
            vector.addElement(t);
            list.add(waza);
            vector2.removeElementAt(i);
            i--;
        }
        return r;
    }

    @Override
    public void save(DataOutput output) throws IOException {
        // Case order does not matter in a Java switch; the default grouped with 0 still catches
        // only values that no case lists.
        switch (type) {
            case 1: // '\001'
                writeSceneList(output);
                break;

            case 2: // '\002'
                writeSceneObjects(output);
                break;

            case 0: // '\0'
            default:
                // Types 0 and any unlisted value have no wire form, so the request is rejected
                // with the type appended to the message.
                throw new RuntimeException("TuusinDelegate" + type);

            case 4: // '\004'
                ((EventLog) payload).writeLog(output);
                break;

            case 5: // '\005'
                writeShortState(output);
                break;

            case 6: // '\006'
                ((SaveData) payload).writeState(output);
                break;

            case 9: // '\t'
                ((PartyData) payload).saveRecords(output);
                break;

            case 10: // '\n'
                ((PartyData) payload).save(output);
                break;

            case 11: // '\013'
                ((ShopList) payload).writeState(output);
                break;

            case 12: // '\f'
                ((WarehouseManager) payload).writeStatus(output);
                break;

            case 13: // '\r'
                ((WarehouseManager) payload).writeCommit(output);
                break;

            case 14: // '\016'
                ((PendingRequests) payload).save(output);
                break;

            case 15: // '\017'
                // The payload for type 15 is written here rather than by the payload itself, and
                // readAction on the load side reads the reply.
                writeUid(output, (ActionEntry) payload);
                break;

            case 16: // '\020'
                ((TitleScene) payload).writeState(output);
                break;

            case 17: // '\021'
                ((ItemShopData) payload).saveWithName(output, ((String) extra));
                break;

            case 18: // '\022'
                ((ItemShopData) payload).save(output);
                break;

            case 3: // '\003'
                // Type 3 has no body: only chunk 1010 and the end marker, and load's type 3 branch
                // reads the same empty shape back.
                ProtocolIo.writeUShort(output, 1010);
                ProtocolIo.writeEndMarker(output);
                break;

            case 7: // '\007'
                ((SaveData) payload).writeMapState(output);
                break;

            case 8: // '\b'
                ((SaveData) payload).writeTimeSlot(output);
                break;

            case 50: // '2'
                ((PartyData) payload).sendPartyReply(output);
                break;

            case 19: // '\023'
                ((BlacklistManager) payload).save(output);
                break;

            case 30: // '\036'
                writeEqResources(output);
                break;

            case 31: // '\037'
                writeDzState(output);
                break;

            case 32: // ' '
                writeItemMasRequest(output);
                break;

            case 33: // '!'
                writeCoreMasIds(output);
                break;

            case 34: // '\"'
                writeMasIds(output);
                break;

            case 35: // '#'
                writeStringKeys(output);
                break;

            case 36: // '$'
                writeTeikiIds(output);
                break;

            case 40: // '('
                ((StorageRecord) payload).writeRemove(output);
                break;

            case 41: // ')'
                ((StorageRecord) payload).writeEmpty(output);
                break;

            case 42: // '*'
                ((StorageRecord) payload).writeSwap(output);
                break;

            case 43: // '+'
                ((StorageRecord) payload).writeGrid(output);
                break;

            case 44: // ','
                ((StorageRecord) payload).writeAdd(output);
                break;

            case 45: // '-'
                ((StorageRecord) payload).writeRecordHeader(output);
                break;
        }
    }

    public void writeUid(DataOutput output, ActionEntry entry) throws IOException {
        // Chunk 1018 carries uid, key and param as ints, then type and sub-type as single bytes,
        // in that fixed order.
        ProtocolIo.writeUShort(output, 1018);
        output.writeInt(entry.getUid());
        output.writeInt(entry.getKey());
        output.writeInt(entry.getParam());
        output.writeByte(entry.getType());
        output.writeByte(entry.getSubType());
        ProtocolIo.writeEndMarker(output);
        System.out.println("UID=" + entry.getUid() + ",type=" + entry.getType());
    }

    /**
     * Reads the reply to writeUid into the ActionEntry and then applies follow-up rules based on
     * the entry's type. It returns false on every path, unlike most readers here, which return
     * true.
     */
    public boolean readAction(ActionEntry entry, DataInputStream stream) throws IOException {
        PendingRequests teiki = PendingRequests.instance;
        // Captured before reading so the type-0 branch below uses the same sceneSlot that decided
        // how the reply was parsed.
        InventoryData notice = GameEngine.instance.sceneSlot;
        int actionType = entry.getType();
        // When a scene slot exists it consumes the reply itself; otherwise chunk 1018 is parsed
        // here.
        if (GameEngine.instance.sceneSlot != null) {
            GameEngine.instance.sceneSlot.readUpdates(stream);
        } else {
            ProtocolIo.expectChunkId(stream, 1018);
            // The byte after the chunk id is read and discarded, as in every reader in this class.
            ProtocolIo.readSignedByte(stream);
            int state = stream.readUnsignedByte();
            int value = stream.readInt();
            ProtocolIo.expectEndMarker(stream);
            // Type-0 entries skip setResult, so their state stays as it was before the reply.
            if (actionType != 0) {
                entry.setResult(state, value);
            }
        }
        // Types 11 and 12 fold one specific state back to 0: state 11 for type 11, state 15 for
        // type 12.
        if (actionType == 11 && entry.getState() == 11) {
            entry.setState(0);
        }
        if (actionType == 12 && entry.getState() == 15) {
            entry.setState(0);
        }
        // A type-10 entry in state 0 publishes its value to ActionProgress and restarts the
        // progress step at 0.
        if (actionType == 10 && entry.getState() == 0) {
            ActionProgress.instance.value = entry.getValue();
            ActionProgress.instance.step = 0;
        }
        // Type-0 entries become labels at once when local. Non-local ones are queued for
        // readStateSync only while a scene slot exists, and are otherwise dropped.
        if (actionType == 0) {
            if (entry.isLocal()) {
                teiki.addLabel(entry.getName(), entry.getState());
            } else if (notice != null) {
                teiki.queue.addElement(entry);
            }
        }
        return false;
    }

    @Override
    public boolean load(DataInputStream stream) throws IOException {
        // Mirrors save case by case; the return value comes from whichever reader handles the
        // type.
        switch (type) {
            case 1: // '\001'
                return readMobs(stream);
            case 2: // '\002'
                return readEpcState(stream);
            case 4: // '\004'
                return ((EventLog) payload).readLog(stream);
            case 5: // '\005'
                return readStateSync(stream);
            case 6: // '\006'
                return ((SaveData) payload).finishLoad(stream);
            case 9: // '\t'
                return ((PartyData) payload).loadRecords(stream);
            case 10: // '\n'
                return ((PartyData) payload).load(stream);
            case 11: // '\013'
                return ((ShopList) payload).readState(stream);
            case 12: // '\f'
                return ((WarehouseManager) payload).readStatus(stream);
            case 13: // '\r'
                return ((WarehouseManager) payload).readCommit(stream);
            case 14: // '\016'
                return ((PendingRequests) payload).load(stream);
            case 15: // '\017'
                return readAction((ActionEntry) payload, stream);
            case 16: // '\020'
                return ((TitleScene) payload).readState(stream);
            case 17: // '\021'
                return ((ItemShopData) payload).loadResult(owner, stream);
            case 18: // '\022'
                return ((ItemShopData) payload).loadData(owner, stream);
            case 3: // '\003'
                // The reply to type 3 must be chunk 1010 followed directly by the end marker;
                // anything else fails inside ProtocolIo.
                ProtocolIo.expectChunkId(stream, 1010);
                ProtocolIo.readSignedByte(stream);
                ProtocolIo.expectEndMarker(stream);
                return false;
            case 7: // '\007'
                return ((SaveData) payload).restoreMap(stream);
            case 8: // '\b'
                return ((SaveData) payload).restoreWorld(stream);
            case 50: // '2'
                return ((PartyData) payload).loadPartyResult(owner, stream);
            case 19: // '\023'
                return ((BlacklistManager) payload).load(stream);
            case 30: // '\036'
                return readPartsData(stream);
            case 31: // '\037'
                return readDzSync(stream);
            case 32: // ' '
                return readItemMasResponse(stream);
            case 33: // '!'
                return readCoreMasGain(stream);
            case 34: // '\"'
                return readGainItems(stream);
            case 35: // '#'
                return readStringMapData(stream);
            case 36: // '$'
                return readAbilityData(stream);
            case 40: // '('
                return ((StorageRecord) payload).readRemove(stream);
            case 41: // ')'
                return ((StorageRecord) payload).readEmpty(stream);
            case 42: // '*'
                return ((StorageRecord) payload).readSwap(stream);
            case 43: // '+'
                return ((StorageRecord) payload).readGrid(stream);
            case 44: // ','
                return ((StorageRecord) payload).readAdd(stream);
            case 45: // '-'
                return ((StorageRecord) payload).readRecordHeader(stream);
            case 0: // '\0'
            default:
                throw new RuntimeException("TuusinDelegate" + type);
        }
    }

    /**
     * Sends chunk 1001: the local player's state, then a view region in which the reply should
     * report nearby actors, then the ids of actors the client already tracks. The region is a
     * vertical band of camera Y plus or minus 3, crossed with a triangle on the X/Z plane. The
     * triangle's apex is near the camera target and its two edges open by half the field of view
     * on each side of the heading.
     */
    void writeSceneObjects(DataOutput output) throws IOException {
        NpcSet npcset = (NpcSet) payload;
        ProtocolIo.writeUShort(output, 1001);
        GameTuusinUtil.writePlayerState(npcset.localPlayer, output);
        Camera camera = Camera2.current;
        // Distance by which the apex is pulled back from the camera target along the heading.
        float apexOffset = 1;
        float tanHalfFov = MathUtil.tan(camera.fov / 2.0F);
        float edgeLength;
        if (GameEngine.isEmulator) {
            // Edge length is (1 + tan² of half the fov) times (range + 2). For example, if tan of
            // half the fov is 0.5 and the range is 20, the edge is 1.25 × 22 = 27.5.
            edgeLength = tanHalfFov * tanHalfFov + 1.0F;
            // The emulator uses Actor.cullRange directly, with no upper bound.
            edgeLength *= Actor.cullRange + 1.0F + 1.0F;
        } else {
            edgeLength = tanHalfFov * tanHalfFov + 1.0F;
            // On a phone the wedge follows the cull range (a script may set it farther) only up
            // to one unit past the farthest the view-distance option gives.
            edgeLength *= Math.min(Actor.cullRangeMax + 1.0F, PlayerActor.cullRange) + 1.0F + 1.0F;
        }
        // The apex sits one unit (apexOffset) behind the camera target along the view heading, so actors
        // just behind the target still fall inside.
        float apexX = camera.at.getX() - apexOffset * MathUtil.cos(-camera.pitch + 90);
        // The heading angle used for all three points is 90 minus camera.pitch; the two edges add
        // and subtract half the fov from it.
        float apexZ = camera.at.getZ() - apexOffset * MathUtil.sin(-camera.pitch + 90);
        float edgeAX = apexX + edgeLength * MathUtil.cos(-camera.pitch + 90 - camera.fov / 2.0F);
        float edgeAZ = apexZ + edgeLength * MathUtil.sin(-camera.pitch + 90 - camera.fov / 2.0F);
        float edgeBX = apexX + edgeLength * MathUtil.cos(-camera.pitch + 90 + camera.fov / 2.0F);
        float edgeBZ = apexZ + edgeLength * MathUtil.sin(-camera.pitch + 90 + camera.fov / 2.0F);
        // Counted in a separate pass because the count is written before the ids. Both passes must
        // use the same filter (canDie and a name sprite), or the reply side would misread the
        // list.
        int nameableCount = 0;
        for (int k = 0; k < npcset.size(); k++) {
            Actor actor = npcset.get(k);
            if (!actor.canDie() || actor.nameSprite == null) {
                continue;
            }
            nameableCount++;
        }
        // The level-of-detail value is sent only once KisekaeTask is ready and the engine is not
        // loading; otherwise 0 is sent.
        int lod = KisekaeTask.instance.isReady() && !GameEngine.instance.isLoading() ? Actor.lodLevel : 0;
        output.writeByte(lod);
        output.writeFloat(camera.at.getY() - 3);
        output.writeFloat(camera.at.getY() + 3);
        output.writeFloat(apexX);
        output.writeFloat(apexZ);
        output.writeFloat(edgeAX);
        output.writeFloat(edgeAZ);
        output.writeFloat(edgeBX);
        output.writeFloat(edgeBZ);
        output.writeShort(nameableCount);
        for (int i = 0; i < npcset.size(); i++) {
            Actor actor = npcset.get(i);
            if (!actor.canDie() || actor.nameSprite == null) {
                continue;
            }
            // Each tracked actor is identified by its turnCounter as an int, followed by its
            // revision as a short.
            output.writeInt(actor.turnCounter);
            output.writeShort(actor.revision);
        }
        ProtocolIo.writeEndMarker(output);
    }

    /**
     * Reads chunk 1030, the reply to writeItemMasRequest, and hands each received ItemType to
     * every listD entry waiting for it. Satisfied entries leave listD, so the next request asks
     * only for what is still missing.
     */
    boolean readItemMasResponse(DataInput input) throws IOException {
        SystemData teikidata = SystemData.instance;
        ProtocolIo.expectChunkId(input, 1030);
        ProtocolIo.readSignedByte(input);
        // Item count is a single unsigned byte, so at most 255 items per reply.
        int l = input.readUnsignedByte();
        for (int i = 0; i < l; i++) {
            ItemType item = ItemType.readItem(input);
            System.out.println("TuusinDelegate.TeikiItemMasRequest_recieve()" + item.itemId);
            for (int j = 0; j < teikidata.listD.size(); j++) {
                CatalogEntry teikidetaildata = (CatalogEntry) teikidata.listD.elementAt(j);
                // Keyed entries wait for one item: a match stores it in meta and removes the
                // entry; j-- keeps the scan on the entry that moved into slot j.
                if (teikidetaildata.key != 0) {
                    if (teikidetaildata.key == item.itemId) {
                        teikidetaildata.meta = item;
                        teikidata.listD.removeElement(teikidetaildata);
                        j--;
                    }
                    continue;
                }
                // Unkeyed entries wait for every id in sizes and collect the items in primary,
                // created on first visit with room for the original number of ids.
                if (teikidetaildata.primary == null) {
                    teikidetaildata.primary = new ItemList(teikidetaildata.sizes.length);
                }
                for (int k = 0; k < teikidetaildata.sizes.length; k++) {
                    if (teikidetaildata.sizes[k] == item.itemId) {
                        // A matched id is taken out of sizes by replacing it with a copy one
                        // element shorter. k-- rechecks the same index, so repeated ids are all
                        // consumed by one item.
                        teikidetaildata.sizes = GeneralUtil.copyIntRange(new int[teikidetaildata.sizes.length - 1], teikidetaildata.sizes, 0, teikidetaildata.sizes.length, k);
                        teikidetaildata.primary.addItem(item);
                        k--;
                    }
                }
                // When no ids remain the collected list is published as secondary and the entry
                // leaves listD. For example, sizes {3, 8} shrinks to {3} when item 8 arrives and
                // to {} when item 3 arrives.
                if (teikidetaildata.sizes.length == 0) {
                    teikidetaildata.secondary = teikidetaildata.primary;
                    teikidata.listD.removeElement(teikidetaildata);
                    j--;
                }
            }

        }

        ProtocolIo.expectEndMarker(input);
        return true;
    }

    /**
     * Reads chunk 1001, the reply to writeSceneObjects. It creates or updates one ChaseAi per
     * reported player and fills NpcSet.instance's recruitment table. All of these actors are
     * stamped with the current tick, and removeLostNpcs is then called with that tick. Each entry
     * is a run of sections, each closed by an end marker. Every field must be consumed in order
     * even when its value is ignored, or later sections lose alignment.
     */
    boolean readEpcState(DataInputStream epcgroup) throws IOException {
        NpcSet npcset = (NpcSet) payload;
        BlacklistManager epcgroupmanager = BlacklistManager.instance;
        // Cleared before any entry is read; the recruitment block below appends at
        // NpcSet.instance.count and increments it.
        npcset.count = 0;
        // One tick value for the whole pass, so every actor updated here carries the same
        // lastUpdateTime that is passed to removeLostNpcs at the end.
        long l = GameEngine.tickCounter;
        ProtocolIo.expectChunkId(epcgroup, 1001);
        ProtocolIo.readSignedByte(epcgroup);
        int j = epcgroup.readUnsignedByte();
        int[] ids = new int[j];
        if (ProtocolIo.enabled) {
            System.out.println("epc_num = " + j);
        }
        // section name of the entry being read, reported if reading fails
        String msg = null;
        // Declared outside the try so the catch can report which entry failed.
        int i = 0;
        try {
            for (; i < j; i++) {
                msg = "id";
                int k = epcgroup.readInt();
                ids[i] = k;
                // Unknown ids get a fresh ChaseAi with a placeholder name built from the id, reset
                // to defaults and put in state 1; the name is overwritten from the stream a few
                // lines later.
                ChaseAi epc = (ChaseAi) npcset.findNpc(k, false);
                boolean created = epc == null;
                if (epc == null) {
                    epc = new ChaseAi();
                    epc.queued = true;
                    epc.displayName = "epc" + k;
                    epc.turnCounter = k;
                    npcset.addNpc(epc);
                    epc.resetToDefault();
                    epc.setState(1);
                }
                epc.lastUpdateTime = l;
                epc.autoRespawn = true;
                epcgroup.readInt();
                epc.selected = epcgroup.readBoolean();
                msg = "name";
                epc.displayName = ProtocolIo.readString(epcgroup);
                // Ids listed in BlacklistManager have their received name replaced by
                // BattleConfig.maskText.
                if (epcgroupmanager.containsId(k)) {
                    epc.displayName = BattleConfig.maskText;
                }
                epc.level2 = epcgroup.readUnsignedShort();
                // The boolean read here sets or clears bit 0 of stateFlags; other bits are left
                // alone.
                epc.stateFlags = GeneralUtil.setBit(epc.stateFlags, 0, epcgroup.readBoolean());
                msg = "skin";
                AvatarLoader.readAppearance(epc, epcgroup);
                msg = "pos";
                // Wire order is a skipped short, three floats and a skipped short. The second and
                // third floats are swapped when stored: wire (f, f1, f2) becomes position (f, f2,
                // f1), and f2 is the value given to hitTest.
                epcgroup.readShort();
                float f = epcgroup.readFloat();
                float f1 = epcgroup.readFloat();
                float f2 = epcgroup.readFloat();
                epcgroup.readShort();
                ProtocolIo.expectEndMarker(epcgroup);
                // New actors are placed directly; existing ones walk toward the point unless
                // effectMode (still the previous sync's value, since it is read later) or a
                // vehicle holds them.
                if (created) {
                    epc.position.set(f, f2, f1);
                } else if (!epc.effectMode && epc.vehicle == null) {
                    epc.setTargetPosition(f, f2, f1);
                    // setTargetPosition has just set followRange to moveSpeed: a synced player moves
                    // at twice its speed.
                    epc.followRange *= 2.0F;
                }
                GameEngine.instance.hitTest(epc, f2, null);
                msg = "hp";
                epc.statCap = epcgroup.readInt();
                epc.statCapMax = epcgroup.readShort();
                // hp is an int and mp a short. hp 0 calls kill only for an actor not already
                // dying, and any non-zero hp clears dying, so a revived player stands up again.
                int hp = epcgroup.readInt();
                short mp = epcgroup.readShort();
                ProtocolIo.expectEndMarker(epcgroup);
                boolean dead = hp == 0;
                epc.setHealth(hp);
                epc.energy = mp;
                if (dead) {
                    if (!epc.dying) {
                        epc.kill();
                    }
                } else {
                    if (epc.dying) {
                        epc.dying = false;
                    }
                }
                msg = "btl";
                // The step count from the previous sync, used to detect a change.
                int previousStep = epc.stepCount;
                epc.effectMode = epcgroup.readBoolean();
                epc.parentUnit = npcset.findNpc(epcgroup.readInt(), true);
                epc.stepCount = epcgroup.readUnsignedShort();
                ProtocolIo.expectEndMarker(epcgroup);
                // Outside effect mode the received step count is overridden with 0. locked then
                // becomes true whenever the stored value changed; for example, 3 followed by a
                // non-effect reply gives 0 and locked = true.
                if (!epc.effectMode) {
                    epc.stepCount = 0;
                }
                epc.locked = previousStep != epc.stepCount;
                msg = "bat_cond";
                epc.pathIndex = epcgroup.readShort();
                ProtocolIo.expectEndMarker(epcgroup);
                // pathIndex is always stored, but it is copied into statusFlags only while the
                // actor has no vehicle.
                if (epc.vehicle == null) {
                    epc.statusFlags = epc.pathIndex;
                }
                msg = "btl_st";
                BattleCamera.readUnit(epc, epcgroup);
                epc.hasDefense = epcgroup.readBoolean();
                epc.chainIndex = epcgroup.readUnsignedByte();
                ProtocolIo.expectEndMarker(epcgroup);
                msg = "btl_badst";
                // This section is an unsigned short count followed by three bytes per item,
                // skipped as a whole.
                epcgroup.skip(epcgroup.readUnsignedShort() * 3);
                ProtocolIo.expectEndMarker(epcgroup);
                msg = "cmd";
                // The command section is a fixed 64 bytes, skipped.
                epcgroup.skip(64L);
                ProtocolIo.expectEndMarker(epcgroup);
                msg = "waza";
                // An optional action block: an action index, then either a Waza or an item entry,
                // then a target flag, a target id and a parameter.
                if (epcgroup.readBoolean()) {
                    short actionIndex = epcgroup.readShort();
                    boolean isWaza = epcgroup.readBoolean();
                    Waza waza = null;
                    ItemType item = null;
                    if (isWaza) {
                        waza = Waza.read(epcgroup);
                    } else {
                        item = CoreSynthesis.readItemEntry(epcgroup, CoreSynthesis.instance.stock, 10072203);
                    }
                    ProtocolIo.expectEndMarker(epcgroup);
                    boolean hasTarget = epcgroup.readBoolean();
                    int targetId = epcgroup.readInt();
                    int actionParam = epcgroup.readInt();
                    ProtocolIo.expectEndMarker(epcgroup);
                    // Replays only when the index differs from the animator's, and the index is
                    // recorded only when a start succeeds. The same action is therefore not
                    // restarted on every sync, and a failed start is tried again next time.
                    if (actionIndex != epc.animator.index) {
                        Actor target = null;
                        if (hasTarget) {
                            target = npcset.findNpc(targetId, false);
                        } else {
                            target = null;
                        }
                        boolean started = false;
                        if (isWaza) {
                            boolean hasWaza = waza != null;
                            // A Waza start needs the actor to be ready, a parsed Waza and a target
                            // found in npcset; an item needs only the item and the target.
                            if (epc.ready && hasWaza && (target != null)) {
                                WazaAction action = epc.animator;
                                started = action.start(waza, new Actor[]{target}, actionParam, true);
                            }
                        } else if ((item != null) && (target != null)) {
                            started = BattleHelper.executeSkillOnTarget(epc, item, target, actionParam);
                        }
                        if (started) {
                            epc.animator.index = actionIndex;
                        }
                    }
                }
                msg = "emotion";
                EmoManager.instance.load(epcgroup, epc);
                msg = "guildBosyu";
                // The fields are stored only while count is a valid index into the recruitment
                // arrays. Otherwise the same fields are read and thrown away so the stream stays
                // aligned.
                if (epcgroup.readBoolean()) {
                    NpcSet recruitment = NpcSet.instance;
                    int ss = recruitment.count;
                    if (ss >= 0 && ss < recruitment.npcs.length) {
                        recruitment.npcs[ss] = epc;
                        recruitment.titles[ss] = ProtocolIo.readString(epcgroup);
                        recruitment.labels[ss] = ProtocolIo.readString(epcgroup);
                        recruitment.states[ss] = epcgroup.readByte();
                        recruitment.extras[ss] = epcgroup.readUnsignedByte();
                        recruitment.levels[ss] = epcgroup.readUnsignedByte();
                        recruitment.ids[ss] = epcgroup.readUnsignedByte();
                        recruitment.names[ss] = ProtocolIo.readString(epcgroup);
                        // The trailing flag byte exists only when clientVersion meets the
                        // threshold; the discard branch repeats the same check so both branches
                        // consume the same bytes.
                        if (GameTuusinUtil.clientVersion >= 11062001) {
                            recruitment.flags[ss] = epcgroup.readByte();
                        }
                        recruitment.count++;
                    } else {
                        ProtocolIo.readString(epcgroup);
                        ProtocolIo.readString(epcgroup);
                        epcgroup.readByte();
                        epcgroup.readUnsignedByte();
                        epcgroup.readUnsignedByte();
                        epcgroup.readUnsignedByte();
                        ProtocolIo.readString(epcgroup);
                        if (GameTuusinUtil.clientVersion >= 11062001) {
                            epcgroup.readByte();
                        }
                    }
                    ProtocolIo.expectEndMarker(epcgroup);
                }
                // With no pet the id is 0 and the name empty; the pet's three position floats are
                // read and discarded.
                int petId = 0;
                boolean hasPet = epcgroup.readBoolean();
                String petName = "";
                if (hasPet) {
                    petId = epcgroup.readInt();
                    petName = ProtocolIo.readString(epcgroup);
                    epcgroup.readFloat();
                    epcgroup.readFloat();
                    epcgroup.readFloat();
                    System.out.println("pet_name=" + petName);
                }
                // attackStyle and chatText hold the last pet id and name seen for this player. Any
                // change removes the old follower, if there was one, and adds a new ChaseAi that
                // targets the player and starts at its position. Identical values leave everything
                // as is.
                if (epc.attackStyle != petId || !epc.chatText.equals(petName)) {
                    if (epc.attackStyle != 0) {
                        npcset.removeNode(npcset.findControllingNpc(epc));
                    }
                    if (petId != 0) {
                        ChaseAi cp = new ChaseAi();
                        cp.displayName = petName;
                        cp.targetNpc = epc;
                        cp.position.copyFrom(epc.position);
                        cp.accuracy = petId;
                        npcset.addNpc(cp);
                    }
                    epc.attackStyle = petId;
                    epc.chatText = petName;
                }
                msg = "batResult";
                // The battle-result block is parsed only to advance the stream; every value,
                // including the per-byte results array, is discarded.
                if (epcgroup.readBoolean()) {
                    epcgroup.readInt();
                    epcgroup.readInt();
                    epcgroup.readUnsignedShort();
                    epcgroup.readUnsignedByte();
                    epcgroup.readInt();
                    epcgroup.readInt();
                    int[] results = new int[epcgroup.readUnsignedByte()];
                    for (int k5 = 0; k5 < results.length; k5++) {
                        results[k5] = epcgroup.readByte();
                    }
                    ProtocolIo.expectEndMarker(epcgroup);
                }
            }

            msg = "final";
            ProtocolIo.expectEndMarker(epcgroup);
            // The final end marker closes the whole chunk; only after it is read does
            // removeLostNpcs run with this pass's tick.
            npcset.removeLostNpcs(false, l);
            return true;
        } catch (IOException ex) {
            System.out.println(i + "," + msg);
            throw ex;
        }
    }

    /**
     * Sends chunk 1002 with a constant false flag and the local player's state; readMobs parses
     * the reply.
     */
    void writeSceneList(DataOutput output) throws IOException {
        ProtocolIo.writeUShort(output, 1002);
        output.writeBoolean(false);
        GameTuusinUtil.writePlayerState(((NpcSet) payload).localPlayer, output);
        ProtocolIo.writeEndMarker(output);
    }

    /**
     * Reads chunk 1002: an optional replacement skill list, then one record per mob, each closed
     * by the marker "mob", and the whole list closed by "all". Mobs are created or updated in the
     * payload NpcSet and stamped with the current tick before removeLostNpcs runs.
     */
    boolean readMobs(DataInputStream kissdataconnection) throws IOException {
        NpcSet npcset = (NpcSet) payload;
        long l = GameEngine.tickCounter;
        ProtocolIo.expectChunkId(kissdataconnection, 1002);
        ProtocolIo.readSignedByte(kissdataconnection);
        // When present, the skill list is reloaded, marked dirty, and the entry with id 0 from
        // sortedList is appended.
        if (kissdataconnection.readBoolean()) {
            SkillList.defaultList.readFrom(kissdataconnection);
            SkillList.dirty = true;
            SkillList.defaultList.add(SkillList.sortedList.getById(0));
        }
        int j = kissdataconnection.readUnsignedByte();
        int[] ids = new int[j];
        for (int i = 0; i < j; i++) {
            int k = kissdataconnection.readInt();
            ids[i] = k;
            Actor npc = npcset.findNpc(k, true);
            int level = kissdataconnection.readUnsignedShort();
            kissdataconnection.readShort();
            // The received speed is scaled by 10 and applied to both existing and newly created
            // mobs.
            float f = 10 * kissdataconnection.readFloat();
            kissdataconnection.readFloat();
            if (npc != null) {
                npc.moveSpeed = f;
            }
            boolean created = npc == null;
            // New mobs start active, immortal, on side 0 and with an empty name.
            if (npc == null) {
                npc = new ChaseAi();
                npc.active = true;
                npc.moveSpeed = f;
                npc.level2 = level;
                npc.turnCounter = k;
                npc.immortal = true;
                npc.side = 0;
                npc.displayName = "";
                npcset.addNpc(npc);
            }
            npc.lastUpdateTime = l;
            npc.autoRespawn = true;
            // As in readEpcState, the wire order differs from the stored order: wire (x, y, z)
            // becomes position (x, z, y), and z goes to hitTest.
            float x = kissdataconnection.readFloat();
            float y = kissdataconnection.readFloat();
            float z = kissdataconnection.readFloat();
            kissdataconnection.readShort();
            byte motionType = kissdataconnection.readByte();
            npc.levelIndex = kissdataconnection.readByte();
            // A true flag sets deathCountdown to 1; false leaves it unchanged.
            if (kissdataconnection.readBoolean()) {
                npc.deathCountdown = 1;
            }
            byte followMode = kissdataconnection.readByte();
            int targetId = kissdataconnection.readInt();
            // Existing mobs move only when motionType is 0. A non-zero followMode follows the
            // target actor, and an id equal to PlayerActor.counter2 means the local player.
            // Otherwise the mob walks to (x, current height, y).
            if (created) {
                npc.position.set(x, z, y);
            } else if (motionType == 0) {
                if (followMode != 0) {
                    Actor target = npcset.findNpc(targetId, false);
                    if (targetId == PlayerActor.counter2) target = npcset.localPlayer;
                    if (target != null) npc.follow(target);
                } else npc.setTargetPosition(x, npc.position.getY(), y);
            }
            GameEngine.instance.hitTest(npc, z, null);
            // Each member is a skipped short and a string closed by "mem"; only the first member's
            // string is used, and only for a mob created in this pass.
            int memberCount = kissdataconnection.readUnsignedByte();
            for (int j1 = 0; j1 < memberCount; j1++) {
                kissdataconnection.readUnsignedShort();
                String s = ProtocolIo.readString(kissdataconnection);
                ProtocolIo.expectMarker(kissdataconnection, "mem");
                if (created) {
                    if (j1 == 0) {
                        npc.loadDefault(s);
                        npc.setState(1);
                    }
                }
            }

            ProtocolIo.expectMarker(kissdataconnection, "mob");
        }

        ProtocolIo.expectMarker(kissdataconnection, "all");
        // Unlike readEpcState this passes true as the first argument; every mob read above carries
        // tick l.
        npcset.removeLostNpcs(true, l);
        return true;
    }

    /**
     * Builds chunk 1029: at most four (gender, key) pairs, in priority order: pending item id,
     * pending catalog keys, then weapons still needing data.
     */
    void writeEqResources(DataOutput output) throws IOException {
        // Scratch arrays come from the Object[] installed by the constructor for type 30; only the
        // first j slots are valid for this call.
        ItemBag itemList = Inventory2.instance.itemBag;
        TeikiController teiki = TeikiController.instance;
        int j = 0;
        byte[] data = (byte[]) ((Object[]) payload)[0];
        int[] key = (int[]) ((Object[]) payload)[1];
        if (Inventory2.instance.pendingItemId != 0) {
            data[0] = (byte) PlayerActor.instance.gender;
            key[0] = Inventory2.instance.pendingItemId;
            j = 1;
        }
        // Catalog entries with key 0 are skipped; each other entry contributes its own type byte
        // rather than the player's gender.
        for (int i = 0; i < teiki.pendingRequests.size() && j < 4; i++) {
            CatalogEntry teikidetaildata = (CatalogEntry) teiki.pendingRequests.elementAt(i);
            if (teikidetaildata.key == 0) continue;
            data[j] = (byte) teikidetaildata.type;
            key[j] = teikidetaildata.key;
            j++;
        }
        for (int i = 0; i < itemList.size() && j < 4; i++) {
            ItemStack item = itemList.getItem(i);
            // Only weapons that CoreSynthesis does not already report as ready are considered.
            if (!item.isWeapon()) continue;
            if (CoreSynthesis.isReady(item)) continue;
            if (GameEngine.useUltraDownload) {
                // try to send the part files from local storage instead of requesting them
                byte[][][] dataMatrix;
                // One row per tier up to highestTier, each holding model, texture and palette
                // data.
                dataMatrix = new byte[item.asEquip().highestTier()][3][];
                for (int k = 0; k < dataMatrix.length; k++) {
                    long partId = item.asEquip().getMask(k);
                    byte type = (byte) PlayerActor.instance.gender;
                    // The return values of slotOf and variantOf are not used; the three paths are
                    // built from the mask and the gender.
                    Bits.slotOf(partId);
                    Bits.variantOf(partId);
                    String modelPath = Bits.mbacPath("pc/parts/", partId, type);
                    String texturePath = Bits.bmpPath("pc/parts/", partId, type);
                    String pattern2Path = Bits.palettePath("pc/parts/", partId, type);
                    byte[] modelData = ResourceStorage.loadResource(modelPath);
                    byte[] textureData = ResourceStorage.loadResource(texturePath);
                    byte[] pattern2Data = pattern2Path == null ? null : ResourceStorage.loadResource(pattern2Path);
                    boolean complete = modelData != null;
                    complete &= textureData != null;
                    // A tier counts as complete only with both model and texture data, plus
                    // palette data when a palette path exists. Any incomplete tier drops the whole
                    // matrix, so the weapon is requested from the server.
                    complete &= pattern2Path == null || pattern2Data != null;
                    if (complete) {
                        dataMatrix[k][0] = modelData;
                        dataMatrix[k][1] = textureData;
                        dataMatrix[k][2] = pattern2Data;
                    } else {
                        dataMatrix = null;
                        break;
                    }
                }
                System.out.println("GeneralConnectionJob.TeikiEqResRequest_send()" + (dataMatrix != null));
                if (dataMatrix != null) {
                    // A complete local set is installed in the bag and the weapon is not added to
                    // the request.
                    itemList.setDataForType(item.item.itemId, dataMatrix);
                    continue;
                }
            }
            data[j] = (byte) PlayerActor.instance.gender;
            key[j] = item.item.itemId;
            j++;
        }
        ProtocolIo.writeUShort(output, 1029);
        // Pair count is one byte, at most 4, followed by a gender or type byte and an int key for
        // each pair.
        output.writeByte(j);
        for (int k = 0; k < j; k++) {
            output.writeByte(data[k]);
            output.writeInt(key[k]);
        }
        ProtocolIo.writeEndMarker(output);
    }

    /**
     * Reads chunk 1029, the reply to writeEqResources: a short count of records, each an item key,
     * a type byte and a three-level byte matrix of part files.
     */
    boolean readPartsData(DataInput input) throws IOException {
        TeikiController teiki = TeikiController.instance;
        ItemBag itemList = Inventory2.instance.itemBag;
        ProtocolIo.expectChunkId(input, 1029);
        ProtocolIo.readSignedByte(input);
        short count = input.readShort();
        for (int i = 0; i < count; i++) {
            int k = input.readInt();
            byte fileType = input.readByte();
            byte[][][] parts = GameTuusinUtil.readByteMatrix(input);
            // The pending item is cleared only when both key and type match the player's gender.
            if (k == Inventory2.instance.pendingItemId && fileType == PlayerActor.instance.gender) {
                Inventory2.instance.pendingItemId = 0;
            }
            // A catalog entry waiting on this key and type gets the matrix and leaves
            // pendingRequests, so it is not requested again.
            CatalogEntry teikidetaildata = teiki.findEntry(k, fileType);
            if (teikidetaildata != null) {
                teikidetaildata.matrix = parts;
                teiki.pendingRequests.removeElement(teikidetaildata);
            }
            // The bag receives the data only for records whose type equals the player's gender.
            if (fileType == PlayerActor.instance.gender) {
                itemList.setDataForType(k, parts);
            }
            // With useUltraDownload, each tier's non-null files are written to local storage. The
            // paths come from the first stack of that item and the player's gender, the same paths
            // writeEqResources reads before it builds a request.
            if (GameEngine.useUltraDownload) {
                ItemStack stack = itemList.findFirstOfType(k);
                if (stack != null) {
                    for (int j2 = 0; j2 < parts.length; j2++) {
                        long partId = stack.asEquip().getMask(j2);
                        byte slot = (byte) PlayerActor.instance.gender;
                        Bits.slotOf(partId);
                        Bits.variantOf(partId);
                        String modelPath = Bits.mbacPath("pc/parts/", partId, slot);
                        String texturePath = Bits.bmpPath("pc/parts/", partId, slot);
                        String extraPath = Bits.palettePath("pc/parts/", partId, slot);
                        byte[] modelData = parts[j2][0];
                        byte[] textureData = parts[j2][1];
                        byte[] extraData = parts[j2][2];
                        if (modelData != null) {
                            ResourceStorage.saveResource(modelPath, modelData, 0, modelData.length);
                        }
                        if (textureData != null) {
                            ResourceStorage.saveResource(texturePath, textureData, 0, textureData.length);
                        }
                        if (extraData != null) {
                            ResourceStorage.saveResource(extraPath, extraData, 0, extraData.length);
                        }
                    }
                }
            }
        }
        ProtocolIo.expectEndMarker(input);
        return true;
    }

    /**
     * Reads chunk 1038, the reply to writeTeikiIds. Each FxEntry is attached as owner of the listA
     * entry with the same key, which then leaves listA; entries that match nothing are ignored.
     */
    boolean readAbilityData(DataInput input) throws IOException {
        SystemData system = SystemData.instance;
        ProtocolIo.expectChunkId(input, 1038);
        ProtocolIo.readSignedByte(input);
        int j = input.readUnsignedByte();
        for (int i = 0; i < j; i++) {
            FxEntry fx = FxUtil.read(input);
            CatalogEntry entry = CatalogEntry.findByKey(system.listA, fx.id);
            if (entry != null) {
                system.listA.removeElement(entry);
                entry.owner = fx;
            }
        }
        ProtocolIo.expectEndMarker(input);
        return true;
    }

    /**
     * Reads chunk 1020, the reply to writeShortState, or lets the scene slot read it. Either way
     * it turns the received actions into slots, labels or bond boosts. It then resolves duplicate
     * and blacklisted slots and opens at most one ChatEvent window per call.
     */
    public boolean readStateSync(DataInputStream stream) throws IOException {
        PendingRequests teiki = PendingRequests.instance;
        InventoryData notice = GameEngine.instance.sceneSlot;
        if (notice != null) {
            notice.readItems(stream);
        } else {
            ProtocolIo.expectChunkId(stream, 1020);
            ProtocolIo.readSignedByte(stream);
            // Held until after the loop and stored as SystemData.shortValue, which writeShortState
            // sends next time.
            short l = stream.readShort();
            int i1 = stream.readUnsignedByte();
            for (int j1 = 0; j1 < i1; j1++) {
                int i = stream.readInt();
                String name = ProtocolIo.readString(stream);
                byte actionType = stream.readByte();
                byte actionData = stream.readByte();
                int countLo = 0;
                // The trailing int exists only from the client version threshold onward; for older
                // versions the boost amount stays 0.
                if (GameTuusinUtil.clientVersion >= 11062003) {
                    countLo = stream.readInt();
                }
                ProtocolIo.expectEndMarker(stream);
                // Action type 0 adds a slot with id and name, 1 adds a label using the data byte,
                // and 20 boosts a bond by the trailing int. Other types are read and ignored.
                if (actionType == 0) {
                    teiki.addSlot(i, name);
                } else if (actionType == 1) {
                    teiki.addLabel(name, actionData);
                } else if (actionType == 20) {
                    PetRoster partner = PetRoster.instance;
                    partner.boostBond(i, name, countLo);
                }
            }

            SystemData teikidata = SystemData.instance;
            teikidata.shortValue = l;
            ProtocolIo.expectEndMarker(stream);
        }

        // The scene-slot path applies the same three-way dispatch to the items it parsed, then
        // clears them so they are not applied twice.
        if (notice != null) {
            for (int j = 0; j < notice.items.size(); j++) {
                ActionEntry action = (ActionEntry) notice.items.elementAt(j);
                if (action.getType() == 0) {
                    teiki.addSlot(action.getKey(), action.getName());
                } else if (action.getType() == 1) {
                    teiki.addLabel(action.getName(), action.getCount());
                } else if (action.getType() == 20) {
                    PetRoster partner = PetRoster.instance;
                    partner.boostBond(action.getKey(), action.getName(), action.getValue());
                }
            }

            notice.items.removeAllElements();
        }
        // Local actions queued by readAction are turned into labels and removed from the queue.
        for (int i = 0; i < teiki.queue.size(); i++) {
            ActionEntry action = (ActionEntry) teiki.queue.elementAt(i);
            if (!action.isLocal()) {
                continue;
            }
            teiki.addLabel(action.getName(), action.getCount());
            teiki.queue.removeElement(action);
        }
        BlacklistManager epcgroupmanager = BlacklistManager.instance;
        // Blacklisted slot ids go out through sendFlaggedRequest; any id present at least twice
        // goes out through sendTypedRequest. A slot is removed only when the send returns
        // non-null, and k-- rechecks whatever slot now sits at k. For example, with slotIds [4, 9,
        // 4] the first 4 counts 2 and is sent.
        for (int k = 0; k < teiki.slotCount; k++) {
            int slotId = teiki.slotIds[k];
            if (epcgroupmanager.containsId(slotId)) {
                if (teiki.sendFlaggedRequest(slotId, teiki.slotNames[k], false) != null) {
                    teiki.removeSlot(k);
                    k--;
                }
            } else if (GeneralUtil.countIntMatches(teiki.slotIds, 0, teiki.slotCount, slotId) >= 2) {
                if (teiki.sendTypedRequest(slotId, teiki.slotNames[k], 0x7f) != null) {
                    teiki.removeSlot(k);
                    k--;
                }
            }
        }
        // Only while the font manager has no handlers: the first slot opens a ChatEvent and stays
        // in the list; failing that, the first label is removed and shown.
        if ((GameEngine.instance.getFontManager().handlerCount() == 0) && teiki.slotCount > 0) {
            int i = teiki.slotIds[0];
            String name = teiki.slotNames[0];
            GameScreen2.instance.windowManager.add(new ChatEvent(i, name));
        } else if ((GameEngine.instance.getFontManager().handlerCount() == 0) && teiki.labelCount > 0) {
            String name = teiki.labelNames[0];
            int i = teiki.labelIds[0];
            teiki.removeLabel(0);
            // A label whose id is 0x7f, the value passed to sendTypedRequest above, is removed
            // without opening a window.
            if (i != 0x7f) {
                GameScreen2.instance.windowManager.add(new ChatEvent(name, i));
            }
        }
        // Reduced by the timeout and floored at 0. For example, with a timeout of 3, 5 becomes 2,
        // and 2 becomes 0.
        teiki.dirtyCount = Math.max(0, teiki.dirtyCount - GameTuusinUtil.timeout);
        return true;
    }

    void writeItemMasRequest(DataOutput output) throws IOException {
        SystemData teikidata = SystemData.instance;
        int i = 0;
        // Counting pass: a keyed entry sends one int and an unkeyed one sends every id in sizes.
        // For example, key 12 plus sizes {3, 8} gives 3, followed by the ints 12, 3, 8.
        for (int j = 0; j < teikidata.listD.size(); j++) {
            CatalogEntry teikidetaildata = (CatalogEntry) teikidata.listD.elementAt(j);
            if (teikidetaildata.key != 0) {
                i++;
            } else {
                i += teikidetaildata.sizes.length;
            }
        }

        ProtocolIo.writeUShort(output, 1030);
        // The count is a single byte, so it is capped at 255.
        output.writeByte(i > 255 ? 255 : i);
        for (int k = 0; k < teikidata.listD.size() && k < 255; k++) {
            CatalogEntry teikidetaildata = (CatalogEntry) teikidata.listD.elementAt(k);
            if (teikidetaildata.key != 0) {
                output.writeInt(teikidetaildata.key);
                System.out.println("TuusinDelegate.TeikiItemMasRequest_send()" + teikidetaildata.key);
            } else {
                for (int l = 0; l < teikidetaildata.sizes.length; l++) {
                    output.writeInt(teikidetaildata.sizes[l]);
                }
            }
        }

        ProtocolIo.writeEndMarker(output);
    }

    /**
     * Reads chunk 1036, the reply to writeMasIds. A Waza whose id was queued in listE goes to
     * sortedList with a zeroInteger marker in pending. One queued in listH goes to sharedList with
     * a marker in queue, and one queued in both goes to both.
     */
    boolean readGainItems(DataInput input) throws IOException {
        SystemData teikidata = SystemData.instance;
        ProtocolIo.expectChunkId(input, 1036);
        ProtocolIo.readSignedByte(input);
        int n = input.readUnsignedByte();
        for (int n2 = 0; n2 < n; ++n2) {
            Waza waza = Waza.readFull(input);
            if (GeneralUtil.removeVectorInt(teikidata.listE, waza.id) > 0) {
                SkillList.pending.addElement(GeneralUtil.zeroInteger);
                SkillList.sortedList.add(waza);
            }
            if (GeneralUtil.removeVectorInt(teikidata.listH, waza.id) > 0) {
                SkillList.sharedList.add(waza);
                SkillList.queue.addElement(GeneralUtil.zeroInteger);
            }
            // In full-screen mode the cast-animation files are also stored locally, so a later
            // writeMasIds can resolve the id through moveEntries without asking again.
            if (GameEngine.fullScreen)
                saveEntryData(waza);
        }

        ProtocolIo.expectEndMarker(input);
        return true;
    }

    void writeDzState(DataOutput output) throws IOException {
        SkillList list = SkillList.defaultList;
        // Chunk 1031 carries an int from getLowWord and the current size of the default list.
        // readDzSync treats the echoed size as the offset the reply continues from.
        ProtocolIo.writeUShort(output, 1031);
        output.writeInt(ProtocolIo.getLowWord());
        output.writeShort(list.size);
        ProtocolIo.writeEndMarker(output);
    }

    public void writeShortState(DataOutput output) throws IOException {
        InventoryData notice = GameEngine.instance.sceneSlot;
        // The scene slot writes its own count when present; otherwise the chunk carries the
        // shortValue last stored by readStateSync.
        if (notice != null) {
            notice.writeCount(output);
        } else {
            ProtocolIo.writeUShort(output, 1020);
            SystemData teikidata = SystemData.instance;
            output.writeShort(teikidata.shortValue);
            ProtocolIo.writeEndMarker(output);
        }
    }

    /**
     * Reads chunk 1034, the reply to writeCoreMasIds. Each record is an int id followed by a full
     * Waza. Unlike readGainItems, the pending and queue markers hold that id rather than
     * zeroInteger.
     */
    boolean readCoreMasGain(DataInput input) throws IOException {
        SystemData teikidata = SystemData.instance;
        ProtocolIo.expectChunkId(input, 1034);
        ProtocolIo.readSignedByte(input);
        int n = input.readUnsignedByte();
        for (int n2 = 0; n2 < n; ++n2) {
            int n3 = input.readInt();
            Waza waza = Waza.readFull(input);
            System.out.println("coreMas_gain:" + n3 + "," + waza.id);
            if (GeneralUtil.removeVectorInt(teikidata.listF, n3) > 0) {
                SkillList.pending.addElement(new Integer(n3));
                SkillList.sortedList.add(waza);
                // Each listF hit refreshes the enabled items immediately, once per matching
                // record.
                BattleHelper.refreshEnabledItems();
            }
            if (GeneralUtil.removeVectorInt(teikidata.listG, n3) > 0) {
                SkillList.queue.addElement(new Integer(n3));
                SkillList.sharedList.add(waza);
            }
            if (GameEngine.fullScreen)
                saveEntryData(waza);
        }

        ProtocolIo.expectEndMarker(input);
        return true;
    }

    void writeTeikiIds(DataOutput output) throws IOException {
        SystemData teikidata = SystemData.instance;
        ProtocolIo.writeUShort(output, 1038);
        // Count is one byte followed by each listA key; readAbilityData removes entries as their
        // data arrives.
        output.writeByte(teikidata.listA.size());
        for (int i = 0; i < teikidata.listA.size(); i++) {
            output.writeInt(((CatalogEntry) teikidata.listA.elementAt(i)).key);
        }

        ProtocolIo.writeEndMarker(output);
    }

    void writeMasIds(DataOutput output) throws IOException {
        SystemData teikidata = SystemData.instance;
        // In full-screen mode, ids that local storage can already resolve are moved out first, so
        // only the rest are requested.
        if (GameEngine.fullScreen) {
            moveEntries(SkillList.pending, SkillList.sortedList, teikidata.listE);
            moveEntries(SkillList.queue, SkillList.sharedList, teikidata.listH);
        }
        ProtocolIo.writeUShort(output, 1036);
        // A single byte counts the listE ids plus the listH ids, written in that order.
        output.writeByte(teikidata.listE.size() + teikidata.listH.size());
        for (int i = 0; i < teikidata.listE.size(); i++) {
            output.writeInt(((Integer) teikidata.listE.elementAt(i)).intValue());
        }

        for (int i = 0; i < teikidata.listH.size(); i++) {
            output.writeInt(((Integer) teikidata.listH.elementAt(i)).intValue());
        }

        ProtocolIo.writeEndMarker(output);
    }

    void writeCoreMasIds(DataOutput output) throws IOException {
        SystemData teikidata = SystemData.instance;
        if (GameEngine.fullScreen) {
            // Only entries moved into sortedList trigger a refresh; the count for listG is not
            // kept.
            int i = 0;
            i += moveMatchedEntries(SkillList.pending, SkillList.sortedList, teikidata.listF);
            moveMatchedEntries(SkillList.queue, SkillList.sharedList, teikidata.listG);
            if (i > 0) {
                BattleHelper.refreshEnabledItems();
            }
        }
        ProtocolIo.writeUShort(output, 1034);
        output.writeByte(teikidata.listF.size() + teikidata.listG.size());
        for (int i = 0; i < teikidata.listF.size(); i++) {
            output.writeInt(((Integer) teikidata.listF.elementAt(i)).intValue());
        }

        for (int i = 0; i < teikidata.listG.size(); i++) {
            output.writeInt(((Integer) teikidata.listG.elementAt(i)).intValue());
        }

        ProtocolIo.writeEndMarker(output);
    }

    void writeStringKeys(DataOutput output) throws IOException {
        SystemData teikidata = SystemData.instance;
        ProtocolIo.writeUShort(output, 1037);
        // The byte counts listB names plus the non-null labels of every listC entry. For example,
        // two names and labels {"a", null, "b"} give 4 strings.
        int i = 0;
        for (int j = 0; j < teikidata.listC.size(); j++) {
            CatalogEntry teikitreedata = (CatalogEntry) teikidata.listC.elementAt(j);
            for (int k = 0; k < teikitreedata.labels.length; k++) {
                i = teikitreedata.labels[k] == null ? i : i + 1;
            }

        }

        // listB names are written first, then listC labels in entry order, skipping nulls the same
        // way the count did.
        output.writeByte(teikidata.listB.size() + i);
        for (int l = 0; l < teikidata.listB.size(); l++) {
            ProtocolIo.writeUtf(output, ((CatalogEntry) teikidata.listB.elementAt(l)).name);
        }

        for (int i1 = 0; i1 < teikidata.listC.size(); i1++) {
            CatalogEntry teikitreedata = (CatalogEntry) teikidata.listC.elementAt(i1);
            for (int j1 = 0; j1 < teikitreedata.labels.length; j1++) {
                if (teikitreedata.labels[j1] != null) {
                    ProtocolIo.writeUtf(output, teikitreedata.labels[j1]);
                }
            }

        }

        ProtocolIo.writeEndMarker(output);
    }

    /**
     * Reads chunk 1031, the reply to writeDzState: the offset the server answered for, a skipped
     * short, the total size and a batch of skills.
     */
    boolean readDzSync(DataInput input) throws IOException {
        SkillList list = SkillList.defaultList;
        ProtocolIo.expectChunkId(input, 1031);
        ProtocolIo.readSignedByte(input);
        int version = input.readUnsignedShort();
        input.readShort();
        int maxSize = input.readUnsignedShort();
        SkillList received = new SkillList();
        received.readBinaryFrom(input);
        ProtocolIo.expectEndMarker(input);
        // The backing array is allocated at the full size only on the first batch, when the list
        // is still empty.
        if ((version == list.size) && (list.size == 0)) {
            list.skills = new Waza[maxSize];
        }
        // A batch is appended only when its offset equals the current size, so a stale or repeated
        // reply adds nothing. For example, with 20 held, a reply for offset 20 carrying 10 skills
        // makes 30.
        if (version == list.size) {
            for (int cx = 0; cx < received.size; cx++) {
                list.add(received.skills[cx]);
            }
        }
        // Once the list holds the full size, this request removes itself from TeikiController's
        // clients and the list is marked dirty; until then it stays registered and asks for the
        // next batch.
        if (list.size >= maxSize) {
            TeikiController.instance.removeClient(this);
            SkillList.dirty = true;
        }
        return true;
    }

    /**
     * Reads chunk 1037, the reply to writeStringKeys. Each string comes with optional bytes and
     * completes any listB entry whose name matches, as well as any listC label that matches.
     */
    boolean readStringMapData(DataInput input) throws IOException {
        SystemData teikidata = SystemData.instance;
        ProtocolIo.expectChunkId(input, 1037);
        ProtocolIo.readSignedByte(input);
        int i = input.readUnsignedByte();
        for (int j = 0; j < i; j++) {
            String s = ProtocolIo.readString(input);
            byte[] data;
            if (input.readBoolean()) {
                data = ProtocolIo.readOptionalBytes(input);
            } else {
                // Absent data becomes the shared empty array, which completes a listB entry but
                // stores nothing in a listC header.
                data = GeneralUtil.emptyBytes;
            }
            for (int k = 0; k < teikidata.listB.size(); k++) {
                CatalogEntry teikicodedata = (CatalogEntry) teikidata.listB.elementAt(k);
                if (teikicodedata.name.equals(s)) {
                    teikicodedata.payload = data;
                    teikidata.listB.removeElement(teikicodedata);
                    k--;
                }
            }

            for (int l = 0; l < teikidata.listC.size(); l++) {
                CatalogEntry teikitreedata = (CatalogEntry) teikidata.listC.elementAt(l);
                // Counts labels that are already null or just matched; when that count equals the
                // label count the header becomes the footer and the entry leaves listC. For
                // example, labels {"a", null, "b"} stay pending after "a" (2 of 3) and finish
                // after "b".
                int i1 = 0;
                for (int j1 = 0; j1 < teikitreedata.labels.length; j1++) {
                    if (teikitreedata.labels[j1] == null) {
                        i1++;
                    } else if (teikitreedata.labels[j1].equals(s)) {
                        if (data.length > 0) {
                            teikitreedata.header.put(s, data);
                        }
                        // Nulling the label marks it done, and writeStringKeys then stops sending
                        // it.
                        teikitreedata.labels[j1] = null;
                        i1++;
                    }
                }

                if (i1 == teikitreedata.labels.length) {
                    teikitreedata.footer = teikitreedata.header;
                    teikidata.listC.removeElement(teikitreedata);
                    l--;
                }
            }

        }

        ProtocolIo.expectEndMarker(input);
        return true;
    }
}
