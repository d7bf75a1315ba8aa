/*
 * Parses the binary script format into a Script and keeps static per-opcode tables of names and
 * group numbers. read checks the header, then reads the name, the bytecode, a tagged constant
 * pool, the global table and the procedure table in that order, and attaches the message table.
 * typeOf turns a stored type tag into a ScriptType, and readBytes reads a length-prefixed byte
 * block.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;

public class ScriptReader 
{
	/**
	 * Indexed by opcode 0 to 199; codes not set below stay 0.
	 */
	public static int[] opStackSizes;
	/**
	 * Indexed by opcode. Every code first gets a printable "code_N" name, which the named codes
	 * below replace.
	 */
	public static String[] opNames;
	
	static
	{
		opStackSizes = new int[200];
		opNames = new String[200];
		
		for(int i = 0; i < 200; i++)
		{
			opNames[i] = "code_" + i;
		}
		
		opNames[1] = "not_bool";
		opNames[2] = "neg_int";
		opNames[3] = "neg_float";
		
		opNames[4] = "immidiate_int";
		opNames[5] = "immidiate_float";
		opNames[6] = "immidiate_bool";
		
		opNames[7] = "goto_void";
		opNames[8] = "if_bool";
		
		opNames[9] = "and_bool";
		opNames[10] = "or_bool";
		
		opNames[11] = "case_int";
		opNames[12] = "pop_void";
		opNames[13] = "foreach_obj";
		
		opNames[14] = "pop_n_void";
		
		opNames[15] = "literal_xxx";
		opNames[16] = "call_local_xxx";
		opNames[17] = "volk_xxx";
		opNames[18] = "thisvolk_xxx";
		opNames[19] = "cat_str";
		
		opNames[30] = "add_i";
		opNames[31] = "sub_i";
		opNames[32] = "mul_i";
		opNames[33] = "div_i";
		opNames[34] = "mod_i";
		opNames[35] = "pow_i";
		opNames[36] = "add_f";
		opNames[37] = "sub_f";
		opNames[38] = "mul_f";
		opNames[39] = "div_f";
		opNames[40] = "mod_f";
		opNames[41] = "pow_f";
		opNames[42] = "add_o";
		opNames[43] = "sub_o";
		opNames[44] = "mul_o";
		opNames[45] = "div_o";
		opNames[46] = "mod_o";
		opNames[47] = "pow_o";
		opNames[50] = "eq_i";
		opNames[51] = "neq_i";
		opNames[52] = "eq_f";
		opNames[53] = "neq_f";
		opNames[54] = "eq_b";
		opNames[55] = "neq_b";
		opNames[56] = "eq_o";
		opNames[57] = "neq_o";
		opNames[60] = "lt_i";
		opNames[61] = "le_i";
		opNames[62] = "gt_i";
		opNames[63] = "ge_i";
		opNames[64] = "lt_f";
		opNames[65] = "le_f";
		opNames[66] = "gt_f";
		opNames[67] = "ge_f";
		opNames[68] = "lt_o";
		opNames[69] = "le_o";
		opNames[70] = "gt_o";
		opNames[71] = "ge_o";
		opNames[80] = "i_i";
		opNames[81] = "f_i";
		opNames[82] = "s_i";
		opNames[83] = "obj_i";
		opNames[84] = "b_i";
		opNames[85] = "i_f";
		opNames[86] = "f_f";
		opNames[87] = "s_f";
		opNames[88] = "obj_f";
		opNames[89] = "b_f";
		opNames[90] = "i_b";
		opNames[91] = "f_b";
		opNames[92] = "s_b";
		opNames[93] = "obj_b";
		opNames[94] = "b_b";
		opNames[95] = "i_o";
		opNames[96] = "f_o";
		opNames[97] = "s_o";
		opNames[98] = "obj_o";
		opNames[99] = "b_o";
		
		opNames[100] = "local_load_i";
		opNames[101] = "local_save_i";
		opNames[102] = "field_load_i";
		opNames[103] = "field_save_i";
		opNames[104] = "local_load_f";
		opNames[105] = "local_save_f";
		opNames[106] = "field_load_f";
		opNames[107] = "field_save_f";
		opNames[108] = "local_load_b";
		opNames[109] = "local_save_b";
		opNames[110] = "field_load_b";
		opNames[111] = "field_save_b";
		opNames[112] = "local_load_o";
		opNames[113] = "local_save_o";
		opNames[114] = "field_load_o";
		opNames[115] = "field_save_o";
		
		opNames[120] = "prop_load_xxx";
		opNames[121] = "prop_save_xxx";
		opNames[130] = "array_make_obj";
		opNames[131] = "array_add_obj";
		opNames[132] = "array_get_obj";
		opNames[133] = "array_set_obj";
		opNames[134] = "array_len_xxx";
		
		opNames[140] = "rtn_i";
		opNames[141] = "rtn_f";
		opNames[142] = "rtn_b";
		opNames[143] = "rtn_o";
		opNames[144] = "rtn_void";
		opNames[160] = "volkEx_void";
		opNames[163] = "volkEx_int";
		opNames[166] = "volkEx_int_int";
		
		// Opcodes are grouped by family. Arithmetic 30 to 47 get 1, equality 50 to 57 get 4,
		// ordering 60 to 71 get 3 and conversions 80 to 99 get 2. Local load and save get 5, field
		// load and save 6, and the array codes and 170 to 177 get 7. Returns get 8, 160 to 166 get
		// 9, and 150 to 155 get 10.
		opStackSizes[30] = 1;
		opStackSizes[31] = 1;
		opStackSizes[32] = 1;
		opStackSizes[33] = 1;
		opStackSizes[34] = 1;
		opStackSizes[35] = 1;
		
		opStackSizes[36] = 1;
		opStackSizes[37] = 1;
		opStackSizes[38] = 1;
		opStackSizes[39] = 1;
		opStackSizes[40] = 1;
		opStackSizes[41] = 1;
		
		opStackSizes[42] = 1;
		opStackSizes[43] = 1;
		opStackSizes[44] = 1;
		opStackSizes[45] = 1;
		opStackSizes[46] = 1;
		opStackSizes[47] = 1;
		
		opStackSizes[50] = 4;
		opStackSizes[51] = 4;
		opStackSizes[52] = 4;
		opStackSizes[53] = 4;
		opStackSizes[54] = 4;
		opStackSizes[55] = 4;
		opStackSizes[56] = 4;
		opStackSizes[57] = 4;
		
		opStackSizes[101] = 5;
		opStackSizes[100] = 5;
		opStackSizes[105] = 5;
		opStackSizes[104] = 5;
		opStackSizes[109] = 5;
		opStackSizes[108] = 5;
		opStackSizes[113] = 5;
		opStackSizes[112] = 5;
		opStackSizes[134] = 7;
		opStackSizes[130] = 7;
		opStackSizes[131] = 7;
		opStackSizes[132] = 7;
		opStackSizes[133] = 7;
		// Some grouped codes, such as 135 to 138, 150 to 155 and 170 to 177, have no name and keep
		// "code_N".
		opStackSizes[135] = 7;
		opStackSizes[136] = 7;
		opStackSizes[137] = 7;
		opStackSizes[138] = 7;
		opStackSizes[170] = 7;
		opStackSizes[171] = 7;
		opStackSizes[172] = 7;
		opStackSizes[173] = 7;
		opStackSizes[174] = 7;
		opStackSizes[175] = 7;
		opStackSizes[176] = 7;
		opStackSizes[177] = 7;
		opStackSizes[140] = 8;
		opStackSizes[141] = 8;
		opStackSizes[142] = 8;
		opStackSizes[143] = 8;
		opStackSizes[144] = 8;
		opStackSizes[160] = 9;
		opStackSizes[161] = 9;
		opStackSizes[162] = 9;
		opStackSizes[163] = 9;
		opStackSizes[164] = 9;
		opStackSizes[165] = 9;
		opStackSizes[166] = 9;
		
		opStackSizes[103] = 6;
		opStackSizes[102] = 6;
		opStackSizes[107] = 6;
		opStackSizes[106] = 6;
		opStackSizes[111] = 6;
		opStackSizes[110] = 6;
		opStackSizes[115] = 6;
		opStackSizes[114] = 6;
		opStackSizes[60] = 3;
		opStackSizes[61] = 3;
		opStackSizes[62] = 3;
		opStackSizes[63] = 3;
		opStackSizes[64] = 3;
		opStackSizes[65] = 3;
		opStackSizes[66] = 3;
		opStackSizes[67] = 3;
		opStackSizes[68] = 3;
		opStackSizes[69] = 3;
		opStackSizes[70] = 3;
		opStackSizes[71] = 3;
		opStackSizes[150] = 10;
		opStackSizes[151] = 10;
		opStackSizes[152] = 10;
		opStackSizes[153] = 10;
		opStackSizes[154] = 10;
		opStackSizes[155] = 10;
		opStackSizes[80] = 2;
		opStackSizes[81] = 2;
		opStackSizes[82] = 2;
		opStackSizes[84] = 2;
		opStackSizes[83] = 2;
		opStackSizes[85] = 2;
		opStackSizes[86] = 2;
		opStackSizes[87] = 2;
		opStackSizes[89] = 2;
		opStackSizes[88] = 2;
		opStackSizes[90] = 2;
		opStackSizes[91] = 2;
		opStackSizes[92] = 2;
		opStackSizes[94] = 2;
		opStackSizes[93] = 2;
		opStackSizes[95] = 2;
		opStackSizes[96] = 2;
		opStackSizes[97] = 2;
		opStackSizes[99] = 2;
		opStackSizes[98] = 2;
	}
	
	public static Script read(FileSystem fs, String s) throws IOException
	{
		DataInputStream stream = fs.openDataStream(s);
		// The stream is closed in the finally block whether parsing succeeds or throws.
		try
		{
			// file magic: the bytes 'Z', 'A', 'V', 'A'
			int magic = GeneralUtil.premultiply(90, 65, 86, 65);
            // Any other leading int is rejected before anything else is read.
            if(stream.readInt() != magic)
            {
            	throw new RuntimeException("notZavaFile");
            }
            
            // Only format version 100 is accepted.
            if(stream.readShort() != 100)
            {
            	throw new RuntimeException("invVersion");
            }
            
            // The Script is built only after both header checks pass.
            Script script = new Script();
            script.name = StreamUtils.readShortString(stream);     
            // Lengths and counts are signed 16-bit reads, so a stored value above 32767 turns
            // negative and the array allocation throws.
            script.code = new byte[stream.readShort()];
            stream.readFully(script.code);
            
            script.constants = new Object[stream.readShort()];
            for(int i = 0; i < script.constants.length; i++)
            {
            	Object constant = null;
                // Each constant is a one-byte tag followed by its value; an unknown tag throws,
                // and the rest of the pool is not read.
                byte type = stream.readByte();
                switch(type)
                {
                default:
                	throw new RuntimeException(type + " invLitType");

                case 105: // 'i'
                	// Numbers are boxed so every constant fits the Object array.
                	constant = new Integer(stream.readInt());
                	break;

                case 102: // 'f'
                	constant = new Float(stream.readFloat());
                	break;

                case 115: // 's'
                	constant = StreamUtils.readShortString(stream);
                	break;

                case 98: // 'b'
                	constant = new Boolean(stream.readBoolean());
                	break;

                case 110: // 'n'
                	// The null tag carries no payload bytes.
                	constant = null;
                	break;
                }
                script.constants[i] = constant;
            }

            // This first count is stored as globalCount and fills the param arrays.
            int globalCount = stream.readShort();
            script.globalCount = globalCount;
            script.paramTypes = new ScriptType[globalCount];
            script.paramNames = new String[globalCount];
            // Each global is a type tag followed by its name.
            for(int i = 0; i < globalCount; i++)
            {
                script.paramTypes[i] = typeOf(stream.readByte());
                script.paramNames[i] = StreamUtils.readShortString(stream);
            }

            // Each procedure record is a type tag and a name, then three shorts for procEntry,
            // procEnd and procLocals, a one-byte parameter count, and one type tag per parameter.
            int procCount = stream.readShort();
            script.localCount = procCount;
            script.localTypes = new ScriptType[procCount];
            script.localNames = new String[procCount];
            script.procEntry = new short[procCount];
            script.procEnd = new short[procCount];
            script.procLocals = new short[procCount];
            script.procParamCount = new short[procCount];
            script.procParamTypes = new ScriptType[procCount][];
            for(int i = 0; i < procCount; i++)
            {
            	script.localTypes[i] = typeOf(stream.readByte());
            	script.localNames[i] = StreamUtils.readShortString(stream);
            	script.procEntry[i] = stream.readShort();
            	script.procEnd[i] = stream.readShort();
            	script.procLocals[i] = stream.readShort();
            	// The count is a signed byte, so a value above 127 becomes negative and the array
            	// allocation throws.
            	short paramCount = (short)stream.readByte();
            	script.procParamCount[i] = paramCount;
            	script.procParamTypes[i] = new ScriptType[paramCount];
                for(int j = 0; j < paramCount; j++)
                {
                	script.procParamTypes[i][j] = typeOf(stream.readByte());
                }
            }

            // The message file path is derived from s, which therefore must contain ".bin".
            script.loadMessages(fs, s);
            return script;
		}
        finally
        {
        	stream.close();
        }
    }
	
    /**
     * Accepts the same tags as the constant pool for int, float and bool, plus 111 for OBJECT; any
     * other tag, including the string tag 115, throws.
     */
    static ScriptType typeOf(int i)
    {
        if(i == 111) return ScriptType.OBJECT;
        if(i == 105) return ScriptType.INT;
        if(i == 102) return ScriptType.FLOAT;
        if(i == 98) return ScriptType.BOOL;
        else throw new RuntimeException();
    }
	
    public static byte[] readBytes(DataInput input) throws IOException
    {
    	// The length is unsigned, from 0 to 65535, and 0 yields null instead of an empty array.
    	int i = input.readUnsignedShort();
        byte bytes[];
        if(i == 0)
        {
            bytes = null;
        } 
        else
        {
        	bytes = new byte[i];
        	// readFully fills the whole block or throws EOFException on short input.
        	input.readFully(bytes);
        }
        return bytes;
    }
}
