/*
 * Negative button for BootChoiceDialog: stores 2 in result[0], dismisses the dialog, then counts
 * down so a thread awaiting the latch sees the value.
 */
package unnamed;

import android.content.DialogInterface;

class ChoiceCancelListener implements DialogInterface.OnClickListener {

	final BootChoiceDialog owner;

	ChoiceCancelListener(BootChoiceDialog owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.owner.result[0] = 2;
		dialog.dismiss();
		this.owner.latch.countDown();
	}
}
