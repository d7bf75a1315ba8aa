package unnamed;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Vector;

public class GameTuusinUtil {
  public static String serverUrl;
  public static String fallbackUrl;
  public static String cdnUrl;
  public static String dataUrl;
  public static String region;
  public static int timeout = 3000;
  public static String mode = "";
  public static String startupUrl = "";
  public static String ticket = "";
  public static String sessionKey = "";
  public static String gameId = "";
  public static String productName = "gumma";
  public static String patchPrefix = "patch";
  public static String[] allowedPrefixes = null;
  public static String locale = "";
  public static String country = "";
  public static int clientVersion = 0;
  public static String lastUrl = "";
  public static String defaultKey = "aaa";
  public static String galneniaId = System.getProperty("galnenia.id");
  public static String accountId = galneniaId;
  public static String authToken = System.getProperty("galnenia.authToken") != null ? System.getProperty("galnenia.authToken")
      : "";

  public static int startSession(int accountId, String url) {
    int result = 1;
    if (GameEngine.soundOn) PlayerUpdateCommandBuffer.instance = new PlayerUpdateCommandBuffer();
    Vector timings = new Vector();
    timings.addElement("ロード時間");
    long[] timing = {System.currentTimeMillis()};
    PetRoster.instance = new PetRoster();
    SystemData.instance.intValueK = 0;
    SystemData.instance.shortValue = 0;
    SystemData.instance.listD.removeAllElements();
    SystemData.instance.listB.removeAllElements();
    SystemData.instance.listC.removeAllElements();
    SystemData.instance.listA.removeAllElements();
    PartyData.instance.clear();
    ChatManager.instance = new ChatManager();
    LevelStatus levelStatus = LevelStatus.instance;
    GameLog.logTiming(timings, timing, "chat");
    int retries = 0;
    while (true) {
      long[] loginResult = loginConeOnly(accountId, url);
      // Success needs both a non-negative stage value and a zero result code; loginConeOnly
      // returns -1 in slot 0 when the server answered with a nonzero code.
      if (loginResult[0] >= 0L && loginResult[1] == 0L) {
        GameLog.logTiming(timings, timing, "cone");
        EventLog.instance.reset();
        SystemData.instance.startLevel = 1;
        SystemData.instance.levelCap = 0;
        SystemData.instance.pendingNotice = null;
        if (PlayerActor.instance.animator.reset()) PlayerActor.instance.animator.finish();
        if (!PlayerActor.instance.ready) PlayerActor.instance.ready = true;
        if (PlayerActor.instance.getHealth() == 0) PlayerActor.instance.kill();
        PlayerActor.instance.queued = DebugFlags.showFps;
        PlayerActor.instance.displayHealth = 100.0F;
        JobData.instance.loadJob(PlayerActor.instance.accuracy);
        GameLog.logTiming(timings, timing, "etc1");
        BattleHelper.applyCurrentStats(PlayerActor.instance, true);
        GameLog.logTiming(timings, timing, "st");
        BattleHelper.loadStageAt(loginResult[0]);
        GameLog.logTiming(timings, timing, "map");
        // Versions below 11062208 do not read mounted data in loginConeOnly and also reset energy
        // here.
        if (clientVersion < 11062208) Battle.energy = 0;
        Quest.loadActiveQuests();
        GameLog.logTiming(timings, timing, "quest");
        PlayerInfoPacket.instance.reset();
        GameLog.logTiming(timings, timing, "etc2");
        // Guarantees at least one entry exists before entries are used.
        if (Inventory2.instance.getEntryCount() == 0) Inventory2.instance.addEntry(1);
        GameLog.logTiming(timings, timing, "coreTree");
        PlayerActor.instance.slotIndex = 1;
        Inventory2.instance.setCaption(StringTable.lookup(41));
        PendingRequests.init();
        Inventory2.instance.equipCache.reset();
        RenderStage.count = 0;
        Actor.frozen = false;
        PlayerActor.instance.effectMode = false;
        PlayerActor.instance.vehicle = null;
        GameLog.logTiming(timings, timing, "etc3");
        SystemData.instance.loadSystemData();
        // If the flag is still set from an earlier session, that session did not clear it through
        // logout, so the shutdown error is logged; otherwise the flag is set and saved until
        // logout clears it.
        if (SystemData.instance.systemFlagOne) {
          EventLog.instance.logText("sysLog_shoutDounErr");
        } else {
          SystemData.instance.systemFlagOne = true;
          SystemData.instance.saveSystemData();
        }
        GameLog.logTiming(timings, timing, "sysData");
        // 2147483647 is Integer.MAX_VALUE.
        SystemData.instance.intValueM = 2147483647;
        BlacklistManager.instance = new BlacklistManager();
        SystemData.instance.boolValueL = Inventory2.instance.equipCache.size() > Inventory2.instance.equipCache.capacity;
        PlayerActor.instance.model2 = new SlotTable();
        GameEngine.runGcIfAllowed();
        // The packet's slot order is not the inventory order: main slots 0,1,3,5,6,7,8,4 fill
        // packet slots 0-7 and sub slots 0,1,3,5,6,4 fill 8-13, so slot 2 of each list is never
        // sent.
        PlayerInfoPacket.instance.slots[0] = Inventory2.instance.mainSlots.get(0);
        PlayerInfoPacket.instance.slots[1] = Inventory2.instance.mainSlots.get(1);
        PlayerInfoPacket.instance.slots[2] = Inventory2.instance.mainSlots.get(3);
        PlayerInfoPacket.instance.slots[3] = Inventory2.instance.mainSlots.get(5);
        PlayerInfoPacket.instance.slots[4] = Inventory2.instance.mainSlots.get(6);
        PlayerInfoPacket.instance.slots[5] = Inventory2.instance.mainSlots.get(7);
        PlayerInfoPacket.instance.slots[6] = Inventory2.instance.mainSlots.get(8);
        PlayerInfoPacket.instance.slots[7] = Inventory2.instance.mainSlots.get(4);
        PlayerInfoPacket.instance.slots[8] = Inventory2.instance.subSlots.get(0);
        PlayerInfoPacket.instance.slots[9] = Inventory2.instance.subSlots.get(1);
        PlayerInfoPacket.instance.slots[10] = Inventory2.instance.subSlots.get(3);
        PlayerInfoPacket.instance.slots[11] = Inventory2.instance.subSlots.get(5);
        PlayerInfoPacket.instance.slots[12] = Inventory2.instance.subSlots.get(6);
        PlayerInfoPacket.instance.slots[13] = Inventory2.instance.subSlots.get(4);
        // Zero is returned only on the successful path; every failure leaves the initial value 1.
        result = 0;
        return result;
      }
      // retry up to 20 times while the login answers with code 105
      if (retries >= 20 || loginResult[1] != 105L) break;
      if (loginResult[1] == 105L) GameLog.sleepQuietly(3500L);
      retries++;
    }
    return result;
  }

