/*
 * Gathers byte-level helpers for the resource layer: little-endian integer codecs,
 * short-length-prefixed strings, stream copying, line and text loading via
 * FileSystem.openRequired, 24-bit palettes and a 4-bit to 8-bit BMP converter. writeWithComment
 * and extractSegment form a pair: one stores a payload in JPEG comment segments tagged with MAGIC,
 * and the other reads it back, matching on a stored comment string. The static charset is shared
 * by every string encode and decode here, so setCharset changes all later calls.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

public class StreamUtils
{
  /**
   * Subtracts the overhead writeWithComment adds: the copy marker segment (its bytes plus 4), the
   * longest array in b, the comment bytes plus a 2-byte prefix, and MAGIC plus 4 per chunk counted
   * by extra. With a 3-byte comment, one chunk and a longest array of 100, that is 13+100+5+12, so
   * 130 is taken off. Every element of b must be non-null.
   */
  public static int spaceLeft(String s, byte[][] b, int totalLen) throws UnsupportedEncodingException{
    int extra = GeneralUtil.ceilDiv(totalLen, 64000);
    int maxlen = 0;
    for(int i=0;i<b.length;i++)
      maxlen = Math.max(maxlen,b[i].length);

    return totalLen - (copy_no_marker.length + 4 + 0 + maxlen + (s.getBytes(charset).length + 2) + (MAGIC.length + 4) * extra);
  }

  public static int readIntLE(byte data[], int i)
  {
    // Little-endian: bytes 01 02 00 00 at i give 0x0201, or 513. i+3 must lie inside data.
    return (0 | data[i + 0] & 0xff) << 0 | (data[i + 1] & 0xff) << 8 | (data[i + 2] & 0xff) << 16 | (data[i + 3] & 0xff) << 24;
  }

  public static int align4(int i)
  {
    // Rounds up to a multiple of 4, because + binds tighter than >>: 5 gives 8, 8 stays 8, and 0
    // stays 0.
    return (i + 3 >> 2) << 2;
  }

  public static final int readExactly(byte[] data, int off, InputStream in) throws IOException
  {
    // This is a single read call, so its count may be below the space left. Any byte still
    // readable afterwards throws EOFException.
    int r = in.read(data, off, data.length - off);
    if(in.read() >= 0)
      throw new EOFException();
    else
      return r;
  }

  public static final FileSystem openArchive(FileSystem fs, String id) throws IOException{
    InputStream in = fs.openRequired(id);
    // The stream is closed right after the ZipArchive constructor returns or throws, so the
    // archive has no later use of it.
    try{
      return new ZipArchive(in, id);
    }finally{
      in.close();
    }
  }

  public static String readShortString(DataInput s) throws IOException{
    // The prefix is a signed 16-bit count, so strings from writeShortString read back only up to
    // 32767 encoded bytes.
    byte[] b = new byte[s.readShort()];
    s.readFully(b);
    return new String(b,charset);
  }

  static public String resolveClassName(String baseClass, String className){
    // Keeps everything before the last dot. Base "a.b.C" with "D" or ".D" gives "a.b.D", and an
    // empty className gives "a.b"; a baseClass with no dot throws StringIndexOutOfBoundsException.
    String base = baseClass.substring(0,baseClass.lastIndexOf('.'));
    if(className.length() > 0){
      if(!className.startsWith("."))
        base = base + ".";
      base = base + className;
    }
    return base;
  }

  public static void writeShortString(DataOutput s, String w) throws IOException{
    byte[] b = w.getBytes(charset);
    s.writeShort(b.length);
    s.write(b);
  }

  public static void writePadding(DataOutputStream dout, int l) throws IOException{
    writeZeros(dout,l);
  }


  public static void skipExactly(InputStream in, int size) {
    try
    {
    // A short skip counts as failure. That IOException, and anything else thrown, leaves as an
    // unchecked throw through uncaughtException.
    if(in.skip(size) != size)
      throw new IOException();
    }
    catch (Throwable t)
    {
    throw uncaughtException(t);
    }
  }

  public static void writeZeros(OutputStream out, int size) throws IOException{
    for(int i=0;i<size;i++)
      out.write(0);
  }

  public static void copyStream(OutputStream out, InputStream in) throws IOException{
    byte[] b = new byte[4096];
    for(;;){
      int a = in.read(b);
      if(a < 0) break;
      out.write(b, 0, a);
    }
  }

  public static void copyBytes(OutputStream out, InputStream in, int size) throws IOException{
    for(int i=0;i<size;i++){
      out.write(in.read());
    }
  }

  static void copyBuffered(OutputStream out, InputStream in, int size, byte[] buf) throws IOException{
    for(;;){
      // Each pass reads at most buf.length bytes and writes only what arrived. With a 65536-byte
      // buffer, size 70000 and full reads, this copies 65536 and then 4464; the body runs at least
      // once even for size 0.
      int chunk = Math.min(size,buf.length);
      int actual = in.read(buf, 0, chunk);
      out.write(buf, 0, actual);
      size -= actual;
      if(size <= 0) break;
    }
  }

  public static void closeQuietly(Reader r){
    try{
      r.close();
    }catch(Exception e){
      e.printStackTrace();
    }
  }

  public static String charset = "UTF8";
  public static String fallbackCharset = "UTF8";

  /**
   * Sets both the primary and the fallback charset, and logs the new name to standard output.
   */
  public static void setCharset(String charset){
    StreamUtils.charset = charset;
    StreamUtils.fallbackCharset = charset;
    System.out.println("SET_CHARSET:" + charset);
  }

  // Writes the data from in as a run of JPEG comment segments tagged with MAGIC, then the rest of the file.
  public static void writeWithComment(boolean fixMarker, String comment, OutputStream out, byte[] restOfFile, InputStream in, int totalSize) throws IOException{
    DataOutputStream s = new DataOutputStream(out);

    byte[] rawData = new byte[65536];
    // The output opens with its own start-of-image marker; the one in restOfFile is skipped at the
    // end.
    int startMarker = 0xFFD8;
    s.writeShort(startMarker);
    if(fixMarker){
      byte[] b = copy_no_marker;
      int marker = 0xFFFE;
      s.writeShort(marker);
      // The length field counts its own two bytes, hence the +2.
      s.writeShort(b.length + 2);
      s.write(b);
    }

    for(int remaining = totalSize;;){
      byte[] text = null;

      int needed = 0;
      // Only the first segment carries the comment, prefixed with its 2-byte length exactly as
      // writeShortString writes it.
      if(remaining == totalSize){
        text = comment.getBytes(charset);
        needed = text.length + 2;
      }
      // The 16-bit length field counts itself, MAGIC and any comment, so the rest of 65535 is left
      // for data. With a 2-byte comment, the first segment holds 65535-(8+2+4)=65521 bytes and
      // later ones 65525, so 100000 bytes go out as 65521 then 34479.
      int segmentCapacity = 65535 - (MAGIC.length + 2 + needed);
      int chunkSize = Math.min(segmentCapacity,remaining);

      int marker = 0xFFFE;
      s.writeShort(marker);
      s.writeShort(MAGIC.length + 2 + needed + chunkSize);
      s.write(MAGIC);
      if(text != null)
        writeShortString(s, comment);
      copyBuffered(s, in, chunkSize, rawData);

      remaining -= chunkSize;
      if(remaining <= 0)
        break;
    }
    // Skips the first two bytes of restOfFile, its own start-of-image marker, and appends
    // everything after them.
    s.write(restOfFile, 2, restOfFile.length - 2);
    s.close();
  }

  public static void writeIntLE(byte data[], int i, int j)
  {
    data[i + 0] = (byte)(j >>> 0);
    data[i + 1] = (byte)(j >>> 8);
    data[i + 2] = (byte)(j >>> 16);
    data[i + 3] = (byte)(j >>> 24);
  }

  public static boolean checkMagic(InputStream in, byte[] hdr) throws IOException{
    int matches = 0;
    // Always reads hdr.length bytes even after a mismatch, so the stream advances by exactly that
    // much either way.
    for(int i=0;i<hdr.length;i++){
      if(hdr[i] != in.read()) continue;
      matches++;
    }
    return hdr.length == matches;
  }

  public static boolean extractSegment(String comment, OutputStream out, DataInputStream in) throws IOException
  {
    boolean valid = false;
    byte[] data;
    in.readShort(); //marker = SOI
    data = new byte[65536];
    int written = 0;
    for(;;){
      int marker = in.readUnsignedShort();
      // Stops at end-of-image or start-of-scan, because the coded data after start-of-scan has no
      // segment headers to walk.
      if(marker == 0xFFD9 || marker == 0xFFDA) break;
      int segsize = 0;
      if(marker == 0xFFFE){
        segsize = in.readUnsignedShort() - 2;
        if(segsize >= MAGIC.length){
          // MAGIC's bytes are consumed whether or not they match, so they are subtracted in both
          // cases.
          boolean hit = checkMagic(in,MAGIC);
          segsize -= MAGIC.length;
          if(hit){
            // hit
            if(written == 0){
              // Only the first tagged segment carries the comment. A mismatch ends the scan with
              // false before anything is written.
              String storedComment = readShortString(in);
              segsize -= storedComment.getBytes(StreamUtils.charset).length + 2;
              if(!storedComment.equals(comment))
                return false;
            }
            copyBuffered(out, in, segsize, data);
            written += segsize;
            continue;
          }
          //bad hit.
        }
      }else{
        segsize = in.readUnsignedShort() - 2;
      }

      // Non-comment and short segments are skipped whole. A comment segment without MAGIC skips
      // what remains after the 8 bytes already read.
      in.skip(segsize); //miss
    }
    // True only if at least one payload byte was copied.
    if(written > 0)
      valid = true;
    return valid;
  }

  public static byte[] readAllBytes(InputStream in, String id) throws IOException{
    byte[] data;
    try{
      // A SizedInputStream declares its full length, so the buffer is sized from it. Otherwise
      // available() is taken as the whole length and checked by one read plus an end-of-stream
      // probe.
      if(in instanceof SizedInputStream){
        SizedInputStream ss = (SizedInputStream)in;
        data = new byte[ss.size];
        ZipArchive.readAll(ss, data);
        return data;
      }else{
        data = new byte[in.available()];

        boolean success = in.read(data) == data.length;
        if(!success)
        {
          throw new RuntimeException(id + ":read failer");
        }else if(in.read() >= 0)
        {
          throw new RuntimeException(id + ":avilable is not length");
        }
        return data;
      }
    }
    finally{
      in.close();
    }
  }

  static int readUInt24(InputStream in) throws IOException{
    // Big-endian 3 bytes: 12 34 56 gives 0x123456.
    return ((in.read() & 255) << 16) + ((in.read() & 255) << 8) + (in.read() & 255);
  }


  static public int[] readPalette(FileSystem fs, String id, int size) throws IOException{
    // A negative size means a full 256-entry palette, read at 3 bytes per entry.
    if(size < 0)
      size = 256;
    int[] palette = new int[size];
    InputStream in = fs.openRequired(id);
    try{
      for(int i=0;i<palette.length;i++)
        palette[i] = StreamUtils.readUInt24(in);
    }finally{
      in.close();
    }
    return palette;
  }

  /**
   * Same layout as readPalette, read from a byte array; id is not used.
   */
  static public int[] parsePalette(byte[] data, String id, int size) throws IOException{
    if(size < 0)
      size = 256;
    int[] palette = new int[size];
    ByteArrayInputStream in = new ByteArrayInputStream(data);
    for(int i=0;i<palette.length;i++)
      palette[i] = StreamUtils.readUInt24(in);
    return palette;
  }

  public static InputStreamReader createCharReader(InputStream in)
  {
    // Returns null when the shared charset is unsupported, after printing the stack trace;
    // createReader behaves the same way.
    Object reader = null;
    try
    {
    reader = new InputStreamReader(in, charset);
    }
    catch (UnsupportedEncodingException e)
    {
    e.printStackTrace();
    }
    return ((InputStreamReader) (reader));
  }

  public static LineReader createReader(InputStream ins){
    LineReader r = null;
    try
    {
    r = new LineReader(new InputStreamReader(ins, charset));
    }
    catch (UnsupportedEncodingException e)
    {
    e.printStackTrace();
    }
    return r;
  }

  static public String parentPath(String s){
    // Drops the last path element and keeps the trailing slash: "a/b/c" gives "a/b/", "a/b/" gives
    // "a/", and "c" gives "".
    return s.endsWith("/") ? s.substring(0,s.lastIndexOf('/',s.length() - 2) + 1) : s.substring(0,s.lastIndexOf('/') + 1);
  }
  public static byte[] readBytes(FileSystem fs, String id) throws IOException{
    return StreamUtils.readAllBytes(fs.openRequired(id), id);
  }

  public static final String[] readLines(FileSystem fs, String id) throws IOException
  {
    InputStream stream = fs.openRequired(id);
    try{
      return parseLines(stream, id);
    }
    finally{
      stream.close();
    }
  }

  /**
   * Splits on LF and drops every CR, so CRLF and LF files read alike. A final line without LF is
   * kept, but no empty line follows a trailing LF: "a\r\nb\n" gives "a","b" and "a\n\nb" gives
   * "a","","b".
   */
  public static final String[] parseLines(InputStream stream, String id)
  {
    try
    {
    Vector<Object> vector = new Vector<Object>();
    InputStreamReader reader = createCharReader(stream);
    StringBuffer buffer = new StringBuffer(100);
    do
    {
      int i = reader.read();
      if(i != 13){
        if(i < 0 || i == 10){
          if(i >= 0 || buffer.length() > 0)
          vector.addElement(buffer.toString());

          if(i >= 0){
          buffer.setLength(0);
          }else{
          break;
          }
        }else{
          buffer.append((char)i);
        }
      }
    } while(true);
    String result[] = new String[vector.size()];
    vector.copyInto(result);
    return result;
    }
    catch (Throwable t)
    {
    // Checked exceptions from reading leave unchecked through uncaughtException.
    throw uncaughtException(t);
    }
  }


  public static final String readText(FileSystem fs, String s) throws IOException{
    InputStreamReader cr = createCharReader(fs.openRequired(s));
    try{
      char buf[] = new char[10240];
      // The whole text must fit one 10240-char read; if another char follows, it throws
      // RuntimeException.
      int len = cr.read(buf);
      if(cr.read() >= 0)
        throw new RuntimeException(s + ":大きすぎるテキストファイルは読めません");
      else
        return new String(buf, 0, len);
    }
    finally{
      closeQuietly(cr);
    }
  }

  public static String baseName(String path){
    // The extension is cut only if the last dot lies after the last slash: "d/f.txt" gives "f",
    // and "d.x/f" gives "f".
    int start = 1 + path.lastIndexOf('/');
    int end = path.lastIndexOf('.');
    if(end < start)
      end = path.length();
    return path.substring(start, end);
  }

  public static void expectEof(InputStream stream) throws IOException {
    if(stream.read() >= 0)
      throw new EOFException("NotEof");
  }
  public static void expectMagic(InputStream stream, String magic) throws IOException {
    // Encodes magic with the shared charset, then compares it byte by byte.
    if(!checkMagic(stream,magic.getBytes(charset)))throw new IOException("NoMagic");
  }

  public static void closeStreamQuietly(InputStream s){
    if(s != null)
      try{
        s.close();
      } catch(Exception e){
        e.printStackTrace();
      }
  }


  // Converts a 4-bit BMP into an 8-bit BMP.
  final static public byte[] decodeBmp4(InputStream in) throws IOException{
    ByteArrayOutputStream buf = new ByteArrayOutputStream(in.available() * 2);
    DataOutput2 out = new DataOutput2(buf);

    CountingInputStream cin = new CountingInputStream(in);

    if(cin.readUnsignedShort() != 0x4d42)
      throw new RuntimeException("inv_magic");
    // 19778 is the same 0x4D42 value just checked, written back.
    out.writeShort(19778);
    // Copies the 12 header bytes after the magic unchanged.
    copyBytes(out, cin, 12);
    int infoSize = cin.readInt();
    int extraInfoSize = infoSize - 40;
    int width = cin.readInt();
    int height = cin.readInt();
    out.writeInt(infoSize);
    out.writeInt(width);
    out.writeInt(height);
    // The 2-byte plane count passes through; then only the bit depth is rewritten from 4 to 8.
    copyBytes(out, cin, 2);
    int bits = cin.readUnsignedShort();
    if(bits != 4)
      throw new RuntimeException("inv_bit:" + bits);
    int bits2 = 8;
    out.writeShort(bits2);
    copyBytes(out, cin, 16);
    int numColors = cin.readInt();
    // Zero means the full palette for the depth, 1<<4 = 16 colors, and that count is then written
    // out explicitly.
    if(numColors == 0)
      numColors = 1 << bits;
    out.writeInt(numColors);
    copyBytes(out, cin, 4);
    // Copies any info beyond the 40-byte base header, then the palette at 4 bytes per color, so
    // pixel rows follow.
    copyBytes(out, cin, extraInfoSize);
    copyBytes(out, cin, numColors * 4);
    // Source and output rows are both padded to 4 bytes. Width 5 reads 3 bytes and skips 1, then
    // writes 5 indices plus 3 zero bytes.
    int skip1 = align4((width + 1) / 2) - (width + 1) / 2;
    int skip2 = align4(width) - width;
    for(int y=0;y<height;y++){
      // Odd widths drop the last byte's spare nibble.
      for(int x=0;x<width;x+=2){
        int c = cin.readUnsignedByte();
        // The high nibble is written first, then the low nibble.
        out.write(c >>> 4);
        if(x + 1 < width)
          out.write(c & 15);
      }
      cin.skip(skip1);

      for(int x=0;x<skip2;x++)
        out.write(0);
    }
    return buf.toByteArray();
    
  }

  public static int readUShortLE(InputStream in) throws IOException{
    // Little-endian 16-bit: bytes 34 12 give 0x1234.
    return ((in.read() & 0xFF) + ((in.read() & 0xFF) << 8));
  }
  public static int readInt32LE(InputStream in) throws IOException{
    return (in.read() & 0xFF) + ((in.read() & 0xFF) << 8) + ((in.read() & 0xFF) << 16) + ((in.read() & 0xFF) << 24);
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException uncaughtException(Throwable thrown) throws T {
    // The unchecked cast to T lets a checked Throwable escape without a throws clause. It never
    // returns; the RuntimeException return type only lets callers write throw
    // uncaughtException(t).
    throw (T) thrown;
  }

  /**
   * Tag at the start of every payload comment segment that writeWithComment writes and
   * extractSegment looks for.
   */
  final static byte[] MAGIC = {'C','L','S','_','D','A','T','A'};
  /**
   * Encoded with the platform default charset, unlike the strings elsewhere, which use charset.
   */
  final static byte[] copy_no_marker = "copy=\"NO\"".getBytes();
}
