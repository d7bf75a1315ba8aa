package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class DojaIoUtil {
    /**
     * Count of active readers, guarded by lock. beginRead waits until it is below 1 before
     * incrementing, so at most one reader holds it at a time.
     */
    private static volatile int readerCount;
    /**
     * When non-null, the loaders append an Object[]{path, result} pair for each asset they load.
     */
    public static Vector debugLog = null;
    /**
     * Set by initStorage; null when the device storage is missing or failed to open, which makes
     * isStorageReady false.
     */
    static FileSystem2 storage;
    /**
     * Extra switch checked by isStorageReady, so storage can be turned off while storage stays
     * open.
     */
    static boolean storageEnabled = true;
    /**
     * Folder created by initStorage; every entity lookup, creation and deletion goes through it.
     */
    static FileStore store;
    private static volatile Object lock = new Object();
    public static boolean useScratchpad = true;
    /**
     * Minimum byte size of each scratchpad file, indexed like the scratchpad index; only read when
     * useScratchpad is false.
     */
    public static int[] sizes;

    static {
        readerCount = 0;
    }

    public static DataInputStream openScratchpadStream(int index, int startPos) throws IOException {
        return openScratchpadStreamAt(index, startPos, -1);
    }

    /**
     * Checks storage first, so a missing storage throws instead of returning false. FileException
     * code 1 is taken as absence; any other code is rethrown.
     */
    public static boolean exists(String path) throws IOException {
        try {
            checkStorage();
            store.getEntity(path);
            return true;
        }catch(FileException e) {
            if(e.getErrorCode() != 1) {
                throw e;
            }
            return false;
        }
    }


    public static OutputStream openFileOutput(String path, boolean overwrite) throws IOException {
        checkStorage();
        Entity entity;
        // Without overwrite, an existing entity is reopened. Otherwise any old entity is deleted
        // first, and a failed delete (for example when there is none) is ignored before a new
        // 65536-byte entity is created.
        if(!overwrite && exists(path)) {
            entity = store.getEntity(path);
        } else {
            try {
                store.getEntity(path).delete();
            }catch(Exception deleteException) {
            }
            CreateFileOption createFileOption = new CreateFileOption();
            createFileOption.setFlag(true);
            createFileOption.setCapacity(65536);
            entity = store.createEntity(path, new CreateOption[]{createFileOption});
        }
        // If wrapping the opened entity fails, it is released here, because the caller never gets
        // a stream that could release it on close.
        BaseEntity entity_ = entity.open(1);
        try {
            return new EntryOutputStream(entity_);
        }catch (Throwable exception) {
            entity_.release();
            throw exception;
        }
    }

    public static DataInputStream openScratchpadStreamAt(int index, int startPos, int length) throws IOException {
        if(useScratchpad) {
            String url = "scratchpad:///" + index + ";pos=" + startPos + (length >= 0 ? ",length=" + length : "");
            return ResourceStreams.openDataInput(url);
        }
        String spFileName = "sys_sp"+index+".bin";
        // File fallback: a missing file is created filled with sizes[index] zero bytes. A shorter
        // one is read, zero-padded to sizes[index] and rewritten with overwrite, so reading from
        // startPos stays inside the expected size.
        if(!exists(spFileName)) {
            writeFileStream(spFileName, new ByteArrayInputStream(new byte[sizes[index]]));
        } else {
            int size = (int) store.getEntity(spFileName).size();
            if(size < sizes[index]) {
                byte[] buf = new byte[sizes[index]];
                DataInputStream inputStream = new DataInputStream(openFileForRead(spFileName));
                try {
                    inputStream.readFully(buf, 0, size);
                }finally {
                    inputStream.close();
                }
                OutputStream out = openFileForWrite(spFileName);
                try {
                    out.write(buf);
                }finally {
                    out.close();
                }
            }
        }

        DataInputStream inputStream = new DataInputStream(openFileForRead(spFileName));
        // Positions the stream by skipping; length is not applied on this path.
        inputStream.skipBytes(startPos);
        return inputStream;
    }

    public static int parseBlendMode(PropertyMap map, String key, int defBlend) {
        // An absent key keeps defBlend, "ALPHA" gives 32, "ADD" gives 64, and any other present
        // value gives 0.
        int blend = defBlend;
        String blendStr = map.getOptional(key);
        if(blendStr != null) {
            if (blendStr.equals("ALPHA")) {
                blend = 32;
            } else if (blendStr.equals("ADD")) {
                blend = 64;
            } else {
                blend = 0;
            }
        }
        return blend;
    }

    public static String describeResponse(HttpConnection2 con) {
        // Yields message and code joined by "-", such as "OK-200" (the form openHttp checks for),
        // or "<res_fail>" if reading either fails.
        String res = "<res_fail>";
        try {
            res = con.readResponseMessage() + "-" + con.getResponseCode();
        }catch(Exception e) {
        }

        return res;
    }

    /**
     * Opens the connection in mode 3 (the same mode getHttpContentsTry uses for POST) and writes a
     * body only when length is positive. On success the caller owns the returned connection and
     * must disconnect it. On an IOException the connection is closed, and every failure is
     * rethrown unchecked through sneakyThrow.
     */
    public static HttpConnection2 postRequest(String url, byte[] data, int offset, int length) {
        try {
            HttpConnection2 con = (HttpConnection2)ResourceStreams.openResource(url, 3, true);
            try {
                con.setMethod("POST");
                con.setHeader("Content-Type", "application/x-www-form-urlencoded");
                if (length > 0) {

                    OutputStream os = con.getOutputStream();
                    try {
                        os.write(data,offset,length);
                    } finally {
                        os.close();
                    }
                }
                return con;
            }catch(IOException e) {
                closeConnection(con);
                throw e;
            }
        }catch(Throwable t) {
            throw sneakyThrow(t);
        }

    }

    public static Texture2 readObjectFile(FileSystem locale, String path, long tcol) throws IOException
    {
        InputStream is = locale.openRequired(path);
        try {
            return parseObjectStream(is, tcol);
        }finally {
            is.close();
        }
    }




    /**
     * A tcol of -1 means no transparency; any other value is cast to int and set as the
     * transparent colour.
     */
    public static Texture2 parseObjectStream(InputStream is, long tcol) {
        Sprite sprt = ScriptLoader.loadSprite(is);
        sprt.addChild(null, false);
        Texture2 chunk = sprt.getTexture();
        if(tcol != -1) {
            chunk.setTransparentColor((int) tcol);
            chunk.setTransparent(true);
        }
        return chunk;
    }

    public static Model loadScene(FileSystem locale, String path) {
        try {
            InputStream is = locale.openRequired(path);
            try {
                // The stream is closed in the finally before the catch runs, so it is closed on
                // failure too.
                Model model = Model.load(is);
                if(debugLog != null) {
                    debugLog.addElement(new Object[]{path, model});
                }

                return model;
            } finally {
                is.close();
            }
        }catch(Exception ex) {
            System.out.println("o3d=" + path);
            ex.printStackTrace();
            throw new RuntimeException();
        }
    }

    public static Chunk loadModel(String path, byte[] data, int[] fs, int[][] fvs) {
        int fc = fs.length;
        // Reads little-endian ints: the one at byte 10 is where the data after the palette starts,
        // and the one at byte 14 plus 14 is where the palette starts.
        int headerSize = StreamUtils.readIntLE(data, 10);
        int chunkSize = StreamUtils.readIntLE(data, 14);
        int offset = chunkSize + 14;
        // 4 bit images are expanded to 8 bit with a 256 entry palette
        if(data[28] == 4) {
            // Worked example for a 16-entry palette: paletSize is 64 bytes, copied into a 32*32 =
            // 1024 byte palette area. Each packed byte such as 0xA3 becomes two bytes, 0x0A then
            // 0x03. Then the header fields at 10 and 2 and the byte at 28 are rewritten to match
            // the new layout.
            int paletSize = headerSize - offset;
            int dataSize = data.length - headerSize;
            byte[] newData = new byte[offset+32*32+dataSize*2];
            System.arraycopy(data, 0, newData, 0, offset);
            int src = offset;
            int dst = offset;
            System.arraycopy(data, src, newData, dst, paletSize);
            src += paletSize;
            dst += 32*32;
            for(int i=0; i<dataSize; ++i) {
                int d = ((int)data[src++]) & 0xff;
                newData[dst++] = (byte) (d >>> 4);
                newData[dst++] = (byte) (d & 15);
            }
            StreamUtils.writeIntLE(newData, 10, offset+32 * 32);
            StreamUtils.writeIntLE(newData, 2, newData.length);
            newData[28] = 8;
            headerSize = offset + 32 * 32;
            data = newData;
        }
        // Number of 4-byte palette entries. Each fs count is capped to this, so the writes below
        // stay inside the palette area.
        int partCount = (headerSize-offset) / 4;
        int fi = 0;
        int oi = 0;
        for(int fvi=0; fvi < fc; ++fvi) {
            int[] faceVarData = fvs[fvi];
            int faceCount = Math.min(partCount, fs[fvi]);
            // A null fvs entry skips its entries without writing; non-null entries overwrite
            // palette words little-endian at offset+oi.
            if(faceVarData == null) {
                oi += faceCount * 4;
            } else {
                for(int vi=fi; vi<faceCount; ++vi) {
                    StreamUtils.writeIntLE(data, offset + oi, faceVarData[vi]);
                    oi+=4;
                }
            }

            fi+=oi/4;
        }

        Chunk chunk = (Chunk) Chunk.parseBytes(data);
        if(debugLog != null) {
            debugLog.addElement(new Object[]{path, chunk});
        }
        return chunk;
    }

    public static Vector3 parseVector3(PropertyMap map, String key) {
        String vecStr = map.getOptional(key);
        if(vecStr == null) {
            return null;
        }

        // Expects at least two commas, as in "1, 2.5, -3". With fewer, indexOf returns -1 and
        // substring throws.
        int idx1 = vecStr.indexOf(',');
        int idx2 = vecStr.indexOf(',', idx1+1);
        float fx = Float.parseFloat(vecStr.substring(0, idx1).trim());
        float fy = Float.parseFloat(vecStr.substring(idx1+1, idx2).trim());
        float fz = Float.parseFloat(vecStr.substring(idx2+1).trim());
        return new Vector3(fx, fy, fz);
    }

    /**
     * StoreParamsFactory.createParams runs before opening, so its exceptions also go through the
     * catch. Any failure leaves storage null and is rethrown.
     */
    public static void initStorage() {
        try {
            CreateParams params = StoreParamsFactory.createParams(1, 8);
            storage = FileSystem2.open("/ext0");
            if(!storage.isAvailable()) {
                storage = null;
            }else {
                store = storage.createFolder(params);
            }
        }catch(Exception exception) {
            storage = null;
            throw exception;
        }
    }


    public static void writeFileWithHeader(String path, int header, InputStream is) throws IOException {
        checkStorage();
        try {
            OutputStream out = openFileForWrite(path);
            // A non-negative header is written first as a 4-byte big-endian int; -1 means no
            // header.
            if(header >= 0) {
                DataOutputStream dos = new DataOutputStream(out);
                dos.writeInt(header);
            }
            StreamUtils.copyStream(out, is);
            out.close();
        }catch(Throwable e) {
            try {
                deleteFile(path);
            }catch(Exception exception) {
            }
            throw e;
        }

    }

    public static void writeFileStream(String path, InputStream is) throws IOException {
        writeFileWithHeader(path, -1, is);
    }

    public static void readVector3Fields(Vector3 out, PropertyReader props, String prefix, Vector3 def) {
        // Reads prefix+"x", prefix+"y" and prefix+"z", each falling back to the matching component
        // of def.
        out.set(props.getFloat(prefix + "x", def.getX()), props.getFloat(prefix + "y", def.getY()), props.getFloat(prefix + "z", def.getZ()));
    }

    /**
     * Unlike parseVector3, an absent key copies def into out instead of returning null.
     */
    public static void readVector3(Vector3 out, PropertyMap map, String key, Vector3 def) {
        String vecStr = map.getOptional(key);
        if(vecStr == null) {
            out.set(def);
        } else {
            int idx1 = vecStr.indexOf(',');
            int idx2 = vecStr.indexOf(',', idx1+1);
            out.set(Float.parseFloat(vecStr.substring(0, idx1)), Float.parseFloat(vecStr.substring(idx1+1, idx2)),
                    Float.parseFloat(vecStr.substring(idx2+1)));
        }
    }

    public static byte[] getHttpContents(String url) throws IOException {
        // A null result means the server answered 404; it is turned into an IOException naming the
        // URL.
        byte[] contents = getHttpContentsTry(null, null, 0, url, null);
        if(contents == null) {
            throw new IOException("HTTP_NOT_FOUND:" + url);
        }
        return contents;
    }

    public static byte[] getHttpContents(String url, byte[] postData) throws IOException {
        byte[] contents = getHttpContentsTry(null, null, 0, url, postData);
        if(contents == null) {
            throw new IOException("HTTP_NOT_FOUND:" + url);
        }
        return contents;
    }

    /**
     * Downloads url in ranges until the total is reached. If buf is null, a buffer of the total
     * size is allocated and bufOffset is reset to 0; otherwise data lands at bufOffset.
     * readSize[0], when given, receives the byte count. Returns null on 404. Example with total
     * 400000: ranges 0-153599 and 153600-307199 each return 153600 bytes, and the third range
     * returns 92800, which brings received to 400000 and ends the loop.
     */
    public static byte[] getHttpContentsTry(int[] readSize, byte[] buf, int bufOffset, String url, byte[] postData) throws IOException {
        System.out.println("DojaIoUtilEx.getHttpContents_try()" + url);
        long lastModified = 0L;
        int prevTotal = 0;
        int received = 0;
        byte[] data = buf;
        while(true) {
            HttpConnection2 con = (HttpConnection2)ResourceStreams.openResource(url, postData != null ? 3 : 1, true);
            int total;
            try {
                con.setMethod(postData != null ? "POST" : "GET");
                // the contents are fetched in ranges of 150 KB
                con.setHeader("Range", "bytes=" + received + "-" + (153600 + received - 1));
                if(postData != null) {
                    OutputStream os = con.getOutputStream();
                    try {
                        os.write(postData);
                    } finally {
                        os.close();
                    }
                }
                // connect throws ErrorCodeException for non-OK statuses. A 206 partial response is
                // accepted and the read continues. A 503 sleeps 3000 ms plus a random amount and
                // is then rethrown, as is any other status except 404.
                try {
                    con.connect();
                }catch(Exception e) {
                    if(!(e instanceof ErrorCodeException)) {
                        throw e;
                    }
                    if(con.getResponseCode() == 503) {
                        GameLog.sleepQuietly(GeneralUtil.randomBelow(3000) + 3000);
                    }
                    e.printStackTrace();
                    if(con.getResponseCode() == 404) {
                        try {
                            con.disconnect();
                        }catch(Exception e1) {
                        }
                        return null;
                    }
                    if(con.getResponseCode() != 206) {
                        throw e;
                    }
                }
                String range = con.getHeader("Content-Range");
                // Content-Range has the form "bytes start-end/total". Later ranges must report the
                // same total and Last-Modified as the first, so two versions of the resource are
                // never mixed; any mismatch raises error code 10.
                if(range != null) {
                    String spec = range.substring(range.indexOf(' ') + 1);
                    int slash = spec.indexOf('/');
                    // the start position is only checked to be a number
                    Integer.parseInt(spec.substring(0, slash).substring(0, spec.indexOf('-')));
                    total = Integer.parseInt(spec.substring(slash + 1));
                    if(received == 0) {
                        lastModified = con.getLastModified();
                    } else {
                        if(con.getLastModified() != lastModified || total != prevTotal) {
                            throw new ErrorCodeException(10);
                        }
                        total = prevTotal;
                    }
                } else {
                    if(received > 0) {
                        throw new ErrorCodeException(10);
                    }
                    total = (int) con.getContentLength();
                }
                if(total < 0) {
                    throw new ErrorCodeException(10);
                }
                if(data == null) {
                    data = new byte[total];
                    bufOffset = 0;
                }
                int pos = bufOffset + received;
                int length = (int) con.getContentLength();
                // Rejects bodies that overrun the expected total or the target buffer. It also
                // rejects an empty body while bytes are still missing, which would otherwise loop
                // forever.
                if(length < 0 || length > total - received || (length == 0 && received < total)
                        || pos < 0 || pos > data.length - length) {
                    throw new ErrorCodeException(10);
                }
                DataInputStream is = con.openInput();
                try {
                    is.readFully(data, pos, length);
                    received = length + received;
                } finally {
                    try {
                        is.close();
                    }catch(Exception e) {
                    }
                }
            }catch(Throwable e) {
                try {
                    con.disconnect();
                }catch(Exception e1) {
                }
                throw e;
            }
            if(received >= total) {
                try {
                    con.disconnect();
                }catch(Exception e) {
                }
                if(readSize != null) {
                    readSize[0] = received;
                }
                return data;
            }
            try {
                con.disconnect();
            }catch(Exception e) {
            }
            // Kept so the next range can be checked against this total.
            prevTotal = total;
        }
    }

    public static DataOutputStream openScratchpadWriter(int index, int startPos) throws IOException {
        return openScratchpadWriterAt(index, startPos, -1);
    }

    /**
     * File fallback: the first startPos bytes are read back through openScratchpadStream (which
     * also makes sure the file exists at full size). The existing file is then opened without
     * overwrite, and those bytes are rewritten first so the caller's writes begin at startPos.
     * length is unused here.
     */
    public static DataOutputStream openScratchpadWriterAt(int index, int startPos, int length) throws IOException {
        if(useScratchpad) {
            String url = "scratchpad:///" + index + ";pos=" + startPos + (length >= 0 ? ",length=" + length : "");
            return ResourceStreams.openDataOutput(url);
        }
        String path = "sys_sp"+index+".bin";
        byte[] orig = null;
        if(startPos > 0) {
            orig = new byte[startPos];
            DataInputStream old = openScratchpadStream(index, 0);
            try {
                old.readFully(orig);
            }finally {
                old.close();
            }
        }
        DataOutputStream out = new DataOutputStream(openFileOutput(path, false));
        if(orig != null) {
            out.write(orig);
        }
        return out;
    }

    public static HttpConnection2 openHttpChecked(String url) throws IOException {
        HttpConnection2 conn = openHttp(url);
        if(conn == null) {
            // openHttp returns null only for 404, so that case becomes a RuntimeException with
            // StringTable entry 222 and $Path replaced by the URL.
            throw new RuntimeException(GeneralUtil.replaceFirst(StringTable.lookup(222), "$Path", url));
        }
        return conn;
    }

    public static int parseColorArgb(PropertyMap map, String key, int defCol) {
        int col = defCol;
        String colStr = map.getOptional(key);
        if(colStr != null) {
            int idx1 = colStr.indexOf(',');
            if(idx1 < 0) {
                // Hex form: "FF8000" gives 0xFFFF8000. Decimal form "255,128,0" gives the same
                // value. Alpha is always forced to 0xFF, and decimal components are not
                // range-checked, so a value above 255 carries into the next channel.
                col = Integer.parseInt(colStr, 16) | 0xFF000000;

            }else {
                int idx2 = colStr.indexOf(',', idx1+1);
                int fr = Integer.parseInt(colStr.substring(0, idx1));
                int fg = Integer.parseInt(colStr.substring(idx1+1, idx2));
                int fb = Integer.parseInt(colStr.substring(idx2+1));
                col = 0xFF000000 | ((fr<<16)+(fg<<8)+fb);
            }
        }
        return col;
    }




    public static HttpConnection2 postBytes(String path, byte[] contents) {
    	return postRequest(path, contents, 0, contents.length);
    }

    public static Script2 loadPm(FileSystem locale, String path) throws IOException {
        byte[] data = StreamUtils.readBytes(locale, path);
        Script2 scr = ScriptLoader.loadScriptBytes(data);
        if(debugLog != null) {
            debugLog.addElement(new Object[]{path,scr});
        }
        return scr;
    }


    public static int parseColorRgb(PropertyMap map, String key, int defCol) {
        int col = defCol;
        String colStr = map.getOptional(key);
        if(colStr != null) {
            int fr,fg,fb;
            int idx1 = colStr.indexOf(',');
            if(idx1 < 0) {
                // Hex form is split into channels; for example "FF8000" gives 255, 128 and 0, and
                // these are passed to Canvas2.opaqueColor like the decimal form.
                int col2 = Integer.parseInt(colStr, 16);
                fr = (col2 >>> 16) & 255;
                fg = (col2 >>> 8) & 255;
                fb = (col2 >>> 0) & 255;
            }else {
                int idx2 = colStr.indexOf(',', idx1+1);
                fr = Integer.parseInt(colStr.substring(0, idx1));
                fg = Integer.parseInt(colStr.substring(idx1+1, idx2));
                fb = Integer.parseInt(colStr.substring(idx2+1));
            }
            col = Canvas2.opaqueColor(fr, fg, fb);
        }
        return col;
    }

    /**
     * Tries a GET once. A 404 gives null. A failure whose response is not "OK-200" throws an
     * IOException formatted from StringTable entry 223. A failure that still reports "OK-200" gets
     * one retry on a fresh connection, where 404 again gives null and anything else throws. The
     * caller must disconnect the returned connection.
     */
    public static HttpConnection2 openHttp(String url) throws IOException {

        HttpConnection2 con = (HttpConnection2)ResourceStreams.openResource(url, 1, true);
        int status = -1;

        try {
            con.setMethod("GET");
            executeRequest(con);
            return con;
        } catch (Exception ex) {
            boolean notFound = false;
            try {
                notFound = con.getResponseCode() == 404;
            } catch (Exception e) {
            }
            if (notFound) {
                con.disconnect();
                return null;
            }
            try {
                String res = describeResponse(con);
                if (!res.equals("OK-200")) {
                    closeConnection(con);
                    throw new IOException(GeneralUtil.replacePairs(StringTable.lookup(223), new String[]{"$Res", res, "$Path", url}));
                }
                con = (HttpConnection2)ResourceStreams.openResource(url, 1, true);
                try {
                    con.setMethod("GET");
                    executeRequest(con);
                    return con;
                } catch (Exception e) {
                    notFound = false;
                    try {
                        // Only the retry records the status, so the 503 back-off in the outer
                        // catch applies only after a second failure.
                        status = con.getResponseCode();
                        notFound = con.getResponseCode() == 404;
                    } catch (Exception ee) {
                    }
                    if (notFound) {
                        con.disconnect();
                        con.disconnect();
                        return null;
                    }
                    res = describeResponse(con);
                    closeConnection(con);
                    throw new IOException("コネクション失敗2：" + res + ", url=" + url);
                }
            } catch (Throwable failure) {
                con.disconnect();
                if (status == 503) {
                    GameLog.sleepQuietly(GeneralUtil.randomBelow(3000) + 3000);
                }
                throw failure;
            }
        }
    }

    /**
     * Disconnect errors are printed and swallowed so cleanup never replaces the error being
     * reported.
     */
    public static void closeConnection(HttpConnection2 con) {
        try {
            con.disconnect();
        }catch(Exception exception) {
            exception.printStackTrace();
        }
    }

    public static Chunk loadPxBytes(String path, byte[] data) {
        Chunk chunk;
        try {
            // First tries direct parsing. If that fails, it decodes with StreamUtils.decodeBmp4
            // and loads the result. If both fail, the first exception is rethrown after the second
            // is printed.
            chunk = (Chunk) Model.parseBytes(data);
        }catch(Exception e0) {
            try {
                InputStream is = new ByteArrayInputStream(StreamUtils.decodeBmp4(new ByteArrayInputStream(data)));
                Model model = Model.load(is);
                chunk = (Chunk) model;
            }catch(Exception e) {
                e.printStackTrace();
                System.out.println("o3d=" + path);
                throw e0;
            }
        }
        if(debugLog != null) {
            debugLog.addElement(new Object[]{path,chunk});
        }
        return chunk;
    }

    public static boolean isStorageReady() {
        // All three must hold: the switch is on, initStorage succeeded, and the storage still
        // reports itself available.
        return storageEnabled && storage != null && storage.isAvailable();
    }

    public static void checkStorage() throws IOException {
        if(!isStorageReady()) {
            throw new IOException(StringTable.lookup(224));
        }
    }


    public static void executeRequest(HttpConnection2 con) {
        con.connect();
    }

    public static boolean isNotBusy() {
        boolean ok = true;
        synchronized(lock) {
            // Reports true only when no reader holds the count. This is a snapshot and can change
            // right after the lock is released.
            if(readerCount >= 1) {
                ok = false;
            }
        }
        return ok;
    }

    public static byte[] readResponseBody(HttpConnection2 con) {
        try {
            // The buffer is sized from the content length, so the response must declare one; the
            // exception from a negative length is rethrown unchecked.
            byte[] data = new byte[(int)con.getContentLength()];
            DataInputStream is = new DataInputStream(con.getInputStream());
            try {
                is.readFully(data);
            }finally {
                is.close();
            }
            return data;
        }catch(Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Blocks until no reader is active without taking a slot itself; interrupts are swallowed and
     * the wait resumes.
     */
    public static void awaitReadersDone() {
        synchronized(lock) {
            while(readerCount >= 1) {
                try {
                    lock.wait();
                }catch(InterruptedException e) {
                }
            }
            lock.notifyAll();
        }
    }

    public static void deleteFile(String path) throws IOException {
        checkStorage();
        store.getEntity(path).delete();
    }

    public static OutputStream openFileForWrite(String path) throws IOException {
        return openFileOutput(path, true);
    }

    /**
     * Pair every call with endRead, ideally in a finally block. The slot is only freed by endRead,
     * and other beginRead and awaitReadersDone callers wait until it is.
     */
    public static void beginRead() {
        synchronized(lock) {
            while(readerCount >= 1) {
                try {
                    lock.wait();
                }catch(InterruptedException e) {
                }
            }
            ++readerCount;
            lock.notifyAll();
        }
    }

    public static InputStream openFileForRead(String path) throws IOException {
        checkStorage();
        // Released here if wrapping fails; once wrapped, closing the returned stream is the
        // caller's job.
        BaseEntity entity = store.getEntity(path).open(0);
        try {
            return new ResourceInputStream(entity);
        }catch (Throwable exception) {
            entity.release();
            throw exception;
        }
    }

    public static void endRead() {
        synchronized(lock) {
            // Wakes threads blocked in beginRead or awaitReadersDone so they re-check the count.
            --readerCount;
            lock.notifyAll();
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at call sites, so checked exceptions get through
        // undeclared; callers write "throw sneakyThrow(t)" so the compiler sees that the path
        // ends.
        throw (T) thrown;
    }
}
