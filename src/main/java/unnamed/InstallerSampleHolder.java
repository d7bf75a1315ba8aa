/*
 * Holds one InstallerSample reference fixed at construction, with no behaviour of its own.
 */
package unnamed;

import com.galnenia.installer.InstallerSample;

public class InstallerSampleHolder {
	final InstallerSample sample;

	public InstallerSampleHolder(InstallerSample sample) {
		this.sample = sample;
	}
}
