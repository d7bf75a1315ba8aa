/*
 * Backs the static ResourceStorage facade with Android storage. init installs this class as the
 * shared instance and creates the one ResourceDatabase that every revision-tracked resource call
 * uses. Plain files live in the activity's private files directory, account names come from
 * AccountManager and tokens come from AuthTokenProvider. init must run before any resource method,
 * because those methods read the static database.
 */
package unnamed;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileResourceStorage extends ResourceStorage {
    static ResourceDatabase database;

    /**
     * The database is created only on the first call, and later calls keep it even if their
     * arguments differ. The instance is replaced on every call. Creating the database downloads
     * the remote manifest, so this call does network I/O.
     */
    static public void init(String baseUrl, String cacheRoot, String manifestFileName) throws IOException {
    	if( database == null )
    		database = new ResourceDatabase(baseUrl, cacheRoot, manifestFileName);
    	instance = new FileResourceStorage();
    }
    
    @Override
    protected String fetchAuthToken(String clientId) throws AuthenticatorException, OperationCanceledException, IOException {
    	return AuthTokenProvider.fetchServiceToken(DojaSystem.activity, clientId);
    }
    
    @Override
    protected void writeFile(String fileName, byte[] buf, int offset, int len) throws IOException {
        File f = new File(DojaSystem.activity.getFilesDir(), fileName);
        // The file is opened with append false, so it is truncated and then holds exactly len
        // bytes taken from buf starting at offset.
        f.createNewFile();
        FileOutputStream fout = new FileOutputStream(f, false);
        try {
            fout.write(buf, offset, len);
        } finally {
            fout.close();
        }
    }

    @Override
    protected String[] queryAccountNames() {
        // Returns the names of all accounts of type "com.google" in the order AccountManager
        // returns them, or an empty array when there are none.
        Account[] accts = AccountManager.get(DojaSystem.activity).getAccountsByType("com.google");
        String[] names = new String[accts.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = accts[i].name;
        }
        return names;
    }
    @Override
    protected void writeResource(String name, byte[] buf, int offset, int len) throws IOException {
    	database.storeResource(name, buf, offset, len);
    }
    @Override
    protected byte[] readFile(String fileName) throws IOException {

        byte[] buf = null;
        File f = new File(DojaSystem.activity.getFilesDir(), fileName);
        // A missing file gives null, not an exception. Otherwise readFully fills a buffer sized to
        // the file length cast to int.
        if (f.exists()) {
            buf = new byte[(int)f.length()];
            DataInputStream fin = new DataInputStream(new FileInputStream(f));
            try {
                fin.readFully(buf);
            } finally {
                fin.close();
            }
        }
        return buf;
    }
    @Override
    protected byte[] readResource(String name) throws IOException { 
    	// Reads only the cache and never downloads; see ResourceDatabase.readLocalResource.
    	return database.readLocalResource(name);
    }
    @Override
    protected byte[] fetchResource(String name) throws IOException {
    	// May download and rewrite the cache when the cached revision is stale.
    	return database.fetchResource(name);
    }
}
