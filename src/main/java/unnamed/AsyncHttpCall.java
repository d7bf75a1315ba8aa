/*
 * Runs one HTTP POST at a time on a minimum-priority worker thread and hands its response bytes
 * back once. send builds the connection, sets headers and starts the worker; run executes the
 * request, reads the body and stores either the body or the thrown error; getResponse joins the
 * worker and consumes that result. The aborted flag lets reset abandon an in-flight call without
 * blocking: the worker still closes the connection, but its response is not reported as done. When
 * ProtocolIo.xorKey is set, both the request body and the response body pass through
 * ProtocolIo.xorBytes.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public class AsyncHttpCall implements Runnable {
	boolean aborted;
    private Thread worker;
    private HttpConnection2 connection;
    private Throwable error;
    private byte[] response;

    /**
     * When the engine is paused the connection is closed and the worker joined, so the call ends
     * now; otherwise only aborted is set and the worker finishes in the background. Either way the
     * stored error and response are dropped.
     */
    public void reset() {
        if (connection != null) {
            if (GameEngine.paused) {
                DojaIoUtil.closeConnection(connection);
                waitForWorker();
                connection = null;
            }
            else {
                aborted = true;
            }
        }
        error = null;
        response = null;
    }

    public void send(final String url, final byte[] body, final int offset, final int length, boolean noIndicator) {
        // A new call needs the worker finished and the previous result consumed through
        // getResponse or reset.
        if (!this.isIdle()) {
            throw new RuntimeException();
        }
        try {
            this.connection = DojaIoUtil.postRequest(url, (ProtocolIo.xorKey != null) ? ProtocolIo.xorBytes(null, body, ProtocolIo.xorKey) : body, offset, length);
            
            if (GameEngine.isAndroid) {
          	   connection.setHeader("X-GALNENIA-TOKEN", GameTuusinUtil.authToken);
          	   if (GameEngine.isGooglePlay) {
          		   connection.setHeader("X-ISGOOGLEPLAY", "TRUE");
          	   }
          	   else {
          		   connection.setHeader("X-ISGOOGLEPLAY", "FALSE");
          	   }
             }
            
            if (GameEngine.isIOS) {
              	if (GameTuusinUtil.galneniaId != null) {
              		connection.setHeader("X-GALNENIA-ID", GameTuusinUtil.galneniaId);
              		connection.setHeader("X-GALNENIA-TOKEN", GameTuusinUtil.authToken);
              	}
            }
            
            if (BuildInfo.getMode() == 2 && LanguageSettings.getLanguageCode().equals("cn")) {
            	connection.setHeader("X-GAME-TOKEN", System.getProperty("galnenia.authToken"));
            }
            else {
            	connection.setHeader("X-GAME-TOKEN", "");
            }
            		
            System.out.println("BinaryTuusinCtrl X-IMEI:" + System.getProperty("galnenia.user.imeisum"));
            connection.setHeader("X-IMEI", System.getProperty("galnenia.user.imeisum"));
            
            if(GameEngine.isIOS && noIndicator){
            	connection.setHeader("X-NOINDICATOR", "1");
            }
            
            this.aborted = false;
            try {
                (this.worker = new Thread(this)).setPriority(1);
                this.worker.start();
            }
            catch (Throwable error) {
                DojaIoUtil.closeConnection(this.connection);
                throw error;
            }
        }
        catch (Throwable error2) {
            // Setup failures are stored rather than thrown, so isDone turns true and the next
            // getResponse rethrows them.
            this.error = error2;
        }
    }

    public void waitForWorker() {
        if (this.worker != null) {
            while (true) {
                try {
                    this.worker.join();
                    break;
                }
                catch (InterruptedException ex) {
                    continue;
                }
            }
        }
    }

    public boolean isIdle() {
        // Idle means no live worker and no unconsumed result; a response that arrived after an
        // abort does not count as a result.
        return (this.worker == null || !this.worker.isAlive()) && !this.isDone();
    }

    public boolean isDone() {
        return this.error != null || (!this.aborted && this.response != null);
    }

    public byte[] getResponse() {
        try {
            this.waitForWorker();
            // After an aborted call or a reset nothing is done, and this throws RuntimeException.
            if (!this.isDone()) {
                throw new RuntimeException();
            }
            if (this.error != null) {
                final Throwable error = this.error;
                // The error and the response are each handed out once and then cleared, so a
                // second call without a new send throws.
                this.error = null;
                if (error instanceof Exception) {
                    throw (Exception)error;
                }
                throw (Error)error;
            }
            final byte[] response = this.response;
            this.response = null;
            return response;
        }
        catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    public DataInputStream getResponseStream() {
        return new DataInputStream(new ByteArrayInputStream(this.getResponse()));
    }

    @Override
    public void run() {
        int responseCode = -1;
        String describeResponse = null;
        try {
            DojaIoUtil.beginRead();
            final byte[] responseBody;
            try {
                try {
                    System.currentTimeMillis();
                    DojaIoUtil.executeRequest(this.connection);
                    // These early returns still run both finally blocks, so the connection is
                    // closed and endRead is called, but response stays unset.
                    if (this.aborted) {
                        return;
                    }
                    Thread.yield();
                    GameLog.sleepQuietly(250L);
                    Thread.yield();
                }
                finally {
                    // Done in finally so the status text and code are known even when
                    // executeRequest throws; the catch below prints the text and the 503 wait
                    // reads the code.
                    describeResponse = ProtocolIo.describeResponse(this.connection);
                    responseCode = this.connection.getResponseCode();
                }
                responseBody = DojaIoUtil.readResponseBody(this.connection);
                if (this.aborted) {
                    return;
                }
                if (ProtocolIo.xorKey != null) {
                    // The response is transformed in place, with the same array as source and
                    // destination.
                    ProtocolIo.xorBytes(responseBody, responseBody, ProtocolIo.xorKey);
                }
            }
            finally {
                DojaIoUtil.closeConnection(this.connection);
                DojaIoUtil.endRead();
                // back off randomly when the server is busy
                if (responseCode == 503) {
                    GameLog.sleepQuietly(GeneralUtil.randomBelow(3000) + 3000);
                }
            }
            this.response = responseBody;
        }
        catch (Throwable t) {
            System.out.println("HttpResponsCode=" + describeResponse);
            this.error = t;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
