/*
 * Runs a stack-based bytecode interpreter for compiled Script procedures. step reads one opcode
 * from the current Script's code, picks a handler by the category in ScriptReader.opStackSizes,
 * and that handler pops operands and pushes results. Values live in parallel arrays that share the
 * index sp (intStack, floatStack, objectStack, typeStack), so a slot's meaning depends on its type
 * tag or on the opcode reading it. runFunction calls invoke, which checks the arguments already
 * pushed from slot 0 and sets pc, frame, globals and host, and then runLoop, which steps until
 * callDepth drops below zero. Script calls save the caller's state through callLocal and restore
 * it in returnFrom, while host calls go through HostBridge with a numeric id.
 */
package unnamed;

import java.util.Vector;

public class Vm {
  /**
   * When true, step prints each opcode name, the frame-relative depth and every value from
   * frameBase up to sp before running it.
   */
  public static boolean debugTrace = false;
  /**
   * Shared instance, created once when the class loads.
   */
  public static Vm instance = new Vm();

  /**
   * Receives host calls and property reads and writes; set by invoke.
   */
  HostBridge host;
  /**
   * frameBase is the stack index of the current procedure's first argument, and locals are
   * addressed relative to it. pc indexes function.code, sp is the next free slot in every stack
   * array, and funcIndex selects the per-procedure tables of function.
   */
  int frameBase, pc, sp, funcIndex;
  /**
   * Script whose code is running; callLocal swaps it and returnFrom restores it.
   */
  Script function;
  /**
   * Frame whose ints, objects and floats arrays back the global opcodes; invoke sets it, and
   * callWithHost passes null.
   */
  Frame globals;
  /**
   * Expected result type of the running call, or null for no conversion; returnFrom reads it
   * before restoring the caller's value.
   */
  ScriptType returnType;

  int initialSize = 10;

  /**
   * -1 means no procedure is running. invoke sets it to 0, each call adds one, each return takes
   * one away, and runLoop stops once it is negative.
   */
  public int callDepth = -1;

  // 関数呼び出し時はpc, frameBase, funcIndex, function, returnTypeの値を呼び出しスタックに積み、callDepthを1増やす
  // 積んだ値はreturnFromで呼び出し側に戻す
  int[] savedPc /*呼び出し前のpc*/= new int[initialSize];

  int[] savedFrameBase = new int[initialSize];//呼び出し側のローカルの先頭
  int[] savedFuncIndex /*関数ID*/ = new int[initialSize];//呼び出し側の関数のIndex
  Script[] savedFunction = new Script[initialSize];//コード列。呼び出し側。
  ScriptType[] savedReturnType = new ScriptType[initialSize];//返り値の型
  /**
   * All stack arrays share sp and hold a fixed 128 slots; a push past the last slot throws
   * ArrayIndexOutOfBoundsException.
   */
  public int[] intStack = new int[128];
  public float[] floatStack = new float[128];

  public long[] longStack = new long[128];
  public Object[] objectStack = new Object[128];
  public ScriptType[] typeStack = new ScriptType[128];

  /**
   * Handles the opcodes that step's fallback switch does not claim itself: branches, drop, string
   * concatenation, negation and logical not. Branch offsets are relative to pc after the 2-byte
   * operand, because readShort advances pc first. For example, with the operand at pc 20 and an
   * offset of 5, pc becomes 22 and then 27.
   */
  private void executeMisc(int j) {
    int offset;
    int i;
    switch (j) {
      case 8: // '\b'
        // 偽なら分岐
        dropValues(1);
        offset = readShort();
        if (intStack[sp] == 0)
          pc += offset;
        break;

      case 9: // '\t'
        // 偽なら値を残したまま分岐、真なら値を捨てて進む
        offset = readShort();
        // When the top value is zero it stays on the stack as the result and control jumps;
        // otherwise it is dropped so the following code can push another value.
        if (intStack[sp - 1] == 0) {
          pc += offset;
          break;
        }
        dropValues(1);
        break;

      case 10: // '\n'
        // 真なら値を残したまま分岐、偽なら値を捨てて進む
        offset = readShort();
        // This is the mirror of case 9: a nonzero top is kept and jumped past, and a zero top is
        // dropped.
        if (intStack[sp - 1] == 0) {
          dropValues(1);
          break;
        }
        pc += offset;
        break;

      case 11: // '\013'
        // 等しければ分岐、違えば比較元の値を残す
        offset = readShort();
        dropValues(2);
        // i is the slot of the deeper of the two popped values. When they differ, sp++ restores
        // only that deeper value and leaves the other above sp.
        i = sp + 0;
        if (intStack[i] == intStack[i + 1])
          pc += offset;
        else
          sp++;
        break;

      case 12: // '\f'
        dropValues(1);
        break;

      case 7: // '\007'
        // 無条件分岐
        offset = readShort();
        pc += offset;
        break;

      case 19: // '\023'
        // 文字列の連結
        dropValues(2);
        // Both operands must be Strings or the cast throws ClassCastException; a null String is
        // joined as the text "null". The result is tagged OBJECT by pushObject, not STRING.
        pushObject((String) objectStack[sp] + (String) objectStack[sp + 1]);
        break;

      case 3: // '\003'
        // Negates the top float in place, leaving sp and the type tag unchanged.
        floatStack[sp - 1] = -floatStack[sp - 1];
        break;

      case 2: // '\002'
        intStack[sp - 1] = -intStack[sp - 1];
        break;

      case 1: // '\001'
        // Logical not in place: 0 becomes 1 and any nonzero becomes 0.
        intStack[sp - 1] = intStack[sp - 1] == 0 ? 1 : 0;
        break;

      default:
        throw new RuntimeException(j + "不明なコード");
    }
  }