  public static int sendAction(int actorId, String actorName, int jobType, int hairType, int gender, int faceType) {
    try {
      PlayerActor.instance.displayName = actorName;
      PlayerActor.instance.jobType = jobType;
      PlayerActor.instance.hairStyle = hairType;
      PlayerActor.instance.faceStyle = faceType;
      PlayerActor.instance.pendingSlot = -1;
      PlayerActor.instance.bodyStyle = gender;
      PlayerActor player = PlayerActor.instance;
      SystemData system = SystemData.instance;
      initPlayer(player);
      PacketBuffer out = new PacketBuffer();
      // Field order must match what the server reads for chunk 4; changing the order of the write
      // calls below breaks the format.
      TeikiSession.writeHead(out);
      ProtocolIo.writeUShort(out, 4);
      out.writeByte(SystemData.instance.currentLevel);
      out.writeShort(actorId);
      ProtocolIo.writeString(out, player.displayName);
      out.writeByte(player.jobType);
      player.writeStats(out);
      writeUnitData(out, player, system);
      LevelStatus.instance.writeItems(out);
      Inventory2.instance.writeEntries(out);
      player.writeCombat(out);
      writeStats(out, player);
      Inventory2.instance.writeMoney(out);
      writePosition(out, player);
      ProtocolIo.writeEndMarker(out);
      TeikiSession.writeTail(out);
      byte[] pkt = out.toByteArray();
      DataInputStream in = new DataInputStream(ProtocolIo.fetchWithRetry(3.0F, serverUrl, pkt));
      try {
        TeikiSession.checkHead(in);
        ProtocolIo.expectChunkId(in, 4);
        ProtocolIo.readSignedByte(in);
        // A nonzero status byte is returned to the caller as the error code; zero means the server
        // accepted the request.
        byte b = in.readByte();
        if (b != 0) return b;
        PlayerActor[] actors = readUnits(in);
        int matches = 0;
        for (int i = 0; i < actors.length; i++) {
          if (actors[i].lastTarget == actorId) {
            player.turnCounter = actors[i].turnCounter;
            player.lastTarget = actorId;
            matches++;
          }
        }
        // The actor sent should come back exactly once; zero or several matches only log a message
        // and still return 0.
        if (matches != 1) GameEngine.logMessage(StringTable.lookup(26));
        TeikiSession.checkTail(in);
      } finally {
        in.close();
      }
      return 0;
    } catch (Exception error) {
      GameEngine.logException(StringTable.lookup(42), error);
    }
    // Reached only after an exception was logged, so callers never get a normal return on failure.
    throw new RuntimeException();
  }

  public static EquipInfo readItem(DataInput input, ItemList items) throws IOException {
    // All four fields are read before the zero check so the stream stays aligned even for an empty
    // slot.
    int itemId = input.readInt();
    long maskA = input.readLong();
    long maskB = input.readLong();
    long maskC = input.readLong();
    // An item id of 0 marks an empty slot and yields null.
    if (itemId == 0) return null;
    EquipInfo info = new EquipInfo();
    info.kind = Bits.slotOf(maskA);
    info.itemId = itemId;
    info.primaryMask = maskA;
    info.secondaryMask = maskB;
    info.tertiaryMask = maskC;
    return info;
  }

  public static PendingLoad getItemRes(int id) {
    PendingLoad pending;
    // In full-screen mode the item data comes from the loaded item list; otherwise a shared
    // pending entry in listD is reused or queued, so equal ids share one entry.
    if (GameEngine.fullScreen) {
      pending = new PendingLoad();
      pending.key = id;
      pending.meta = CoreSynthesis.instance.view.getItemById(id);
    } else {
      pending = PendingLoad.findByKey(SystemData.instance.listD, id);
      if (pending == null) {
        pending = new PendingLoad();
        pending.key = id;
        SystemData.instance.listD.addElement(pending);
      }
    }
    return pending;
  }

