/*
 * Loads zip archives of network resources listed in a CSV definition, preferring a local copy and
 * downloading when none is usable. The data constructor parses the CSV into parallel arrays that
 * loadArchive searches by name. loadArchive then tries SD storage or the cache archive, checking
 * the stored version, and falls back to fallbackLoad, which retries the download until it succeeds
 * and saves the result. open and openSync serialize loads on this instance, and openFile chains
 * the result with fallbackLoader and ResourceRoot.instance.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * netres.csv に定義されたネットリソースのアーカイブを読み込む。
 */
public class ResourceArchive2 {

	public static ResourceArchive2 instance = new ResourceArchive2();

	/**
	 * These arrays are parallel: entry i of each comes from CSV row i, and lookups search only the
	 * first count entries.
	 */
	String imagePaths[];

	String[] names;
	short versions[];
	String[] zipNames;
	int[] spValues;
	int count;
	public FileSystem fallbackLoader;

	public ResourceArchive2() {
		fallbackLoader = new ZipArchive();
	}

	/**
	 * Any exception is logged rather than thrown. If parsing fails before the loop finishes, count
	 * stays 0, so no name can be found.
	 */
	public ResourceArchive2(byte existing_data[], byte definition_data[]) {
		try {
			fallbackLoader = new ZipArchive(existing_data);
			GameEngine.runGcIfAllowed();

			String namesPath = "netres/netres.csv";
			// The netres_s folder is used only when the showFps flag is set, the platform is not
			// iOS, the language index is 0 and the charset is SJIS. fallbackLoad applies the same
			// test to its download path.
			if (DebugFlags.showFps && !GameEngine.isIOS && LanguageSettings.getIndex() == 0 && StreamUtils.charset == "SJIS") {
				namesPath = "netres_s/netres.csv";
			}

			CsvReader reader = null;

			try {
				reader = new CsvReader(definition_data, namesPath, 1, StreamUtils.fallbackCharset);
                int cap = reader.rowCount;
                versions = new short[cap];
                names = new String[cap];
                zipNames = new String[cap];
                spValues = new int[cap];
                imagePaths = new String[cap];

                System.out.println("NetResManager cap :" + cap);

                for (int row = 0; row < cap; ++row) {
                    reader.nextRow();
                    versions[row] = reader.getShortValue("バージョン");
                    names[row] = reader.getText("名前");
                    // The ".zip" suffix is added here, so stored SD names already carry it.
                    zipNames[row] = reader.getText("SD保存名") + ".zip";
                    spValues[row] = reader.getInt("SP");
                    // The image path may hold a "*", which archivePath later replaces with an
                    // image index.
                    imagePaths[row] = "encrypt_image/" + reader.getText("保存画像");
                }

                count = cap;
            } catch (Throwable error) {
                throw error;
            }

            // SP の値が重複している行を報告する
            for (int i = 0; i < count; ++i) {
                // Each row counts itself, so a count above 1 means another row shares its SP.
                // Every row in a duplicate group logs the message.
                int sameSpCount = 0;
                for (int j = 0; j < count; ++j) {
                    if (spValues[i] == spValues[j]) {
                        ++sameSpCount;
                    }
                }
                if (sameSpCount > 1) {
                    GameEngine.logMessagePair(StringTable.lookup(125), StringTable.lookup(126));
                }
            }
		} catch (Exception e) {
			GameEngine.logException("arcUtil_init", e);
		}
	}

	/**
	 * With dest, the whole stream is read into dest at destOffset and the byte count goes to
	 * stackOut[0], so stackOut must then be non-null. Without dest, the archive reads straight
	 * from the stream and stackOut is untouched.
	 */
	private ZipArchive readEntry(int[] stackOut, byte dest[], int destOffset, InputStream in)
			throws IOException {
		ZipArchive archive;
		if (dest != null) {
			int readLen = StreamUtils.readExactly(dest, destOffset, in);
			archive = new ZipArchive(dest, destOffset, readLen);
			stackOut[0] = readLen;
		} else {
			archive = new ZipArchive(in, "???");
		}
		GameEngine.runGcIfAllowed();
		return archive;
	}

