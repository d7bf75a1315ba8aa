package unnamed;

/**
 * A text label dialog that also displays a countdown timer. Appends a timer
 * line to the displayed text and decrements an internal timer each update. When
 * the timer reaches zero, the dialog hides and fires a timeout event.
 * Pressing the menu or special key cancels the dialog and resets the timer.
 */
public class CountdownDialog extends TextLabel {

    /**
     * Holds the caller's lines plus a final timer line, which is rewritten on every paint.
     */
    private String[] lines2;
    private String[][] labels;
    public int timeLeft;
    public int startTime;

    public CountdownDialog(int startTime, Layout2 layout) {
        super(layout);
        labels = UiStrings.getStrings(30);
        align = 1;
        timeLeft = startTime;
        this.startTime = startTime;
    }

    @Override
    public void setText(String text) {
        String[] lines = new String[1];
        lines[0] = text;
        setLines(lines);
    }

    @Override
    public void setLines(String[] lines) {
        lines2 = new String[lines.length + 1];
        for (int i = 0; i < lines.length; i++)
            lines2[i] = lines[i];

        // This uses a different formula from paint, which divides by 1000; the text shown first
        // can differ from the text shown on the next paint.
        int remainSec = timeLeft / GameEngine.frameInterval / 10;
        if (GameEngine.vibrationEnabled) {
            String timerPart = labels[0][0] + remainSec + labels[0][1];
            lines2[lines2.length - 1] = timerPart;
        } else {
            String timerText = labels[0][0] + labels[0][1];
            timerText = GeneralUtil.replaceFirst(timerText, "XX",
                    String.valueOf(remainSec));
            lines2[lines2.length - 1] = timerText;
        }

        super.setLines(lines2);
    }

    @Override
    protected void paint(Canvas2 g) {
        int remainSec = timeLeft / 1000;
        if (GameEngine.vibrationEnabled) {
            String timerPart = labels[0][0] + remainSec + labels[0][1];
            lines2[lines2.length - 1] = timerPart;
        } else {
            String timerText = labels[0][0] + labels[0][1];
            timerText = GeneralUtil.replaceFirst(timerText, "XX",
                    String.valueOf(remainSec));
            lines2[lines2.length - 1] = timerText;
        }
        super.setLines(lines2);

        super.paint(g);
    }

    @Override
    protected void update() {
        // Clamped at 0 so the timeout can still fire and the remaining seconds never go negative.
        timeLeft -= GameEngine.frameInterval;
        if (timeLeft < 0)
            timeLeft = 0;

        // The timeout fires only while the state is 0. Event 7 means timeout and event 4 means
        // cancel; a cancel also resets the timer to startTime.
        if (timeLeft <= 0 && super.getState() == 0) {
            notifyListeners(7, 0);
            super.hide();
        } else if (InputState.instance.isMenuPressed()
                || InputState.instance.isSpecialTriggered()) {
            SePlayer.instance.playByName("se_cancel1");
            timeLeft = startTime;
            notifyListeners(4, 0);
            super.hide();
        }
    }

    /**
     * Every show starts a full countdown again.
     */
    @Override
    public void show() {
        timeLeft = startTime;
        super.show();
    }
}
