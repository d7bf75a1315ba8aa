/*
 * EditText that passes its text to the listener of its owner's owner and then hides itself. Back,
 * caught before the IME, reports with id 1; Enter, on key release, reports with id 0 and gives
 * focus back to the owner's view.
 */
package unnamed;

import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.EditText;

class InputEditText extends EditText {
  final TextInputTask owner;
  
  InputEditText(TextInputTask parent, Context context) {
    super(context);
    this.owner = parent;
  }
  
  @Override
  public boolean onKeyPreIme(int keyCode, KeyEvent event) {
    if (keyCode == 4) {
      if ((this.owner.owner).listener != null) {
        (this.owner.owner).listener.onMessage(1, getText().toString());
      }
      // 4 is View.INVISIBLE; the key still goes on to the superclass, so the default handling runs
      // as well.
      setVisibility(4);
    } 
    return super.onKeyPreIme(keyCode, event);
  }
  
  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    Log.d("DebugMessage", "Up");
    if (keyCode == 66) {
      if ((this.owner.owner).listener != null) {
        (this.owner.owner).listener.onMessage(0, getText().toString());
      }
      setVisibility(4);
      (this.owner.owner).view.requestFocus();
    } 
    return super.onKeyUp(keyCode, event);
  }
}
