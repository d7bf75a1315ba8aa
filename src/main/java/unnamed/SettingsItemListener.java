/*
 * Handles taps in a KeyPadView settings list. Positions 0 to 9 each open an AlertDialog that edits
 * one setting of the view through an EditText, a RadioGroup or a CheckBox kept on the view.
 * Widgets are created on first use and reused later; before reuse they are removed from their old
 * parent, because Android does not let a view with a parent join another dialog. Every dialog
 * shares one SettingsSaveListener, whose OK handler reads all stored widgets, not just the one
 * shown.
 */
package unnamed;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

class SettingsItemListener implements AdapterView.OnItemClickListener {
  final KeyPadView owner;
  private SettingsSaveListener saveListener;
  
  SettingsItemListener(KeyPadView parent) {
    this.owner = parent;
    this.saveListener = new SettingsSaveListener(parent);
  }
  
  /**
   * Creates the editor on first use or detaches the existing one, fills in the current value and
   * shows the dialog. Callers must store the returned editor on the owner so that later taps and
   * the save listener see it.
   */
  private EditText createEditor(EditText editText, String value, String title) {
    if (editText == null) {
      editText = new EditText(this.owner.getContext());
    } else {
      ViewGroup parent = (ViewGroup)editText.getParent();
      if (parent != null)
        parent.removeView(editText); 
    } 
    editText.setText(String.valueOf(value));
    showDialog(editText, title);
    return editText;
  }
  
  /**
   * The only button is OK, wired to the shared save listener. Changes left in a dialog closed
   * another way stay in its widget and are read by the next OK from any dialog.
   */
  private void showDialog(View view, String title) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this.owner.getContext());
    builder.setTitle(title);
    builder.setView(view);
    builder.setPositiveButton("OK", this.saveListener);
    builder.create();
    builder.show();
  }
  
  @Override
  public void onItemClick(AdapterView adapterView, View view, int position, long id) {
    switch (position) {
      case 0:
        // The dialog title is KeyPadView.labels at the tapped position, so that array needs an
        // entry for each of positions 0 to 9.
        this.owner.editMain = createEditor(this.owner.editMain, String.valueOf(this.owner.referenceDpi), KeyPadView.labels[position]);
        break;

      case 1:
        // Button ids are set to the loop index, so the save listener reads id 0 as enabled and 1
        // as disabled.
        if (this.owner.groupMode == null) {
            		String[] labels = { LocalizedStrings.getString(41), LocalizedStrings.getString(42)};
          final RadioButton[] types = new RadioButton[labels.length];
                this.owner.groupMode = new RadioGroup(this.owner.getContext());
              for (int i = 0; i < types.length; i++) {
                RadioButton t = types[i] = new RadioButton(this.owner.getContext());
                t.setId(i);
                t.setText(labels[i]);
               this.owner.groupMode.addView((View)t);
              } 
           } else {
           ViewGroup parent = (ViewGroup)this.owner.groupMode.getParent();
            if (parent != null)
            parent.removeView((View)this.owner.groupMode); 
          } 
         // Checks button 0 when selbtEnabled is true and button 1 when it is false.
         this.owner.groupMode.check(this.owner.selbtEnabled ? 0 : 1);
         showDialog((View)this.owner.groupMode, KeyPadView.labels[position]);
          break;
             case 2:
        if (this.owner.groupSide == null) {
         	 		String[] labels = {LocalizedStrings.getString(43),LocalizedStrings.getString(44),LocalizedStrings.getString(45)};
   			 final RadioButton[] types = new RadioButton[labels.length];
			
                this.owner.groupSide = new RadioGroup(this.owner.getContext());
			for (int i = 0; i < types.length; i++) {
				RadioButton t = types[i] = new RadioButton(this.owner.getContext());
				t.setId(i);
        			t.setText(labels[i]);
				this.owner.groupSide.addView((View) t);
			}
      } else {
           ViewGroup parent = (ViewGroup)this.owner.groupSide.getParent();
           if (parent != null)
           parent.removeView((View)this.owner.groupSide); 
        } 
        // tapCountLimit is used directly as the button id, so only values 0 to 2 match one of the
        // three buttons.
        this.owner.groupSide.check(this.owner.tapCountLimit);
        showDialog((View)this.owner.groupSide, KeyPadView.labels[position]);
         break;
     case 3:
         // Positions 3 to 7 and 9 all go through createEditor, each with its own editor field and
         // current value.
         this.owner.editStart   = createEditor(this.owner.editStart,   String.valueOf(this.owner.tapWindowMs),   KeyPadView.labels[position]);
        break;
   
     case 4:
         this.owner.editEnd     = createEditor(this.owner.editEnd,     String.valueOf(this.owner.keyRadius),   KeyPadView.labels[position]);
        break;
       case 5:
         this.owner.editStep    = createEditor(this.owner.editStep,	String.valueOf(this.owner.dragSlop),KeyPadView.labels[position]);
        break;
        case 6:
         this.owner.editMin     = createEditor(this.owner.editMin,     String.valueOf(this.owner.angleRange), KeyPadView.labels[position]);
        break;
      case 7:
         this.owner.editMax     = createEditor(this.owner.editMax,     String.valueOf(this.owner.angleRangeSmall), KeyPadView.labels[position]);
        break;
       case 8:
       if (this.owner.checkBoxEnable == null) {
                 this.owner.checkBoxEnable = new CheckBox(this.owner.getContext());
                 this.owner.checkBoxEnable.setText(LocalizedStrings.getString(2));
             } else {
             	ViewGroup parent = (ViewGroup)this.owner.checkBoxEnable.getParent();
             	if (parent != null)
            parent.removeView((View)this.owner.checkBoxEnable); 
            }
            this.owner.checkBoxEnable.setChecked(this.owner.showOverlay);
            showDialog((View)this.owner.checkBoxEnable, KeyPadView.labels[position]);
        break;
           case 9:
         this.owner.editExtra     = createEditor(this.owner.editExtra,     String.valueOf(this.owner.tiltSteps), KeyPadView.labels[position]);
        break;
     // Positions outside 0 to 9 are ignored.
     default:
        break;
    } 
  }
}
