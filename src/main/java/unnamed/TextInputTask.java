/*
 * Shows a single-line text field over the activity with the given text and opens the soft keyboard
 * for it. The field is created once per GameScreen, sized to the surface's full width and a
 * quarter of its height, and reused afterwards. Each run resets its text, input type, visibility
 * and focus.
 */
package unnamed;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

class TextInputTask implements Runnable {

    final GameScreen owner;
    final int maxLength;
    final String text;
    final int inputType;

    TextInputTask(GameScreen screen, int i, String s, int type) {
        owner = screen;
        maxLength = i;
        text = s;
        inputType = type;
    }

    @Override
    public void run() {
        InputMethodManager inputMethodManager = (InputMethodManager) DojaSystem.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (owner.inputField == null) {
            owner.inputField = new InputEditText(this, DojaSystem.activity);
            inputMethodManager.hideSoftInputFromWindow(owner.inputField.getWindowToken(), 0);
            owner.inputField.setSingleLine(true);
            // The length limit is set only when the field is created, so it comes from the first
            // call.
            owner.inputField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
            // For example, a 240×320 surface gives a field 240 wide and 80 high.
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(owner.surface.getWidth(), owner.surface.getHeight() / 4);
            DojaSystem.activity.addContentView(owner.inputField, layoutParams);
        }
        // A null text shows an empty field.
        owner.inputField.setText(text != null ? text : "");
        // An inputType of 0 gives a numeric keyboard, and any other value gives a text keyboard.
        owner.inputField.setInputType(inputType == 0 ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT);
        owner.inputField.setVisibility(View.VISIBLE);
        owner.inputField.requestFocus();
        inputMethodManager.showSoftInput(owner.inputField, 0);
    }
}
