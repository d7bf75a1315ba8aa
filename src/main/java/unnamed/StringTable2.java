/*
 * Declares a single lookup from an integer key to a string, which subclasses implement.
 */
package unnamed;

public abstract class StringTable2
{
    public abstract String getString(int key);
};
