/*
 * Base view keeping an array of SelectionListeners and calling each one's onEvent(this, index,
 * type). addListener and setListener append; setDialogListener appends only listeners not already
 * present. dispatchAction, fireEvent and notifyListener all forward to notifyListeners.
 */
package unnamed;

/**
 * リスナーにイベントを通知できるビューの基底クラス.
 */
public abstract class ObservableView extends Element
{/** イベントが発生した時に通知されるリスナーの配列.  */
	/**
	 * Null until the first listener is added; each later add allocates an array one longer and
	 * copies the old one.
	 */
	protected SelectionListener[] listeners = null;
	/** 登録されている全てのリスナーにイベントを通知する.
	 */
	protected void notifyListeners(int index, int type) {


		// With no listener registered, nothing happens; otherwise listeners are called in the
		// order they were added.
		if (listeners != null) {

			int i = 0; 
			for (; i < listeners.length; i++) {
				
				listeners[i].onEvent(this, index, type);
			}

		} // リスナーに通知
	}
	/** リスナーを追加する. */
	public void addListener (SelectionListener liStner)
    {
        // Duplicates are allowed here, so a listener added twice receives each event twice.
        if (listeners == null){
        	
            listeners = new SelectionListener[1];
            listeners[0] = liStner;
            
        }else{ 
            
            SelectionListener[] newListeners = new SelectionListener[listeners.length + 1];
            
            System.arraycopy(listeners, 0, newListeners, 0, listeners.length);
            
            newListeners[newListeners.length-1] = liStner;
            
            listeners = newListeners;
        }
    }

	/** リスナーを追加する (addListener の別名). */
	public void setListener(SelectionListener listener) {
		addListener(listener);
	}

	/** リスナーを追加する. 既に登録されているリスナーは二度は追加しない. */
	public void setDialogListener(SelectionListener listener) {
		if (listeners != null) {
			for (int i = 0; i < listeners.length; i++) {
				// Compares by identity, so an equal but distinct listener object is still added.
				if (listeners[i] == listener) {
					return;
				}
			}
		}
		addListener(listener);
	}

	/** 登録されている全てのリスナーにイベントを通知する (notifyListeners の別名). */
	protected void dispatchAction(int index, int type) {
		notifyListeners(index, type);
	}

	/** 登録されている全てのリスナーにイベントを通知する (notifyListeners の別名). */
	protected void fireEvent(int index, int type) {
		notifyListeners(index, type);
	}

	/** 登録されている全てのリスナーにイベントを通知する (notifyListeners の別名). */
	protected void notifyListener(int index, int type) {
		notifyListeners(index, type);
	}



}
