/*
 * Runs the game's main loop on its own thread and keeps global platform settings and frame-timing
 * state in static fields. The static initializer reads platform flags from system properties and
 * the screen size, and starts at 10 frames per second. Each frame, run reads input, advances the
 * tick and clock counters, swaps in any pending scene, renders it and sleeps to a fixed schedule;
 * about every three seconds it publishes timing statistics. Every logging helper reaches
 * showDialog on the current instance, which subclasses implement along with the other abstract
 * game hooks.
 */
package unnamed;

import java.util.Vector;

public abstract class GameEngine extends Thread {
    /**
     * Set by run to the lateness in milliseconds of the last frame in each statistics window.
     */
    public static int lastFrameWorkMs;
    /**
     * Set by run to the lateness in milliseconds summed over the last statistics window; it is not
     * divided by the frame count.
     */
    public static int avgFrameMs;
    /**
     * Frames drawn on the base layer in the last statistics window, divided by 3.
     */
    public static int idleFrames;
    public static SkillList resourceTable;
    /**
     * Set by the constructor, so the most recently constructed GameEngine receives every static
     * log and setting call.
     */
    public static GameEngine instance;
    public static PropertyMap settings;
    public static boolean debugMode;
    public static boolean paused;
    public static boolean cachingEnabled;
    public static final boolean isEmulator;
    public static final boolean isIOS;
    public static final boolean iosFlag;
    public static final boolean isAndroid;
    public static final boolean useGlGraphics;
    public static boolean useUltraDownload;
    public static boolean fullScreen;
    public static boolean soundOn;
    public static boolean isQvga;
    public static String platformName;
    public static boolean platformIsApple;
    public static boolean vibrationEnabled;
    public static boolean sePlayable;
    public static boolean bgmPlayable;
    public static boolean isGooglePlay;
    public static String countryCode;
    private static int targetFps;
    public static int frameMillis;
    public static boolean vsyncOn;
    public static int lastFps;
    /**
     * Frame length used for this frame's input and clock updates; run copies frameMillis into it
     * at the start of each frame, so setTargetFps takes effect from the next frame.
     */
    public static int frameInterval;
    public static boolean sleepEnabled;
    /**
     * Percentage of frameMillis that each frame is scheduled to take; 50 halves the frame slot.
     */
    public static int frameLoadPercent;
    /**
     * Advanced by frameInterval each frame; it starts at 100000 plus one frame, which is 100100 at
     * 10 fps.
     */
    public static int tickCounter;
    private static Factory config;
    public static boolean ready;
    // Build flags of the phone versions; this platform sets none of them.
    public static boolean noDefaultName;
    public static boolean useConcatText;
    public static boolean useBuiltinText;
    public static boolean wideScreen;
    public static boolean simpleMode;
    public static boolean fastMode;
    public InventoryData sceneSlot;
    public boolean resetStats;
    /**
     * Frames drawn in a row through a ForwardingRenderer; run allows at most one.
     */
    int skipCount;
    public long startTime;
    public BlockingPrompt renderer;
    /**
     * The layer that frames draw into: baseLayer normally, or a ForwardingRenderer over it for one
     * frame after a late frame.
     */
    public Canvas2 currentLayer;
    public Canvas2 baseLayer;
    public Layer currentScene;
    public Layer nextScene;
    public boolean sceneChanged;
    long timeBase;
    public FadeEffect inputState;

    static {
        cachingEnabled = true;
        isEmulator = GameLog.isSmartPhone;
        isIOS = System.getProperty("dojamodoki.isIOS") != null;
        iosFlag = isIOS;
        isAndroid = System.getProperty("dojamodoki.isAndroid") != null;
        // GL graphics is on whenever isEmulator is true, even without the property.
        useGlGraphics = (System.getProperty("dojamodoki.glgraphics") != null) || GameEngine.isEmulator;
        // Needs both the property and isEmulator.
        useUltraDownload = System.getProperty("galnenia.system.ultradl") != null && GameEngine.isEmulator;
        fullScreen = false;
        soundOn = false;
        // QVGA screen: 240 x 320
        isQvga = CurrentFrame.getScreenWidth() == 240 && CurrentFrame.getScreenHeight() == 320;
        platformName = System.getProperty("microedition.platform");
        platformIsApple = platformName.indexOf("ap") >= 0;
        vibrationEnabled = true;
        sePlayable = true;
        bgmPlayable = true;
        isGooglePlay = ((System.getProperty("platform") != null) ? System.getProperty("platform").equals("googlePlay") : false);
        GameEngine.countryCode = ((System.getProperty("country") != null) ? System.getProperty("country") : "jp");
        targetFps = 10;
        // 100 ms per frame at the starting 10 fps.
        frameMillis = 1000 / targetFps;
        vsyncOn = true;
        lastFps = targetFps;
        frameInterval = frameMillis;
        sleepEnabled = true;
        frameLoadPercent = 100;
        tickCounter = 100000 + GameEngine.frameInterval;
        GameEngine.config = new Factory();
        ready = true;
    }

