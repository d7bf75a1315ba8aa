/*
 * Single-method listener that receives a target, a key code and a state.
 */
package unnamed;

public interface Callback {
  void onEvent(Target t, int key, int state);
}
