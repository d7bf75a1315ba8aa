/*
 * Parses one guide condition string into parallel per-clause arrays and evaluates it against quest
 * state. A string holds clauses joined by '&'; each clause is a flag test (FLG) or a counter
 * comparison (CNT), and may start with '!'. check() ANDs the clauses, reading per-mission
 * parameters when the looked-up mission number is at least 5001 and global registers otherwise.
 * matchesId and checkId add a location gate and compare the rule's change id with a map id. parse
 * must run before any query.
 */
package unnamed;

final class ConditionRule {
    /**
     * Per-clause arrays, all sized to the clause count and indexed together: register or parameter
     * index, compared value, CNT operator, kind (0 flag, 1 counter) and whether a flag test
     * expects a true result.
     */
    private byte[] flagIndex;
    private short[] value;
    private char[] operator;
    private byte[] kind;
    private boolean[] expected;
    private String id;
    public int conditionCount;
    /**
     * Zero means the rule applies at any location; otherwise it must equal
     * ProtocolIo.getLowWord().
     */
    private int locationId;
    final ConditionGroup group;
    public final byte TYPE_FLAG;
    public final byte TYPE_COUNT;
    public final byte TYPE_OTHER;
    private final  int FLAG_OFF;
    private final  int FLAG_ON;
    private final  int ZERO;

    ConditionRule(ConditionGroup group) {
        this.group = group;
        TYPE_FLAG=0;
        TYPE_COUNT=1;
        TYPE_OTHER=2;
        FLAG_OFF=0;
        FLAG_ON=1;
        ZERO=0;
        id="";
    }

    public void parse(String conditionStr, String changeId, String location) {
        int length = conditionStr.length();
        // One clause more than the number of '&' characters, e.g. "FLG_2_5&!CNT_3>10" gives 2.
        int count = 1;

        int i;
        for (i = 0; i < length; ++i) {
            if (conditionStr.charAt(i) == 38) {
                ++count;
            }
        }

        this.flagIndex = new byte[count];
        this.value = new short[count];
        this.operator = new char[count];
        this.kind = new byte[count];
        this.expected = new boolean[count];
        System.out.println("Flags.set() str" + conditionStr + ",id:" + changeId + ",allayNum:" + count);
        String[] parts = GeneralUtil.splitByChar(conditionStr, '&');

        for (i = 0; i < parts.length; ++i) {
            // A leading '!' inverts the expected outcome of a flag test and is stripped before
            // tokenizing; for a CNT clause it is stored, but check does not read it.
            if (parts[i].charAt(0) == 33) {
                this.expected[i] = false;
                parts[i] = parts[i].substring(1);
            } else {
                this.expected[i] = true;
            }

            String[] tokens = GeneralUtil.splitByChar(parts[i], '_');
            // FLG_<index>_<value>: e.g. FLG_2_5 stores index 2 and value 5, later passed to the
            // bit test; parse errors are logged and leave the slot at its defaults.
            if (tokens[0].equals("FLG")) {
                try {
                    this.kind[i] = 0;
                    this.flagIndex[i] = Byte.parseByte(tokens[1]);
                    this.value[i] = Short.parseShort(tokens[2]);
                } catch (Exception e) {
                    e.printStackTrace();
                    GameLog.logAndFlush("MapGuideErr:str == " + conditionStr + ",copy == " + parts[i]);
                }
            } else if (tokens[0].equals("CNT")) {
                this.kind[i] = 1;

                // leading digits are the register index, followed by the operator and the value
                char ch = tokens[1].charAt(0);
                // Trace for tokens[1] "3>10": pos stops at 1 on '>', so the index is "3", the
                // operator '>' and the value "10".
                int pos = 0;
                while (ch <= 57 && ch >= 48) {
                    ch = tokens[1].charAt(pos + 1);
                    ++pos;
                }

                this.flagIndex[i] = Byte.parseByte(tokens[1].substring(0, pos));
                this.operator[i] = tokens[1].charAt(pos);
                this.value[i] = Short.parseShort(tokens[1].substring(pos + 1, tokens[1].length()));
            } else if (DebugFlags.showFps) {
                GameLog.logAndFlush("Illegal Data MapGuide Guide.csv :  analysis[0]==" + tokens[0] + " ");
            }

            if (i >= parts.length - 1) {
            }
        }

        // After the loop i equals parts.length, so check evaluates exactly the split clauses.
        this.conditionCount = i;
        this.id = changeId;
        // An empty or non-numeric location both become 0, which means no location restriction.
        if (!location.equals("")) {
            try {
                this.locationId = Integer.parseInt(location);
            } catch (NumberFormatException e) {
                System.out.println("MapGuide.csv location ReadErr");
                this.locationId = 0;
            }
        } else {
            this.locationId = 0;
        }

    }