    public GameEngine() {
        this.timeBase = 1L;
        this.inputState = new FadeEffect();
        GameEngine.instance = this;
    }

    public static void setConfig(final Factory factory) {
        GameEngine.config = factory;
    }

    public static void logMessage(final String s) {
        reportMessage(s, false);
        GameLog.flushLog();
    }

    public static void logMessagePair(final String s, final String s2) {
        logDebugPair(s, s2);
        GameLog.flushLog();
    }

    public static void logException(final String s, final Throwable t) {
        t.printStackTrace();
        logDebugException(s, t);
        GameLog.flushLog();
    }

    public static void reportMessage(final String s, final boolean b) {
        // Requires instance to be set; a log call made before any GameEngine is constructed throws
        // NullPointerException.
        GameEngine.instance.showDialog(s, b);
    }

    public static void logThrowable(final Throwable t) {
        logException(StringTable.lookup(136), t);
    }

    public static void applyLoadSetting(final UiSettings uiSettings) {
        // Asks the config factory for a new ServerConfig and reads both limits for the current
        // view mode: the width limit becomes the target fps and the height limit becomes the frame
        // load percentage.
        final ServerConfig instance = GameEngine.config.create();
        final int viewMode = uiSettings.getViewMode();
        setTargetFps(instance.getWidthLimit(viewMode));
        GameEngine.frameLoadPercent = instance.getHeightLimit(viewMode);
    }

    public static void handleArgs(final String[] array) {
        GameEngine.instance.handleStartArgs(array);
    }

    public static void logDebug(final String s) {
        reportMessage(s, false);
    }

    public static void logDebugPair(final String s, final String s2) {

            // With DebugFlags.showFps set, the second string is appended after a comma; otherwise
            // only the first string is shown.
            if (DebugFlags.showFps) {
                reportMessage(s + "," + s2, false);
            } else {
                reportMessage(s, false);
            }


    }

    public static void logDebugException(final String s, final Throwable t) {
        t.printStackTrace();
        if (DebugFlags.showFps) {
            reportMessage(s + "," + GameLog.describe(t), false);
        } else {
            reportMessage(s, false);
        }
    }

    public static void logDebugThrowable(final Throwable t) {
        logDebugException(StringTable.lookup(136), t);
    }

    public static void setTargetFps(final int targetFps) {
        GameEngine.targetFps = targetFps;
        // Integer division: 30 fps gives 33 ms, and 0 throws ArithmeticException.
        GameEngine.frameMillis = 1000 / GameEngine.targetFps;
    }

    /**
     * Audits DojaIoUtil.debugLog, whose entries are {name, object} pairs. It runs garbage
     * collection first, keeps the names of objects that still answer a probe call, clears the
     * list, and logs the kept names under a header string when there are any.
     */
    public static void flushPendingTasks() {
        runGcIfAllowed();
        final Vector vector = new Vector<Object>();
        for (int i = 0; i < DojaIoUtil.debugLog.size(); ++i) {
            final Object[] array = (Object[]) DojaIoUtil.debugLog.elementAt(i);
            final String s = (String) array[0];
            final Object o = array[1];
            // A Model with a nonzero size is kept at once; a null object matches none of the
            // probes below and is dropped.
            if (o == null || !(o instanceof Model) || ((Model) o).getSize() == 0) {
                if (o instanceof Texture2) {
                    try {
                        ((Texture2) o).getCanvas().end();
                        vector.addElement(s);
                    } catch (StatusException ex) {
                        // Error code 1 from a probe drops the entry silently; any other code
                        // prints the stack trace and also drops it.
                        if (ex.getErrorCode() != 1) {
                            ex.printStackTrace();
                        }
                    }
                } else if (o instanceof Leaf) {
                    try {
                        ((Leaf) o).getAttribute("a");
                        vector.addElement(s);
                    } catch (StatusException ex2) {
                        if (ex2.getErrorCode() != 1) {
                            ex2.printStackTrace();
                        }
                    }
                } else if (o instanceof Canvas2) {
                    try {
                        ((Canvas2) o).getPixel(0, 0);
                        vector.addElement(s);
                    } catch (StatusException ex3) {
                        if (ex3.getErrorCode() != 1) {
                            ex3.printStackTrace();
                        }
                    }
                }
            } else {
                vector.addElement(s);
            }
        }
        DojaIoUtil.debugLog.removeAllElements();
        if (vector.size() > 0) {
            vector.insertElementAt(StringTable.lookup(135), 0);
            GameLog.logLines(vector);
        }
    }

