/*
 * Positive button for BootRetryDialog: passes the account URL to GlEngine.instance.onArguments
 * with code 1, then dismisses and releases the latch without writing result.
 */
package unnamed;

import android.content.DialogInterface;

class RetryOkListener implements DialogInterface.OnClickListener {
	final BootRetryDialog owner;

	RetryOkListener(BootRetryDialog owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		GlEngine.instance.onArguments(1, new String[] { this.owner.bootActivity.getAccountUrl() });
		dialog.dismiss();
		this.owner.latch.countDown();
	}
}
