/*
 * Shows an alert whose title, message and button labels come from Strings entries 16 to 19, and
 * reports which button was pressed through a shared one-element int array and a CountDownLatch. A
 * caller that awaits the latch can then read result[0]: the positive button writes 1 and the
 * negative button writes 2.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;

import com.nortedex.app.AndroidBootActivity;

import java.util.concurrent.CountDownLatch;

public class BootChoiceDialog implements Runnable {
	final AndroidBootActivity bootActivity;
	final Activity activity;
	final int[] result;
	final CountDownLatch latch;

	public BootChoiceDialog(AndroidBootActivity bootActivity, Activity activity, int[] result,
			CountDownLatch latch) {
		this.bootActivity = bootActivity;
		this.activity = activity;
		this.result = result;
		this.latch = latch;
	}

	@Override
	public void run() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
		builder.setTitle(Strings.get(16));
		builder.setMessage(Strings.get(17));
		// The dialog cannot be cancelled, because a back-key or outside-tap dismissal would skip
		// both listeners and leave the latch waiting forever.
		builder.setCancelable(false);
		builder.setPositiveButton(Strings.get(18), new ChoiceOkListener(this));
		builder.setNegativeButton(Strings.get(19), new ChoiceCancelListener(this));
		builder.show();
	}
}