    public boolean check() {
        // The mission after the current one, e.g. 5001 when no mission is set; if it is not
        // active, -1 routes every clause to the global registers.
        int quest = MapGuide.getCurrentQuest() + 1;
        if (!QuestManager.INSTANCE.isMissionActive(quest)) {
            quest = -1;
        }

        boolean result = false;

        // Clauses are ANDed: the loop stops at the first false clause, and with no clauses the
        // result stays false.
        for (int i = 0; i < this.conditionCount; ++i) {
            if (this.kind[i] == 0) {
                if (quest >= 5001) {
                    if (QuestManager.INSTANCE.hasMissionParamBit(quest, this.flagIndex[i], this.value[i]) == this.expected[i]) {
                        result = true;
                    } else {
                        result = false;
                    }
                } else if (QuestManager.INSTANCE.hasRegisterBit(this.flagIndex[i], this.value[i]) == this.expected[i]) {
                    result = true;
                } else {
                    result = false;
                }
            } else if (this.kind[i] == 1) {
                int current;
                if (quest >= 5001) {
                    current = QuestManager.INSTANCE.getMissionParam(quest, this.flagIndex[i]);
                } else {
                    current = QuestManager.INSTANCE.getRegister(this.flagIndex[i]);
                }

                // '!' means not equal; '<', '=' and '>' compare the current count with the stored
                // value, e.g. register 3 holding 12 passes "3>10".
                switch (this.operator[i]) {
                    case '!':
                        if (current != this.value[i]) {
                            result = true;
                        } else {
                            result = false;
                        }
                        break;
                    case '<':
                        if (current < this.value[i]) {
                            result = true;
                        } else {
                            result = false;
                        }
                        break;
                    case '=':
                        if (current == this.value[i]) {
                            result = true;
                        } else {
                            result = false;
                        }
                        break;
                    case '>':
                        if (current > this.value[i]) {
                            result = true;
                        } else {
                            result = false;
                        }
                }
            }

            if (!result) {
                break;
            }
        }

        return result;
    }

    /**
     * Only the location gate and the id are compared here; the clause conditions are not
     * evaluated.
     */
    public boolean matchesId(String mapId) {
        int currentLocation = ProtocolIo.getLowWord();
        return this.locationId == 0 || currentLocation == this.locationId ? this.id.equals(mapId) : false;
    }

    /**
     * Unlike matchesId, this also requires check() to pass; the per-clause dump prints only when
     * the rule matched and DebugFlags.showFps is set.
     */
    public boolean checkId(String mapId) {
        boolean notMatched = false;
        int currentLocation = ProtocolIo.getLowWord();
        if (this.locationId != 0 && currentLocation != this.locationId) {
            return notMatched;
        } else {
            boolean matched = this.check() && this.id.equals(mapId);
            System.out.println("MapGuide checks result:" + matched + ",this.id=" + this.id + ",id=" + mapId);
            if (matched && DebugFlags.showFps) {
                System.out.println("MapGuide checkID()Change  this,id == " + this.id + ",id==" + mapId + ", " + matched);

                for (int i = 0; i < this.flagIndex.length; ++i) {
                    if (this.kind[i] == 0) {
                        System.out.println("MapGuide checkID() FLG variable:" + this.flagIndex[i] + ",num:" + this.value[i] + ",bool:" + this.expected[i]);
                    } else if (this.kind[i] == 1) {
                        System.out.println("MapGuide checkID() COUNT variable:" + this.flagIndex[i] + ",num:" + this.value[i] + ",comparison:" + this.operator[i]);
                    }
                }
            }

            return matched;
        }
    }



}