  public static PendingLoad requestItemRes(EquipInfo info) throws IOException {
    PendingLoad pending;
    int itemId = info.itemId;
    TeikiController controller = SaveManager.instance;
    SystemData system = SystemData.instance;
    byte[][][] layers = Inventory2.instance.equipCache.getDataForType(itemId);
    // Preset ids missing from the cache are built from all parts for the current job.
    if (layers == null && GeneralUtil.indexOfIntInRange(system.presetValues, 0, system.presetCount, itemId) >= 0) {
      layers = system.loadAllParts(info, PlayerActor.instance.jobType);
    }
    if (layers != null) {
      pending = new PendingLoad();
      pending.type = PlayerActor.instance.jobType;
      pending.key = itemId;
      pending.matrix = layers;
    } else {
      // Lookups are per job type, so the same item id may be queued once per job.
      pending = (PendingLoad) controller.findEntry(itemId, (byte) PlayerActor.instance.jobType);
      if (pending == null) {
        System.out.println("GameTuusinUtil.request_itemRes()" + itemId);
        pending = new PendingLoad();
        pending.type = PlayerActor.instance.jobType;
        pending.key = itemId;
        controller.pendingRequests.addElement(pending);
      }
    }
    return pending;
  }

  public static PendingLoad getModelRes(String prefix, String name) {
    PendingLoad entry;
    // Models are cached by name, not prefix; the first entry with that name is returned even if
    // another prefix was asked for.
    for (int i = 0; i < SystemData.instance.listC.size(); i++) {
      entry = (PendingLoad)SystemData.instance.listC.elementAt(i);
      if (name.equals(entry.name)) return entry;
    }
    entry = createResource(new String[] {prefix + "anim.mtra", prefix + "anim.txt", prefix + "model.mbac", prefix + "tex.bmp", prefix + "skill_data.bin", prefix + "skill_effect.csv"});
    entry.name = name;
    return entry;
  }

  public static PendingLoad createResourceGroup(int[] ids, int offset, int count) {
    PendingLoad pending = new PendingLoad();
    // A zero count yields an empty group that is not queued.
    if (count == 0) {
      pending.secondary = new ItemList(0);
    } else {
      pending.sizes = GeneralUtil.copyInts(new int[count], ids, offset, count);
      // In full-screen mode the ids are resolved at once; otherwise the group is queued in listD
      // for loading.
      if (GameEngine.fullScreen) {
        pending.secondary = new ItemList(count);
        for (int i = 0; i < count; i++)
          pending.secondary.addItem(CoreSynthesis.instance.view.getItemById(ids[i + offset]));
      } else {
        SystemData.instance.listD.addElement(pending);
      }
    }
    return pending;
  }

  public static PendingLoad createResource(String[] labels) {
    PendingLoad pending = new PendingLoad();
    pending.labels = labels;
    pending.header = new MemoryFileSystem();
    SystemData.instance.listC.addElement(pending);
    return pending;
  }

  public static void sendStatusUpdate(int statusType, int statusValue) throws IOException {
    PacketBuffer out = new PacketBuffer();
    TeikiSession.writeHead(out);
    ProtocolIo.writeUShort(out, 5);
    out.writeInt(statusValue);
    out.writeShort(statusType);
    out.writeByte(SystemData.instance.currentLevel);
    ProtocolIo.writeEndMarker(out);
    TeikiSession.writeTail(out);
    byte[] pkt = out.toByteArray();
    DataInputStream in = new DataInputStream(ProtocolIo.fetchWithRetry(3.0F, serverUrl, pkt));
    try {
      TeikiSession.checkHead(in);
      ProtocolIo.expectChunkId(in, 5);
      ProtocolIo.readSignedByte(in);
      byte b = in.readByte();
      if (b != 0) GameEngine.logMessage(StringTable.lookup(25));
    } finally {
      in.close();
    }
  }

  public static void writePlayerState(Actor actor, DataOutput output) throws IOException {
    Vector3 pos;
    // A mounted actor sends its offset vector instead of its world position.
    if (actor.vehicle != null) pos = actor.offsetVector; else pos = actor.position;
    writeLong48(output, ProtocolIo.packedState);
    output.writeShort(0);
    // Coordinates go out in X, Z, Y order, the same order loginConeOnly reads them back.
    output.writeFloat(pos.getX());
    output.writeFloat(pos.getZ());
    output.writeFloat(pos.getY());
    output.writeShort((short)actor.groundY);
    ProtocolIo.writeEndMarker(output);
  }

  /**
   * Resets the player to a fresh character: fixed start position and facing, 100 money, level 1,
   * empty slots, then stats and full health and energy from job 1.
   */
  public static void initPlayer(PlayerActor player) {
    // Seeds the packed state that writePlayerState sends.
    ProtocolIo.packedState = BattleConfig.baseEffectId;
    player.position.set(52.0F, 14.0F, 105.0F);
    player.groundY = 505.0F;
    Inventory2.instance.equipCache.clear();
    Inventory2.instance.mainSlots.clear();
    Inventory2.instance.subSlots.clear();
    Inventory2.instance.setMoney(100);
    Inventory2.instance.clearEquipment();
    QuestManager.instance().reset();
    LevelStatus.instance.reset();
    player.level2 = 1;
    player.moveSpeed2 = 0;
    player.accuracy = 1;
    SystemData.instance.offsets = new int[0];
    JobData.instance.loadJob(player.accuracy);
    BattleHelper.applyCurrentStats(player, true);
    player.setHealth(player.statCap);
    player.energy = player.statCapMax;
  }