  /**
   * Returns the code element without the & 255 mask that step and readInt apply, so its sign is
   * kept as stored.
   */
  public int readByte() {
    int i = function.code[pc];
    pc++;
    return i;
  }

  /**
   * Only the tag and the float slot are written, and the int and object slots at that index keep
   * whatever they held before.
   */
  public void pushFloat(float fac) {
    typeStack[sp] = ScriptType.FLOAT;
    floatStack[sp] = fac;
    sp++;
  }

  public void pushInt(int i) {
    typeStack[sp] = ScriptType.INT;
    intStack[sp] = i;
    sp++;
  }

  void callLocal(Script func, int procIndex) {
    // The caller's state is saved at index callDepth before it is raised, and returnFrom reads the
    // same index after lowering it. The saved arrays start with initialSize entries and grow when
    // callDepth reaches their length.
    if (callDepth >= savedPc.length) {
      // Doubles all five saved arrays together, so a length of 10 becomes 20, and the first len
      // entries are copied over.
      int len = savedPc.length;
      int n = len * 2;
      savedPc = (int[]) grown(savedPc, new int[n], len);
      savedFrameBase = (int[]) grown(savedFrameBase, new int[n], len);
      savedFuncIndex = (int[]) grown(savedFuncIndex, new int[n], len);
      savedFunction = (Script[]) grown(savedFunction, new Script[n], len);
      savedReturnType = (ScriptType[]) grown(savedReturnType, new ScriptType[n], len);
    }
    savedPc[callDepth] = pc;
    savedFrameBase[callDepth] = frameBase;
    savedFuncIndex[callDepth] = funcIndex;
    savedFunction[callDepth] = function;
    savedReturnType[callDepth] = returnType;
    callDepth++;
    //引数の先頭が新しいフレームの先頭になる
    frameBase = sp - func.procParamCount[procIndex];
    //フレームの領域分スタックポインタを進める
    sp = frameBase + func.procEntry[procIndex];
    funcIndex = procIndex;
    // Execution begins at procEnd[procIndex], and step treats reaching procLocals[funcIndex] as
    // the end of the procedure.
    pc = func.procEnd[procIndex];
    function = func;
    // Cleared for the new call; callFunctionWithArgs assigns it after this method returns.
    returnType = null;
    // Prints the new frameBase to standard output on every call.
    System.out.println("Vm.case_call_local()" + frameBase);
  }

  /**
   * Copies the first len elements of src into dst and returns dst, which the caller casts back to
   * the array type.
   */
  private static Object grown(Object src, Object dst, int len) {
    System.arraycopy(src, 0, dst, 0, len);
    return dst;
  }

  //まず関数名とindexを知る
  //関数indexと、親のfunc,frameBase,funcIndexなど一式を保存し、
  //新しいfunc情報や関数ジャンプした場合のスタックの先頭アドレス等をセットする


  public void callByName(Script script, String procName) {
    //procNameからscriptの関数IDを取得し
    int i = script.procIndex(procName);
    //ローカル呼び出しを行う
    callLocal(script, i);
  }

  //ホストを指定して関数を実行する
  public void callWithHost(HostBridge host, Script script, String procName) {
    // The frame is null here, so globals is null for this run and scripts started this way must
    // not use the global opcodes.
    runFunction(host, null, script, procName);
  }

  //引数を確認し、関数実行の準備をする
  public void invoke(HostBridge host, Frame frame, Script script, String procName) {
    //procNameからscriptの関数IDを取得し
    int procIndex = script.procIndex(procName);
    //引数不一致確認
    if (sp != script.procParamCount[procIndex])
      throw new RuntimeException("inv_arg_count:" + sp + "/" + script.procParamCount[procIndex]);
    //型確認
    for (int j = 0; j < script.procParamCount[procIndex]; j++) {
      // Because sp must equal the parameter count, the arguments occupy exactly slots 0 to
      // count-1, and each slot's type tag is checked against the declared type with isSameKind.
      ScriptType expected = script.procParamTypes[procIndex][j];
      if (!typeStack[j].isSameKind(expected))
        throw new RuntimeException(j + "番目の引数の型は<" + typeStack[j].getName() + ">ではなく<" + expected.getName() + ">でなければなりません");
    }
    //コールスタックのカウンタを0にする。
    callDepth = 0;
    //フレームベースをセットする。
    frameBase = 0;
    // Like callLocal, the arguments become the first locals and sp jumps past the reserved local
    // area.
    pc = script.procEnd[procIndex];
    //スタックポインタをセット
    sp = frameBase + script.procEntry[procIndex];
    //どのindexの関数か
    funcIndex = procIndex;
    //scriptをセット
    function = script;
    // The outermost call has no expected type, so returnFrom does not convert its result.
    returnType = null;
    globals = frame;
    this.host = host;
  }

  /**
   * Tags the slot OBJECT even when the value is a String; only pushString tags STRING.
   */
  public void pushObject(Object ogj) {
    typeStack[sp] = ScriptType.OBJECT;
    objectStack[sp] = ogj;
    sp++;
  }

