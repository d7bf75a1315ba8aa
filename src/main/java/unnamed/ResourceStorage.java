/*
 * A static facade whose every public method forwards to a replaceable instance. The base class's
 * hooks do nothing and return null or an empty array, so saves are dropped and loads return null
 * until a subclass such as FileResourceStorage installs itself. Subclasses override only the
 * protected hooks.
 */
package unnamed;

import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;

import java.io.IOException;

public class ResourceStorage {
    /**
     * Starts as this no-op base; FileResourceStorage.init reassigns it.
     */
    protected static ResourceStorage instance = new ResourceStorage();
    
    public static String[] getAccountNames() { return instance.queryAccountNames(); }
    // アカウント名の一覧を取得する
    protected String[] queryAccountNames() { return new String[] {}; }
    // 認証トークンを取得する
    public static String getAuthToken(String clientId) throws AuthenticatorException, OperationCanceledException, IOException {
    	return instance.fetchAuthToken(clientId);
    }
    protected String fetchAuthToken(final String clientId) throws AuthenticatorException, OperationCanceledException, IOException { 
    	return null; 
   	}
    /**
     * Plain named files with no revision tracking, in contrast to the Resource methods below.
     */
    public static void saveFile(String fileName, byte[] buf, int offset, int len) throws IOException {
    	instance.writeFile(fileName, buf, offset, len);
    }
    protected void writeFile(String fileName, byte[] buf, int offset, int len) throws IOException {}
    
    // リビジョン付きのリソースキャッシュ
    public static void saveResource(String name, byte[] buf, int offset, int len) throws IOException { instance.writeResource(name, buf, offset, len); }
    /**
     * In FileResourceStorage this writes only when the server manifest lists the name and the
     * cached revision differs.
     */
    protected void writeResource(String name, byte[] buf, int offset, int len) throws IOException {}
    public static byte[] loadFile(String fileName) throws IOException { return instance.readFile(fileName); }
    protected byte[] readFile(String fileName) throws IOException { return null; }
    /**
     * Never fetches. In FileResourceStorage it returns null unless the cached revision matches the
     * server's.
     */
    public static byte[] loadResource(String name) throws IOException { return instance.readResource(name); }
    protected byte[] readResource(String name) throws IOException { return null; }
    
    // キャッシュが古ければサーバーから取得してキャッシュを更新する
    public static byte[] getResource(String name) throws IOException { return instance.fetchResource(name); }
    protected byte[] fetchResource(String name) throws IOException { return null; }
}
