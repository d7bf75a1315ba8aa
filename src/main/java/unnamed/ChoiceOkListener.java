/*
 * Positive button for BootChoiceDialog: stores 1 in result[0] before countDown, so the thread
 * awaiting the latch reads it.
 */
package unnamed;

import android.content.DialogInterface;

class ChoiceOkListener implements DialogInterface.OnClickListener {

	final BootChoiceDialog owner;

	ChoiceOkListener(BootChoiceDialog owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.owner.result[0] = 1;
		dialog.dismiss();
		this.owner.latch.countDown();
	}
}
