package unnamed;

/**
 * A loaded script: bytecode, constants, named typed slots and procedure table. Procedure names are
 * localNames, looked up by procIndex.
 */
public class Script 
{
	public int flags;
	public byte[] code;
	public Object constants[];
	public int globalCount;
	public ScriptType[] paramTypes;
	public String[] paramNames;
	public int localCount;
	public ScriptType[] localTypes;
	public String[] localNames;
	public short[] procEntry;
	public short[] procEnd;
	public short[] procLocals;
	public short[] procParamCount;
	public ScriptType[][] procParamTypes;
	public MessageTable messages;
	public String name = "";
	
	public static Script load(FileSystem fs, String s)
	{
		Script script = tryLoad(fs, s);
        if(script == null)
        {
        	throw new RuntimeException(s + " noSuchScript");
        } 
        else
        {
        	return script;
        }
    }
	
	/**
	 * Returns null only when the file is absent; any load failure is rethrown as a
	 * RuntimeException naming the file.
	 */
	public static Script tryLoad(FileSystem fs, String s)
    {
        try
        {
        	// The suffix is appended when missing because loadMessages cuts the name at ".bin" and
        	// fails without it.
        	String bin = ".bin";
        	if(!s.endsWith(bin))
            {
        		s = s + bin;
            }
        	
            Script script = null;
            if(fs.exists(s))
            {
            	script = ScriptReader.read(fs, s);
            	script.loadMessages(fs, s);
            }
               
            return script;
        }
        catch(Throwable throwable)
        {
        	throwable.printStackTrace();
            throw new RuntimeException(s + ":scr_mk_er");
        }
    }
	
	/**
	 * For "a.bin" the message file is "aMsg"; the name must contain ".bin" or substring throws.
	 */
	public void loadMessages(FileSystem fs, String s)
    {
        messages = MessageTable.load(fs, s.substring(0, s.indexOf(".bin")) + "Msg");
    }
	
	/**
	 * Arguments are pushed onto the shared VM before the call, so the callee finds them on its
	 * stack.
	 */
	public void run(HostBridge hostBridge, String s, Object args[])
    {
        Vm vm = Vm.instance;
        vm.pushAll(args);
        vm.callWithHost(hostBridge, this, s);
    }
	
	/**
	 * Name lookup goes by object reference through indexOfObjectRef, not by string equality.
	 */
	public boolean hasProc(String s)
    {
        return GeneralUtil.indexOfObjectRef(localNames, s) >= 0;
    }

    public int procIndex(String s)
    {
        int i = GeneralUtil.indexOfObjectRef(localNames, s);
        if(i < 0)
        {
        	throw new RuntimeException(s + ":no sutch proc");
        }
        return i;
    }
}
