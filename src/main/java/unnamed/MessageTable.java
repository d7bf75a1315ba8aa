/*
 * Holds numbered text lines parsed from a message file in a stack of levels; push adds a level,
 * pop drops one, and getText looks ids up in the newest level.
 */
package unnamed;

public class MessageTable 
{
	private int depth = 0;
	private int[][] lineIds = new int[2][];
	private String[][] lineTexts = new String[2][];
	
	private MessageTable(String[] lines)
    {
        // Starting at -1 lets the first push land at level 0.
        depth--;
        push(lines);
    }
	
	public static MessageTable load(FileSystem fs, String s)
    {
        try
        {
        	// A missing file gives an empty table; any read or parse error becomes a
        	// RuntimeException.
        	return fs.exists(s) ? new MessageTable(MiscUtil.readLines(s, fs)) : empty();
        }
        catch(Exception exception)
        {
        	exception.printStackTrace();
        	throw new RuntimeException(s + ":loadScriptTextData");
        }
    }

    private static MessageTable empty()
    {
        return new MessageTable(new String[0]);
    }
    
    public String getText(int i)
    {
        int j = -1;
        // Only the top level is searched, and an unknown id throws.
        for(int k = 0; k < lineIds[depth].length; k++)
        {
            if(lineIds[depth][k] == i)
            {
                j = k;
                break;
            }
        }
        
        if(j < 0)
        {
        	throw new RuntimeException("getLineError");
        } 
        else 
        {
        	return lineTexts[depth][j];
        }
    }

    public void pop()
    {
        // Level 0 is never popped.
        if(depth > 0)
        {
        	lineTexts[depth] = null;
            depth--;
        }
    }
    
    public void push(String lines[])
    {
        depth++;
        
        // empty lines and lines starting with '/' are skipped
        int i = 0;
        // The first pass counts the kept lines to size the arrays, and the second pass fills them.
        for(int j = 0; j < lines.length; j++)
        {
            if(lines[j].length() != 0 && lines[j].charAt(0) != '/')
            {
                i++;
            }
        }
        
        lineIds[depth] = new int[i];
        lineTexts[depth] = new String[i];
        int k = 0;
        for(int l = 0; l < lines.length; l++)
        {
            if(lines[l].length() != 0 && lines[l].charAt(0) != '/')
            {
                // characters 1..3 hold the line id, the text starts at index 5
                String lineIdStr = lines[l].substring(1, 4);
                // For example, "x042 Hi" gives id 42 and text "Hi". The caller's array entry is
                // overwritten with the trimmed text, and a kept line shorter than five characters
                // throws.
                lines[l] = lines[l].substring(5, lines[l].length());
                lineIds[depth][k] = Integer.parseInt(lineIdStr);
                lineTexts[depth][k] = lines[l];
                k++;
            }
        }
    }
}
