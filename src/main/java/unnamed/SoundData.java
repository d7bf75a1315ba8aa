/*
 * Turns a sound byte stream into a playable temporary file and records loop points for it.
 * addChild reads the whole stream once into rawData. Data whose first four bytes the code marks as
 * MLD is rebuilt into a single-track MIDI byte array by convertMld, and data marked MIDI is
 * scanned by parseSequence for loop markers. Either way the result is written to a fresh file
 * under the app's files directory. Both parsers store loop positions in milliseconds in the
 * parallel arrays offsets, delays, loopFlags and repeats, which getEntryCount and copyEntries
 * expose. The Node methods serve as a lifecycle (addChild prepares, start deletes the temp file,
 * stop destroys), gated by the flags dataRead, prepared, released and destroyed.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class SoundData implements Script2 {

	/**
	 * The stream is kept until the first addChild, which drains it, closes it and drops the
	 * reference; a null stream is rejected at once.
	 */
	protected SoundData( InputStream source ) {
		if ( null == source ) {
			throw new NullPointerException( );
		}
		this.source = source;
	}

	@Override
	public String getAttribute(String key) {
		// No attributes are kept, so every key yields null.
		return null;
	}

	/**
	 * 子の追加。
	 * Nodeとしての機能はなく、再生準備済みのSoundData以外を渡すとエラーになる。
	 */
	@Override
	public void addChild( Node node, boolean start ) {

		// Locks on the static TEMPDIR01 string, so only one instance at a time reads its stream,
		// converts it and writes into the shared temp directory.
		synchronized ( TEMPDIR01 ) {
			FileOutputStream out = null;

			// 再生準備済みなら何もしない。
			if ( prepared ) {
				// Once prepared, a call returns before the node checks, so even an invalid node is
				// ignored until start releases this sound.
				return;
			}

			// 子ノード追加前のチェック。
			if ( null != node ) {
				if ( node == this ) {
					throw new IllegalArgumentException( );
				}
				if ( ! ( node instanceof SoundData ) ) {
					throw new ClassCastException( );
				}
				if ( ! ( (SoundData) node ).prepared ) {
					throw new StatusException( 1 );
				}
				// Calling start on the given prepared sound deletes its temp file and marks it
				// released, so passing a sound here releases it before this one is prepared.
				node.start( );
			}
			// Checked after the node is handled, so a destroyed receiver still releases a valid
			// node before throwing.
			ensureAlive( );
			
			// 開始指定で既に解放済みの場合はエラー。
			if ( start &&   this.released ) {
				throw new StatusException( 1 );
			}
			
			// The stream is drained only once; later calls reuse rawData, so a prepare after
			// release fails at the null check below if an earlier call passed start as true.
			if ( ! dataRead ) {
				try {
					ByteArrayOutputStream buf = new ByteArrayOutputStream( );
					do {
						// Each round allocates exactly the count available reports; the loop ends
						// when that count is zero or less, or when read reports end of stream.
						int readable = source.available( );
						if ( 0 >= readable ) {
							break;
						}
						byte[] b = new byte[readable];
						
						int read = source.read( b );
						if ( 0 > read ) {
							break;
						}
						buf.write( b );
					} while ( true );
					rawData = buf.toByteArray( );
					buf.close( );
					dataRead = true;
				} catch ( FileNotFoundException exception ) {
					exception.printStackTrace( );
				} catch ( IOException exception ) {
					System.out.println("サウンド一時ファイルの作成に失敗しました.");
					exception.printStackTrace( );
				} finally {
					// Runs on success and failure alike; after a failed read rawData keeps its
					// earlier value, null on the first attempt, and the check below throws
					// StatusException(1).
					if ( null != source ) {
						try {
							source.close( ); source = null;
						} catch ( IOException exception ) {
							exception.printStackTrace( );
						}
					}
				}
			}
			if ( null == rawData ) {
				throw new StatusException( 1 );
			}
			
			// 再生用データ作成。
			// ここでは変換するのみ。
			byte tmp[] = null;
			// Data of 19 bytes or fewer leaves tmp null and ends in StatusException(4); data with
			// an unrecognised leading word is written unchanged.
			if ( rawData.length > 19 ) {
				// データが小さすぎる場合は形式エラーとなる。
				int sign = rawData[0] << 24 | rawData[1] << 16 | rawData[2] << 8 | rawData[3];
				if ( sign == 1835363439 ) { // MLD
					// convertMld returns null when reading the MLD fails, which also ends in
					// StatusException(4).
					tmp = convertMld( rawData );
				} else if ( ( rawData[ 0 ] << 24 | rawData[ 1 ] << 16 | rawData[ 2 ] << 8 | rawData[ 3 ] ) == 1297377380 ) { // MIDI
					parseSequence( rawData ); // ループ指定結果のオフセットのみをフィールドに記録する。
					tmp = rawData;
				} else {
					tmp = rawData;
				}
			}

			if ( null == tmp ) {
				throw new StatusException( 4 );
			}
			// The result of mkdirs is ignored; a missing directory shows up as an IOException from
			// createTempFile.
			File tmpdir = new File( DojaSystem.activity.getFilesDir().getPath() + TEMPDIR01);
			if ( ! tmpdir.exists( ) ) {
				tmpdir.mkdirs( );
			}
	        // 記録
	        try {
				// Each preparation gets a new uniquely named file with prefix snd and suffix .snd.
				tempFile = File.createTempFile( "snd", ".snd", tmpdir );
			} catch (IOException e) {
				System.out.println("サウンド一時ファイルの作成に失敗しました.");
				e.printStackTrace();
			}
			try {
				out = new FileOutputStream( tempFile );
				out.write( tmp );
			} catch ( FileNotFoundException exception ) {
				exception.printStackTrace( );
			} catch ( IOException exception ) {
				System.out.println("サウンド一時ファイルの作成に失敗しました.");
				exception.printStackTrace( );
			} finally {
				if ( null != out ) {
					try {
						out.close( );
					} catch ( IOException exception ) {
						exception.printStackTrace( );
					}
				}
			}

			// With start false the raw bytes stay, so the sound can be prepared again from them
			// after start releases it.
			if ( start ) {
				// 変換済み、再生可能ファイルを保持し続ける必要はない。
				rawData = null;
			}
			
			// prepared is set even if writing the file failed; clearing released makes stop delete
			// this file.
			this.prepared = true;
			this.released = false;
		}
		
	}

	/**
	 * ループ情報の複写
	 */
	protected void copyEntries( int[] timerIds, int[] soundIndices, boolean[] loopFlags, int[] volumes ) {
		// Each target array needs at least getEntryCount elements. Fields map by position, not by
		// name: offsets to timerIds, delays to soundIndices, loopFlags to loopFlags and repeats to
		// volumes. With no loop entries the fields are null and arraycopy throws
		// NullPointerException.
		System.arraycopy( offsets, 0, timerIds, 0, offsets.length );
		System.arraycopy( delays, 0, soundIndices, 0, delays.length );
		System.arraycopy( this.loopFlags, 0, loopFlags, 0, this.loopFlags.length );
		System.arraycopy( repeats, 0, volumes, 0, repeats.length );
	}

	protected File getTempFile( ) {
		return tempFile;
	}

	protected boolean isPrepared( ) {
		return prepared;
	}

	/**
	 * ノードの状態再構築。
	 * サウンドにおいてはaddChild(null, false)と等しい。
	 */
	@Override
	public void update() {
		// Because a prepared sound returns early, this only does work on an unprepared one, and it
		// keeps rawData for later reuse.
		addChild(null, false);
	}

	/**
	 * アクティブ状態を返す。
	 * SoundDataは必ずfalse。
	 */
	@Override
	public boolean isActive() {
		return false;
	}

	/**
	 * ループ情報の数
	 */
	protected int getEntryCount( ) {
		// Zero until a parser finds loop points; MIDI input yields exactly two entries, MLD input
		// one per loop-point event.
		return null != offsets ? offsets.length : 0;
	}

	/**
	 * 再生用一時ファイルの解放。
	 */
	@Override
	public void start() {
		// Throws once destroyed; otherwise deletes any temp file and flips the flags so the next
		// addChild prepares again from rawData.
		ensureAlive( );
		if ( null != tempFile ) {
			if ( tempFile.exists( ) ) {
				tempFile.delete( );
			}
			tempFile = null;
		}
		
		this.released = true;
		this.prepared = false;
	}

	/**
	 * 破棄の処理。
	 */
	@Override
	public void stop() {
		// Only the first call releases and clears rawData; afterwards addChild and start throw
		// StatusException(1) through ensureAlive.
		if ( ! this.destroyed ) {
			// 未解放なら一時ファイルを解放する。
			if ( ! this.released ) {
				start( );
			}
			rawData = null;
			
			this.destroyed = true;
		}
	}
	
	/**
	 * ティック数をミリ秒に換算する。
	 */
	private int ticksToMillis(int i, int j, int k)
	{
		// Converts i ticks at j beats per minute and k ticks per beat, with 60000 / j truncated to
		// whole milliseconds per beat before the multiply; e.g. 96 ticks at 120 bpm and 48 per
		// beat gives 96 * 500 / 48 = 1000.
		return i * (60000 / j) / k;
	}

	/**
	 * Removes everything inside the temp directory but not the directory itself; tempFile fields
	 * of prepared sounds still point at the deleted files.
	 */
	public static void clearCache() {
		File tempRoot = new File( DojaSystem.activity.getFilesDir().getPath() + TEMPDIR01);
		if ( tempRoot.exists( ) ) {
			deleteRecursive( tempRoot.getPath() );
		}
	}

	/**
	 * 読み込み済みの先頭バイトから可変長数値を読む。
	 * result[1]には追加で読んだバイト数が入る。
	 */
	private void readVarLengthFrom(byte siva, DataInputStream in, int result[])
		throws IOException
	{
		// Each byte adds its low seven bits, most significant first, and a set top bit means
		// another byte follows; first byte 0x81 then 0x00 gives 128 with result[1] = 1, since the
		// byte passed in is not counted.
		byte current = siva;
		int value = 0;
		int count;
		for(count = 0; ; count++)
		{
			value = value << 7 | current & 0x7f;
			if((current & 0x80) == 0)
			{
				result[0] = value;
				result[1] = count;
				return;
			}
			current = in.readByte();
		}
	}

	/**
	 * 可変長数値を読む。
	 * result[1]には読んだバイト数が入る。
	 */
	private void readVarLength(DataInputStream in, int result[]) throws IOException
	{
		int value = 0;
		int count;
		// Counts from 1 because every byte is read here; a single 0x40 gives 64 with count 1.
		for(count = 1; ; count++)
		{
			byte current = in.readByte();
			value = value << 7 | current & 0x7f;
			if((current & 0x80) == 0)
			{
				result[0] = value;
				result[1] = count;
				return;
			}
		}
	}

	/**
	 * Walks the first track of a standard MIDI file, keeping elapsed milliseconds, and records the
	 * times of markers starting with L00 and L0F as a two-entry loop, the last of each winning.
	 */
	private void parseSequence(byte sequence[]) {
		int from = -1;
		int to = -1;
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(sequence));
		try {
			// Skips to the division word of the header, then past the four-byte track tag to read
			// the first track's length.
			in.skip(12L);
			int division = in.readUnsignedShort();
			in.skip(4L);
			int trackLength = in.readInt();
			int tempo = 5000000;
			int baseMillis = 0;
			int ticks = 0;
			int varLength[] = new int[2];
			byte status = 0;
			byte dataByte;
			int curr;
			int prev = 0;
			// prev counts the bytes consumed inside the track, so the walk ends at its length.
			while (prev < trackLength) {
				readVarLength(in, varLength);
				int delta = varLength[0];
				prev += varLength[1];
				ticks += delta;
				byte first = in.readByte();
				prev++;
				// ランニングステータス
				if ((first & 0xffffff80) == 0)
					dataByte = first;
				else {
					dataByte = in.readByte();
					prev++;
					status = first;
				}
				curr = 0;
				// curr is how many bytes remain to skip after dataByte; groups set to 1 carry a
				// second data byte, groups set to 0 carry none.
				switch (status & 0xfffffff0) {
					case -128:
					case -112:
					case -96:
					case -80:
					case -32:
						curr = 1;
						break;
					case -48:
					case -64:
						curr = 0;
						break;
					case -16:
						// With status -1, dataByte is the meta type, followed by a variable-length
						// count of payload bytes.
						if(status == -1)
						{
							readVarLength(in, varLength);
							int length = varLength[0];
							prev += varLength[1];
							switch(dataByte)
							{
							case 6: // マーカー
								if (length < 0 || length > in.available()) {
									throw new IOException("MIDIﾏｰｶｰ長が不正");
								}
								byte text[] = new byte[length];
								in.read(text);
								prev += length;
								String s = new String(text);
								// Elapsed time is baseMillis plus ticks since the last tempo
								// change times tempo per beat over division; 96 ticks at tempo
								// 500000 and division 48 give 96 * 500000 / 1000 / 48 = 1000 ms,
								// with longs keeping the product from overflowing.
								int millis = baseMillis + (int)((long)ticks * (long)tempo / 1000L / (long)division);
								if(s.startsWith("L00"))
									from = millis;
								else
								if(s.startsWith("L0F"))
									to = millis;
								break;

							case 81: // テンポ
								int newTempo = 0;
								for(int n = 0; n < length; n++)
								{
									newTempo = newTempo << 8 | in.readByte() & 0xff;
									prev++;
								}

								// The time so far is folded into baseMillis and ticks restarts, so
								// the new tempo applies only to ticks after this event.
								baseMillis += (int)((long)ticks * (long)tempo / 1000L / (long)division);
								tempo = newTempo;
								ticks = 0;
								break;
							default:
								// Other meta events are skipped whole by setting curr to their
								// length.
								curr = length;
								break;
							}
						} else
						if(status == -16 || status == -9)
						{
							// Here dataByte is already the first byte of the length, so the
							// variant that starts from a given byte is used.
							readVarLengthFrom(dataByte, in, varLength);
							curr = varLength[0];
							prev += varLength[1];
						}
					break;
				}
				prev += curr;
				in.skip(curr);
			}
		} catch(IOException ioexception) {

			System.out.println("MIDIﾌｧｲﾙ読込失敗");
			ioexception.printStackTrace( );
			return;
			
		} finally {
			
			try {
				in.close();
			} catch(IOException ioexception1) {
				ioexception1.printStackTrace();
			}
		}
		// Both markers are required; otherwise earlier loop fields stay as they were.
		if(from < 0 || to < 0)
			return;
		
		// Entry 0 is the loop start and entry 1 the loop end, which carries the loop flag; delays
		// and repeats are zero.
		offsets = new int[]{from, to};
		delays = new int[]{0, 0};
		loopFlags = new boolean[]{false, true};
		repeats = new int[]{0, 0};
	}

	/**
	 * Emits seven-bit groups, most significant first, with the top bit set on all but the last;
	 * zero and negative values give one byte. E.g. 200 has 8 significant bits, so j = 2 and the
	 * bytes are 0x81, 0x48.
	 */
	private byte[] encodeVarLength( int i ) {
		int j = 1;

		if ( i > 0 ) {
			// 最上位のセットビットまでの桁数からバイト数を決める。
			int bits = 0;
			for ( int k = 31; k >= 0; --k ) {
				if ( ( i >> k & 1 ) != 0 ) {
					bits = k + 1;
					break;
				}
			}
			j = bits / 7 + ( ( bits % 7 ) > 0 ? 1 : 0 );
		}

		byte result[] = new byte[j];
		for ( int k = 0; k < j; ++k ) {
			result[ k ] = (byte)( i >> ( 7 * ( j - 1 - k ) ) & 0x7f );
			if ( k < j - 1 ) {
				result[ k ] |= 0x80;
			}
		}
		
		return result;
	}
	
	/**
	 * Returns a larger copy with the new slots zero; the caller must replace its own reference.
	 */
	private int[] growArray(int source[], int extra)
	{
		int grown[] = new int[source.length + extra];
		System.arraycopy(source, 0, grown, 0, source.length);
		return grown;
	}

	/**
	 * parentPath must name an existing directory, since the loop reads the result of list
	 * directly; children are deleted before their directory.
	 */
	private static void deleteRecursive( String parentPath ) {
		String f[] = new File( parentPath ).list( );
		
		for ( int i = 0;  i < f.length;  ++i ) {
			File child = new File( parentPath + "/" + f[ i ] );
			if ( child.isDirectory( ) ) {
				deleteRecursive( child.getPath( ) );
			}
			child.delete( );
		}
	}

	/**
	 * Rebuilds MLD data as a one-track MIDI file with division 48. Each event becomes a byte array
	 * stored with its absolute tick in mid and eventTimes; these are sorted by time, turned into
	 * delta times, closed with a final event and written out. Loop-point events become the loop
	 * fields, converted to milliseconds through the collected tempo changes. Returns null when
	 * reading fails.
	 */
	private byte[] convertMld( byte mld[] )
	{
		int entryOffsets[] = new int[8];
		int entryDelays[] = new int[8];
		boolean entryLoops[] = new boolean[8];
		int entryRepeats[] = new int[8];
		int entryCount = 0;
		int tempoCapacity = 10;
		int tempoResolutions[] = new int[10];
		int tempoBpms[] = new int[10];
		int tempoTimes[] = new int[10];
		int tempoCount = 0;
		int noteFormat = 0;
		int infoCount = 0;
		// When fewer than 3 free slots remain, the track loop grows both arrays by 1000, since one
		// MLD event can add up to three output events.
		int eventCapacity = 4000;
		byte mid[][] = new byte[4000][];
		int eventTimes[] = new int[4000];
		int eventCount = 0;
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(mld));
		try {
			// Skips 8 bytes, reads the header length, and skips 2 more bytes before the track
			// count.
			in.skip(8L);
			int headerLength = in.readUnsignedShort();
			in.skip(2L);
			byte trackCount = in.readByte();
			int headerRemain = headerLength - 3; // トラック数までの3バイト分を差し引き。
			int chunkLength;
			int j;
			// Each header chunk is a four-byte id and a two-byte length; j counts the header bytes
			// consumed, adding 6 plus chunkLength per chunk.
			for(j = 0; j < headerRemain; j += chunkLength)
			{
				int chunkId = in.readInt();
				chunkLength = in.readUnsignedShort();
				j += 6;
				switch(chunkId)
				{
				case 1634299494: // 'ainf'
					infoCount = in.readUnsignedByte();
					j++;
					chunkLength--;
					in.skip(chunkLength);
					break;

				case 1702392692: // 'exst'
					in.readUnsignedShort();
					break;

				case 1852798053: // 'note'
					noteFormat = in.readUnsignedShort();
					break;

				case 1936683619: // 'sorc'
					in.readByte();
					break;

				default:
					in.skip(chunkLength);
					break;
				}
			}

			// Skips the info records counted by the ainf chunk, each a four-byte id and a
			// four-byte length.
			if(infoCount > 0)
			{
				for(int n = 0; n < infoCount; n++)
				{
					byte id[] = new byte[4];
					in.read(id);
					int length = in.readInt();
					in.skip(length);
				}

			}
			// Every output starts with this fixed seven-byte event at time 0, so eventCount begins
			// at 1.
			mid[0] = (new byte[] {
				-16, 5, 126, 127, 9, 1, -9
			});
			eventTimes[ 0 ] = 0;
			eventCount = 1;
			// チャンネルごとの未処理ノートオフの先頭位置
			int pendingOff[] = new int[16];
			// -1 marks a channel with no pending note-off to search from.
			for(int n = 0; n < pendingOff.length; n++)
				pendingOff[ n ] = -1;
			// Each track owns four channels, so MLD channel c in track t maps to MIDI channel c +
			// 4t.
			for ( int track = 0; track < trackCount; ++track ) {
				byte trackId[] = new byte[ 4 ];
				in.read( trackId );
				int trackLength = in.readInt( );
				int time = 0;
				j = 0;
				// Every event starts with a one-byte delta and a command byte, counted by the two
				// increments of j; time is the running tick count within this track.
				while ( j < trackLength ) {
					byte events[][];
					// events is the array written this round; after growth it replaces mid at the
					// end of the iteration.
					if ( eventCount >= eventCapacity - 3 ) {
						events = new byte[ mid.length + 1000 ][ ];
						for ( int n = 0; n < mid.length; ++n ) {
							events[ n ] = mid[ n ];
						}
						eventTimes = growArray( eventTimes, 1000 );
						eventCapacity += 1000;
					} else {
						events = mid;
					}
					int delta = in.readUnsignedByte( );
					time += delta;
					byte command = in.readByte( );
					j++;
					j++;
					// A command of -1 starts a control event whose next byte selects its kind; any
					// other command is a note.
					if ( command == -1 ) {
						byte type = in.readByte( );
						j++;
						// The low four bits of type give the resolution as 6 or 15 (chosen by bit
						// 3) times 2 to the low three bits, e.g. 0xC3 gives 6 * 8 = 48. The next
						// byte is the bpm, stored as microseconds per beat, e.g. 120 gives 500000.
						if ( (byte)( type & 0xfffffff0 ) == -64 ) { /* Tempo */
							if ( tempoCount >= tempoCapacity ) {
								tempoResolutions = growArray( tempoResolutions, 10 );
								tempoBpms = growArray( tempoBpms, 10 );
								tempoTimes = growArray( tempoTimes, 10 );
								tempoCapacity += 10;
							}
							int timebase = type & 0xf;
							int base = ( timebase >> 3 & 1 ) == 0 ? 6 : 15;
							int resolution = base * (int)Math.pow( 2D, timebase & 7 );
							int bpm = in.readUnsignedByte( );
							j++;
							int usec = 60000000 / bpm;
							events[eventCount] = (new byte[] {
								-1, 81, 3, (byte)(usec >> 16 & 0xff), (byte)(usec >> 8 & 0xff), (byte)(usec & 0xff)
							});
							eventTimes[ eventCount ] = time;
							eventCount++;
							tempoTimes[tempoCount] = time;
							tempoResolutions[tempoCount] = resolution;
							tempoBpms[tempoCount] = bpm;
							tempoCount++;
						} 
						else if ( type == -80 ) { /* Master volume */
							int data = in.readByte( );
							j++;
							events[eventCount] = (new byte[] {
								-16, 7, 127, 127, 4, 1, 0, (byte)data, -9
							});
							eventTimes[ eventCount ] = time;
							eventCount++;
						} else if ( type == -48 ) {
							in.readByte( );
							j++;
						} else if ( type == -36 || type == -34 ) { /* Extend the last note off */
							in.skip( 1L );
							j++;
							if ( eventCount > 0 && ( events[eventCount - 1][0] & 0xf0 ) == 128 && eventTimes[ eventCount - 1 ] > time ) {
								eventTimes[ eventCount - 1 ] = delta + eventTimes[ eventCount - 1 ];
							}
						} else if ( type == -35 ) { /* Loop point */
							int data = in.readByte( );
							j++;
							if ( entryCount >= entryOffsets.length ) {
								entryOffsets = growArray( entryOffsets, 8 );
								entryDelays = growArray( entryDelays, 8 );
								entryRepeats = growArray( entryRepeats, 8 );
								entryLoops = Arrays.copyOf( entryLoops, entryLoops.length + 8 );
							}
							// The data byte packs the delay in bits 6-7 and the repeat count in
							// bits 2-5, and sets the loop flag when its low two bits equal 1; the
							// position stays in ticks until the end.
							entryDelays[entryCount] = data >> 6 & 3;
							entryRepeats[entryCount] = data >> 2 & 0xf;
							entryLoops[entryCount] = ( data & 3 ) == 1;
							entryOffsets[entryCount] = time;
							entryCount++;
						} else if ( type == -33 ) {
							in.skip( 1L );
							j++;
						} else if ( type == -31 ) { /* Program change */
							int data = in.readByte( );
							// Bits 6-7 give the channel and bit 0 the top bit of the program,
							// whose low six bits come from the byte after a skipped byte and a
							// two-byte field that must read as -32.
							int channel = ( data >> 6 & 3 ) + track * 4;
							int program = ( data & 1 ) << 6;
							in.skip( 1L );
							int control = in.readShort( );
							j += 4;
							if ( control != -32 ) {
								/* 0xE1 => 0xE0が続くのが正しい */
								throw new MldFormatException( "E1->E0になっていない" );
							}
							program = in.readByte( ) & 0x3f | program;
							j++;
							events[eventCount] = (new byte[] {
								(byte)( channel | 0xc0 ), (byte)program
							});
							eventTimes[ eventCount ] = time;
							eventCount++;
						} else if ( type == -30 ) { /* Volume */
							int data2 = in.readByte( );
							j++;
							int channel = ( data2 >> 6 & 3 ) + track * 4;
							// val is the six-bit value doubled, at most 126, so the second
							// controller event always carries 0.
							int val = ( data2 & 0x3f ) << 1;
							events[eventCount] = (new byte[] {
								(byte)( channel | 0xb0 ), 7, (byte)( val & 0x7f )
							});
							eventTimes[ eventCount ] = time;
							eventCount++;
							events[eventCount] = (new byte[] {
								(byte)( channel | 0xb0 ), 39, (byte)( val >> 7 & 0x7f )
							});
							eventTimes[ eventCount ] = time;
							eventCount++;
						} else if ( type == -29 ) { /* Pan */
							int data2 = in.readByte( );
							j++;
							int channel = ( data2 >> 6 & 3 ) + track * 4;
							int val = ( data2 & 0x3f ) << 1;
							events[eventCount] = (new byte[] {
								(byte)( channel | 0xb0 ), 10, (byte)( val & 0x7f )
							});
							eventTimes[ eventCount ] = time;
							eventCount++;
							events[eventCount] = (new byte[] {
								(byte)( channel | 0xb0 ), 42, (byte)( val >> 7 & 0x7f )
							});
							eventTimes[ eventCount ] = time;
							eventCount++;
						} else if ( type == -28 ) { /* Pitch bend */
							int data2 = in.readByte( );
							j++;
							// The first data byte is val >> 7, always 0 because val is at most
							// 126.
							int val = ( data2 & 0x3f ) << 1;
							events[eventCount] = (new byte[] {
								(byte)( ( data2 >> 6 & 3 ) + track * 4 | 0xe0 ), (byte)( val >> 7 & 0x7f ), (byte)( val & 0x7f )
							});
							eventTimes[ eventCount ] = time;
							eventCount++;
						} else if ( type == -25 ) { /* Pitch bend sensitivity (RPN 0) */
							int data2 = in.readByte( );
							j++;
							// Three controller events share one time: two select parameter zero
							// and the third carries the six-bit value.
							int channel = ( data2 >> 6 & 3 ) + track * 4;
							events[eventCount] = (new byte[] {
								(byte)( channel | 0xb0 ), 100, 0
							});
							eventTimes[ eventCount ] = time;
							eventCount++;
							events[eventCount] = (new byte[] {
								(byte)( channel | 0xb0 ), 101, 0
							});
							eventTimes[ eventCount ] = time;
							eventCount++;
							events[eventCount] = (new byte[] {
								(byte)( channel | 0xb0 ), 6, (byte)( data2 & 0x3f & 0x7f )
							});
							eventTimes[ eventCount ] = time;
							eventCount++;
						} else if ( type == -22 ) { /* Modulation */
							int data2 = in.readByte( );
							j++;
							events[eventCount] = (new byte[] {
								(byte)( ( data2 >> 6 & 3 ) + track * 4 | 0xb0 ), 1, (byte)( ( data2 & 0x3f ) << 1 & 0x7f )
							});
							eventTimes[ eventCount ] = time;
							eventCount++;
						} else if ( type == -15 ) {
							in.skip( 5L );
							j += 5;
						} else if ( type == -16 ) {
							int length = in.readUnsignedShort( );
							in.skip( length );
							j += 2 + length;
						} else if ( type == -1 ) {
							int length = in.readUnsignedShort( );
							in.skip( length );
							j += 2 + length;
						} else {
							in.readByte( );
							j++;
						}
					} else {
						int channel = ( command >> 6 & 3 ) + track * 4;
						int note = command & 0x3f;
						// Note 63 is treated as an extended note; one or two payload bytes are
						// skipped, chosen by the top bit of the next byte.
						if ( note == 63 ) {
							String s = "(拡張ﾉｰﾄ):Δ=" + time + ",off=" + ( j - 1 - 1 );
							byte ext = in.readByte( );
							j++;
							if ( ( ext >> 7 & 1 ) != 0 ) {
								in.skip( 1L );
								j++;
							} else {
								in.skip( 2L );
								j += 2;
							}
						} else {
							// Note numbers shift by 45, or by 35 on channel 9; MLD note 15 becomes
							// 60.
							note += 33;
							note += 12;
							if ( channel == 9 ) {
								note -= 10;
							}
							// gate is the note length in ticks. With note format 1 an extra byte
							// gives the velocity (bits 2-7 doubled) and a signed octave shift
							// (bits 0-1, where 2 and 3 mean -2 and -1).
							int gate = in.readUnsignedByte( );
							int velocity = 0x7f;
							j++;
							if ( noteFormat == 1 ) {
								int extra = in.readByte( );
								velocity = ( ( extra >> 2 ) & 0x3f ) << 1;
								int octave = extra & 3;
								if ( octave >= 2 ) {
									octave -= 4;
								}
								note += octave * 12;
								j++;
							}
							// 鳴っている同じ音があればノートオフを延ばす。
							boolean merged = false;
							// Searches backwards from the newest event to pendingOff; on a match
							// the off time becomes time + gate, and pendingOff moves to the first
							// later note-off of the channel still in the future.
							if ( pendingOff[channel] >= 0 ) {
								for ( int n = eventCount - 1; n >= pendingOff[channel]; n-- ) {
									if ( events[n][0] == (byte)( channel | 0x80 ) && events[n][1] == (byte)note && eventTimes[ n ] > time ) {
										eventTimes[ n ] = time + gate;
										merged = true;
										for ( int m = pendingOff[channel]; m < eventCount - 1; m++ ) {
											if ( events[m][0] != (byte)( channel | 0x80 ) || eventTimes[ m ] <= time ) {
												continue;
											}
											pendingOff[channel] = m;
											break;
										}

										break;
									}
								}

							}
							// Otherwise adds a note-on at time and a note-off at time + gate; the
							// first note-off on a channel becomes its search start.
							if ( !merged ) {
								events[eventCount] = (new byte[] {
									(byte)( channel | 0x90 ), (byte)note, (byte)velocity
								});
								eventTimes[ eventCount ] = time;
								eventCount++;
								events[eventCount] = (new byte[] {
									(byte)( channel | 0x80 ), (byte)note, 0
								});
								eventTimes[ eventCount ] = time + gate;
								eventCount++;
								if ( pendingOff[channel] < 0 ) {
									pendingOff[channel] = eventCount - 1;
								}
							}
						}
					}
					mid = events;
				}
			}
			
		} catch(IOException ioexception) {
			
			System.out.println("MLDﾌｧｲﾙ読込失敗");
			ioexception.printStackTrace( );
			return null;
			
		} finally {
			try {
				in.close();
			} catch(IOException ioexception1) {
				ioexception1.printStackTrace();
			}
		}
		
		// Each row pairs an absolute time with its event so the sort moves them together;
		// ArrayRowComparator decides the order.
		Object rows[] = new Object[eventCount];
		for(int n = 0; n < eventCount; n++)
			rows[ n ] = (new Object[] {
				new Integer(eventTimes[ n ]), mid[ n ]
			});

		// 時刻順に並べ替え。
		Arrays.sort( rows, new ArrayRowComparator( this) );
		for(int n = 0; n < eventCount; n++)
		{
			eventTimes[ n ] = ((Integer)((Object[])rows[ n ])[0]).intValue();
			mid[ n ] = (byte[])((Object[])rows[ n ])[1];
		}

		// 絶対時刻をデルタタイムに変換。
		for(int n = eventCount - 1; n > 0; n--)
			eventTimes[ n ] -= eventTimes[ n - 1 ];

		byte trackEvents[][] = mid;
		if(eventCount > eventCapacity) {
			trackEvents = new byte[ mid.length + 1 ][];
			for(int n = 0; n < mid.length; n++) {
				trackEvents[n] = mid[n];
			}
			eventTimes = growArray(eventTimes, 1);
			eventCapacity++;
		}
		trackEvents[eventCount] = (new byte[] {
			-1, 47, 0
		});
		eventTimes[ eventCount ] = 0;
		eventCount++;

		// Writes the header with format 0, one track and division 48, then the track with a
		// placeholder length of 0.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(0x4e20);
		DataOutputStream out = new DataOutputStream(bytes);
		byte result[] = null;
		try {
			out.writeInt(1297377380); // MThd
			out.writeInt(6);
			out.writeShort(0);
			out.writeShort(1);
			out.writeShort(48);

			out.writeInt(1297379947); // MTrk
			out.writeInt(0);

			for(int n = 0; n < eventCount; n++)
			{
				out.write(encodeVarLength(eventTimes[n]));
				out.write(trackEvents[ n ]);
			}

			// トラック長を書き戻す。
			result = bytes.toByteArray();
			// The track length leaves out the 14-byte header and the 8-byte track tag and length,
			// 22 bytes in all, and is patched big-endian into bytes 18 to 21.
			int length = result.length - 22;
			result[ 18 ] = (byte)(length >> 24 & 0xff);
			result[ 19 ] = (byte)(length >> 16 & 0xff);
			result[ 20 ] = (byte)(length >> 8 & 0xff);
			result[ 21 ] = (byte)(length & 0xff);
		} catch ( IOException exception ) {
			exception.printStackTrace( );
		} finally {
			try {
				if(bytes != null) {
					bytes.close();
				}
				if(out != null) {
					out.close();
				}
			} catch(IOException ioexception2) {
				ioexception2.printStackTrace();
			}
		}

		// Bubble sort of the tempo changes by tick, swapping the three parallel arrays together so
		// each time keeps its bpm and resolution.
		for(int n = 0; n < tempoCount - 1; n++)
		{
			for(int m = tempoCount - 1; m > n; m--)
			{
				if(tempoTimes[m] >= tempoTimes[m - 1])
					continue;
				int swap = tempoTimes[m];
				tempoTimes[m] = tempoTimes[m - 1];
				tempoTimes[m - 1] = swap;
				swap = tempoResolutions[m];
				tempoResolutions[m] = tempoResolutions[m - 1];
				tempoResolutions[m - 1] = swap;
				swap = tempoBpms[m];
				tempoBpms[m] = tempoBpms[m - 1];
				tempoBpms[m - 1] = swap;
			}

		}

		// With no loop points, the loop fields keep any earlier values.
		if ( 0 < entryCount ) {
			offsets = new int[entryCount];
			delays = new int[entryCount];
			loopFlags = new boolean[entryCount];
			repeats = new int[entryCount];
			System.arraycopy(entryOffsets, 0, offsets, 0, entryCount);
			System.arraycopy(entryDelays, 0, delays, 0, entryCount);
			System.arraycopy(entryLoops, 0, loopFlags, 0, entryCount);
			System.arraycopy(entryRepeats, 0, repeats, 0, entryCount);
			// ティック位置をテンポを考慮してミリ秒に換算。
			for(int n = 0; n < offsets.length; n++)
			{
				if(tempoCount == 0)
				{
					// With no tempo event, ticks are converted at a fixed 125 bpm and resolution
					// 48.
					offsets[ n ] = ticksToMillis(offsets[ n ], 125, 48);
				} else {
					int passed = 0;
					int t;
					// Adds every whole tempo segment that starts before the offset, then the
					// remainder. Tempos at tick 0 (120 bpm, 48) and tick 96 (60 bpm, 48) put
					// offset 144 at 1000 + 48 * 1000 / 48 = 2000 ms.
					for(t = 0; t < tempoCount - 1 && tempoTimes[t] < offsets[ n ]; t++)
						passed += ticksToMillis(tempoTimes[t + 1] - tempoTimes[t], tempoBpms[t], tempoResolutions[t]);

					offsets[ n ] = passed + ticksToMillis(offsets[ n ] - tempoTimes[t], tempoBpms[t], tempoResolutions[t]);
				}
			}
			
		}
		return result;
	}

	/**
	 * 破棄済みの場合はエラーとする。（共通処理）
	 */
	private void ensureAlive( ) {
		if ( this.destroyed ) {
			throw new StatusException( 1 );
		}
	}
	
	/**
	 * Set by addChild, deleted and cleared by start.
	 */
	private File	tempFile		= null;
	private InputStream source		= null;
	/**
	 * Whole stream contents, kept for re-preparation unless addChild ran with start true or stop
	 * ran.
	 */
	private byte rawData[]	= null;
	private boolean
						dataRead		= false, // addChild()でファイルが取り込み済みか否か。
						prepared		= false, // addChild()で再生準備済みか否か。
						released		= false, // start()で再生リソースを解放済みか否か。
						destroyed		= false; // stop()で破棄済みか否か。
	
	/**
	 * MIDI/MLDにおけるループ位置（ミリ秒）とその設定。
	 */
	private int			offsets[]		= null;
	/**
	 * Same length as offsets; for MLD, delays and repeats come from the loop-point data byte.
	 */
	private int			delays[]		= null;
	private boolean		loopFlags[]		= null;
	private int			repeats[]		= null;

	/**
	 * Relative to the activity's files directory; also serves as the lock that serializes
	 * addChild.
	 */
	private static final String	TEMPDIR01	= "/sndtmp";
	
}