  public void pushString(String str) {
    typeStack[sp] = ScriptType.STRING;
    objectStack[sp] = str;
    sp++;
  }

  public void pushBoolean(boolean bool) {
    typeStack[sp] = ScriptType.BOOL;
    intStack[sp] = bool ? 1 : 0;
    sp++;
  }

  /**
   * Pushes in array order: Integer, Float and Boolean are unboxed into typed slots, and anything
   * else, including String and null, becomes an OBJECT slot. For example, {3, "a"} pushes INT 3
   * and then OBJECT "a".
   */
  public void pushAll(Object[] objs) {
    for (int i = 0; i < objs.length; i++) {
      Object obj = objs[i];
      if (obj instanceof Integer)
        pushInt(((Integer) obj).intValue());
      else if (obj instanceof Float) {
        pushFloat(((Float) obj).floatValue());
      } else if (obj instanceof Boolean) {
        pushBoolean(((Boolean) obj).booleanValue());
      } else
        pushObject(obj);
    }
  }


  //2バイトを符号付きの16bit値として読み込む
  //先頭のbyteが上位8bit（符号付き）、次のbyteが下位8bit
  public int readShort() {
    // With the first element at -1 and the second masking to 254, the result is -256 + 254 = -2.
    int i = function.code[pc] << 8;
    int j = function.code[pc + 1] & 255;
    pc += 2;
    return i + j;
  }

  /**
   * idx is relative to sp, so -1 is the top value; host handlers that run after dropValues read
   * their arguments at 0 and upward.
   */
  public int peekInt(int idx) {
    return intStack[sp + idx];
  }

  void runFunction(HostBridge host, Frame frame, Script script, String procName) {
    invoke(host, frame, script, procName);
    runLoop();
  }

  /**
   * Overwrites the top slot with a String tagged STRING; it needs at least one value on the stack.
   */
  public void replaceWithString(String str) {
    sp--;
    pushString(str);
  }

  public void replaceWithBoolean(boolean bool) {
    sp--;
    pushBoolean(bool);
  }

  public float peekFloat(int ofs) {
    return floatStack[sp + ofs];
  }

  //4バイトを読み込むので、32bitのint。
  public int readInt() {
    // Big-endian: every element is masked to 0..255 and shifted into place, so the sign comes only
    // from the top bit of the first element.
    int i = (function.code[pc] & 255) << 24;
    int j = (function.code[pc + 1] & 255) << 16;
    int k = (function.code[pc + 2] & 255) << 8;
    int l = function.code[pc + 3] & 255;
    pc += 4;
    return i + j + k + l;
  }

  /**
   * callDepth is checked before each step, so the loop returns as soon as the outermost procedure
   * has returned. After 100001 steps without that, it throws.
   */
  public void runLoop() {
    for (int i = 0; i <= 100000; i++) {
      if (callDepth < 0) {
        return;
      }
      step();
    }
    throw new RuntimeException("mugen loop err");
  }

  public boolean peekBoolean(int ofs) {
    return intStack[sp + ofs] != 0;
  }

  public String peekString(int ofs) {
    return (String) objectStack[sp + ofs];
  }

  public void step() {
    // Running past the procedure's end acts like a return with no value (opcode 144), so a
    // procedure without an explicit return still pops its frame.
    if (pc >= function.procLocals[funcIndex])
      returnFrom(144);
    else {
      // Masking keeps the opcode within 0..255, the index range of opStackSizes and opNames.
      int i = function.code[pc++] & 255;

      // j is the opcode's category, which picks the handler; category values that have no case
      // fall through to a switch on the opcode itself.
      int j = ScriptReader.opStackSizes[i];
      if (debugTrace) {
        System.out.print(ScriptReader.opNames[i] + ",");
        System.out.print("esp=" + (sp - frameBase) + "    ");

        for (int k = frameBase; k < sp; k++) {
          // Each slot is printed according to its type tag: a non-string object slot prints only
          // its class name, and a VOID slot prints "?".
          ScriptType type = typeStack[k];
          if (type == ScriptType.VOID)
            System.out.print("?");
          else if (type == ScriptType.INT)
            System.out.print(intStack[k]);
          else if (type == ScriptType.FLOAT)
            System.out.print(floatStack[k]);
          else if (type == ScriptType.BOOL)
            System.out.print(intStack[k] != 0);
          else if (objectStack[k] instanceof String)
            System.out.print('\"' + (String) objectStack[k] + '\"');
          else
            System.out.print('<' + objectStack[k].getClass().getName() + '>');
          System.out.print(", ");
        }

        System.out.println();
      }
      switch (j) {
        case 10: // '\n'
          callFunctionWithArgs(i);
          return;

        case 3: // '\003'
          executeCompareOp(i);
          break;

        case 4: // '\004'
          executeEqualityOp(i);
          break;

        case 1: // '\001'
          executeArithmeticOp(i);
          break;

        case 5: // '\005'
          executeLocalOp(i);
          break;

        case 8: // '\b'
          returnFrom(i);
          return;

        case 6: // '\006'
          executeGlobalOp(i);
          break;

        case 7: // '\007'
          executeVectorOp(i);
          break;

        case 2: // '\002'
          convertValue(i);
          break;

        case 9: // '\t'
          executeHostCall(i);
          break;

        default:
          switch (i) {
            case 4: // '\004'
              // Pushes a 4-byte literal from the code stream as INT.
              intStack[sp] = readInt();
              typeStack[sp] = ScriptType.INT;
              sp++;
              break;

            case 5: // '\005'
              // The 4 operand bytes are the raw IEEE bits of the float.
              floatStack[sp] = Float.intBitsToFloat(readInt());
              typeStack[sp] = ScriptType.FLOAT;
              sp++;
              break;

            case 6: // '\006'
              // Any nonzero literal is normalised to 1.
              intStack[sp] = readInt() != 0 ? 1 : 0;
              typeStack[sp] = ScriptType.BOOL;
              sp++;
              break;

            case 15: // '\017'
              pushConstant();
              break;

            case 16: // '\020'
              callFunction();
              return;

            case 17: // '\021'
              callHostFunction();
              break;

            case 18: // '\022'
              setHostProperty();
              break;

            case 120: // 'x'
              getHostProperty();
              break;

            case 121: // 'y'
              setHostPropertyWithValue();
              break;

            case 179: // '\263'
              // Pushes a null reference tagged OBJECT.
              objectStack[sp] = null;
              typeStack[sp] = ScriptType.OBJECT;
              sp++;
              break;

            default:
              executeMisc(i);
              break;
          }
          break;
      }
    }
  }

