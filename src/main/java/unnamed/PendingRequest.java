/*
 * Holds one text request. start marks it pending and hands it to a KanaEditor when a listener is
 * given, or otherwise to BlockingPrompt. Once both flags are set, takeResult returns the payload,
 * cut by MiscUtil.truncateToWidth using the code given at start, then clears the flags so it is
 * returned only once.
 */
package unnamed;

public class PendingRequest
{
    public boolean pending;
    public boolean complete;
    public String payload;
    private int code;

    public void start(int kind, int code1)
    {
        startWithListener(kind, code1, "", null);
    }

    public String takeResult()
    {
        String result = null;
        if (pending && complete)
        {
            result = MiscUtil.truncateToWidth(payload, code);
            payload = null;
            complete = false;
            pending = false;
        }
        return result;
    }

    public void reset()
    {
        payload = null;
        complete = true;
    }

    public void startWithListener(int menuType, int code, String msg, Group listener)
    {
        this.code = code;
        pending = true;
        complete = false;
        if (listener != null)
        {
            new KanaEditor().open(listener, this, code);
        }
        else
        {
            BlockingPrompt.instance.startRequest(this, msg, menuType, code);
        }
    }
}
