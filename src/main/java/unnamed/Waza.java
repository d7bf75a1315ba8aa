/*
 * Holds one skill's battle data and decodes it from a binary stream. readBody reads the fixed
 * header and script blobs, readExtra reads timing, sound, animation and targeting fields, and
 * readFull adds optional embedded effects and sound payloads. Sounds, animations and motion states
 * are resolved through shared singletons as fields are read, so those registries must be loaded
 * before any read. The remaining methods classify a skill by id, element or bit flags.
 */
package unnamed;

import java.io.DataInput;
import java.io.IOException;

public class Waza {

  public String name = "";
  public int type;
  public int category;
  public float scaleY = 1f;
  public float scaleX = 1f;
  public int element;
  public int rank;
  public int power;
  public int cost;
  public int priority;
  public boolean fixedDamage;
  public long uid = -1;
  public String reading = "";
  public String description;
  public int id;
  public int flags;
  public byte[] audioData;
  public byte[] textData;
  public byte[] iconData;
  public byte[] effectData;
  public byte[] rewardData;
  public byte[] extraData;
  public int hitOffset;
  public int range;
  public int cooldown = -1;
  public int animDelay;
  public int effectDelay;
  public int adjustedOffset;
  public Script2 castSound;
  public Script2 endSound;
  int pattern;
  int shakeAmount;
  int shakeCount;
  public int targetMode;

  public static boolean isLegacyId(int id) {
    return id < 1000;
  }

  /**
   * Same layout as readFull without the trailing payload section; the stream must sit at the start
   * of a record.
   */
  public static Waza read(DataInput data) throws IOException {
    Waza ret = readBody(data, true);
    readExtra(ret, data);
    return ret;
  }

  /**
   * Linear scan that returns the first match or null; every entry of list must be non-null.
   */
  public static Waza find(Waza[] list, int id) {
    for (int i = 0; i < list.length; i++) {
      if (list[i].id == id) {
        return list[i];
      }
    }
    return null;
  }

  /**
   * The read order is the wire format: dropping or moving any read, including the ignored byte,
   * shifts every later field. The pattern read here replaces the value readBody stored.
   */
  static void readExtra(Waza ret, DataInput data) throws IOException {
    ret.pattern = data.readInt();
    ret.cooldown = data.readInt();
    data.readUnsignedByte();
    ret.effectDelay = data.readInt();
    String castSound = StreamUtils.readShortString(data);
    ret.castSound = SeResourceList.INSTANCE.getSound(castSound);
    ret.animDelay = data.readInt();
    String endSound = StreamUtils.readShortString(data);
    ret.endSound = SeResourceList.INSTANCE.getSound(endSound);
    ret.extraFlags = data.readUnsignedByte();
    ret.variant = data.readUnsignedByte();
    // stored in units of 100
    ret.shakeAmount = data.readInt() * 100;
    ret.shakeCount = data.readUnsignedByte();
    ret.effectName = StreamUtils.readShortString(data);
    ret.effectId = MotionTable.instance.stateIndexOf(ret.effectName);
    ret.castAnim = FxUtil.instance.findById(data.readInt());
    ret.range = data.readInt();
    ret.description = "";
    ret.hitAnim = FxUtil.instance.findById(data.readInt());
    ret.hitOffset = data.readInt();
    // adjustedOffset starts equal to hitOffset; WazaAction times the beat sound from it.
    ret.adjustedOffset = ret.hitOffset;
    ret.targetMode = data.readUnsignedByte();
  }