  protected static void writePosition(PacketBuffer out, PlayerActor player) {
    out.writeInt(ProtocolIo.getLowWord());
    out.writeFloat(player.position.getX());
    out.writeFloat(player.position.getZ());
    out.writeFloat(player.position.getY());
    out.writeShort((int)player.groundY);
    ProtocolIo.writeEndMarker(out);
  }

  // Writes bits 0-15, 16-23 and 32-63 of the value.
  public static void writeLong48(DataOutput output, long value) throws IOException {
    output.writeShort((short)value);
    output.writeByte((byte)(int)(value >>> 16));
    // The third field is the upper 32 bits; bits 24-31 are never written, so they come back as
    // zero through readLong48.
    output.writeInt((int)(value >>> 32));
  }

  public static void writeUnitData(DataOutput output, Actor actor, SystemData system) throws IOException {
    output.writeByte(actor.accuracy);
    output.writeByte(system.offsets.length);
    // Each offset is followed by its own end marker, matching the reading loop in loginConeOnly.
    for (int i = 0; i < system.offsets.length; i++) {
      output.writeByte(system.offsets[i]);
      ProtocolIo.writeEndMarker(output);
    }
    ProtocolIo.writeEndMarker(output);
  }

  public static void removeCache(String name) {
    PendingLoad entry = PendingLoad.findByName(SystemData.instance.listB, name);
    if (entry != null) SystemData.instance.listB.removeElement(entry);
  }

  private static void readServerList(SystemData system, DataInputStream stream) {
    try {
      int count = stream.readUnsignedByte();
      // Entries are written at system.count, which is only moved back for a rejected server, so a
      // later entry overwrites it; count ends as the number kept while the arrays keep length
      // count.
      system.count = 0;
      system.sampleData = new int[count];
      system.names = new String[count];
      system.flags = new boolean[count];
      system.labels = new String[count];
      system.indices = new int[count];
      for (int i = 0; i < count; i++) {
        int slot = system.count++;
        system.sampleData[slot] = stream.readByte();
        system.flags[slot] = stream.readBoolean();
        system.indices[slot] = stream.readUnsignedByte();
        system.labels[slot] = ProtocolIo.readString(stream) + "?guid=on&uid=NULLGWDOCOMO";
        system.names[slot] = ProtocolIo.readString(stream);
        int pairCount = stream.readUnsignedByte();
        for (int p = 0; p < pairCount; p++) {
          String key = ProtocolIo.readString(stream);
          String value = ProtocolIo.readString(stream);
          if (key.equals("coneVer")) {
            // A coneVer pair overrides the flag read above: the server is marked only when its
            // version equals clientVersion exactly.
            system.flags[slot] = Integer.parseInt(value) == clientVersion;
          }
        }
        ProtocolIo.expectEndMarker(stream);
        // drop servers whose address starts with none of the allowed prefixes
        if (allowedPrefixes != null) {
          boolean matched = false;
          for (int k = 0; k < allowedPrefixes.length; k++) {
            if (system.labels[slot].startsWith(allowedPrefixes[k])) matched = true;
          }
          if (!matched) system.count--;
        }
      }
    } catch (Throwable ex) {
      // Any failure, checked ones included, reaches the caller unchanged.
      throw rethrow(ex);
    }
  }

  public static void writeIfEnabled(short id, Actor actor, DataOutput output) throws IOException {
    // True when effect mode is off; the boolean always goes out so the reader knows whether the id
    // and state follow.
    boolean send = !actor.effectMode;
    output.writeBoolean(send);
    if (send) {
      output.writeShort(id);
      writePlayerState(actor, output);
    }
    ProtocolIo.writeEndMarker(output);
  }

