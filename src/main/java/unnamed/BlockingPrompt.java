/*
 * Turns a text input that finishes through a callback into blocking reads. readTextWithMode sets
 * waiting, calls drawText and polls until onMessage stores the payload in result and clears
 * waiting. The numeric readers parse that text and fall back to the given default. Soft key labels
 * are queued by setLine and sent through onCommand by flushPending. onResize type 0 records key
 * presses into the shared InputState instance.
 */
package unnamed;

public class BlockingPrompt extends Screen {
    PendingRequest request;

    /**
     * Shows value as the default text. A null (cancelled), empty or unparsable reply returns
     * value, so value 5 with reply "x" gives 5.
     */
    public int readIntWithMode(int value, int mode) {
        int defaultValue = value;
        String rawValue = readTextWithMode("" + value, mode);

        if (rawValue == null || rawValue.length() == 0) {
            return defaultValue;
        }

        try {
            return Integer.parseInt(rawValue);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Sends a slot only when its label differs from the last one sent. Both pending labels reset
     * to "" afterwards, so a slot that is not set again before the next flush is sent as "" if its
     * last label was not empty.
     */
    public void flushPending() {
        if (!this.pendingPrimary.equals(this.lastPrimary)) {
            onCommand(0, this.pendingPrimary);
        }

        if (!this.pendingSecondary.equals(this.lastSecondary)) {
            onCommand(1, this.pendingSecondary);
        }

        this.lastPrimary = this.pendingPrimary;
        this.lastSecondary = this.pendingSecondary;
        this.pendingPrimary = "";
        this.pendingSecondary = "";
    }

    /**
     * Queues the label of soft key slot (0 primary, 1 secondary); flushPending sends it if it
     * changed.
     */
    @Override
    public void setLine(int slot, String label) {
        if (slot == 0) {
            this.pendingPrimary = label;
        } else {
            this.pendingSecondary = label;
        }
    }

    /**
     * Calls the superclass first, then copies the label onto the ButtonBar slot with the same
     * number.
     */
    @Override
    public void onCommand(int commandType, String commandLabel) {
        super.onCommand(commandType, commandLabel);

        ButtonBar.setButtonLabel(commandType, commandLabel);
    }

   /**
    * For type 0, value is a key index. It must be below 32 for the bit masks and below the length
    * of timestamps. The per-key counter grows only when the index fits pendingButtonStates.
    */
   @Override
    public void onResize(int type, int value) {
        if (type == 0) {
            if (InputState.instance != null) {
                long now = System.currentTimeMillis();
                int keyIndex = value;
                // second press within 300 ms
                if (now - InputState.instance.timestamps[keyIndex] <= 300) {
                    InputState.instance.pendingReleased |= 1 << keyIndex;
                }

                InputState.instance.pendingPressed |= 1 << keyIndex;
                InputState.instance.timestamps[keyIndex] = now;
                if (value
                    < InputState.instance.pendingButtonStates.length
                ) {
                    ++InputState.instance.pendingButtonStates[value];
                }
            }
        }

        if (GameLog.isSmartPhone && type == 64) {
            InputSlot.dispatch(type, value);
        }
    }

    /**
     * Event type 1 turns the payload into null, so text readers get null and numeric readers get
     * their default. A registered request is completed at most once and is then unregistered.
     */
    @Override
    public void onMessage(int eventType, String payload) {
        if (eventType == 1) {
            payload = null;
        }

        if (this.request != null) {
            if (!this.request.complete) {
                this.request.complete = true;
                this.request.payload = payload;
            }

            this.request = null;
        }

        if (this.waiting) {
            // result is written before waiting is cleared, so the polling thread reads this
            // payload once it sees waiting false.
            this.result = payload;
            this.waiting = false;
        }
    }

    public void discard(String mode) {
    }

    public float readFloat(float n) {
        float defaultValue = n;
        String rawValue = readTextWithMode("" + n, 0);

        if (rawValue == null || rawValue.length() == 0) {
            return defaultValue;
        }

        try {
            return Float.parseFloat(rawValue);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public int readInt(int i) {
        int defaultValue = i;
        String rawValue = readTextWithMode("" + i, 0);

        if (rawValue == null || rawValue.length() == 0) {
            return defaultValue;
        }

        try {
            return Integer.parseInt(rawValue);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public String read() {
        return readTextWithMode("", 2);
    }

    public String readText(String prompt) {
        return readTextWithMode(prompt, 2);
    }

    /**
     * The request is marked incomplete before drawing so that the next onMessage completes it. If
     * styled drawing throws RequestException, drawText with empty text is used instead,
     * emptyMessage is dropped and the request stays registered.
     */
    void startRequest(
        PendingRequest request, String text, int style, int emptyMessage
    ) {
        this.request = request;
        request.complete = false;
        try {
            drawTextStyled(
                text, 0, style, emptyMessage
            );
        } catch (RequestException re) {
			drawText(
			    "", 0, style
			);
        }
    }

    /**
     * Written by the message callback and read by the polling thread; volatile so the poll sees it.
     */
    private volatile String result;
    private volatile boolean waiting;

    /**
     * The loop ends only when another thread calls onMessage, so a call on the thread that
     * delivers messages never returns. Interruptions while sleeping are ignored.
     */
    public String readTextWithMode(String defaultText, int mode) {
        this.waiting = true;
        drawText(defaultText, 0, mode);

        while (this.waiting) {
            try {
                Thread.sleep(100L);
            } catch (Exception e) {
                // 例外を無視する。
                // Ignore error.
            }
        }

        return this.result;
    }

    public static BlockingPrompt instance;

    /**
     * True while readTextWithMode holds a thread waiting for the text input to close; the field
     * windows stand still meanwhile.
     */
    public boolean isBlocking() {
        return this.waiting;
    }

    /**
     * Labels queued by setLine since the last flush. The last fields hold what flushPending last
     * sent, and all four start as "".
     */
    String pendingSecondary = "";
    String pendingPrimary = "";
    String lastSecondary = "";
    String lastPrimary = "";
}
