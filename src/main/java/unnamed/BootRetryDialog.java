/*
 * Shows a retry alert whose text comes from Strings entries 20 to 23, and signals the choice
 * through a CountDownLatch shared with a waiting caller. The negative button writes 0 to
 * result[0]. The positive button leaves result unchanged and passes the activity's account URL to
 * GlEngine before releasing the latch.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;

import com.nortedex.app.AndroidBootActivity;

import java.util.concurrent.CountDownLatch;

public class BootRetryDialog implements Runnable {
	final AndroidBootActivity bootActivity;
	final Activity activity;
	final CountDownLatch latch;
	final int[] result;

	public BootRetryDialog(AndroidBootActivity bootActivity, Activity activity, CountDownLatch latch, int[] result) {
		this.bootActivity = bootActivity;
		this.activity = activity;
		this.latch = latch;
		this.result = result;
	}

	@Override
	public void run() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
		builder.setTitle(Strings.get(20));
		builder.setMessage(Strings.get(21));
		// The dialog cannot be cancelled, so the only way to close it is through a button listener
		// that counts the latch down.
		builder.setCancelable(false);
		builder.setPositiveButton(Strings.get(22), new RetryOkListener(this));
		builder.setNegativeButton(Strings.get(23), new RetryCancelListener(this));
		builder.show();
	}
}
