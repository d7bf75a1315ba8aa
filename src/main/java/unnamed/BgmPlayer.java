package unnamed;

/**
 * Plays background music through one sequencer; the main and sub tracks stay open for the whole
 * session and are released in dispose.
 */
public class BgmPlayer implements SceneEffect {

    public static BgmPlayer instance;
    public static boolean streamMode = false;       // when true, Android loads AAC instead of MLD

    int errorCount;
    Script2 pendingBgm; // track currently loaded into the player, released on stop
    int volume = 100;   // bgm volume (0-100)
    private Component sequencer;   // player used to play music
    boolean playing;
    public Script2 mainBgm, subBgm;
    boolean soundOn = SeResourceList.enabled;
    public boolean stopRequested;

    public BgmPlayer(FileSystem scripts) {
        instance = this;

        sequencer = Component.getEmpty();
        try {
            // The .mld file only tests whether the battle track exists; iOS and Android stream
            // mode then load .aac instead.
            if (scripts.exists("bgm/bgm_battle1.mld")) {
                if (Game2.isIOS) {
                    mainBgm = ScriptLoader.loadScript("resource:///" + BattleConfig.bgmPath + ".aac");
                } else if (streamMode && Game2.isAndroid) {
                    mainBgm = ScriptLoader.loadScript(BattleConfig.bgmPath + ".aac");
                } else {
                    mainBgm = DebugLog.loadPm(scripts, BattleConfig.bgmPath + (Game2.debugMode ? "_n.mld" : ".mld"));
                }
                mainBgm.open(null, true);
            }
        } catch (Exception e) {
            Game2.logException(Messages.lookup(118), e);
        }
    }

    public BgmPlayer(FileSystem scripts, String bgmPath) {
        this(scripts);

        try {
            if (bgmPath != null) {
                if (Game2.isIOS) {
                    subBgm = ScriptLoader.loadScript("resource:///" + bgmPath + ".aac");
                } else if (streamMode && Game2.isAndroid) {
                    subBgm = ScriptLoader.loadScript(bgmPath + ".aac");
                } else {
                    subBgm = DebugLog.loadPm(scripts, bgmPath + (Game2.debugMode ? "_n.mld" : ".mld"));
                }
                subBgm.open(null, true);
            }
        } catch (Exception e) {
            Game2.logException(Messages.lookup(117), e);
        }
    }

    public BgmPlayer(String bgmPath) {
        this(FileSystem.current, bgmPath);
    }

    // 現在のBGMの演奏停止する。
    public void stop() {
        // Only stops the sequencer if it is playing; pendingBgm is released separately because
        // play keeps it open.
        if (playing) sequencer.onDestroy();

        if (pendingBgm != null) {
            playing = false;
            pendingBgm.stop();
            pendingBgm.release();
            pendingBgm = null;
        }
    }

    // BGM volume (0-100).
    public void setVolume(int bgmVolume) {
        if (SeResourceList.enabled) {
            volume = bgmVolume;
            if (playing) sequencer.onSize(4, volume);
        }
    }

    public void play(FileSystem fileSource, String filePath) {
        if (SeResourceList.enabled) {
            try {
                stop();
                // After any load or play failure, errorCount stays positive and further play calls
                // do nothing.
                if (errorCount <= 0) {
                    // The extension is removed so the right one per platform can be added back.
                    if (filePath.endsWith(".mld")) {
                        filePath = filePath.substring(0, filePath.length() - 4);
                    }
                    Script2 script2 = null;
                    if (Game2.isIOS) {
                        script2 = ScriptLoader.loadScript("resource:///" + filePath + ".aac");
                    } else if (streamMode && Game2.isAndroid) {
                        script2 = ScriptLoader.loadScript(filePath + ".aac");
                    } else {
                        script2 = DebugLog.loadPm(fileSource, filePath + (Game2.debugMode ? "_n.mld" : ".mld"));
                    }
                    try {
                        script2.open(null, true);
                        playSound(script2);
                    } finally {
                        // If playSound did not take the loaded track, it is released at once;
                        // otherwise it is kept in pendingBgm until stop.
                        if (script2 != sequencer.getParent()) {
                            script2.release();
                        } else {
                            pendingBgm = script2;
                        }
                    }
                }
            } catch (Exception e) {
                errorCount++;
                Game2.logDebugException(Messages.lookup(28), e);
            }
        }
    }

    @Override
    public void update(GameEngine screen) {
        // A stop request is handled once per frame and then cleared; errors are ignored.
        if (SeResourceList.enabled && errorCount <= 0 && stopRequested) {
            stopRequested = false;
            try {
                if (soundOn && playing) {
                    sequencer.onKey(sequencer.getFlags());
                }
            } catch (Exception e) {
            }
        }
    }

    public void playSound(Script2 mp3Sound) {
        if (SeResourceList.enabled) {
            // Stops the previous track before binding the new one, so only one track plays at a
            // time.
            stop();
            sequencer.onScript(mp3Sound);
            playing = true;
            sequencer.onSize(4, volume);
            sequencer.onSize(1, 10);
            // Streamed and iOS tracks get the extra setting with -1, which the .mld path does not.
            if (Game2.isIOS || streamMode) sequencer.onSize(6, -1);
            resumePlayback();
        }
    }

    public void setEnabled(boolean enabled) {
        // Sound stays off whenever SE is disabled globally, whatever is requested.
        boolean newSoundOnState = enabled & SeResourceList.enabled;
        if (soundOn != newSoundOnState) {
            soundOn = newSoundOnState;
            if (!newSoundOnState) {
                stop();
            } else {
                resumePlayback();
            }
        }
    }

    // play sub track
    public void playSubBgm() {
        if (subBgm != null) playSound(subBgm);
    }

    @Override
    public void dispose() {
        instance = null;
        stop();
        if (mainBgm != null) mainBgm.release();
        if (subBgm != null) subBgm.release();
    }

    // play main track
    public void playMainBgm() {
        if (mainBgm != null) playSound(mainBgm);
    }

    void resumePlayback() {
        if (SeResourceList.enabled && soundOn && playing) {
            sequencer.onCreate();
        }
    }

    @Override
    public String toString() {
        return "Bgm";
    }
}
