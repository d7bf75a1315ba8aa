/*
 * Holds UI preferences in one shared instance created when the class loads, saves them in a fixed
 * binary layout and pushes them onto the game screen's panels. Construction applies preset 0,
 * which sets the three battle speed fields and then calls resetDefaults. That copies them into
 * fontSize, soundVolume and musicVolume, and copies dialogMode into cursorStyle. The starting
 * channel lives in SystemData.instance, not here, and is checked against ChatManager.channelCodes.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class UiSettings {

    /** Singleton instance. */
    public static UiSettings instance;

    static {
        // Creating the instance runs applyPreset, so BuildInfo, SystemData.instance and
        // ChatManager.channelCodes must be usable when this class loads.
        UiSettings.instance = new UiSettings();
    }

    public int scrollRate;
    public boolean autoSave;
    public int windowX;
    public int windowY;
    public int fontSize;
    public int lineSpacing;
    public int colorTheme;
    public int soundVolume;
    public int musicVolume;
    public int textSpeed;
    public int cursorStyle;
    public int targetCursor;
    public int startLevel;
    public boolean showHints;
    public int menuDelay;
    private int viewMode;

    public int battleSpeed;
    public int battleSpeedMax;
    public int battleSpeedMin;

    public final boolean enabled = true;
    public final int defaultWidth = 40;
    public final int defaultHeight = 40;
    public final int minWidth = 0;
    public final int minHeight = 0;
    public final int maxRetries = 3;

    /**
     * Field initializers run before the constructor body, so a trial-mode preset can replace this
     * 1 with 2 before resetPositions copies it into cursorStyle.
     */
    public int dialogMode = 1;

    public final int noSelection = -1;

    public UiSettings() {
        applyPreset(0);
    }

    /**
     * Checks SystemData.instance.startLevel. A value not found in channelCodes is replaced by the
     * first code, which requires channelCodes to be non-empty.
     */
    public void validateBattleSpeed() {
        int existing = 0;
        for (int i = 0; i < ChatManager.channelCodes.length; i++) {
            if (SystemData.instance.startLevel != ChatManager.channelCodes[i])
                continue;
            existing = 1;
            break;
        }
        if (existing == 0)
            SystemData.instance.startLevel = ChatManager.channelCodes[0];
    }

    public final int presetCount = 2;

    /**
     * Trial mode takes precedence over level. A level outside 0 to 2 leaves the battle speed
     * fields as they were, and resetDefaults runs in every case. Example: level 1 gives
     * battleSpeed 1 with max and min 2, so fontSize becomes 1 and both volumes 2.
     */
    public void applyPreset(int level) {
        if (BuildInfo.isTrialMode()) {
            battleSpeed = 0;
            battleSpeedMax = 4;
            battleSpeedMin = 0;
            dialogMode = 2;
        } else if (level == 0) {
            battleSpeed = 2;
            battleSpeedMax = 4;
            battleSpeedMin = 4;
        } else if (level == 1) {
            battleSpeed = 1;
            battleSpeedMax = 2;
            battleSpeedMin = 2;
        } else if (level == 2) {
            battleSpeed = 0;
            battleSpeedMax = 0;
            battleSpeedMin = 0;
        }
        resetDefaults();
    }

    public void load(DataInputStream in) {
        try {
            short header = in.readShort();
            // Any header other than 1 skips every field, but validation and onStop still run.
            if (header == 1) {
                short version = in.readShort();
                autoSave = in.readByte() != 0;
                windowX = in.readByte();
                windowY = in.readByte();
                fontSize = in.readByte();
                lineSpacing = in.readByte();
                colorTheme = in.readByte();
                soundVolume = in.readByte();
                musicVolume = in.readByte();
                textSpeed = in.readByte();
                cursorStyle = in.readByte();
                targetCursor = in.readShort();
                SystemData.instance.startLevel = in.readByte();
                showHints = in.readByte() != 0;
                // The byte is still read on an emulator so the following fields stay aligned.
                if (GameEngine.isEmulator)
                    showHints = false;
                scrollRate = in.readByte();
                menuDelay = in.readByte();
                // Version 1 data has no viewMode byte, so viewMode falls back to 0.
                if (version >= 2)
                    viewMode = in.readByte();
                else
                    viewMode = 0;
            }
            validateBattleSpeed();
            GameEngine.instance.onStop();
        } catch (Exception ex) {
            DialogBox.showModal(0 /* mode */, new String[]{"UI setting load failed."}, (Screen) CurrentFrame.getCurrent());
        }
    }

    /**
     * Writes fields in exactly the order load reads them. writeByte keeps only the low 8 bits and
     * load reads them back signed, so 200 comes back as -56; targetCursor is the one field written
     * as a short.
     */
    public void save(DataOutputStream out) {
        try {
            out.writeShort(1);
            short version = 2;
            out.writeShort(version);
            out.writeByte(autoSave ? 1 : 0);
            out.writeByte(windowX);
            out.writeByte(windowY);
            out.writeByte(fontSize);
            out.writeByte(lineSpacing);
            out.writeByte(colorTheme);
            out.writeByte(soundVolume);
            out.writeByte(musicVolume);
            out.writeByte(textSpeed);
            out.writeByte(cursorStyle);
            out.writeShort(targetCursor);
            out.writeByte(SystemData.instance.startLevel);
            out.writeByte(showHints ? 1 : 0);
            out.writeByte(scrollRate);
            out.writeByte(menuDelay);
            out.writeByte(viewMode);
        } catch (Exception ex) {
            GameScreen2.instance.showDialog(new String[]{"UI setting save failed."});
        }
    }

    public void applyLayout(ScrollingTextView view) {
        view.setVisibleRowCount(textSpeed);
        // Places the view one pixel above the bottom edge of the screen.
        view.posY2 = CurrentFrame.getScreenHeight() - view.getHeight() - 1;
    }

    public void applyToWindow(GameScreen2 window) {
        if (window == null)
            return;
        applyWindowLayout(window);
        applyLayout(window.mapView);
        window.mapView.setFilterMode(targetCursor);
    }

    /**
     * resetPositions copies the battle speed fields and dialogMode, so they must be set first, as
     * applyPreset does. A targetCursor of -1 matches noSelection.
     */
    public void resetDefaults() {
        resetDisplayDefaults();
        resetPositions();
        targetCursor = -1;
        scrollRate = 0;
        menuDelay = 2;
        SystemData.instance.startLevel = ChatManager.channelCodes[0];
    }

    public void setViewMode(int mode) {
        viewMode = mode;
    }

    public void applyWindowLayout(GameScreen2 window) {
        MiniMap minimap = window.statusPanel;
        minimap.setZoom(cursorStyle);
        // Right-aligns the minimap one pixel from the screen edge; the list panel then goes two
        // pixels below it.
        minimap.posX = CurrentFrame.getScreenWidth() - minimap.getWidth() - 1;
        SlotLayout list = window.listPanel;
        list.posY = minimap.posY + minimap.getHeight() + 2;
    }

    public void resetDisplayDefaults() {
        autoSave = true;
        windowX = 40;
        windowY = 40;
    }

    public void resetPositions() {
        fontSize = battleSpeed;
        lineSpacing = 0;
        colorTheme = 0;
        soundVolume = battleSpeedMax;
        musicVolume = battleSpeedMin;
        cursorStyle = dialogMode;
        textSpeed = 3;
        viewMode = 1;
    }

    public int getViewMode() {
        return viewMode;
    }
}