  public Object peekObject(int idx) {
    return objectStack[sp + idx];
  }

  /**
   * The 2-byte operand is a procedure index within the current script.
   */
  void callFunction() {
    int funcIndex = readShort();
    callLocal(function, funcIndex);
  }

  void pushConstant() {
    try {
      int i = readShort();
      // The 2-byte operand indexes the script's constants table; the value is unboxed by its
      // runtime class, as in pushAll.
      Object obj = function.constants[i];
      if (obj instanceof Integer)
        pushInt(((Integer) obj).intValue());
      else if (obj instanceof Float)
        pushFloat(((Float) obj).floatValue());
      else if (obj instanceof Boolean)
        pushBoolean(((Boolean) obj).booleanValue());
      else
        pushObject(obj);
    } catch (RuntimeException e) {
      throw e;
    }
  }

  public String[] peekStringArray(int idx) {
    // A String[] is returned as is, and a Vector is copied into a new String[] of its size; any
    // other value fails its cast.
    Object obj = objectStack[sp + idx];
    String[] as;
    if (obj instanceof String[])
      as = (String[]) obj;
    else {
      Vector vector = (Vector) obj;
      as = new String[vector.size()];
      vector.copyInto(as);
    }
    return as;
  }

  /**
   * Reads a 2-byte host id and a 2-byte argument count, then pops the arguments before calling the
   * host, so the host reads them at peek offsets 0 to count-1. A false result means the id is
   * unknown. The id is logged to standard error and the exception is rethrown.
   */
  void callHostFunction() {
    int i = 0;
    try {
      i = readShort();
      int j = readShort();
      dropValues(j);
      if (!host.callVolk(this, i, j))
        throw new RuntimeException("no such volk : " + i);
    } catch (RuntimeException e) {
      System.err.println("volk_id = " + i);
      throw e;
    }
  }

  void dropValues(int i) {
    sp -= i;
  }

  void setHostProperty() {
    int volkId = 0;
    try {
      volkId = readShort();
      int argCount = readShort();
      // The target is the top value. Dropping argCount+1 leaves it at sp+argCount, just above the
      // argCount values pushed before it.
      Object target = peekObject(-1);
      dropValues(argCount + 1);
      if (!host.setProp(this, target, volkId))
        throw new RuntimeException(volkId + " is not " + target.getClass().getName() + "'s prop");
    } catch (Exception e) {
      System.err.println("volk_id = " + volkId);
      throw new RuntimeException();
    }
  }

  /**
   * Overwrites the top slot with an INT; it needs at least one value on the stack.
   */
  public void replaceWithInt(int k) {
    sp--;
    pushInt(k);
  }

  void getHostProperty() {
    //現在扱っているスタックスペースを保存して
    int savedSp = sp;
    dropValues(1);
    int volkId = readShort();
    Object target = peekObject(0);
    // The host must push exactly one value over the popped target so that sp returns to savedSp.
    // For example, sp 6 drops to 5 and is back at 6 after the host pushes.
    if (!host.getProp(this, target, volkId))
      throw new RuntimeException(volkId + " is not " + target.getClass().getName() + "'s prop");
    if (sp != savedSp) {
      System.err.println("prop_id = " + volkId);
      throw new RuntimeException("e_sp_err");
    }
  }

