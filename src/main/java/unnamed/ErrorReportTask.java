/*
 * Runnable that prints the held exception's stack trace and then passes Strings entry 6 to
 * DojaSystem.sendCommand.
 */
package unnamed;

import com.nortedex.app.AndroidNanaokActivity;

public class ErrorReportTask implements Runnable {
	final AndroidNanaokActivity nanaokActivity;
	final Exception error;

	public ErrorReportTask(AndroidNanaokActivity nanaokActivity, Exception error) {
		this.nanaokActivity = nanaokActivity;
		this.error = error;
	}

	@Override
	public void run() {
		this.error.printStackTrace();
		DojaSystem.sendCommand(Strings.get(6));
	}
}
