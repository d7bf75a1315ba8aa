/*
 * Frames a request from a snapshot of Persistable entries, sends it through one AsyncHttpCall, and
 * parses the matching response. A request is a head chunk 100, then either an offset-indexed block
 * from TeikiController.writeHeader followed by each entry's save output or just each entry's save
 * output, then a tail chunk 101. receive reads the head status and, for status 0, the
 * mode-specific block and each entry's load before checking the tail. errorCount counts failed
 * builds and receives, is cleared by a status-0 response, and is read by TeikiController.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

public class TeikiSession {
    int errorCount;
    private boolean teikiMode;
    private final Vector entries;
    private AsyncHttpCall asyncCall;

    public TeikiSession() {
        this.entries = new Vector();
        this.asyncCall = new AsyncHttpCall();
    }

    public static void checkHead(final DataInputStream dataInputStream) {
        final int head = readHead(dataInputStream);
        if (head != 0) {
            throw new RuntimeException("headErr:" + head);
        }
    }
    
    public static void writeHead(final DataOutput dataOutput) {
        try {
            ProtocolIo.writeUShort(dataOutput, 100);
            dataOutput.writeInt(GameTuusinUtil.clientVersion);
            ProtocolIo.writeUtf(dataOutput, GameTuusinUtil.defaultKey);
            // readHead checks this same constant after the version.
            dataOutput.writeInt(1884291071);
        }
        catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    public static int readHead(final DataInputStream dataInputStream) {
        try {
            ProtocolIo.expectChunkId(dataInputStream, 100);
            // The server's head carries a status byte and the echoed client version; a different
            // version or a wrong closing constant throws before the status is returned.
            final int status = dataInputStream.readUnsignedByte();
            final int version = dataInputStream.readInt();
            if (version != GameTuusinUtil.clientVersion) {
                throw new RuntimeException("inv_cone_ver:" + version);
            }
            final int tail = dataInputStream.readInt();
            if (tail != 1884291071) {
                throw new RuntimeException("head_tail:" + tail);
            }
            return status;
        }
        catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    public static void writeTail(final DataOutput dataOutput) {
        try {
            ProtocolIo.writeUShort(dataOutput, 101);
            dataOutput.writeByte(255);
        }
        catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    public static void checkTail(final DataInputStream dataInputStream) {
        try {
            ProtocolIo.expectChunkId(dataInputStream, 101);
            ProtocolIo.expectEndMarker(dataInputStream);
            final int available = dataInputStream.available();
            // Bytes left after the end marker make the response invalid; the count captured before
            // the read goes into the EOFException message.
            if (dataInputStream.read() >= 0) {
                throw new EOFException("" + available);
            }
        }
        catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    public int send(final String url, final int level, final Vector vector) throws IOException {
        // Synchronous form: the worker is joined before receive, so the result is read on this
        // thread.
        this.sendRequest(url, level, vector, false);
        this.asyncCall.waitForWorker();
        return this.receive();
    }

    public void reset() {
        this.asyncCall.reset();
    }

    public boolean sendRequest(final String url, final int level, final Vector vector, boolean noIndicator) {
        try {
            // The indexed format is used only with a non-zero level and at least one entry.
            this.teikiMode = (level != 0 && vector.size() > 0);
            // Entries are copied so that receive loads into the same objects that were saved, even
            // if the client list changes meanwhile.
            this.entries.removeAllElements();
            for (int i = 0; i < vector.size(); ++i) {
                this.entries.addElement(vector.elementAt(i));
            }
            final PacketBuffer packetBuffer = new PacketBuffer(2048);
            writeHead(packetBuffer);
            if (this.teikiMode) {
                final int size = this.entries.size();
                final int tableOffset = TeikiController.writeHeader(packetBuffer, size, level);
                for (int j = 0; j < size; ++j) {
                    // Before each entry is saved, its start offset is written into slot j of the
                    // reserved table; with tableOffset 40, entry 1's start goes in at position 42.
                    packetBuffer.writeShortAt(j * 2 + tableOffset, packetBuffer.size());
                    ((Persistable)this.entries.elementAt(j)).save(packetBuffer);
                }
            }
            else {
                for (int k = 0; k < this.entries.size(); ++k) {
                    ((Persistable)this.entries.elementAt(k)).save(packetBuffer);
                }
            }
            writeTail(packetBuffer);
            this.asyncCall.send(url, packetBuffer.getBuffer(), 0, packetBuffer.size(), noIndicator);
            return true;
        }
        catch (Exception e) {
            // Build failures are counted and logged instead of thrown; asyncCall.send stores its
            // own failures for getResponse.
            ++this.errorCount;
            GameLog.printError(StringTable.lookup(317), e);
            return false;
        }
    }

    public void waitResult() {
        this.asyncCall.waitForWorker();
    }

    public boolean isReady() {
        return DojaIoUtil.isNotBusy() && this.asyncCall.isIdle();
    }

    public boolean hasResult() {
        return this.asyncCall.isDone();
    }

    public void checkResult() throws IOException {
        final int receive = this.receive();
        if (receive != 0) {
            throw new RuntimeException("rcv_err:" + receive);
        }
    }

    public int receive() throws IOException {
        int readHead = 0;
        DataInputStream responseStream;
        try {
            // A failed or aborted call is counted and reported as status -1.
            responseStream = this.asyncCall.getResponseStream();
        }
        catch (Exception e) {
            ++this.errorCount;
            GameLog.printError(StringTable.lookup(318), e);
            return -1;
        }
        try {
            readHead = readHead(responseStream);
            if (readHead == 0) {
                // In indexed mode a chunk 3 block follows the head with a result code, a message
                // printed when not empty, the server time, and an unsigned short stored in
                // SystemData, where 0 is stored as Integer.MAX_VALUE.
                if (this.teikiMode) {
                    ProtocolIo.expectChunkId(responseStream, 3);
                    final byte resultCode = responseStream.readByte();
                    final String errorMessage = responseStream.readUTF();
                    if (errorMessage.length() > 0) {
                        System.out.println("teiki_err:" + errorMessage);
                    }
                    final long serverTime = responseStream.readLong();
                    SystemData.instance.intValueM = responseStream.readUnsignedShort();
                    if (SystemData.instance.intValueM == 0) {
                        SystemData.instance.intValueM = Integer.MAX_VALUE;
                    }
                    SystemData.instance.timeMillis = serverTime;
                    ProtocolIo.expectEndMarker(responseStream);
                    // Entry data follows only for result code 0; codes 102 and 104 are logged and
                    // reset the root, and any other code throws IOException.
                    if (resultCode == 0) {
                        for (int i = 0; i < this.entries.size(); ++i) {
                            final Persistable persistable = (Persistable)this.entries.elementAt(i);
                            if (!persistable.load(responseStream)) {
                                // An entry whose load returns false is dropped from the
                                // controller's client list through the static instance, so it is
                                // not sent next time.
                                TeikiController.instance.removeClient(persistable);
                            }
                        }
                    }
                    else {
                        if (resultCode == 102) {
                            GameEngine.logDebug(StringTable.lookup(18));
                        }
                        else if (resultCode == 104) {
                            GameEngine.logMessage(StringTable.lookup(319));
                        }
                        else {
                            throw new IOException("res=" + resultCode);
                        }
                        ((GameApp)GameEngine.instance).resetRoot();
                    }
                }
                else {
                    for (int j = 0; j < this.entries.size(); ++j) {
                        final Persistable persistable = (Persistable)this.entries.elementAt(j);
                        if (!persistable.load(responseStream)) {
                            TeikiController.instance.removeClient(persistable);
                        }
                    }
                }
                checkTail(responseStream);
            }
            // A non-zero status skips the body and tail and leaves errorCount unchanged.
            if (readHead == 0) {
                this.errorCount = 0;
            }
        }
        catch (Exception e) {
            ++this.errorCount;
            throw e;
        }
        finally {
            // The snapshot is cleared and the stream closed whether parsing succeeded or threw.
            this.entries.removeAllElements();
            StreamUtils.closeStreamQuietly(responseStream);
        }
        return readHead;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