	// Downloads the archive, retrying until it succeeds, then stores it on SD or in the cache
	private ZipArchive fallbackLoad(int[] stackOut, byte dest[], int destOffset, String key) {
		int arrIndex = GeneralUtil.indexOfObjectRequired(names, 0, count, key);
		String httpPath = "netres/" + names[arrIndex] + ".zip";
		if (DebugFlags.showFps && !GameEngine.isIOS && LanguageSettings.getIndex() == 0 && StreamUtils.charset == "SJIS") {
			httpPath = "netres_s/" + names[arrIndex] + ".zip";
		}
		short version = versions[arrIndex];
		GameEngine.instance.clearScreen();
		// Loops with no delay or limit: each failed request logs a message and retries, so the
		// method returns only after a download succeeds.
		while (true) {
			ZipArchive result;
			try {
				InputStream httpStream = RemoteFileRoot.sharedRoot.openRequired(httpPath);
				try {
					result = readEntry(stackOut, dest, destOffset, httpStream);
				} finally {
					StreamUtils.closeStreamQuietly(httpStream);
				}
			} catch (Exception e) {
				String msg = StringTable.lookup(15) + " " + key;
				if (GameLog.checkCode(msg) == false) {
					GameEngine.logMessage(StringTable.lookup(16));
				}
				continue;
			}
			ByteArrayInputStream bais = new ByteArrayInputStream((result.data), (result.offset),
					(result.length));
			// When storage is not ready or the row has no SD name, the bytes go to the cache
			// archive instead of an SD file.
			if (!DojaIoUtil.isStorageReady() || zipNames[arrIndex].length() <= 0) {
				try {
					byte cipherKeys[][] = new byte[5][];
					FileSystem fileSystem = FileSystem.current;
					// Collects key files for image indexes 1 to 5. If any one is missing, the keys
					// are dropped and the plain save is used.
					for (int j = 0; j < cipherKeys.length; j++) {
						String imgPath = archivePath(arrIndex, (j + 1));
						if (fileSystem.exists(imgPath) == false) {
							cipherKeys = null;
							break;
						}
						cipherKeys[j] = StreamUtils.readBytes(fileSystem, imgPath);
					}
					if (cipherKeys == null) {
						CacheArchive.instance.save(names[arrIndex], spValues[arrIndex], bais, version,
								(result.length));
					} else {
						CacheArchive.instance.saveWithKeys(names[arrIndex], spValues[arrIndex], bais, version,
								(result.length), cipherKeys);
					}
				} catch (Exception e) {
					// Storage errors are only logged; the downloaded archive is returned either
					// way.
					GameEngine.logDebugException(StringTable.lookup(13), e);
				}
			} else {
				try {
					DojaIoUtil.writeFileWithHeader(zipNames[arrIndex], version, bais);
				} catch (Exception e) {
					GameEngine.logDebugException(StringTable.lookup(9), e);
				}
			}
			StreamUtils.closeStreamQuietly(bais);
			GameEngine.runGcIfAllowed();
			return result;
		}
	}

	/**
	 * Returns 0 when there are no rows or when every SP is negative.
	 */
	public int getMaxSp() {
		int max = 0;
		for (int i = 0; i < count; i++) {
			max = Math.max(max, spValues[i]);
		}
		return max;
	}

	public FileSystem chain(FileSystem fallback) {
		return new ChainedLoader(new FileSystem[] { fallbackLoader, fallback, ResourceRoot.instance });
	}

	public FileSystem open(String key) {
		synchronized (this) {
			System.currentTimeMillis();
			GameEngine.runGcIfAllowed();
			// Passing no buffer makes readEntry stream the archive, so no size array is needed.
			ZipArchive arch = loadArchive(null, null, 0, key);
			return arch;
		}
	}

	public final FileSystem openFile(int destSize[], byte dest[],
			int destOffset, String key) {
		FileSystem fs1 = openSync(destSize, dest, destOffset, key);
		return chain(fs1);
	}

	String archivePath(int arrIndex, int imageIndex) {
		return GeneralUtil.replaceFirst(imagePaths[arrIndex], "*", GeneralUtil.twoDigits(imageIndex));
	}

	public FileSystem openSync(int destSize[], byte dest[], int destOffset, String key) {
		synchronized (this) {
			return loadArchive(destSize, dest, destOffset, key);
		}
	}

	public ZipArchive loadArchive(int destSize[], byte dest[], int destOffset,
			String key) {
		ZipArchive arch = null;
		// An unknown key fails here, before any storage or network access.
		int arrIndex = GeneralUtil.indexOfObject(names, 0, count, key);
		if (arrIndex < 0) {
			throw new RuntimeException(key + ":no such arc");
		}
		short version = versions[arrIndex];
		String httpPath = "netres/" + names[arrIndex] + ".zip";

		GameTuusinUtil.notifyLogin();

		if (zipNames[arrIndex].length() > 0 && DojaIoUtil.isStorageReady()) {
			try {
				boolean fileExists = DojaIoUtil.exists(zipNames[arrIndex]);
				if (fileExists) {
					InputStream sdStream = DojaIoUtil.openFileForRead(zipNames[arrIndex]);
					try {
						DataInputStream dis = new DataInputStream(sdStream);
						// The SD file begins with an int version. On a mismatch the stale file is
						// ignored and the archive is downloaded again.
						int sdVersion = dis.readInt();
						if (sdVersion != version) {
							System.out.println("ArchiveUtilEx.load()バージョナプウ");
							sdStream.close();
							sdStream = null;
							arch = null;
						} else {
							arch = readEntry(destSize, dest, destOffset, sdStream);
						}
					} finally {
						StreamUtils.closeStreamQuietly(sdStream);
					}
				} else {
					arch = null;
				}
			} catch (Exception e) {
				GameEngine.logDebugException(StringTable.lookup(7), e);
				arch = null;
			}
		} else {
			try {
				InputStream cacheStream = CacheArchive.instance.load(names[arrIndex],
						spValues[arrIndex], version);
				// A null stream means the cache holds no entry for this name, SP and version, so
				// arch stays null.
				if (cacheStream != null) {
					try {
						arch = readEntry(destSize, dest, destOffset, cacheStream);
					} finally {
						StreamUtils.closeStreamQuietly(cacheStream);
					}
				}
			} catch (Exception e) {
				GameEngine.logDebugException(StringTable.lookup(11), e);
				arch = null;
			}
		}

		// A missing file, a version mismatch or a read error on the local copy all end in a
		// download.
		if (arch == null) {
			arch = fallbackLoad(destSize, dest, destOffset, key);
		}

		return arch;
	}
}
