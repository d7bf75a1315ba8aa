/*
 * Describes a script value type by name, primitive flag and array flag, with six shared constants.
 */
package unnamed;

public final class ScriptType 
{
	public static final ScriptType VOID = new ScriptType("void", true);
	public static final ScriptType INT = new ScriptType("int", true);
	public static final ScriptType FLOAT = new ScriptType("float", true);
	public static final ScriptType BOOL = new ScriptType("bool", true);
	public static final ScriptType OBJECT = new ScriptType("Object", false);
	public static final ScriptType STRING = new ScriptType("string", false);
    public String name;
    public boolean primitive;
    public boolean array;

	public ScriptType(String name, boolean primitive)
    {
        this.name = name;
        this.primitive = primitive;
        // A name ending in "[]", such as "int[]", marks an array type.
        array = name.endsWith("[]");
    }
	
	public ScriptType normalize()
    {
		// Any instance besides VOID, INT, FLOAT and BOOL maps to OBJECT, including STRING and a
		// new instance named "int".
		return this == VOID ? VOID : this == INT ? INT : this == FLOAT ? FLOAT : this == BOOL ? BOOL : OBJECT;
	}
	
	public boolean isSameKind(ScriptType other)
    {
        // So STRING and OBJECT count as the same kind.
        return normalize() == other.normalize();
    }


	public String getName()
    {
        return name;
    }
}
