package unnamed;

import java.util.Vector;

public class CatalogEntry {
	public int key;

	public int type;
	
	/** 名前 */
	public String name;
	
	public String[] labels;
	
	public MemoryFileSystem header;
	
	public ItemList primary;
	
	public byte[][][] matrix;
	
	public ItemType meta;
	
	public ItemList secondary;
	
	public byte[] payload;
	
	public MemoryFileSystem footer;
	
	public FxEntry owner;
	
	public int[] sizes = GeneralUtil.emptyInts;
	
	/**
	 * CatalogEntryをkeyで検索
	 * @param list 検索対象のリスト
	 * @param key 検索キー
	 * @return CatalogEntry 見つからない場合は null を返す
	 */
	public static CatalogEntry findByKey(final Vector list, final int key) {
        // Returns the first match when keys repeat.
        for (int i = 0; i < list.size(); ++i) {
            final CatalogEntry catalogEntry = (CatalogEntry)list.elementAt(i);
            if (catalogEntry.key == key) {
                return catalogEntry;
            }
        }
        return null;
    }
    
	/**
	 * CatalogEntryをnameで検索
	 * @param list 検索対象のリスト
	 * @param name 検索キー
	 * @return CatalogEntry 見つからない場合は null を返す
	 */
    public static CatalogEntry findByName(final Vector list, final String name) {
        for (int i = 0; i < list.size(); ++i) {
            final CatalogEntry catalogEntry = (CatalogEntry)list.elementAt(i);
            // Throws if an entry's name is null.
            if (catalogEntry.name.equals(name)) {
                return catalogEntry;
            }
        }
		return null;
    }
}
