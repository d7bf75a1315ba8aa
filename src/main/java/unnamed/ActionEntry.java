package unnamed;

import java.util.Vector;

/**
 * One action request of the periodic exchange (chunk 1018: shop orders, blacklist and friend
 * requests, pet care, ...), and its answer. The answer's state is also this value's int, so a
 * caller holding it as an {@link IntValue} sees when and how the server answered.
 */
public class ActionEntry extends IntValue {
    /** Sequence number given by this client (SystemData.intValueK); 0 for entries the server lists. */
    int uid;
    int type;
    int key;
    String name;
    int param;
    int subType;
    /** State the server answered, 0 before any answer. */
    public int status;
    int value;

    public ActionEntry(int uid, int type, int key, String name, int param, int subType) {
        this.uid = uid;
        this.type = type;
        this.key = key;
        this.name = name;
        this.param = param;
        this.subType = subType;
    }

    public ActionEntry(int uid, int type, int key, int param, int subType) {
        this(uid, type, key, "", param, subType);
    }

    /** The first entry of the list with this type and key, or null. */
    public static ActionEntry find(Vector list, int type, int key) {
        for (int i = 0; i < list.size(); i++) {
            ActionEntry entry = (ActionEntry) list.elementAt(i);
            if (entry.type == type && entry.key == key) {
                return entry;
            }
        }
        return null;
    }

    public int getUid() {
        return this.uid;
    }

    public int getType() {
        return this.type;
    }

    public int getKey() {
        return this.key;
    }

    public String getName() {
        return this.name;
    }

    public int getParam() {
        return this.param;
    }

    public int getSubType() {
        return this.subType;
    }

    public int getState() {
        return this.status;
    }

    public int getCount() {
        return this.status;
    }

    public int getValue() {
        return this.value;
    }

    /** Made by this client rather than listed by the server. */
    public boolean isLocal() {
        return this.uid != 0;
    }

    /** Stores the server's answer. */
    public void setResult(int state, int value) {
        this.status = state;
        this.value = value;
        this.setIntValue(state);
    }

    /** Puts the state back without counting as a new answer. */
    public void setState(int state) {
        this.status = state;
        this.intValue = state;
    }
}