  //script関数から抜ける。命令の種類で戻り値の型が決まる
  //stackに戻り値を格納するなど
  void returnFrom(int i /*type*/) {
    //コール深度を一減らす
    callDepth--;
    // Index of the returned value, taken before sp is reset.
    int j = sp - 1 /*戻り値の位置*/;
    ScriptType type = returnType;
    if (callDepth >= 0) {
      //スタックを呼ばれた関数のフレームの先頭まで戻す
      int k = callDepth;
      // Resetting to the callee's frameBase discards its arguments, locals and temporaries, so the
      // result lands where the first argument was.
      sp = frameBase;
      //戻り先のpcに戻る。
      pc = savedPc[k];
      //スタックのベースアドレスを戻り先に。
      frameBase = savedFrameBase[k];
      //呼び出し元の関数ID
      funcIndex = savedFuncIndex[k];
      //scriptをセット
      function = savedFunction[k];
      //呼び出し元の返り値の型を戻す
      returnType = savedReturnType[k];
    } else {
      // Outermost return: the result is written to slot 0 but not counted in sp, so a host can
      // still read it there.
      sp = 0;
    }
    // The return opcode chooses which view to copy: 140 int, 141 float, 142 bool normalised to 0
    // or 1, 143 object, and 144 copies nothing.
    switch (i) {
      case 141: // '\215'
        floatStack[sp] = floatStack[j];
        break;

      case 142: // '\216'
        intStack[sp] = intStack[j] != 0 ? 1 : 0;
        break;

      case 143: // '\217'
        objectStack[sp] = objectStack[j];
        break;

      case 144: // '\220'
        break;

      case 140: // '\214'
        intStack[sp] = intStack[j];
        break;

      default:
        throw new RuntimeException();
    }
    // sp grows only when a caller is resumed and a value was returned.
    if (callDepth >= 0 && i != 144)
      sp++;
    // type is the callee's expected type, captured before the caller's value was restored. A
    // non-VOID type maps the pair of return opcode and type to a convertValue opcode. For example,
    // INT with return 141 gives 85, which truncates the float to an int.
    if (type != null) {
      System.out.println("Vm.case_rtn()" + type.getName());
      if (type != ScriptType.VOID && i == 144)
        throw new RuntimeException();
      if (type != ScriptType.VOID) {
        if (type == ScriptType.OBJECT) {
          i = i == 140 ? 83 : i == 141 ? 88 : i == 142 ? 93 : 98;
        } else if (type == ScriptType.STRING) {
          i = i == 140 ? 82 : i == 141 ? 87 : i == 142 ? 92 : 97;
        } else if (type == ScriptType.INT) {
          i = i == 140 ? 80 : i == 141 ? 85 : i == 142 ? 90 : 95;
        } else if (type == ScriptType.FLOAT) {
          i = i == 140 ? 81 : i == 141 ? 86 : i == 142 ? 91 : 96;
        } else if (type == ScriptType.BOOL) {
          i = i == 140 ? 84 : i == 141 ? 89 : i == 142 ? 94 : 99;
        } else {
          throw new RuntimeException();
        }
        // convertValue pops the value just counted and pushes it in the expected form.
        convertValue(i);
      }
    }
  }

  /**
   * The operand byte j is the argument count. The stack holds the script, then the procedure name,
   * then j argument objects, which are read from objectStack and so must be boxed values. pushAll
   * re-pushes the arguments starting where the script was, so the callee's frame begins there. For
   * example, with j=2 and sp 10, sp drops to 6 and the arguments land in slots 6 and 7, giving
   * frameBase 6.
   */
  void callFunctionWithArgs(int i) {
    //呼び出すファンクションの引数の数
    int j = readByte();
    dropValues(j + 2);
    //関数
    Script script = (Script) objectStack[sp];
    //関数名
    String s = (String) objectStack[sp + 1];
    //引数
    Object[] params = new Object[j];
    for (int k = 0; k < j; k++)
      params[k] = objectStack[sp + 2 + k];

    pushAll(params);
    callByName(script, s);
    // The call has already switched to the callee, so this sets the callee's returnType, which
    // returnFrom uses to convert its result. Opcodes outside 150 to 155 leave it null.
    if (i == 155)
      returnType = ScriptType.VOID;
    else if (i == 150)
      returnType = ScriptType.INT;
    else if (i == 151)
      returnType = ScriptType.FLOAT;
    else if (i == 152)
      returnType = ScriptType.BOOL;
    else if (i == 153)
      returnType = ScriptType.STRING;
    else if (i == 154)
      returnType = ScriptType.OBJECT;
  }

