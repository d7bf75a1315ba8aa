/*
 * Negative button for BootRetryDialog: stores 0 in result[0], dismisses the dialog and counts down
 * the shared latch.
 */
package unnamed;

import android.content.DialogInterface;

class RetryCancelListener implements DialogInterface.OnClickListener {
	final BootRetryDialog owner;

	RetryCancelListener(BootRetryDialog owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.owner.result[0] = 0;
		dialog.dismiss();
		this.owner.latch.countDown();
	}
}
