/*
 * Holds one compiled script as ScriptReader fills it, and runs its procedures by name on the
 * shared Vm. load throws where tryLoad returns null for a missing file.
 */
package unnamed;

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
	
	public static Script load(FileSystem fs, String path)
	{
		Script script = tryLoad(fs, path);
        if(script == null)
        {
        	throw new RuntimeException(path + " noSuchScript");
        } 
        else
        {
        	return script;
        }
    }
	
	public static Script tryLoad(FileSystem fs, String path)
    {
        try
        {
        	String bin = ".bin";
        	// ".bin" is appended when missing, so "main" and "main.bin" load the same file.
        	if(!path.endsWith(bin))
            {
        		path = path + bin;
            }
        	
            Script script = null;
            if(fs.exists(path))
            {
            	script = ScriptReader.read(fs, path);
            	script.loadMessages(fs, path);
            }
               
            return script;
        }
        catch(Throwable throwable)
        {
        	// Any error in reading becomes a RuntimeException naming the path.
        	throwable.printStackTrace();
            throw new RuntimeException(path + ":scr_mk_er");
        }
    }
	
	public void loadMessages(FileSystem fs, String path)
    {
        // Cuts the path at ".bin" and adds "Msg", so "a/b.bin" reads "a/bMsg"; a path without
        // ".bin" throws.
        messages = MessageTable.load(fs, path.substring(0, path.indexOf(".bin")) + "Msg");
    }
	
	public void run(HostBridge hostBridge, String procName, Object args[])
    {
        Vm vm = Vm.instance;
        // The arguments are pushed before the call.
        vm.pushAll(args);
        vm.callWithHost(hostBridge, this, procName);
    }
	
	public boolean hasProc(String procName)
    {
        // localNames holds the procedure names read from the procedure table.
        return GeneralUtil.indexOfObjectRef(localNames, procName) >= 0;
    }

    public int procIndex(String procName)
    {
        int index = GeneralUtil.indexOfObjectRef(localNames, procName);
        if(index < 0)
        {
        	throw new RuntimeException(procName + ":no sutch proc");
        }
        return index;
    }
}