  void executeVectorOp(int i) {
    switch (i) {
      case 130: // '\202'
      case 135: // '\207'
      case 170: // '\252'
      case 174: // '\256'
        // The operand count replaces i; the top count values become a Vector in push order. For
        // example, count 3 at sp 9 takes slots 6, 7 and 8, and the Vector is pushed at slot 6.
        i = readShort();
        dropValues(i);
        java.util.Vector vector = new java.util.Vector(i);
        for (int n = 0; n < i; n++)
          vector.addElement(objectStack[sp + n]);

        pushObject(vector);
        return;

      case 171: // '\253'
        // Append opcodes pop the list and then the value, box the value and add it, pushing
        // nothing back.
        dropValues(2);
        java.util.Vector floatList = (java.util.Vector) objectStack[sp];
        float floatValue = floatStack[sp + 1];
        floatList.addElement(new Float(floatValue));
        break;

      case 172: // '\254'
        // Get opcodes pop the container and an int index; the container may be a Vector or a
        // primitive array, and the element is pushed with the matching tag.
        dropValues(2);
        int floatIndex = intStack[sp + 1];
        if (objectStack[sp] instanceof java.util.Vector) {
          java.util.Vector list = (java.util.Vector) objectStack[sp];
          pushFloat(((Float) list.elementAt(floatIndex)).floatValue());
        } else {
          float array[] = (float[]) objectStack[sp];
          pushFloat(array[floatIndex]);
        }
        break;

      case 173: // '\255'
        // Set opcodes pop the container, the index and the new value, in push order.
        dropValues(3);
        float newFloat = floatStack[sp + 2];
        int setFloatIndex = intStack[sp + 1];
        if (objectStack[sp] instanceof java.util.Vector) {
          java.util.Vector list = (java.util.Vector) objectStack[sp];
          list.setElementAt(new Float(newFloat), setFloatIndex);
        } else {
          float array[] = (float[]) objectStack[sp];
          array[setFloatIndex] = newFloat;
        }
        break;

      case 175: // '\257'
        dropValues(2);
        java.util.Vector boolList = (java.util.Vector) objectStack[sp];
        boolean flag = intStack[sp + 1] != 0;
        boolList.addElement(new Boolean(flag));
        break;

      case 176: // '\260'
        dropValues(2);
        int boolIndex = intStack[sp + 1];
        if (objectStack[sp] instanceof java.util.Vector) {
          java.util.Vector list = (java.util.Vector) objectStack[sp];
          pushBoolean(((Boolean) list.elementAt(boolIndex)).booleanValue());
        } else {
          boolean array[] = (boolean[]) objectStack[sp];
          pushBoolean(array[boolIndex]);
        }
        break;

      case 177: // '\261'
        dropValues(3);
        boolean newBool = intStack[sp + 2] != 0;
        int setBoolIndex = intStack[sp + 1];
        if (objectStack[sp] instanceof java.util.Vector) {
          java.util.Vector list = (java.util.Vector) objectStack[sp];
          list.setElementAt(new Boolean(newBool), setBoolIndex);
        } else {
          boolean array[] = (boolean[]) objectStack[sp];
          array[setBoolIndex] = newBool;
        }
        break;

      case 136: // '\210'
        dropValues(2);
        java.util.Vector intList = (java.util.Vector) objectStack[sp];
        int intValue = intStack[sp + 1];
        intList.addElement(new Integer(intValue));
        return;

      case 137: // '\211'
        dropValues(2);
        int intIndex = intStack[sp + 1];
        if (objectStack[sp] instanceof java.util.Vector) {
          java.util.Vector list = (java.util.Vector) objectStack[sp];
          pushInt(((Integer) list.elementAt(intIndex)).intValue());
        } else {
          int array[] = (int[]) objectStack[sp];
          pushInt(array[intIndex]);
        }
        return;

      case 138: // '\212'
        dropValues(3);
        int newInt = intStack[sp + 2];
        int setIntIndex = intStack[sp + 1];
        if (objectStack[sp] instanceof java.util.Vector) {
          java.util.Vector list = (java.util.Vector) objectStack[sp];
          list.setElementAt(new Integer(newInt), setIntIndex);
        } else {
          int array[] = (int[]) objectStack[sp];
          array[setIntIndex] = newInt;
        }
        return;

      case 131: // '\203'
        dropValues(2);
        java.util.Vector objList = (java.util.Vector) objectStack[sp];
        objList.addElement(objectStack[sp + 1]);
        return;

      case 132: // '\204'
        dropValues(2);
        int objIndex = intStack[sp + 1];
        if (objectStack[sp] instanceof java.util.Vector) {
          java.util.Vector list = (java.util.Vector) objectStack[sp];
          pushObject(list.elementAt(objIndex));
        } else {
          Object array[] = (Object[]) objectStack[sp];
          pushObject(array[objIndex]);
        }
        return;

      case 133: // '\205'
        dropValues(3);
        Object obj = objectStack[sp + 2];
        int setObjIndex = intStack[sp + 1];
        if (objectStack[sp] instanceof java.util.Vector) {
          java.util.Vector list = (java.util.Vector) objectStack[sp];
          list.setElementAt(obj, setObjIndex);
        } else {
          Object array[] = (Object[]) objectStack[sp];
          array[setObjIndex] = obj;
        }
        return;

      case 134: // '\206'
        Object target = objectStack[sp - 1];
        // Replaces the container with its length tagged INT; any type not tested here is cast to
        // Object[].
        intStack[sp - 1] = target instanceof java.util.Vector ? ((java.util.Vector) target).size() :
                target instanceof int[] ? ((int[]) target).length : target instanceof float[] ? ((float[]) target).length :
                        target instanceof boolean[] ? ((boolean[]) target).length : ((Object[]) target).length;
        typeStack[sp - 1] = ScriptType.INT;
        return;

      default:
        // Unknown opcodes in this category do nothing.
        break;
    }
  }

  void setHostPropertyWithValue() {
    int volkId = readShort();
    // The target is the deeper of the two popped values and the value to set sits at sp+1 for the
    // host to read.
    dropValues(2);
    Object target = peekObject(0);
    if (!host.setPropValue(this, target, volkId))
      throw new RuntimeException(volkId + " is not " + target.getClass().getName() + "'s prop");
  }

  void executeGlobalOp(int i) {
    // The 2-byte operand indexes the globals arrays for every opcode; booleans share the ints
    // array and are read back normalised.
    int index = readShort();
    switch (i) {
      case 110: // 'n'
        pushBoolean(globals.ints[index] != 0);
        break;

      case 111: // 'o'
        dropValues(1);
        globals.ints[index] = intStack[sp];
        break;

      case 114: // 'r'
        pushObject(globals.objects[index]);
        break;

      case 115: // 's'
        dropValues(1);
        globals.objects[index] = objectStack[sp];
        break;

      case 102: // 'f'
        pushInt(globals.ints[index]);
        break;

      case 103: // 'g'
        dropValues(1);
        globals.ints[index] = intStack[sp];
        break;

      case 106: // 'j'
        pushFloat(globals.floats[index]);
        break;

      case 107: // 'k'
        dropValues(1);
        globals.floats[index] = floatStack[sp];
        break;

      default:
        throw new RuntimeException();
    }
  }

