/*
 * Builds and shows an alert dialog with a label and one text field when run; Android views must be
 * created on the UI thread, so run belongs there. Both buttons and key events go to the listeners
 * given to the constructor. Those listeners can read the entered text through the getters once run
 * has created the fields.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Simple input dialog
 */
public class InputDialog implements Runnable {
	private Context context;
	private EditText field1;
	private EditText field2;
	private String text1;
	private String text2;
	private DialogInterface.OnClickListener clickListener;
	private DialogInterface.OnKeyListener keyListener;

	public InputDialog(Activity context, DialogInterface.OnClickListener clickListener, DialogInterface.OnKeyListener keyListener,
			String initialText1, String initialText2) {
		this.context = context;
		this.text1 = initialText1;
		this.text2 = initialText2;
		this.clickListener = clickListener;
		this.keyListener = keyListener;
	}

	/**
	 * field1 is created in run, so calling this before run throws NullPointerException.
	 */
	public String getFirstText() {
		return field1.getText().toString();
	}

	public String getSecondText() {
		return field2.getText().toString();
	}

	@Override
	public void run() {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		// the first field keeps its text but is not added to the layout
		field1 = new EditText(this.context);
		field1.setText(text1);
		TextView textView = new TextView(context);
		// The LocalizedStrings indices select the label, title and button texts.
		textView.setText(LocalizedStrings.getString(55));
		layout.addView(textView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		field2 = new EditText(this.context);
		field2.setText(text2);
		layout.addView(field2, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
		builder.setTitle(LocalizedStrings.getString(56));
		builder.setView(layout);
		// Both buttons share one listener, which tells them apart by the which argument,
		// BUTTON_POSITIVE or BUTTON_NEGATIVE.
		builder.setPositiveButton(LocalizedStrings.getString(57), clickListener);
		builder.setNegativeButton(LocalizedStrings.getString(58), clickListener);
		builder.setOnKeyListener(keyListener);
		builder.create();
		builder.show();
		// Focus is requested after show, once the field is part of the shown dialog.
		field2.requestFocus();
	}
}