  public static PlayerActor[] getAccountData() {
    SystemData system = SystemData.instance;
    try {
      // Only asks for account data after a successful startup check and outside maintenance.
      if (system.startupStatus <= 0 && !system.maintenance) {
        PacketBuffer out = new PacketBuffer();
        TeikiSession.writeHead(out);
        ProtocolIo.writeUShort(out, 0);
        out.writeByte(system.currentLevel);
        // From version 11062206 on the request carries one more byte.
        if (clientVersion >= 11062206) out.writeByte(Colors.colorFlag ? 1 : 0);
        ProtocolIo.writeEndMarker(out);
        TeikiSession.writeTail(out);
        byte[] pkt = out.toByteArray();
        DataInputStream in;
        try {
          System.out.println("GameTuusinUtil.getAccountSlotMap()" + serverUrl);
          in = new DataInputStream(ProtocolIo.fetchWithRetry(3.0F, serverUrl, pkt));
          System.out.println("ドコモの方に接続");
        } catch (Exception error) {
          // in debug or test mode, try the fallback server
          if (DebugFlags.showFps || mode.equals("gumma_test")) {
            try {
              System.out.println("GameTuusinUtil.getAccountSlotMap()" + serverUrl);
              System.out.println("アンドロの方に接続");
              // The switch to the fallback server stays for all later requests.
              serverUrl = fallbackUrl;
              in = new DataInputStream(ProtocolIo.fetchWithRetry(3.0F, serverUrl, pkt));
            } catch (Exception retryError) {
              system.accountError = retryError;
              system.accountStatus = -2;
              return new PlayerActor[0];
            }
          } else {
            system.accountError = error;
            system.accountStatus = -2;
            return new PlayerActor[0];
          }
        }
        try {
          TeikiSession.checkHead(in);
          ProtocolIo.expectChunkId(in, 0);
          system.accountStatus = ProtocolIo.readUnsignedByte(in);
          System.out.println("GameTuusinUtil.getAccountSlotMap()" + system.accountStatus);
          // Status 8 means maintenance; other nonzero values just return no slots.
          if (system.accountStatus == 8) {
            system.maintenance = true;
            return new PlayerActor[0];
          }
          if (system.accountStatus != 0) return new PlayerActor[0];
          long timestamp = in.readLong();
          ProtocolIo.expectEndMarker(in);
          int slotCount = in.readUnsignedByte();
          boolean flagV = in.readBoolean();
          in.readInt();
          system.boolValueV = flagV;
          boolean flagS = in.readBoolean();
          int valueT = in.readInt();
          ProtocolIo.expectEndMarker(in);
          String text = "";
          if (in.readBoolean()) {
            text = ProtocolIo.readString(in);
            ProtocolIo.expectEndMarker(in);
          }
          int extraCount = in.readUnsignedByte();
          for (int i = 0; i < extraCount; i++) {
            in.readUnsignedByte();
            in.readByte();
            ProtocolIo.expectEndMarker(in);
          }
          PlayerActor[] actors = readUnits(in);
          PlayerActor[] slotMap = new PlayerActor[slotCount];
          for (int i = 0; i < actors.length; i++) {
            PlayerActor actor = actors[i];
            // Units whose slot number is out of range are dropped; free slots stay null.
            if (actor.lastTarget < slotCount) slotMap[actor.lastTarget] = actor;
          }
          readServerList(system, in);
          system.boolValueW = !in.readBoolean();
          system.boolValueX = in.readBoolean();
          if (system.boolValueX) {
            int serverId = in.readUnsignedByte();
            // Looks the server id up among kept entries only; a server not among them is not
            // offered.
            int index = GeneralUtil.indexOfIntInRange(system.sampleData, 0, system.count, serverId);
            if (index < 0) system.boolValueX = false;
            else system.stringValueZ = system.labels[index];
            system.intValueY = in.readInt();
            ProtocolIo.expectEndMarker(in);
          }
          if (clientVersion >= 11062002) {
            int flagCount = in.readUnsignedByte();
            int flags = 0;
            for (int j = 0; j < flagCount; j++) {
              // Unknown values count as 1; the result is a bit set with one bit per known value.
              switch (in.readUnsignedByte()) {
                case 1:
                default:
                  flags |= 1;
                  break;
                case 3:
                  flags |= 2;
                  break;
                case 4:
                  flags |= 4;
                  break;
                case 5:
                  flags |= 8;
                  break;
                case 10:
                  flags |= 16;
                  break;
                case 20:
                  flags |= 32;
              }
            }
            system.sampleCount = flags;
          }
          ProtocolIo.expectEndMarker(in);
          TeikiSession.checkTail(in);
          // Account fields are stored only after the tail checks out, so a broken response leaves
          // the old values.
          system.sessionTime = timestamp;
          system.boolValueS = flagS;
          system.intValueT = valueT;
          system.stringValueU = text;
          if (flagV) system.maintenance = false;
          // The debug prompt is shown only for accounts flagged by the server and only once per
          // run.
          if (flagV && !DebugFlags.developerMode && GameLog.checkCode("GMなのでデバッグモードを利用できます。\n利用しますか？")) {
            DebugFlags.developerMode = true;
            DebugFlags.showFps = true;
            if (GameEngine.isEmulator) Debug.setOption(-1, DebugFlags.developerMode ? 1 : 0);
            if (!GameEngine.fullScreen) {
              GameEngine.runGcIfAllowed();
              ZipArchive archive = new ZipArchive(StreamUtils.readBytes(RemoteFileRoot.sharedRoot, patchPrefix + "_dbg.jar"));
              GameEngine.runGcIfAllowed();
              CoreSynthesis.instance.view = new ItemList();
              CoreSynthesis.instance.view.loadItems(8124, archive, "item/");
              SkillList debugSkills = new SkillList(archive, "waza/core_skill_data.bin", "waza/core_skill_effect.bin");
              GameEngine.resourceTable = new SkillList();
              // The new table holds the default skills first, then the debug skills after them.
              GameEngine.resourceTable.size = debugSkills.size + SkillList.emptyList.size;
              GameEngine.resourceTable.skills = new Waza[GameEngine.resourceTable.size];
              System.arraycopy(SkillList.emptyList.skills, 0, GameEngine.resourceTable.skills, 0, SkillList.emptyList.size);
              System.arraycopy(debugSkills.skills, 0, GameEngine.resourceTable.skills, SkillList.emptyList.size, debugSkills.size);
              GameEngine.runGcIfAllowed();
            }
          }
          return slotMap;
        } finally {
          in.close();
        }
      }
    } catch (Exception error) {
      GameLog.printError("getAccountData", error);
      System.out.println(error.getMessage());
      system.accountStatus = -1;
      system.accountError = error;
    }
    return new PlayerActor[0];
  }

