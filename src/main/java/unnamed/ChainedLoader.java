/*
 * Presents several FileSystem instances as one, asking each in turn and keeping the first non-null
 * answer. Reads and stream opening go through loaderAt, so the static reversed flag, shared by
 * every instance, flips their priority. Directory and entry collection and exists walk the array
 * in stored order either way.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class ChainedLoader extends FileSystem
{

    FileSystem loaders[];
    public static boolean reversed;

    /**
     * Any null element throws RuntimeException. The array itself is kept, not copied, so later
     * writes to it change the chain.
     */
    public ChainedLoader(FileSystem fileSystems[])
    {
        for(int i = 0; i < fileSystems.length; i++)
            if(fileSystems[i] == null)
                throw new RuntimeException();

        loaders = fileSystems;
    }

    private FileSystem loaderAt(int i) {
        return reversed?loaders[loaders.length-1-i]:loaders[i];
    }

    public byte[][] readAll(String[] names) throws IOException{
        var retArray = new byte[names.length][];
        for(var i = 0; i < loaders.length; i++){
            var r = loaderAt(i).readAll(names);
            for(var j = 0; j < names.length;j++){
                // Every loader is queried, even after all names are filled. For each name, the
                // earliest loader in the current order with a non-null entry wins; names no loader
                // has stay null.
                if(retArray[j] == null && r[j] != null)
                    retArray[j] = r[j];
            }
        }
        return retArray;
    }

    public InputStream openStream(String s)
        throws IOException
    {
        for(int i = 0; i < loaders.length; i++)
        {
            InputStream stream = loaderAt(i).openStream(s);
            // The first non-null stream wins; the result is null when no loader has the name.
            if(stream != null)
                return stream;
        }

        return null;
    }

    public void collectDirectories(Vector vector, String s)
    {
        for(int i = 0; i < loaders.length; i++)
            loaders[i].collectDirectories(vector, s);

    }

    public void collectEntries(Vector vector, String s)
    {
        for(int i = 0; i < loaders.length; i++)
            loaders[i].collectEntries(vector, s);
    }

    public boolean exists(String s)
        throws IOException
    {
        boolean found = false;
        for(int i = 0; i < loaders.length; i++)
        {
            if(!loaders[i].exists(s))
                continue;
            found = true;
            break;
        }

        return found;
    }
}
