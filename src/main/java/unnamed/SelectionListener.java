/*
 * Element event callback; DialogBox registers itself and acts on event 5.
 */
package unnamed;

public abstract interface SelectionListener {

  public abstract void onEvent(Element e, int type, int param);
}
