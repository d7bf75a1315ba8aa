package unnamed;

/**
 * 選択中の値を問い合わせる先。
 */
public interface ValueSource {
	
	/**
	 * 現在選択中のアイテムを問います。
	 * 
	 * @return 選択されたアイテムの内容を戻してください。
	 */
	Object getValue();
	
	/**
	 * 現在選択中のアイテム番号を問います。
	 * 
	 * @return 選択されたアイテム番号
	 */
	int getIndex();
	
}
