/*
 * An editable number: value is shown as digitCount decimal digits, most significant first,
 * followed by a fixed name. The forward axis moves the selected digit with wrap-around. The side
 * axis changes that digit by one, wrapping 9 to 0 without carrying into its neighbours. A menu
 * press sends listeners code 1 with the value.
 */
package unnamed;

public class PlayerIdWidget extends ObservableView {
    public PlayerIdWidget(int value, int digitCount) {
        this.playerName = "Zell";
        this.nameGap = 6;
        this.topOffset = 7;
        this.value = value;
        this.digitCount = digitCount;
        this.nameWidth = UiTheme.font.stringWidth("Zell");
        this.width = UiTheme.referenceCharWidth() * this.digitCount + this.nameGap + this.nameWidth;
        this.height = UiTheme.font.getHeight() + this.topOffset;
        this.enabled = true;
    }

    @Override
    protected void paint(Canvas2 canvas) {
        canvas.setTranslation(this.posX, this.posY);
        int charWidth = UiTheme.referenceCharWidth();
        // selectedDigit counts from the least significant digit, so with 4 digits, digit 0 is the
        // rightmost column, 3.
        int cursorX = (this.digitCount - 1 - this.selectedDigit) * charWidth;
        canvas.setMode(UiTheme.colorHighlight);
        canvas.strokeRect(cursorX - 1, this.topOffset - 1, charWidth + 1, UiTheme.font.getHeight() + 1);
        canvas.setStroke(5);
        canvas.drawTextureRegion(SpriteBank.sprite3, cursorX - 3, 0, 24, 0, this.topOffset, 11);
        canvas.setStroke(0);
        canvas.setMode(UiTheme.colorWhite);
        int textY = this.height - UiTheme.font.getBaseline();
        canvas.drawString("Zell", this.width - this.nameWidth, textY);
        int remaining = this.value;

        // Digits are taken from the right with % 10, so a value longer than digitCount shows only
        // its low digits.
        for(int digit = 0; digit < this.digitCount; ++digit) {
            int digitX = (this.digitCount - 1 - digit) * charWidth;
            canvas.drawString(String.valueOf(remaining % 10), digitX, textY);
            remaining /= 10;
        }

        canvas.setTranslation(0, 0);
    }

    @Override
    protected void update() {
        this.selectedDigit -= InputState.instance.getPressedForwardAxis();
        if (this.selectedDigit < 0) {
            this.selectedDigit = this.digitCount - 1;
        }

        if (this.selectedDigit >= this.digitCount) {
            this.selectedDigit = 0;
        }

        // Example: value 305, tens digit selected, delta -1: the digit becomes -1, so delta turns
        // into 9, is scaled to 90, and the value becomes 395 with the other digits unchanged.
        int delta = -InputState.instance.getPressedSideAxis();
        if (delta != 0) {
            int shifted = this.value;

            for(int i = 0; i < this.selectedDigit; ++i) {
                shifted /= 10;
            }

            int newDigit = shifted % 10 + delta;
            if (newDigit < 0) {
                delta = 9;
            }

            if (newDigit > 9) {
                delta = -9;
            }

            for(int i = 0; i < this.selectedDigit; ++i) {
                delta *= 10;
            }

            this.value = delta + this.value;
        }

        if (InputState.instance.isMenuPressed()) {
            this.notifyListeners(1, this.value);
        }

    }

    private int selectedDigit;
    private final String playerName;
    private int nameGap;
    private int topOffset;
    private int value;
    private int digitCount;
    private int nameWidth;
}