    public static void logSceneEvent(final String s) {
        runGcIfAllowed();
        GameLog.logMemoryReport(s);
    }

    public static void runGcIfAllowed() {
        if (!GameEngine.isEmulator) {
            System.gc();
        }
    }

    /** Same as {@link #runGcIfAllowed()}, called between loads. */
    public static void gc() {
        runGcIfAllowed();
    }

    public static int getTargetFps() {
        return GameEngine.targetFps;
    }

    public static Factory getConfig() {
        return GameEngine.config;
    }

    public int tickModulo(final int n) {
        // tickCounter advances by frameInterval, so with 100 ms frames tickModulo(1000) cycles
        // through 100, 200, ..., 900, 0.
        return GameEngine.tickCounter % n;
    }

    public abstract int handleEvent(final Waza p0, final Actor p1);

    public Renderer getCurrentLayer() {
        return (Renderer) this.currentLayer;
    }

    public abstract void drawSprite(final int p0, final int p1, final int p2, final int p3, final Canvas2 p4);

    public abstract void drawLayer(final int p0, final int p1, final Canvas2 p2);

    public abstract void playSound(final int p0, final String p1);

    public abstract void setLoadState(final ItemStack p0, final int p1);

    public abstract void setScreen(final Actor p0);

    public abstract void setPaused(final Actor p0, final boolean p1);

    public void placeCamera(final Actor actor, final Vector3 vector3, final HeightMap heightMap) {

        final float x = vector3.getX();
        final float y = vector3.getY();
        final float z = vector3.getZ();
        // Only y changes: it comes from the height map at (x, y, z), with 0.0f passed as the last
        // argument; x and z are kept.
        final float heightAtOr = heightMap.heightAtOr(x, y, z, 0.0f);

        actor.position.set(x, heightAtOr, z);
    }

    public abstract boolean hitTest(final Actor p0, final float p1, final MapContext p2);

    public abstract boolean testCollision(final Vector3 p0, final Vector3 p1, final float p2, final float p3, final float p4, final HeightMap p5, final Camera2 p6);

    public abstract void addObject(final WazaAction p0);

    public abstract void insertObject(final WazaAction p0, final int p1);

    public abstract void playSoundEffect(final String p0, final int p1);

    public abstract void playSoundWithKey(final String p0, final int p1, final String p2, final int p3);

    public abstract void drawNode(final Renderer p0, final Matrix4 p1, final Actor p2);

    public final void renderScreen(final Actor actor) {
        // Passes MapContext.current only for immortal actors and null for all others.
        this.hitTest(actor, actor.position.getY(), actor.immortal ? MapContext.current : null);
    }

    public Actor getPlayer() {
        return getCurrentScreen();
    }

    public HeightMap getCamera() {
        return this.currentScene.heightMap;
    }

    public NodeGroup getFontManager() {
        return this.currentScene.nodeGroup;
    }

    public void initRenderer() {
        this.renderer = new BlockingPrompt();
        CurrentFrame.setCurrent(this.renderer);
        // The renderer's canvas starts as both layers; run compares the two to count the frames
        // drawn on the base layer.
        this.baseLayer = (this.currentLayer = this.renderer.getCanvas());
        if (DojaIoUtil.debugLog != null) {
            // Registers the canvas under "g" so that flushPendingTasks probes it with getPixel.
            DojaIoUtil.debugLog.addElement(new Object[]{"g", this.currentLayer});
        }
        BlockingPrompt.instance = this.renderer;
    }

    public void switchScene() {
        if (this.currentScene != null) {
            this.currentScene.dispose();
        }
        // Clearing nextScene makes run switch only once per request; the pending scene must be
        // non-null, because update is called on it.
        this.currentScene = this.nextScene;
        this.nextScene = null;

        if (DojaIoUtil.debugLog != null) {
            flushPendingTasks();
        }

        // Garbage is collected and memory is reported before and after update, which shows what
        // the new scene's update costs.
        logSceneEvent("scene_end");
        this.currentScene.update(this);
        logSceneEvent("scene_ch");


    }

    public abstract void sendSceneEvent(final String p0);