  /**
   * When isHighVersion is false, the uid is packed from four ints, and fixedDamage is true only
   * for a byte value of 2. Both callers here pass true.
   */
  static Waza readBody(DataInput data, boolean isHighVersion) throws IOException {
    FxUtil fxUtil = FxUtil.instance;
    SeResourceList seList = SeResourceList.INSTANCE;
    MotionTable motionTable = MotionTable.instance;

    Waza waza = new Waza();
    waza.id = data.readInt();
    String nm = StreamUtils.readShortString(data);
    waza.name = nm;
    waza.type = data.readUnsignedByte();
    data.readUnsignedByte();
    data.readUnsignedByte();
    waza.category = data.readUnsignedByte();
    waza.flags = data.readUnsignedShort();
    waza.rank = data.readUnsignedByte();
    if (isHighVersion) {
      waza.uid = data.readLong();
    } else {
      int uid0 = data.readInt();
      int uid1 = data.readInt();
      int uid2 = data.readInt();
      int uid3 = data.readInt();
      waza.uid = Bits.pack(uid0, uid1, uid2, uid3);
    }
    waza.pattern = data.readInt();
    waza.cost = data.readUnsignedShort();
    if (isHighVersion) {
      waza.fixedDamage = data.readBoolean();
    } else {
      waza.fixedDamage = data.readUnsignedByte() == 2;
    }
    waza.element = data.readUnsignedByte();
    // The scales are stored as whole ints and widened to float.
    waza.scaleX = data.readInt();
    waza.scaleY = data.readInt();
    waza.power = data.readInt();
    waza.priority = data.readByte();
    waza.reading = StreamUtils.readShortString(data);
    waza.textData = ScriptReader.readBytes(data);
    waza.audioData = ScriptReader.readBytes(data);
    waza.iconData = ScriptReader.readBytes(data);
    waza.effectData = ScriptReader.readBytes(data);
    // The default effect and beat sound are looked up by fixed name on every read, not taken from
    // the stream.
    waza.effectAnim = fxUtil.findByName("efb_003_001");
    waza.beatSound = seList.getSound("se_beat1");
    return waza;
  }

  public static Waza readFull(DataInput data) throws IOException {
    Waza ret = readBody(data, true);
    readExtra(ret, data);
    // Each optional block is guarded by its own boolean; castAnim and hitAnim read here replace
    // those resolved from ids in readExtra.
    boolean hasPayload = data.readBoolean();
    if (hasPayload) {
      boolean hasMainEffect = data.readBoolean();
      if (hasMainEffect) {
        ret.castAnim = FxUtil.read(data);
      }

      ret.rewardData = ProtocolIo.readOptionalBytes(data);

      boolean hasSecondaryEffect = data.readBoolean();
      if (hasSecondaryEffect) {
        ret.hitAnim = FxUtil.read(data);
      }

      ret.extraData = ProtocolIo.readOptionalBytes(data);
    }
    return ret;
  }

  /**
   * True for ids 38000 through 38999, since integer division gives 38999 / 1000 = 38.
   */
  public static boolean isSpecial(int i1) {
    return (i1 / 1000) == 38;
  }

  public boolean hasFlag3() {
    return GeneralUtil.testBit(flags, 3);
  }

  /**
   * WazaAction chooses the wind-up from this value: 1 idle, 2 and 3 alike, 6 the flee animation.
   */
  public int getBits() {
    return GeneralUtil.bitField(type, 0, 3);
  }

  public boolean hasFlag2() {
    return GeneralUtil.testBit(flags, 2);
  }

  public boolean hasFlag1() {
    return GeneralUtil.testBit(flags, 1);
  }

  public boolean hasFlag0() {
    return GeneralUtil.testBit(flags, 0);
  }

  /**
   * Element codes overlap across these groups, e.g. 6 counts as heal, attack, support and damage
   * at once.
   */
  public boolean isHealType() {
    return element == 4 || element == 5 || element == 6;
  }

  public boolean isAttackType() {
    return element == 1 || element == 5 || element == 6 || element == 8 || element == 9;
  }

  public boolean isSupportType() {
    return element == 3 || element == 4 || element == 6 || element == 8;
  }

  public boolean isDamageType() {
    return element == 1 || element == 2 || element == 5 || element == 6 || element == 8 || element == 9;
  }

  /**
   * Bits of a byte read in readExtra; bit 0 makes WazaAction activate the darkness effect.
   */
  int extraFlags;

  public boolean hasHitEffect() {
    return GeneralUtil.testBit(extraFlags, 0);
  }

  public boolean hasCounter() {
    return GeneralUtil.testBit(extraFlags, 1);
  }

  public boolean hasAutoTarget() {
    return GeneralUtil.testBit(extraFlags, 2);
  }

  /**
   * variant picks how WazaAction spreads hit effects: 3 per target in turn, 5 and 6 at random
   * points around the targets' center.
   */
  int variant = -1;
  public int effectId = -1;
  public String effectName = "";
  public FxEntry castAnim;
  public FxEntry effectAnim;
  public FxEntry hitAnim = null;
  public Script2 beatSound;
}