  void executeLocalOp(int i) {
    // The operand is an offset from frameBase, so slot 0 is the first argument. Stores also set
    // the slot's type tag, and booleans share intStack with ints.
    int j = frameBase + readShort();
    switch (i) {
      case 108: // 'l'
        pushBoolean(intStack[j] != 0);
        break;

      case 109: // 'm'
        dropValues(1);
        intStack[j] = intStack[sp];
        typeStack[j] = ScriptType.BOOL;
        break;

      case 112: // 'p'
        pushObject(objectStack[j]);
        break;

      case 113: // 'q'
        dropValues(1);
        objectStack[j] = objectStack[sp];
        typeStack[j] = ScriptType.OBJECT;
        break;

      case 100: // 'd'
        pushInt(intStack[j]);
        break;

      case 101: // 'e'
        dropValues(1);
        intStack[j] = intStack[sp];
        typeStack[j] = ScriptType.INT;
        break;

      case 104: // 'h'
        pushFloat(floatStack[j]);
        break;

      case 105: // 'i'
        dropValues(1);
        floatStack[j] = floatStack[sp];
        typeStack[j] = ScriptType.FLOAT;
        break;

      default:
        throw new RuntimeException();
    }
  }

  void executeArithmeticOp(int i) {
    // Pops two values and reads both their int and float views; the left operand is the deeper
    // one. Integer division or remainder by zero throws ArithmeticException, while float division
    // follows IEEE rules.
    dropValues(2);
    int a = intStack[sp];
    int b = intStack[sp + 1];
    float fa = floatStack[sp];
    float fb = floatStack[sp + 1];
    switch (i) {
      case 30: // '\036'
        pushInt(a + b);
        break;

      case 31: // '\037'
        pushInt(a - b);
        break;

      case 32: // ' '
        pushInt(a * b);
        break;

      case 33: // '!'
        pushInt(a / b);
        break;

      case 34: // '"'
        pushInt(a % b);
        break;

      case 36: // '$'
        pushFloat(fa + fb);
        break;

      case 37: // '%'
        pushFloat(fa - fb);
        break;

      case 38: // '&'
        pushFloat(fa * fb);
        break;

      case 39: // '\''
        pushFloat(fa / fb);
        break;

      case 40: // '('
        pushFloat(fa % fb);
        break;

      case 35: // '#'
      default:
        // The Vector3 opcodes 42 to 45 work component by component and push a new Vector3.
        if (!(objectStack[sp] instanceof Vector3))
          throw new RuntimeException();
        Vector3 left = (Vector3) objectStack[sp];
        Vector3 right = (Vector3) objectStack[sp + 1];
        float lx = left.getX();
        float ly = left.getY();
        float lz = left.getZ();
        float rx = right.getX();
        float ry = right.getY();
        float rz = right.getZ();
        switch (i) {
          case 42: // '*'
            pushObject(new Vector3(lx + rx, ly + ry, lz + rz));
            break;

          case 43: // '+'
            pushObject(new Vector3(lx - rx, ly - ry, lz - rz));
            break;

          case 44: // ','
            pushObject(new Vector3(lx * rx, ly * ry, lz * rz));
            break;

          case 45: // '-'
            pushObject(new Vector3(lx / rx, ly / ry, lz / rz));
            break;

          case 41: // ')'
          default:
            throw new RuntimeException();
        }
        break;
    }
  }

  void executeCompareOp(int i) {
    dropValues(2);
    // Opcodes 60 to 63 compare ints and 64 to 67 compare floats; the deeper value is the left
    // operand.
    switch (i) {
      case 60: // '<'
        pushBoolean(intStack[sp] < intStack[sp + 1]);
        break;

      case 61: // '='
        pushBoolean(intStack[sp] <= intStack[sp + 1]);
        break;

      case 62: // '>'
        pushBoolean(intStack[sp] > intStack[sp + 1]);
        break;

      case 63: // '?'
        pushBoolean(intStack[sp] >= intStack[sp + 1]);
        break;

      case 64: // '@'
        pushBoolean(floatStack[sp] < floatStack[sp + 1]);
        break;

      case 65: // 'A'
        pushBoolean(floatStack[sp] <= floatStack[sp + 1]);
        break;

      case 66: // 'B'
        pushBoolean(floatStack[sp] > floatStack[sp + 1]);
        break;

      case 67: // 'C'
        pushBoolean(floatStack[sp] >= floatStack[sp + 1]);
        break;

      default:
        // Opcodes 68 to 71 compare Strings with compareTo, which orders by UTF-16 code units.
        if (!(objectStack[sp] instanceof String))
          throw new RuntimeException();
        String left = (String) objectStack[sp];
        String right = (String) objectStack[sp + 1];
        boolean flag = false;
        switch (i) {
          case 68: // 'D'
            flag = left.compareTo(right) < 0;
            break;

          case 69: // 'E'
            flag = left.compareTo(right) <= 0;
            break;

          case 70: // 'F'
            flag = left.compareTo(right) > 0;
            break;

          case 71: // 'G'
            flag = left.compareTo(right) >= 0;
            break;

          default:
            throw new RuntimeException();
        }
        pushBoolean(flag);
        break;
    }
  }

