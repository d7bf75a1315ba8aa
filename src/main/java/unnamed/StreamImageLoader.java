/*
 * Loads images and sounds. loadFromStream reads a stream to its end into an array trimmed to the
 * bytes read and decodes that array as a BitmapImage. loadFromString fetches sound bytes by name
 * through BinDownloader when BgmPlayer.streamMode is set, and otherwise defers to the superclass.
 * createFromStream wraps a stream in SoundData.
 */
package unnamed;

import android.util.Log;

import java.io.InputStream;

public class StreamImageLoader extends ResourceLoader {

	@Override
	public Sprite loadFromStream(InputStream source) {
		try {
			// available() may report less than the stream holds, so a one-byte probe read then
			// shows whether more data follows.
			byte[] bytes = new byte[source.available()];
			int bytesRead = source.read(bytes);
			int value = source.read();

			if (bytesRead >= 0) {
				// Keep growing the buffer while the stream still yields data
				while (true) {
					if (value < 0) {
						break;
					}

					// Room for the data so far, the probe byte and what is available now. For
					// example, 100 bytes read plus the probe plus 50 available gives 151.
					byte[] buffer = new byte[bytesRead + 1 + source.available()];
					System.arraycopy(bytes, 0, buffer, 0, bytesRead);
					buffer[bytesRead] = (byte)value;
					// When available() reports 0 this asks for 0 bytes and gets 0, so the loop
					// continues with the next probe instead of ending.
					int read = source.read(buffer, ++bytesRead, buffer.length - bytesRead);

					if (read < 0) {
						bytes = buffer;
						break;
					}

					value = source.read();
					bytesRead = bytesRead + read;
					bytes = buffer;
				}
			} else {
				return loadFromBytes(bytes);
			}

			// Trims spare capacity so the decoded array holds only the bytes actually read.
			if (bytes.length > bytesRead) {
				byte[] buffer2 = new byte[bytesRead];
				System.arraycopy(bytes, 0, buffer2, 0, bytesRead);
				bytes = buffer2;
			}

			return loadFromBytes(bytes);
		} catch (Exception e) {
			// Any exception here is rethrown as a plain StatusException.
			throw new StatusException();
		}
	}

	@Override
	public Sprite loadFromBytes(byte[] data) {
		return new BitmapImage(data, 0, data.length);
	}

	@Override
	public Script2 loadFromString(String soundName) {
		Script2 sound = null;

		// In stream mode the name is fetched under "gumma/netres2/". A null result or an exception
		// is logged and returns null.
		if (BgmPlayer.streamMode) {
			try {
				byte[] bytes = BinDownloader.INSTANCE.fetchBin("gumma/netres2/" + soundName);

				if (bytes == null) {
					if (DojaSystem.initialized) {
						GameLog.logMessage("Debug : falled getSound path:" + soundName);
					}

					Log.e("AndroidMediaManager", "Not exist sound data:" + soundName);
				} else {
					Log.d("DebugMessage", "getSound " + soundName);
					sound = new TempFileSound(bytes);
					((TempFileSound)sound).soundName = soundName;
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (DojaSystem.initialized) {
					GameLog.logThrowable("Debug : falled getSound path:" + soundName, e);
				} else {
					Log.e("AndroidMediaManager", "falled getSound path:" + soundName);
				}
			}
		} else {
			sound = super.loadFromString(soundName);
		}

		return sound;
	}

	@Override
	public Script2 createFromStream(InputStream stream) {
		return new SoundData(stream);
	}

}
