/*
 * Keeps a local file cache of server resources in step with a server manifest. Two lists of
 * ResourceEntry are kept, one parsed from the server's manifest and one from a manifest file in
 * the cache directory. A resource counts as fresh when both lists hold its path with the same
 * revision. fetchResource downloads stale files, storeResource writes bytes handed in by the
 * caller, and readLocalResource returns only fresh files; the first two rewrite the local manifest
 * after changing the cache. All three lock on the instance, so the lists, files and manifest
 * change as one step.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ResourceDatabase {
    String remoteDir;
    String localDir;
    String manifestPath;
    /**
     * Passed to every HttpFetcher.fetch call and shared by all instances.
     */
    static int serverId = 5;
    /**
     * Both lists hold ResourceEntry objects and are replaced wholesale by
     * ResourceEntry.parseManifest.
     */
    List remoteEntries = new ArrayList();   // サーバー側のリソース一覧
    List localEntries = new ArrayList();   // ローカルキャッシュ中のリソース一覧

    public ResourceDatabase() {
    }

    /**
     * Loads the local manifest through the other constructor, then fills remoteEntries from the
     * manifest downloaded at baseUrl + manifestFileName. The two are simply joined, so baseUrl
     * must already end with its separator.
     */
    public ResourceDatabase(String baseUrl, String cacheRoot, String manifestFileName) throws IOException {
        this(baseUrl, null, cacheRoot, manifestFileName);
        String urlString = baseUrl + manifestFileName;
        byte[] manifestData = HttpFetcher.fetch(serverId, urlString);
        ResourceEntry.loadManifest(remoteEntries, manifestData);
    }

    /**
     * A null manifestData leaves remoteEntries empty, so every lookup by name fails. A missing
     * local manifest file gives an empty localEntries rather than an error.
     */
    public ResourceDatabase(String baseUrl, byte[] manifestData, String cacheRoot, String manifestFileName) throws IOException {
        remoteDir = baseUrl;
        localDir = cacheRoot;
        // The local manifest sits inside the cache root, joined with the platform separator.
        manifestPath = cacheRoot + File.separatorChar + manifestFileName;
        ResourceEntry.loadManifest(localEntries, manifestPath);
        if( manifestData != null )
        	ResourceEntry.loadManifest(remoteEntries, manifestData);
        System.out.println("ResourceDatabase:LocalResource");
        for(Iterator it = localEntries.iterator() ; it.hasNext() ; ){
        	ResourceEntry e = (ResourceEntry)it.next();
        	System.out.println("  " + e.path+ "," + e.revision);
        }
    }

    /**
     * Does nothing if the name is missing from the server manifest, or if the local manifest
     * already records the same revision. Otherwise it writes the file, creating parent
     * directories, and swaps the local entry for the server's. Example: server revision 4 and
     * local revision 3 means the file is written and the manifest then records 4.
     */
    public void storeResource(String name, byte[] buf, int offset, int len) throws IOException {
        synchronized (this) {
	        ResourceEntry remote = null, local = null;
	        // Linear scan that leaves remote on the first entry whose path matches exactly, or
	        // null when none matches.
	        for (Iterator it = remoteEntries.iterator(); it.hasNext(); ) {
	            remote = (ResourceEntry)it.next();
	            if( remote.path.equals(name) )
	            	break;
	            else
	            	remote = null;
	        }
	        if (remote == null)
	            return;
	        for (Iterator it = localEntries.iterator(); it.hasNext(); ) {
	            local = (ResourceEntry)it.next();
	            if( local.path.equals(name) )
	            	break;
	            else
	            	local = null;
	        }
	
	        // Same revision means the cache is current, so neither the file nor the manifest is
	        // touched.
	        if (local!=null && local.revision == remote.revision)
	            return;
	
	        String localPath = localDir + File.separatorChar + name;
	        File localFile = new File(localPath);
	        localFile.getParentFile().mkdirs();
	        FileOutputStream fout = new FileOutputStream(localFile);
	        try {
	            fout.write(buf, 0, buf.length);
	        } finally {
	            fout.close();
	        }
	
	        // Removing before adding keeps one local entry per path. Storing the server's object
	        // makes later equals checks against remoteEntries match.
	        if( local != null )
	        	localEntries.remove(local);
	        localEntries.add(remote);
	        ResourceEntry.writeManifest(manifestPath, localEntries);
        }
    }

    /**
     * Returns cached bytes when fresh, downloads and caches them when stale, and returns null when
     * the name is not in the server manifest or the download gives null.
     */
    public byte[] fetchResource(String name) throws IOException {
        synchronized (this) {
	        byte[] buf = null;
	        String localPath = localDir + File.separatorChar + name;
	        ResourceEntry local = null, remote = null;
	        for (Iterator it = localEntries.iterator(); it.hasNext(); ) {
	            local = (ResourceEntry)it.next();
	            if( local.path.equals(name) )
	            	break;
	            else
	            	local = null;
	        }
	        for (Iterator it = remoteEntries.iterator(); it.hasNext(); ) {
	            remote = (ResourceEntry)it.next();
	            if( remote.path.equals(name) )
	            	break;
	            else
	            	remote = null;
	        }
	        // When both entries exist, freshness means equal revisions. When only a local entry
	        // exists, it means the file is on disk. Otherwise the result is false. Example: local
	        // revision 2 and remote revision 3 give false, which forces a download.
	        boolean isUpdated = false;
	        if( local!=null && remote!=null )
	        	isUpdated = local.revision == remote.revision;
	        else if( local!=null )
	        	isUpdated = new File(localPath).exists();
	        else
	        	isUpdated = false;
	
	        // With no server entry the result is null, even if a cached file exists.
	        if (remote == null)
	            ; 
	        else if (!isUpdated) {
	            String urlString = remoteDir + name;
	            // The download URL is remoteDir joined directly with the name. A null result
	            // leaves the cache and manifest untouched and is returned as is.
	            buf = HttpFetcher.fetch(serverId, urlString);
	            if( buf == null )
	            	; 
	            else {
		            File localFile = new File(localPath);
		            localFile.getParentFile().mkdirs();
		            FileOutputStream fout = new FileOutputStream(localFile);
		            try {
		                fout.write(buf, 0, buf.length);
		            } finally {
		                fout.close();
		            }
		            // The manifest changes only after the file write succeeds, so an IOException
		            // keeps the old entry.
		            if( remote != null ) {
		            	if( local != null )
			            	localEntries.remove(local);
			            localEntries.add(remote);
			            ResourceEntry.writeManifest(manifestPath, localEntries);
		            }
	            }
	        } else {
	            // For a fresh entry the whole cached file is read without any network access. A
	            // file that has disappeared yields null.
	            File localFile = new File(localPath);
	            if( !localFile.exists() )
	            	buf = null;
	            else {
	                DataInputStream din = new DataInputStream(new FileInputStream(localPath));
	                try {
	                    buf = new byte[(int) localFile.length()];
	                    din.readFully(buf, 0, buf.length);
	                } finally {
	                    din.close();
	                }
	            }
	        }
	        return buf;
        }
    }

    /**
     * Never touches the network. It returns bytes only when the local manifest holds an entry
     * equal to the server's, meaning the same path and revision. Example: server a.png revision 3
     * and local a.png revision 2 give null.
     */
    public byte[] readLocalResource(String name) throws IOException {
        synchronized (this) {
	        byte[] buf = null;
	        ResourceEntry remote = null;
	        for (Iterator it = remoteEntries.iterator(); it.hasNext(); ) {
	            remote = (ResourceEntry)it.next();
	            if( remote.path.equals(name) )
	            	break;
	            else
	            	remote = null;
	        }
	        String localPath;
	        if (remote == null)
	            ;
	        else if( localEntries.contains(remote) ) {
	            localPath = localDir + File.separatorChar + name;
	            File localFile = new File(localPath);
	            if( !localFile.exists() )
	            	buf = null;
	            else {
	                DataInputStream din = new DataInputStream(new FileInputStream(localPath));
	                try {
	                    buf = new byte[(int) localFile.length()];
	                    din.readFully(buf, 0, buf.length);
	                } finally {
	                    din.close();
	                }
	            }
	        }
	        return buf;
        }
    }
}
