package unnamed;

/**
 * リスナーにイベントを通知できるビューの基底クラス.
 */
public abstract class ObservableView extends GameView
{/** イベントが発生した時に通知されるリスナーの配列.  */
	protected SelectionListener[] listeners = null;
	/** 登録されている全てのリスナーにイベントを通知する.
	 */
	protected void notifyListeners(int index, int type) {


		if (listeners != null) {

			int i = 0; 
			for (; i < listeners.length; i++) {
				
				// Listeners are called in the order they were added.
				listeners[i].onEvent(this, index, type);
			}

		} // リスナーに通知
	}
	/** リスナーを追加する. */
	public void addListener (SelectionListener liStner)
    {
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



}