    @Override
    public void run() {

        try {
            this.initRenderer();
            // n counts the frames in the window, n2 sums their lateness in ms, and n3 counts the
            // frames drawn on the base layer.
            int n = 0;
            int n2 = 0;
            int n3 = 0;
            // A missing first scene is only reported; the loop starts anyway.
            if (this.nextScene == null) {
                logDebug(StringTable.lookup(134));
            }

            for (long startMs = System.currentTimeMillis(); ; ) {
                // Input is advanced by the previous frame's interval before frameInterval is
                // refreshed.
                InputState.instance.updateFrom(this.renderer, GameEngine.frameInterval);
                GameEngine.lastFps = GameEngine.targetFps;
                GameEngine.frameInterval = GameEngine.frameMillis;
                GameEngine.tickCounter += GameEngine.frameInterval;
                if (this.nextScene != null) {
                    this.switchScene();
                }

                // The game clock advances by the nominal frame length, not by measured time.
                SystemData.instance.timeMillis += (long) GameEngine.frameInterval;
                System.currentTimeMillis();
                this.currentScene.render(this);
                this.renderer.flushPending();
                Thread.yield();
                final long currentTimeMillis = System.currentTimeMillis();
                ++n;
                if (this.currentLayer == this.baseLayer) {
                    ++n3;
                }
                // sleep until the scheduled start of the next frame
                final int n4 = GameEngine.frameMillis * GameEngine.frameLoadPercent / 100;
                // Frame n is due at startMs + n * n4. At n4 = 100, frame 3 finishing 240 ms after
                // start is 60 ms early and sleeps 60 ms.
                final long n5 = n * n4 + startMs;
                final long n6 = currentTimeMillis - n5;
                if (GameEngine.sleepEnabled) {
                    // The sleep is capped at one frame slot, and a late frame (n6 >= 0) does not
                    // sleep.
                    final long min = Math.min(-n6, n4);
                    if (min > 0L) {
                        GameLog.sleepQuietly(min);
                    }
                }
                final long currentTimeMillis2 = System.currentTimeMillis();
                // Lateness is measured after the sleep and clamped at 0 for frames that finished
                // on time.
                final long max = Math.max(0L, currentTimeMillis2 - n5);
                n2 += (int) max;
                // statistics cover roughly three seconds
                final int n7 = 3000 / n4;
                // The window closes after n7 frames (30 at 100 ms slots) or when resetStats is
                // set; startMs moves to now, so the schedule restarts from frame 0.
                if (this.resetStats || n >= n7) {
                    this.resetStats = false;
                    GameEngine.avgFrameMs = n2;
                    GameEngine.lastFrameWorkMs = (int) max;
                    // Divided by 3 to give a per-second figure for a full three-second window.
                    GameEngine.idleFrames = n3 / 3;
                    n2 = (n3 = (n = 0));
                    startMs = currentTimeMillis2;
                }
                // when behind schedule, draw at most one frame through a forwarding layer
                if (GameEngine.vsyncOn && !SystemData.instance.ready && max > 1 * n4 && this.skipCount < 1) {
                    ++this.skipCount;
                    // A frame more than one full slot late, while SystemData is not ready, makes
                    // the next frame draw through a ForwardingRenderer, so n3 is not counted for
                    // it; the skipCount < 1 test sends the frame after that back to baseLayer.
                    this.currentLayer = new ForwardingRenderer(this.baseLayer);
                } else {
                    this.skipCount = 0;
                    this.currentLayer = this.baseLayer;
                }
            }
        } catch (Throwable error) {
            try {
                logDebugThrowable(error);
            } catch (Throwable t) {
                GameLog.logThrowable(StringTable.lookup(136), error);
            }
            GameLog.flushLog();
        }
    }

    public abstract boolean isActive();

    public abstract boolean isBusy();

    public abstract int getStatus();

    public abstract Actor getCurrentScreen();

    public abstract Actor getNextScreen();

    public abstract void clearScreen();

    public abstract void pushScreen(final Actor p0);

    public abstract void stopSound(final String p0);

    public abstract void handleOptions(final String[] p0);

    public abstract void stopBgm(final String p0);

    public abstract int getSlotValue(final int p0);

    public abstract void showDialog(final String p0, final boolean p1);

    public abstract void handleStartArgs(final String[] p0);

    public abstract void pause();

    public abstract void resumeGame();

    public abstract int getFrameCount();

    public abstract boolean isLoading();

    public abstract int getGameState();

    public abstract boolean isReady();

    public abstract boolean isFinished();

    public abstract void onStart();

    public abstract void onStop();

    /** What EngineTrigger.trigger calls; a game that reacts to the trigger overrides it. */
    public void onTrigger() {
    }

    /** The options changed: apply them at once, as {@link #onStop()} does. */
    public void onSettingsChanged() {
        onStop();
    }
}