  public static PlayerActor[] readUnits(DataInputStream stream) throws IOException {
    LevelStatus status = new LevelStatus();
    // The unit count is one unsigned byte, so at most 255 units.
    PlayerActor[] units = new PlayerActor[stream.readUnsignedByte()];
    for (int i = 0; i < units.length; i++) {
      PlayerActor unit = new PlayerActor();
      units[i] = unit;
      unit.turnCounter = stream.readInt();
      unit.lastTarget = stream.readUnsignedByte();
      ProtocolIo.expectEndMarker(stream);
      unit.loadStats(stream);
      stream.readUnsignedByte();
      int extra = stream.readUnsignedByte();
      for (int j = 0; j < extra; j++) {
        stream.readUnsignedByte();
        ProtocolIo.expectEndMarker(stream);
      }
      ProtocolIo.expectEndMarker(stream);
      unit.loadCombat(stream);
      status.readItems(stream);
      unit.level2 = stream.readUnsignedShort();
      stream.readInt();
      stream.readUnsignedByte();
      ProtocolIo.expectEndMarker(stream);
      stream.readInt();
      ProtocolIo.expectEndMarker(stream);
      unit.rank = stream.readUnsignedByte();
      Vector list = new Vector(6);
      // Six equipped items come first; empty ones are skipped, so equips may be shorter than 6.
      for (int j = 0; j < 6; j++) {
        EquipInfo info = readItem(stream, CoreSynthesis.instance.stock);
        if (info != null) list.addElement(info);
      }
      EquipInfo[] equips = new EquipInfo[list.size()];
      list.copyInto(equips);
      Inventory inventory = new Inventory();
      // The second group of six goes to these inventory slots, in this order.
      int[] slotOrder = {0, 1, 3, 5, 6, 4};
      for (int j = 0; j < slotOrder.length; j++) {
        EquipInfo info = readItem(stream, CoreSynthesis.instance.stock);
        if (info != null) inventory.put(new ItemStack(info), slotOrder[j]);
      }
      ProtocolIo.expectEndMarker(stream);
      // Skips a block of 4-byte values whose count is an unsigned short.
      stream.skip(stream.readUnsignedShort() * 4);
      int bundleCount = stream.readUnsignedByte();
      if (bundleCount > 0) {
        byte[][][][] tiles = new byte[equips.length][][][];
        for (int j = 0; j < bundleCount; j++) {
          int itemId = stream.readInt();
          stream.readUnsignedByte();
          byte[][][] tile = readByteMatrix(stream);
          int index = CoreSynthesis.indexOfItem(equips, itemId);
          // Only the first tile for each item id is kept.
          if (index >= 0 && tiles[index] == null) tiles[index] = tile;
          ItemStack item = inventory.findByItemId(itemId);
          if (item != null && item.getLayers() == null) item.setLayers(tile);
        }
        Object[] results = (Object[]) BattleHelper.buildStatusArray(unit, equips, tiles, inventory);
        unit.actionCodes = (long[])results[0];
        unit.tileData = (byte[][][])results[1];
      } else {
        unit.actionCodes = null;
        unit.timestamps = BattleHelper.buildStatusLongs(unit, equips, inventory);
        unit.slots = new EquipInfo[][] {equips, inventory.toItems()};
      }
      ProtocolIo.expectEndMarker(stream);
    }
    ProtocolIo.expectEndMarker(stream);
    return units;
  }

  public static PendingLoad getIconRes(int id) {
    PendingLoad pending = PendingLoad.findByKey(SystemData.instance.listA, id);
    if (pending == null) {
      pending = new PendingLoad();
      pending.key = id;
      SystemData.instance.listA.addElement(pending);
    }
    return pending;
  }

  public static PendingLoad createResByName(String name) {
    PendingLoad pending = new PendingLoad();
    pending.name = name;
    SystemData.instance.listB.addElement(pending);
    return pending;
  }

  public static void logout() {
    try {
      SaveManager.instance.cancelSession();
      PacketDelegate packet = new PacketDelegate(3, null);
      SaveManager.instance.addClient(packet);
      try {
        int result = SaveManager.instance.sendAll();
        if (result != 0) throw new RuntimeException("logout_fail:" + result);
      } finally {
        SaveManager.instance.removeClient(packet);
      }
      resetState();
      SystemData.instance.systemFlagOne = false;
      SystemData.instance.saveSystemData();
      if (PetRoster.instance != null && PetRoster.instance.activePet != null) PetRoster.instance.resetActive();
    } catch (Exception error) {
      GameEngine.logDebugException(StringTable.lookup(23), error);
    }
  }

  protected static void writeStats(PacketBuffer out, PlayerActor player) {
    out.writeShort(player.level2);
    out.writeInt(player.getMoveSpeed());
    out.writeByte(LevelStatus.instance.levelExpGained);
    ProtocolIo.writeEndMarker(out);
  }

