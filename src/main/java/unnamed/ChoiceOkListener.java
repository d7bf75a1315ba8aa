package unnamed;

import android.content.DialogInterface;

class ChoiceOkListener implements DialogInterface.OnClickListener {

	final BootChoiceDialog owner;

	ChoiceOkListener(BootChoiceDialog paramBootChoiceDialog) {
		this.owner = paramBootChoiceDialog;
	}

	@Override
	public void onClick(DialogInterface paramDialogInterface, int paramInt) {
		this.owner.result[0] = 1;
		paramDialogInterface.dismiss();
		this.owner.latch.countDown();
	}
}
