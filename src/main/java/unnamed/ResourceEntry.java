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

    public static void writeManifest(String localPath, List info) throws IOException {
        File localFile = new File(localPath);
        localFile.getParentFile().mkdirs();
        OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(localFile));
        try {
            writer.write("Path,Revision\n");
            for (Iterator it = info.iterator(); it.hasNext(); ) {
                ResourceEntry e = (ResourceEntry)it.next();
                writer.write(e.path + "," + e.revision + "\n");
            }
        } finally {
            writer.close();
        }
    }

    public static void parseManifest(List info, InputStream input) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(input));
        info.clear();
        String line = null;
        reader.readLine(); // skip firstline
        while ((line = reader.readLine()) != null) {
            String[] arg = line.split(",");
            if (arg.length < 2)
                continue;
            ResourceEntry e = new ResourceEntry(arg[0].trim(), Integer.parseInt(arg[1].trim()));
            info.add(e);
        }
    }

    public static void loadManifest(List info, String localPath) throws IOException {
        File localFile = new File(localPath);
        if( !localFile.exists() )
        	info.clear();
        else {
	        InputStream input = new FileInputStream(localFile);
	        try {
	            parseManifest(info, input);
	        } finally {
	            input.close();
	        }
        }
    }

    public static void loadManifest(List info, byte[] bin) throws IOException {
        InputStream input = new ByteArrayInputStream(bin);
        try {
            parseManifest(info, input);
        } finally {
            input.close();
        }
    }

    @Override
    public boolean equals(Object o) {
        if( o==null || !(o instanceof ResourceEntry) )
        	return false;
        ResourceEntry e = (ResourceEntry)o;
        return path.equals(e.path) && revision == e.revision;
    }
}