  public static long[] loginConeOnly(int accountId, String url) {
    try {
      Inventory2 inv = Inventory2.instance;
      LevelStatus status = LevelStatus.instance;
      SystemData system = SystemData.instance;
      Actor player = PlayerActor.instance;
      PetRoster pets = PetRoster.instance;
      PacketBuffer out = new PacketBuffer();
      TeikiSession.writeHead(out);
      ProtocolIo.writeUShort(out, 1);
      out.writeInt(accountId);
      out.writeByte(system.currentLevel);
      ProtocolIo.writeEndMarker(out);
      TeikiSession.writeTail(out);
      byte[] pkt = out.toByteArray();
      long[] result = {-1L, 0L};
      DataInputStream in;
      in = new DataInputStream(ProtocolIo.fetchWithRetry(3.0F, url, pkt));
      try {
        PlayerActor.counter2 = accountId;
        TeikiSession.checkHead(in);
        ProtocolIo.expectChunkId(in, 1);
        // The signed byte is read and dropped; the next byte is the result code.
        ProtocolIo.readSignedByte(in);
        byte resultCode = in.readByte();
        result[1] = resultCode;
        // A nonzero code is followed by a server list instead of the player data.
        if (resultCode != 0) {
          readServerList(system, in);
          TeikiSession.checkTail(in);
          return result;
        }
        system.serverTime = in.readInt();
        // Positions come as hundredths, so 1234 becomes 12.34.
        system.posX = in.readShort() / 100.0F;
        system.posY = in.readShort() / 100.0F;
        inv.equipCache.capacity = in.readUnsignedByte();
        system.intValueN = in.readUnsignedShort();
        system.minCount = in.readUnsignedByte();
        player.selected = in.readBoolean();
        player.loadStats(in);
        status.statB = in.readInt();
        status.statC = in.readUnsignedByte();
        status.statD = in.readInt();
        player.accuracy = in.readUnsignedByte();
        int count = in.readUnsignedByte();
        system.offsets = new int[count];
        system.cursor = 0;
        for (int k = 0; k < count; k++) {
          system.offsets[k] = in.readUnsignedByte();
          ProtocolIo.expectEndMarker(in);
        }
        ProtocolIo.expectEndMarker(in);
        player.loadCombat(in);
        // The mounted block is sent only to clients from version 11062208 on.
        if (clientVersion >= 11062208) player.loadMounted(in);
        inv.readEntries(in);
        status.readItems(in);
        status.flagR = false;
        status.flagO = false;
        status.flagQ = false;
        status.flagP = false;
        if (player.model2 != null) BadStatusEffect.clearAllBadStatuses(player);
        in.readShort();
        int count1 = in.readUnsignedByte();
        for (int k = 0; k < count1; k++) {
          in.readByte();
          in.readShort();
        }
        ProtocolIo.expectEndMarker(in);
        player.level2 = in.readUnsignedShort();
        player.moveSpeed2 = in.readInt();
        status.levelExpGained = in.readUnsignedByte();
        ProtocolIo.expectEndMarker(in);
        inv.readMoneyState(in);
        in.readShort();
        // This stage value becomes slot 0 of the result and is what startSession loads.
        result[0] = readLong48(in);
        player.position.setX(in.readFloat());
        player.position.setZ(in.readFloat());
        player.position.setY(in.readFloat());
        player.groundY = in.readShort();
        ProtocolIo.expectEndMarker(in);
        inv.readHeader(in);
        inv.equipCache.readFrom(in);
        status.readStats(in);
        inv.readEquipment(in);
        int restCount = in.readUnsignedByte();
        System.out.println("GameTuusinUtil.login_cone_only()res_rest" + restCount);
        for (int k = 0; k < restCount; k++) {
          int restId = in.readInt();
          in.readUnsignedByte();
          byte[][][] restTile = readByteMatrix(in);
          inv.equipCache.setDataForType(restId, restTile);
        }
        QuestManager.instance().load(in);
        pets.readState(in);
        SystemData.instance.returnMapId = in.readUnsignedShort();
        float x = in.readFloat();
        float y = in.readFloat();
        float z = in.readFloat();
        SystemData.instance.returnPosition.set(x, y, z);
        pets.trainCount = in.readUnsignedByte();
        pets.hungerBonus = in.readInt();
        // a new day resets the daily counters
        if (pets.hungerBonus != system.getLocalDays()) {
          pets.trainCount = 0;
          pets.hungerBonus = system.getLocalDays();
          pets.dayChanges++;
          for (int i = 0; i < pets.dailySlotCount; i++) pets.dailySlots[i] = 0;
        }
        ProtocolIo.expectEndMarker(in);
        TeikiSession.checkTail(in);
      } finally {
        StreamUtils.closeStreamQuietly(in);
      }
      // Saved only after a full read, so notifyLogin keeps using the last server that worked.
      lastUrl = url;
      return result;
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  public static PendingLoad[] getResourceRange(int[] ids, int offset, int count) {
    int end = offset + count;
    PendingLoad[] pendings = new PendingLoad[count];
    // Writes from index 0 upward: with offset 5 and count 3, ids 5-7 go to slots 0-2.
    for (; offset < end; offset++) pendings[offset + count - end] = getItemRes(ids[offset]);
    return pendings;
  }

  public static PendingLoad[] getResourcesByName(String[] names) {
    PendingLoad[] results = new PendingLoad[names.length];
    for (int i = 0; i < results.length; i++) results[i] = createResByName(names[i]);
    return results;
  }

  public static byte[][][] readByteMatrix(DataInput input) {
    byte[][][] tiles;
    try {
      int count = input.readUnsignedByte();
      // Each tile holds three optional byte arrays; a zero count returns the shared cache array
      // instead of a new one.
      if (count > 0) {
        int[] dims = {count, 3};
        tiles = (byte[][][])Array.newInstance(byte[].class, dims);
        for (int i = 0; i < count; i++) {
          for (int j = 0; j < 3; j++) tiles[i][j] = ProtocolIo.readOptionalBytes(input);
        }
      } else {
        tiles = Inventory2.tileCache;
      }
      return tiles;
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  // Reads bits 0-15, 16-23 and 32-63, as written by writeLong48.
  public static long readLong48(DataInput input) {
    try {
      // The int from readUnsignedByte is shifted before widening, which is fine for 8 bits at
      // offset 16; the final int is cast to long before the 32-bit shift so it lands in the upper
      // half.
      return (long) input.readUnsignedShort() | input.readUnsignedByte() << 16 | (long) input.readInt() << 32;
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  public static PendingLoad getMobRes(String name) {
    return getModelRes("mob/" + name + "/" + name + "_", name);
  }

  public static void resetState() {
    TitleScene title = new TitleScene();
    title.reloadFlag = true;
    GameEngine.instance.nextScene = title;
    ChatManager.instance = null;
  }

  public static PendingLoad getNpcRes(String name) {
    return getModelRes("npc/" + name + "/" + name + "_", name);
  }

  public static void checkStartup() {
    SystemData system = SystemData.instance;
    // No startup URL means startup is treated as passed.
    if (startupUrl == null) {
      system.startupStatus = 0;
      system.startupError = null;
    } else {
      boolean dcmpFlag = startupUrl.indexOf("DCMPAKEHO=") >= 0;
      try {
        String url = startupUrl;
        String firstParam = SystemData.instance.firstFlag ? "&first=true" : "&first=false";
        String googlePlayParam = GameEngine.isGooglePlay ? "&is_googleplay=true" : "&is_googleplay=false";
        byte[] request = ("act=startup&uid=NULLGWDOCOMO&asoguid=guid@so&asouid=uid@so______&unique_id=" + (BuildInfo.isTrialMode() ? System.getProperty("galnenia.id") : "0") + firstParam + googlePlayParam).getBytes(StreamUtils.charset);
        DataInputStream stream;
        try {
          stream = new DataInputStream(ProtocolIo.fetchWithRetry(3.0F, url, request));
        } catch (Exception error) {
          system.startupError = error;
          system.startupStatus = -2;
          return;
        }
        try {
          // the first 32 bytes hold a checksum of the rest of the response
          byte[] header = new byte[32];
          stream.readFully(header);
          String crcHeader = new String(header, StreamUtils.charset);
          // Marks the body start so it can be parsed again after hashing.
          stream.mark(0);
          byte[] body = new byte[stream.available()];
          stream.readFully(body);
          byte[] crcBody = VectorMath.md5Digest(body, 0, body.length);
          // The header must equal the lowercase-or-as-given hex MD5 of the whole rest of the
          // response.
          if (!crcHeader.equals(GeneralUtil.toHex(crcBody, 0, crcBody.length))) throw new RuntimeException("CRCが一致しません");
          stream.reset();
          byte status = stream.readByte();
          boolean maintenance = stream.readBoolean();
          if (dcmpFlag) stream.readUnsignedByte();
          int code;
          // Status 2 maps to 0 (ok); 0, 1 and 3 map to 1; other values map to status plus 100.
          if (status == 2) code = 0; else if (status != 1 && status != 3 && status != 0) code = status + 100; else code = 1;
          String clientId = StreamUtils.readShortString(stream);
          String clientKey = StreamUtils.readShortString(stream);
          String clientToken = StreamUtils.readShortString(stream);
          system.startupDone = true;
          system.clientId = clientId;
          system.clientKey = clientKey;
          system.clientToken = clientToken;
          // Sets clientId a second time; no effect.
          system.clientId = clientId;
          long value;
          try {
            if (GameEngine.isIOS) value = 0L; else value = GeneralUtil.parseDateTime(clientId);
          } catch (Exception error) {
            error.printStackTrace();
            value = 0L;
          }
          // Any byte left after the fields counts as a broken response.
          if (stream.read() >= 0) throw new EOFException();
          system.startupStatus = code;
          system.maintenance = maintenance;
          if (value != system.systemTime) {
            system.startupChanged = true;
            system.systemTime = value;
          }
        } finally {
          stream.close();
        }
      } catch (Exception error) {
        error.printStackTrace();
        system.startupError = error;
        system.startupStatus = -1;
      }
      // Apple platforms always pass startup, whatever the request gave.
      if (GameEngine.platformIsApple) {
        system.startupStatus = 0;
        system.startupError = null;
      }
    }
  }

  public static void notifyLogin() {
    try {
      // Only sent after a login stored a nonzero account id.
      if (PlayerActor.counter2 != 0) {
        System.out.println("延長");
        PacketBuffer out = new PacketBuffer();
        TeikiSession.writeHead(out);
        SaveManager.writeHeaderWithSize(out, 0, PlayerActor.counter2, 300);
        TeikiSession.writeTail(out);
        byte[] pkt = out.toByteArray();
        DataInputStream in = new DataInputStream(ProtocolIo.fetchWithRetry(3.0F, lastUrl, pkt));
        in.close();
      }
    } catch (Exception error) {
      GameLog.printError("notify_login_entyou", error);
    }
  }

  // Throws a checked exception without declaring it.
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // Generic inference lets this unchecked cast throw any Throwable without a throws clause; the
    // declared return type only lets callers write throw rethrow(...).
    throw (T) thrown;
  }
}
