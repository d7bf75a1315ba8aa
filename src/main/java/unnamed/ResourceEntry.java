/*
 * One manifest row, a path plus an integer revision, together with reading and writing the
 * manifest format: a header line followed by "path,revision" lines. Both loadManifest overloads
 * feed parseManifest, which replaces the contents of the target list, and writeManifest produces
 * the same format. ResourceDatabase depends on equals comparing both fields to decide whether the
 * cache is up to date.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.List;

class ResourceEntry {
    public String path;
    public int revision;

    public ResourceEntry(String p, int r) {
        path = p;
        revision = r;
    }

    /**
     * Overwrites the file, creating parent directories if needed. It writes the header and then
     * one line per entry in list order, using the platform default charset.
     */
    public static void writeManifest(String localPath, List entries) throws IOException {
        File localFile = new File(localPath);
        localFile.getParentFile().mkdirs();
        OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(localFile));
        try {
            writer.write("Path,Revision\n");
            for (Iterator it = entries.iterator(); it.hasNext(); ) {
                ResourceEntry e = (ResourceEntry)it.next();
                writer.write(e.path + "," + e.revision + "\n");
            }
        } finally {
            writer.close();
        }
    }

    /**
     * Clears the list first, so loading replaces entries rather than merging them. The first line
     * is always discarded as the header, even when it holds data.
     */
    public static void parseManifest(List entries, InputStream input) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(input));
        entries.clear();
        String line = null;
        reader.readLine(); // skip firstline
        while ((line = reader.readLine()) != null) {
            String[] fields = line.split(",");
            // Lines with fewer than two comma-separated fields are skipped, and extra fields are
            // ignored.
            if (fields.length < 2)
                continue;
            // Example: " img/a.png , 3" gives path "img/a.png" and revision 3. A non-numeric
            // revision throws NumberFormatException and leaves the list partly filled.
            entries.add(new ResourceEntry(fields[0].trim(), Integer.parseInt(fields[1].trim())));
        }
    }

    public static void loadManifest(List entries, String localPath) throws IOException {
        File localFile = new File(localPath);
        // A missing manifest file counts as an empty list, not an error.
        if( !localFile.exists() )
        	entries.clear();
        else {
	        InputStream input = new FileInputStream(localFile);
	        try {
	            parseManifest(entries, input);
	        } finally {
	            input.close();
	        }
        }
    }

    /**
     * data must be non-null, because ByteArrayInputStream throws on null.
     */
    public static void loadManifest(List entries, byte[] data) throws IOException {
        InputStream input = new ByteArrayInputStream(data);
        try {
            parseManifest(entries, input);
        } finally {
            input.close();
        }
    }

    @Override
    public boolean equals(Object o) {
        if( o==null || !(o instanceof ResourceEntry) )
        	return false;
        ResourceEntry e = (ResourceEntry)o;
        // An entry with the same path but another revision is unequal, which is how a stale cache
        // is detected.
        return path.equals(e.path) && revision == e.revision;
    }
}
