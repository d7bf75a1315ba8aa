/*
 * Reads a file's bytes from RemoteFileRoot.sharedRoot, either on the calling thread or on a worker
 * thread that runs this object's run method. The asynchronous path records either the bytes or the
 * thrown error; isDone polls for either, and getData joins the worker before rethrowing the error
 * or returning the bytes. Both paths first cancel or reset the active TeikiController session, if
 * one exists.
 */
package unnamed;

public class AsyncFileLoader implements Runnable {
    Throwable error;
    byte[] data;
    Thread worker;
    public String path;

    public void await() {
        if (this.worker != null) {
            GeneralUtil.joinQuietly(this.worker);
        }
    }

    public void load(final String path) {
        this.startLoad(path, false);
    }

    /**
     * With async false the read happens here and is retried after each logged failure until it
     * succeeds, so this call blocks until then.
     */
    public void startLoad(final String path, final boolean async) {
        this.path = path;
        if (!async) {
            if (TeikiController.instance != null) {
                TeikiController.instance.cancelSession();
            }
            int i = 0;
            while (true) {
                try {
                    this.data = StreamUtils.readBytes(RemoteFileRoot.sharedRoot, path);
                }
                catch (Exception ex) {
                    GameEngine.logDebugException(StringTable.lookup(320), ex);
                    ++i;
                    continue;
                }
                break;
            }
        }
        else {
            if (TeikiController.instance != null) {
                TeikiController.instance.reset();
            }
            // Clearing the old error before the worker starts keeps isDone and getData from
            // reporting a previous failure.
            this.error = null;
            (this.worker = new Thread(this)).start();
        }
    }

    public boolean isDone() {
        return this.data != null || this.error != null;
    }

    public byte[] getData() throws java.io.IOException {
        try {
            this.await();
            if (this.error instanceof Error) {
                throw (Error)this.error;
            }
            if (this.error instanceof Exception) {
                throw (Exception)this.error;
            }
            if (this.data == null) {
                throw new RuntimeException();
            }
            return this.data;
        }
        catch (Throwable t) {
            // rethrowUnchecked lets any stored Throwable, checked or not, leave this method
            // without being wrapped.
            throw rethrowUnchecked(t);
        }
    }

    @Override
    public void run() {
        try {
            DojaIoUtil.beginRead();
            try {
                this.data = StreamUtils.readBytes(RemoteFileRoot.sharedRoot, this.path);
            }
            finally {
                DojaIoUtil.endRead();
            }
        }
        catch (Throwable t) {
            this.error = t;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
