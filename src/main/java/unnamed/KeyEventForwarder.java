/*
 * Turns key events on the game view into calls on the Screen held by its KeyListenerTask. It maps
 * each Android key code through GameScreen.keyMap, then calls onResize(0, id) on a press and
 * onResize(1, id) on a release. Unmapped keys and targets that are not Screens are skipped.
 */
package unnamed;

import android.view.KeyEvent;
import android.view.View;

class KeyEventForwarder implements View.OnKeyListener {
    
    final KeyListenerTask owner;

    KeyEventForwarder(KeyListenerTask task) {
        this.owner = task;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && owner.target instanceof Screen) {
            @SuppressWarnings("rawtypes")
            Integer keyId = (Integer) GameScreen.keyMap.get(event.getKeyCode());

            if (keyId != null) {
                ((Screen)owner.target).onResize(0, keyId);
            }
        }

        if (event.getAction() == KeyEvent.ACTION_UP && owner.target instanceof Screen) {
            @SuppressWarnings("rawtypes")
            Integer keyId = (Integer) GameScreen.keyMap.get(event.getKeyCode());

            if (keyId != null) {
                ((Screen)owner.target).onResize(1, keyId);
            }
        }

        // Returning false leaves the event unconsumed, so the view's normal handling continues.
        return false;
    }
}
