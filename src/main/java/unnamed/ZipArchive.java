/*
 * Indexes a ZIP archive held in memory and serves its files as in-memory streams. parseEntries
 * walks the records in order, recording each local-file entry's name, size, data offset, stored
 * size and method in a name-keyed table, and skips central directory and end records. openStream
 * reads an entry's stored bytes directly or through InflaterStream into a buffer of its full
 * length. The directory methods list table names that match a path prefix.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ZipArchive extends FileSystem {

	/**
	 * Maps an entry name to {name, length, data offset, stored size, method}, as built by
	 * createEntryInfo.
	 */
	private Hashtable entries;
	public byte[] data;
	public int offset;
	public int length;

	public ZipArchive() {
		entries = new Hashtable();
	}

	/**
	 * Constructs zip file for reading.
	 */
	public ZipArchive(InputStream binStream, String file) throws IOException {
		super();
		try {
			// Sizes the buffer from available() and reads once; any byte left afterwards fails the
			// constructor with EOFException.
			byte[] data = new byte[binStream.available()];
			binStream.read(data);

			if (binStream.read() >= 0) {
				throw new EOFException();
			}

			parseEntries(data, 0, data.length);
		} catch (IOException e) {
			System.out.println("ZipArchive.ZipArchive()" + file);
			throw e;
		}
	}

	public ZipArchive(byte[] data) {
		parseEntries(data, 0, data.length);
	}

	public ZipArchive(byte[] data, int offset, int length) {
		parseEntries(data, offset, length);
	}

	/**
	 * Fills b exactly, then requires the stream to be at its end. With b of 100 bytes, ending
	 * after 90 fails with "after eof err:10", and a further byte after 100 fails with "before eof
	 * err".
	 */
	public static void readAll(InflaterStream is, byte[] b) throws IOException {
		int readSize = b.length;
		int readed = 0;
		while (readSize - readed > 0) {
			int len = is.read(b, readed, readSize - readed);
			if (len < 0) {
				break;
			}
			readed += len;
		}
		if (readed != readSize) {
			throw new IOException("after eof err:" + (readSize - readed));
		}
		if (is.read() >= 0) {
			throw new IOException("before eof err");
		}
	}

	/**
	 * Each record starts with "PK" (0x4b50 little-endian) followed by a type: 0x0403 local header,
	 * 0x0201 central directory, 0x0605 end record. Only local headers with a non-zero length are
	 * indexed, and a later duplicate name replaces an earlier one. The fields are assigned only
	 * after the whole buffer parses, and any failure is rethrown as an IOException.
	 */
	private void parseEntries(byte[] data, int off, int len) {
		LittleEndianInputStream s = new LittleEndianInputStream(data, off, len);
		try {
			int lc = 0;
			Hashtable entries = new Hashtable(64);
			byte[] nameBuf = new byte[256];
			char[] nameCharBuf = new char[nameBuf.length];

			while (true) {
				if (s.available() == 0) {
					break;
				}

				int DEBUG_file_pos = s.getPosition();

				int magic = s.readUnsignedLittleShort();
				if (magic != 0x4b50) {
					throw new IOException("pk magic err");
				}

				int version = s.readUnsignedLittleShort();
				if (version == 0x0605) {
					// The end record's 16 fixed bytes are disk numbers, entry counts, directory
					// size and offset; the comment length after them gives the bytes to skip.
					s.skipBytes(16);
					int size = s.readUnsignedLittleShort();
					s.skipBytes(size);
					continue;
				}

				boolean hasMultiBlock = false;
				if (version == 0x0201) {
					hasMultiBlock = true;
				} else if (version == 0x0403) {
				} else {
					throw new IOException("uk pk ver:" + Integer.toHexString(version));
				}

				if (hasMultiBlock) {
					// Central directory records carry an extra version-made-by field before the
					// fields shared with local headers.
					s.readLittleShort();
				}
				s.readUnsignedLittleShort();
				int option = s.readUnsignedLittleShort();
				// Flag bit 3 means sizes follow the data rather than sitting in the header, which
				// this parser needs up front.
				if ((option & 0x08) != 0) {
					throw new IOException("iregal option_3");
				}

				int compressedMode = s.readUnsignedLittleShort();
				// 0 is stored and 8 is deflate, the two methods openStream can read.
				if (compressedMode != 0 && compressedMode != 8) {
					throw new IOException("inv_comp_mode:" + compressedMode);
				}
				// These two skipped ints are the modification time/date and the CRC-32. The value
				// read into crc next is the compressed size, and fileLength is the uncompressed
				// size.
				s.readLittleInt();
				s.readLittleInt();

				int crc = s.readLittleInt();
				int fileLength = s.readLittleInt();
				int filenameLength = s.readUnsignedLittleShort();
				int extra_len = s.readUnsignedLittleShort();
				int commentLen = 0;
				if (hasMultiBlock) {
					commentLen = s.readUnsignedLittleShort();

					int disk_number = s.readLittleShort();
					int file_attribute = s.readLittleShort();
					int external_file_attribute = s.readLittleInt();
					int offsetOfLocalHeader = s.readLittleInt();
				}

				if (filenameLength > nameBuf.length) {
					nameBuf = new byte[filenameLength];
					nameCharBuf = new char[filenameLength];
				}

				s.readFully(nameBuf, 0, filenameLength);

				for (int i = 0; i < filenameLength; i++) {
					// Each byte becomes one char directly, with no charset decoding.
					nameCharBuf[i] = (char) nameBuf[i];
				}

				String file = new String(nameCharBuf, 0, filenameLength);

				StreamUtils.skipExactly(s, extra_len);

				int hdrSize = s.getPosition() - DEBUG_file_pos;
				if (!hasMultiBlock) {
					if (fileLength > 0) {
						entries.put(file, createEntryInfo(file, fileLength, s.getPosition(), crc, compressedMode));
						// Skips the entry's stored data, sized by the compressed-size value, to
						// reach the next record.
						StreamUtils.skipExactly(s, crc);
					}
				}
				StreamUtils.skipExactly(s, commentLen);

				lc += hdrSize;
			}

			this.entries = entries;
			this.data = data;
			this.offset = off;
			this.length = len;
		} catch (Exception e) {
			System.out.println("file_pos = " + s.getPosition());
			e.printStackTrace();
			throw sneakyThrow(new IOException());
		}
	}

	private Object[] createEntryInfo(String file, int fileLength, int offset, int crc, int compressedMode) {
		return new Object[] { file, new Integer(fileLength), new Integer(offset), new Integer(crc), new Integer(compressedMode) };
	}

	@Override
	public InputStream openStream(String filename) throws IOException {
		InputStream is = null;

		Object[] entry = (Object[]) entries.get(filename);
		if (entry == null) {
			is = null;
		} else {
			int fileLength = ((Integer) entry[1]).intValue();
			int offset = ((Integer) entry[2]).intValue();
			int crc = ((Integer) entry[3]).intValue();
			int compressedMode = ((Integer) entry[4]).intValue();

			// The window starts at the entry's data and spans its compressed size.
			LittleEndianInputStream littleEndianInputStream = new LittleEndianInputStream(data, offset, crc);

			byte[] buf = new byte[fileLength];
			if (compressedMode == 0) {
				new DataInputStream(littleEndianInputStream).readFully(buf);
			} else {
				readAll(new InflaterStream(littleEndianInputStream, true, crc), buf);
			}
			is = new ByteArrayInputStream(buf);
		}

		return is;
	}

	@Override
	public void collectDirectories(Vector subDirs, String dir) {
		if (dir.length() > 0 && !dir.endsWith("/")) {
			dir = dir + "/";
		}

		int startIndex = dir.length();
		Enumeration files = entries.keys();
		while (files.hasMoreElements()) {
			String file = (String) files.nextElement();
			if (file.startsWith(dir)) {
				int index = file.indexOf('/', startIndex);
				if (index < 0) {
					index = file.length();
				}

				String sub = file.substring(startIndex, index);
				if (sub.length() != 0 && !subDirs.contains(sub)) {
					subDirs.addElement(sub);
				}
			}
		}
	}

	@Override
	public void collectEntries(Vector subEntries, String dir) {
		if (dir.length() > 0 && !dir.endsWith("/")) {
			dir = dir + "/";
		}

		int startIndex = dir.length();
		Enumeration files = entries.keys();
		while (files.hasMoreElements()) {
			String entry = (String) files.nextElement();
			if (entry.startsWith(dir) && !subEntries.contains(entry)) {
				subEntries.addElement(entry);
			}
		}
	}

	/**
	 * Returns size of specified entry. If entry not found or is a directory, <code>-1</code> returned.
	 *
	 * @param entryName
	 *            zip entry name
	 * @return <code>-1</code> if entry not found, otherwise file length.
	 */
	public long getEntrySize(String entryName) {
		Object[] entry = (Object[]) entries.get(entryName);
		return null == entry ? -1L : ((Integer) entry[1]).intValue();
	}

	// Throws a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
