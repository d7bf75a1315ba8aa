/*
 * Drives a periodic exchange with the server: each update consumes a finished TeikiSession
 * response, then, once the session is ready and GameTuusinUtil.timeout milliseconds have passed
 * since the last send, copies changed equipment slots into PlayerInfoPacket and sends a new
 * request built from the clients vector. The constructor publishes the object through the static
 * instance field, which TeikiSession and AsyncFileLoader use to reach it, and dispose clears it
 * again. Each change to the client list goes through resetState, which aborts or closes the
 * in-flight call and zeroes lastRunTime so the next ready update sends at once.
 */
package unnamed;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Vector;

public class TeikiController implements Scene {
    public static TeikiController instance;
    /**
     * Time in milliseconds of the last periodic send; zero makes the next send happen as soon as
     * the session is ready.
     */
    long lastRunTime;
    public int successCount;
    public int lastStatus;
    private TeikiSession session;
    public Vector clients;
    public boolean autoCheck;
    public Vector pendingRequests;
    public int teikiLevel;
    
    public TeikiController(final int teikiLevel) {
        this.session = new TeikiSession();
        this.clients = new Vector();
        this.autoCheck = true;
        this.pendingRequests = new Vector();
        TeikiController.instance = this;
        this.teikiLevel = teikiLevel;
    }
    
    public static int writeHeader(final DataOutput dataOutput, final int count, final int level) throws IOException {
    	// The size limit written into the header is 120 while the engine is loading and 60
    	// otherwise.
    	int sizeLimit;
    	if(GameEngine.instance.isLoading()){
    		sizeLimit = 120;
    	} else {
    		sizeLimit = 60;
    	}
    	return writeHeaderWithSize(dataOutput, count, level, sizeLimit);
    }
    
    /** Writes the header block and returns the offset of the reserved per-entry offset table. */
    public static int writeHeaderWithSize(final DataOutput dataOutput, final int count, final int level, final int sizeLimit) throws IOException {
        // The cast requires dataOutput to be a PacketBuffer; any other DataOutput fails with
        // ClassCastException.
        final PacketBuffer packetBuffer = (PacketBuffer)dataOutput;
        ProtocolIo.writeUShort(dataOutput, 3);
        dataOutput.writeInt(level);
        dataOutput.writeShort(sizeLimit);
        // writeByte keeps only the low eight bits of count.
        dataOutput.writeByte(count);
        // The offset returned to the caller is taken here, before the table of count two-byte
        // slots, so slot j sits at offset + 2*j; with count 3 six zero bytes are reserved, and
        // TeikiSession.sendRequest later writes each entry's start position into them.
        final int size = packetBuffer.size();
        dataOutput.write(new byte[count * 2]);
        dataOutput.writeInt(450);
        dataOutput.write(new byte[450]);
        ProtocolIo.writeEndMarker(dataOutput);
        return size;
    }
    
    private void resetState() {
        this.lastRunTime = 0L;
        // session.reset aborts or closes any request in flight, so its response is not reported.
        this.session.reset();
    }

    public CatalogEntry findEntry(final int key, final byte type) {
        for (int i = 0; i < this.pendingRequests.size(); ++i) {
            final CatalogEntry catalogEntry = (CatalogEntry)this.pendingRequests.elementAt(i);
            // The byte type is widened to int for the comparison; the first match in list order
            // wins, and null means no match.
            if (catalogEntry.key == key && catalogEntry.type == type) {
                return catalogEntry;
            }
        }
        return null;
    }

    public void clearTimestamp() {
        this.lastRunTime = 0L;
    }

    public void insertClient(final Persistable client, final int index) {
        this.resetState();
        this.clients.insertElementAt(client, index);
    }