  void executeEqualityOp(int i) {
    dropValues(2);
    switch (i) {
      case 50: // '2'
        pushBoolean(intStack[sp] == intStack[sp + 1]);
        break;

      case 51: // '3'
        pushBoolean(intStack[sp] != intStack[sp + 1]);
        break;

      case 52: // '4'
        pushBoolean(floatStack[sp] == floatStack[sp + 1]);
        break;

      case 53: // '5'
        pushBoolean(floatStack[sp] != floatStack[sp + 1]);
        break;

      case 54: // '6'
        pushBoolean((intStack[sp] != 0) == (intStack[sp + 1] != 0));
        break;

      case 55: // '7'
        pushBoolean((intStack[sp] != 0) != (intStack[sp + 1] != 0));
        break;

      case 56: // '8'
        // Null equals only null, and otherwise equals is used, so the result is true when both are
        // null or the left one equals the right one.
        boolean flag = true;
        if (objectStack[sp] != null)
          flag = objectStack[sp].equals(objectStack[sp + 1]);
        else if (objectStack[sp] != objectStack[sp + 1])
          flag = false;
        pushBoolean(flag);
        break;

      case 57: // '9'
        // The exact negation of opcode 56.
        boolean differs = true;
        if (objectStack[sp] != null)
          differs = !objectStack[sp].equals(objectStack[sp + 1]);
        else if (objectStack[sp] == objectStack[sp + 1])
          differs = false;
        pushBoolean(differs);
        break;

      default:
        throw new RuntimeException();
    }
  }

  void convertValue(int i) {
    // Opcodes are grouped by source: 80 to 84 from int, 85 to 89 from float, 90 to 94 from bool,
    // and 95 to 99 from an object slot. Within each group the offset picks the target: +0 int, +1
    // float, +2 string, +3 boxed object and +4 bool. For example, 87 is 85+2, float to String.
    dropValues(1);
    switch (i) {
      case 85: // 'U'
        pushInt((int) floatStack[sp]);
        break;

      case 90: // 'Z'
        pushInt(intStack[sp] != 0 ? 1 : 0);
        break;

      case 95: // '_'
        // An object source must be the matching boxed class, or the cast throws
        // ClassCastException.
        pushInt(((Integer) objectStack[sp]).intValue());
        break;

      case 80: // 'P'
        pushInt(intStack[sp]);
        break;

      case 81: // 'Q'
        pushFloat(intStack[sp]);
        break;

      case 91: // '['
        pushFloat(intStack[sp] != 0 ? 1.0F : 0.0F);
        break;

      case 96: // '`'
        pushFloat(((Float) objectStack[sp]).floatValue());
        break;

      case 86: // 'V'
        pushFloat(floatStack[sp]);
        break;

      case 82: // 'R'
        pushString("" + intStack[sp]);
        break;

      case 87: // 'W'
        pushString("" + floatStack[sp]);
        break;

      case 92: // '\\'
        pushString("" + (intStack[sp] != 0));
        break;

      case 97: // 'a'
        pushString("" + objectStack[sp]);
        break;

      case 83: // 'S'
        pushObject(new Integer(intStack[sp]));
        break;

      case 88: // 'X'
        pushObject(new Float(floatStack[sp]));
        break;

      case 93: // ']'
        pushObject(new Boolean(intStack[sp] != 0));
        break;

      case 98: // 'b'
        pushObject(objectStack[sp]);
        break;

      case 84: // 'T'
        pushBoolean(intStack[sp] != 0);
        break;

      case 89: // 'Y'
        pushBoolean(floatStack[sp] != 0.0F);
        break;

      case 94: // '^'
        pushBoolean(intStack[sp] != 0);
        break;

      case 99: // 'c'
        pushBoolean(((Boolean) objectStack[sp]).booleanValue());
        break;

      default:
        throw new RuntimeException("不正な組み合わせ");
    }
  }

  /**
   * Reads a 2-byte host id, and opcodes 161 to 166 then push one or two immediate ints of 1, 2 or
   * 4 bytes from the code stream. Those values are popped again before the host call, so the host
   * reads them at peekInt(0) and peekInt(1). For example, 165 pushes two shorts.
   */
  void executeHostCall(int i) {
    int volkId = 0;
    try {
      volkId = readShort();
      int argCount = 0;
      switch (i) {
        case 161: // '¡'
          pushInt(readByte());
          argCount = 1;
          break;

        case 162: // '¢'
          pushInt(readShort());
          argCount = 1;
          break;

        case 163: // '£'
          pushInt(readInt());
          argCount = 1;
          break;

        case 164: // '¤'
          pushInt(readByte());
          pushInt(readByte());
          argCount = 2;
          break;

        case 165: // '¥'
          pushInt(readShort());
          pushInt(readShort());
          argCount = 2;
          break;

        case 166: // '¦'
          pushInt(readInt());
          pushInt(readInt());
          argCount = 2;
          break;

        case 160: // ' '
          argCount = 0;
          break;

        default:
          throw new RuntimeException();
      }
      // Only the immediates pushed above are dropped; any values that were already on the stack
      // stay in place.
      dropValues(argCount);
      if (!host.callVolk(this, volkId, argCount))
        throw new RuntimeException("no such volk : " + volkId);
    } catch (RuntimeException e) {
      System.err.println("volk_id = " + volkId);
      throw e;
    }
  }
}
