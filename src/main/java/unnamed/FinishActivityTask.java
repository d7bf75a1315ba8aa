/*
 * Asks a question through DojaSystem.queryBoolean, which blocks until answered, and finishes the
 * activity only on true.
 */
package unnamed;

import com.nortedex.dojamodoki.AndroidDojaActivity;

public class FinishActivityTask implements Runnable {
	final AndroidDojaActivity activity;
	
	public FinishActivityTask(AndroidDojaActivity activity){
		this.activity = activity;
	}
	@Override
	public void run(){
		if (DojaSystem.queryBoolean(LocalizedStrings.getString(1))) {
			activity.finish();
		}
	}
}