    @Override
    public void update(final GameEngine game) {
        // A finished response is consumed first, so a new request is built only after the previous
        // result has been read.
        if (this.session.hasResult()) {
            try {
                System.currentTimeMillis();
                // receive returns the server status, or -1 if the call itself failed; only 0
                // counts as a success.
                if ((this.lastStatus = this.session.receive()) == 0) {
                    ++this.successCount;
                }
                if (this.autoCheck) {
                    GameEngine.runGcIfAllowed();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                GameEngine.logDebug(StringTable.lookup(21) + (DebugFlags.showFps ? ("," + e.toString()) : ""));
                GameTuusinUtil.resetState();
                return;
            }
        }
        if (this.session.isReady()) {
            final long currentTimeMillis = System.currentTimeMillis();
            // With lastRunTime at zero this difference is the current time, so after a reset the
            // first ready update sends.
            if (currentTimeMillis - this.lastRunTime >= GameTuusinUtil.timeout) {
                this.lastRunTime = currentTimeMillis;

                final PlayerInfoPacket instance = PlayerInfoPacket.instance;

                // Equipment slots are synchronised only when GameEngine.soundOn is set.
                if (GameEngine.soundOn) {
                    final int modCount = Inventory2.instance.primarySet.modCount;
                    // modCount is overwritten with sizeHint inside the comparison, so a change is
                    // acted on once, and later frames skip this block until sizeHint moves again.
                    if (modCount != (Inventory2.instance.primarySet.modCount = Inventory2.instance.primarySet.sizeHint)) {
                        // primarySet indexes 0, 1, 3, 5, 6, 7, 8 and 4 map in that order to packet
                        // slots 0 through 7; a change command is queued only for a slot whose item
                        // differs from the cached one.
                        if (Inventory2.instance.primarySet.get(0) != PlayerInfoPacket.instance.slots[0]) {
                            PlayerUpdateCommandBuffer.instance.addChangeEquipCommand(Inventory2.instance.primarySet, 0, Inventory2.instance.primarySet.get(0));
                        }
                        if (Inventory2.instance.primarySet.get(1) != PlayerInfoPacket.instance.slots[1]) {
                            PlayerUpdateCommandBuffer.instance.addChangeEquipCommand(Inventory2.instance.primarySet, 1, Inventory2.instance.primarySet.get(1));
                        }
                        if (Inventory2.instance.primarySet.get(3) != PlayerInfoPacket.instance.slots[2]) {
                            PlayerUpdateCommandBuffer.instance.addChangeEquipCommand(Inventory2.instance.primarySet, 2, Inventory2.instance.primarySet.get(3));
                        }
                        if (Inventory2.instance.primarySet.get(5) != PlayerInfoPacket.instance.slots[3]) {
                            PlayerUpdateCommandBuffer.instance.addChangeEquipCommand(Inventory2.instance.primarySet, 3, Inventory2.instance.primarySet.get(5));
                        }
                        if (Inventory2.instance.primarySet.get(6) != PlayerInfoPacket.instance.slots[4]) {
                            PlayerUpdateCommandBuffer.instance.addChangeEquipCommand(Inventory2.instance.primarySet, 4, Inventory2.instance.primarySet.get(6));
                        }
                        if (Inventory2.instance.primarySet.get(7) != PlayerInfoPacket.instance.slots[5]) {
                            PlayerUpdateCommandBuffer.instance.addChangeEquipCommand(Inventory2.instance.primarySet, 5, Inventory2.instance.primarySet.get(7));
                        }
                        if (Inventory2.instance.primarySet.get(8) != PlayerInfoPacket.instance.slots[6]) {
                            PlayerUpdateCommandBuffer.instance.addChangeEquipCommand(Inventory2.instance.primarySet, 6, Inventory2.instance.primarySet.get(8));
                        }
                        if (Inventory2.instance.primarySet.get(4) != PlayerInfoPacket.instance.slots[7]) {
                            PlayerUpdateCommandBuffer.instance.addChangeEquipCommand(Inventory2.instance.primarySet, 7, Inventory2.instance.primarySet.get(4));
                        }
                        // The cache is refreshed after the comparisons, so the commands above were
                        // decided against the old values.
                        instance.slots[0] = Inventory2.instance.primarySet.get(0);
                        instance.slots[1] = Inventory2.instance.primarySet.get(1);
                        instance.slots[2] = Inventory2.instance.primarySet.get(3);
                        instance.slots[3] = Inventory2.instance.primarySet.get(5);
                        instance.slots[4] = Inventory2.instance.primarySet.get(6);
                        instance.slots[5] = Inventory2.instance.primarySet.get(7);
                        instance.slots[6] = Inventory2.instance.primarySet.get(8);
                        instance.slots[7] = Inventory2.instance.primarySet.get(4);
                    }

                    final int modCount2 = Inventory2.instance.secondarySet.modCount;
                    if (modCount2 != (Inventory2.instance.secondarySet.modCount = Inventory2.instance.secondarySet.sizeHint)) {
                        // secondarySet indexes 0, 1, 3, 5, 6 and 4 map in that order to packet
                        // slots 8 through 13.
                        if (Inventory2.instance.secondarySet.get(0) != PlayerInfoPacket.instance.slots[8]) {
                            PlayerUpdateCommandBuffer.instance.addChangeEquipCommand(Inventory2.instance.secondarySet, 8, Inventory2.instance.secondarySet.get(0));
                        }
                        if (Inventory2.instance.secondarySet.get(1) != PlayerInfoPacket.instance.slots[9]) {
                            PlayerUpdateCommandBuffer.instance.addChangeEquipCommand(Inventory2.instance.secondarySet, 9, Inventory2.instance.secondarySet.get(1));
                        }
                        if (Inventory2.instance.secondarySet.get(3) != PlayerInfoPacket.instance.slots[10]) {
                            PlayerUpdateCommandBuffer.instance.addChangeEquipCommand(Inventory2.instance.secondarySet, 10, Inventory2.instance.secondarySet.get(3));
                        }
                        if (Inventory2.instance.secondarySet.get(5) != PlayerInfoPacket.instance.slots[11]) {
                            PlayerUpdateCommandBuffer.instance.addChangeEquipCommand(Inventory2.instance.secondarySet, 11, Inventory2.instance.secondarySet.get(5));
                        }
                        if (Inventory2.instance.secondarySet.get(6) != PlayerInfoPacket.instance.slots[12]) {
                            PlayerUpdateCommandBuffer.instance.addChangeEquipCommand(Inventory2.instance.secondarySet, 12, Inventory2.instance.secondarySet.get(6));
                        }
                        if (Inventory2.instance.secondarySet.get(4) != PlayerInfoPacket.instance.slots[13]) {
                            PlayerUpdateCommandBuffer.instance.addChangeEquipCommand(Inventory2.instance.secondarySet, 13, Inventory2.instance.secondarySet.get(4));
                        }
                        instance.slots[8] = Inventory2.instance.secondarySet.get(0);
                        instance.slots[9] = Inventory2.instance.secondarySet.get(1);
                        instance.slots[10] = Inventory2.instance.secondarySet.get(3);
                        instance.slots[11] = Inventory2.instance.secondarySet.get(5);
                        instance.slots[12] = Inventory2.instance.secondarySet.get(6);
                        instance.slots[13] = Inventory2.instance.secondarySet.get(4);
                    }
                }

                System.out.println("TeikiTuusin.onExecute()");
                // Sent with noIndicator true; AsyncHttpCall turns that into a header only on iOS.
                this.session.sendRequest(GameTuusinUtil.lastUrl, this.teikiLevel, this.clients, true);
            }
        }

        // errorCount rises on each failed build or receive and returns to zero only on a status-0
        // response, so this fires after eleven failures with no success between them.
        if (this.session.errorCount > 10) {
            GameEngine.logDebug(StringTable.lookup(17));
            GameTuusinUtil.resetState();
        }
    }

    public boolean containsClient(final Persistable persistable) {
        return this.clients.contains(persistable);
    }

    public void reset() {
        this.resetState();
    }

    public void addClient(final Persistable client) {
        this.resetState();
        this.clients.addElement(client);
    }

    @Override
    public void dispose() {
        this.cancelSession();
        TeikiController.instance = null;
    }

    public boolean removeClient(final Persistable client) {
        // An absent client returns false without resetting the session.
        if (!this.clients.contains(client)) {
            return false;
        }
        this.resetState();
        this.clients.removeElement(client);
        return true;
    }

    public void cancelSession() {
        this.resetState();
        // Blocks until the worker of the just-reset call ends.
        this.session.waitResult();
    }

    public void useSelfAsClient() {
        this.resetState();
        this.clients.removeAllElements();
        // Afterwards this controller is the only client.
        this.clients.addElement(this);
    }

    public int sendAll() throws IOException {
        // Any periodic call is waited out first; then the request is sent and its response read on
        // the calling thread.
        this.cancelSession();
        return this.session.send(GameTuusinUtil.lastUrl, this.teikiLevel, this.clients);
    }

    public void sendAllOrThrow() throws IOException {
        final int sendAll = this.sendAll();
        if (sendAll != 0) {
            // The non-zero status, -1 for a failed call, becomes the exception message.
            throw new RuntimeException("" + sendAll);
        }
    }

    @Override
    public String toString() {
        return "TeikiTuusin";
    }
}
