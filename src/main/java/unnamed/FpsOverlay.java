/*
 * Debug overlay scene that, on each update while DebugFlags.showFps and GameEngine.sePlayable are
 * both set, runs optional stress tests and then draws frame statistics on the engine's current
 * layer. Fields switch the tests on (timerEnabled, effectCount, itemId, memoryLogging,
 * lodPreloadEnabled). Each timed test has its own millisecond accumulator, fed by
 * GameEngine.frameInterval and reset when it crosses its threshold. The frame rate comes from
 * counting update calls over wall-clock windows of at least one second. Key 2 toggles a panel with
 * coordinates, camera values and memory figures.
 */
package unnamed;

import java.util.Vector;

public class FpsOverlay
implements Scene
{
    /**
     * Mean of eng.startTime per frame over the last window; update computes it but does not draw
     * it.
     */
    long fps;

    /**
     * Running sum of eng.startTime for the current window, cleared when fps is recomputed.
     */
    long frameTicks;

    /**
     * One-shot lines: each is drawn once and then set to null, so a caller must set it again every
     * frame to keep it on screen.
     */
    String debugLine1;
    String debugLine2;
    /**
     * Unlike the debug lines, never cleared here, so it stays until replaced.
     */
    String statusLine;

    boolean memoryLogging;

    /**
     * Milliseconds since the last ballast step; a step runs at 3000.
     */
    int memoryTimer;

    // Allocated on purpose to put the heap under pressure
    Vector memoryBallast;

    boolean timerEnabled;

    /**
     * Frame time gathered toward the next memory report, sent every 3000 ms.
     */
    int timerTicks;

    boolean lodPreloadEnabled;

    /**
     * Milliseconds toward the next buffer append, made every 4000 ms.
     */
    int lodTimer;

    /**
     * Reset to 0 when memory readings drop low; a zero value makes the next update rebuild
     * lodBuffers.
     */
    int lodReloadTimer;

    /**
     * Mixed byte blocks and loaded scenes; only the Model entries get onReset when the buffers are
     * released.
     */
    Vector lodBuffers;

    /**
     * Item id to use on the player each qualifying frame; 0 turns the test off.
     */
    int itemId;
    /**
     * Target number of "syouka_" actors kept around the player; 0 turns the test off.
     */
    int effectCount;
    int effectTimer;

    boolean selectionInfoVisible;

    /**
     * System property read once per window; null hides the POL text.
     */
    String polygonStats;

    /**
     * Frames counted in the last window, shown as FPS.
     */
    private int fpsDisplay;
    private long lastFpsTime = System.currentTimeMillis();
    /**
     * Starts at 1 and is reset to 0 only just before the same call adds one, so the fps division
     * never sees zero.
     */
    private int frameCounter = 1;

    /**
     * Builds "label_max/free:A/B" in KiB from entry i of the two MemoryMonitor arrays, e.g.
     * 2097152 and 524288 bytes give "label_max/free:2048/512".
     */
    String formatMemory(String label,MemoryMonitor ns,int i)
    {
        return label
                + "_max/free:" + ns.getAvailableMemory()[i] / 1024L
                + "/" + ns.getFreeMemory()[i] / 1024L;
    }

    @Override
    public void update(GameEngine eng)
    {
        // Every test and all drawing run only while both flags are true.
        if (DebugFlags.showFps && GameEngine.sePlayable)
        {
            InputState is = InputState.instance;
            if (DebugFlags.debugToggleEnabled && is.isPressed( 2))
            {
                selectionInfoVisible = !selectionInfoVisible;
            }
            if (this.timerEnabled)
            {
                // The threshold is in milliseconds of frame time, e.g. at 100 ms per frame a
                // report goes to stopSound every 30 frames.
                this.timerTicks += GameEngine.frameInterval;
                if (this.timerTicks >= 3000)
                {
                    this.timerTicks = 0;
                    GameEngine.instance.stopSound(RuntimeStats.memoryReport());
                }
            }
            NpcSet npcs;
            if (this.effectCount > 0)
            {
                npcs = NpcSet.instance;
                // Counts the existing effect actors; their order in the set fixes each one's slot
                // on the circle.
                int ii = 0;
                // Arrange the existing effect actors in a rotating circle around the player
                for (int i = 0; i < npcs.size(); i++)
                {
                    Actor npc = npcs.get(i);
                    if (npc.displayName.startsWith( "syouka_"))
                    {
                        // Even spacing by index plus a slow spin in which tickCounter mod 10000
                        // maps to 0–360 degrees, e.g. 4 actors, ii 1, tickCounter 12500: 1*360/4 =
                        // 90 plus 2500*360/10000 = 90, giving 180.
                        float direction = ii * 360 / this.effectCount
                                + GameEngine.tickCounter % 10000 * 360 / 10000;
                        // The ring widens with the count, adding effectCount/2π to 1; 12 actors
                        // give about 2.91.
                        float radius = 1.0F + this.effectCount / 6.2831855F;
                        Vector3 offset = new Vector3(
                                MathUtil.sin( direction) * radius, 0.0F,
                                radius * MathUtil.cos( direction));
                        VectorMath.addInto(npc.position, PlayerActor.instance.position,
                                offset);
                        // groundY gets the angle plus 90, the same value the selection panel
                        // prints after the position lines.
                        npc.groundY = direction + 90.0F;
                        ii++;
                    }
                }
                int j = ii;
                // Creates only the shortfall, effectCount minus ii, numbering new names from ii
                // upward.
                for (int i = ii; i < this.effectCount; i++)
                {
                    KisekaeTask.retryDelay = 100;
                    KisekaeTask.loadLimit = this.effectCount + 10;
                    ChaseAi npc = new ChaseAi();
                    npc.displayName = ("syouka_" + j);
                    npc.faceStyle = (GeneralUtil.randomBelow( 9));
                    // ii does not change inside this loop, so when any effect actor already exists
                    // each new one copies the player's action codes; only when none exist are
                    // character stats applied.
                    if (ii > 0)
                    {
                        npc.timestamps = PlayerActor.instance.actionCodes;
                        npc.resetToDefault();
                    }
                    else
                    {
                        BattleHelper.applyCharacterStats( npc);
                    }
                    // Inserted at the front and placed on the circle by the loop above on the next
                    // update.
                    npcs.insertNode(0, npc);
                    j++;
                }
                this.effectTimer += GameEngine.frameInterval;
                // Every 2000 ms the matching actor nearest the end of the set is removed, so the
                // count dips by one and the next update creates a replacement.
                if (this.effectTimer >= 2000)
                {
                    this.effectTimer = 0;
                    for (int i = 0; i < npcs.size(); i++)
                    {
                        Actor npc = npcs.get(npcs.size() - 1 - i);
                        if (npc.displayName.startsWith( "syouka_"))
                        {
                            npcs.removeFromSet(npc);
                            break;
                        }
                    }
                }
            }
            // Runs only when the player is ready and the current scene has no nodes; if the bag
            // lacks the item, one is taken in first so findFirstOfType finds a stack.
            if ((this.itemId != 0)
                    && (PlayerActor.instance.ready)
                    && (eng.currentScene
                    .nodeCount() == 0))
            {
                if (Inventory2.instance.bag.countType(
                        this.itemId) == 0)
                {
                    Inventory2.instance.takeItems(CoreSynthesis.instance.view.getItemById(
                            this.itemId), 1, 0);
                }
                BattleHelper.tryUseItemOnTargets(Inventory2.instance.bag.findFirstOfType(this.itemId),
                        new Actor[] { PlayerActor.instance } );
                GameEngine.instance.stopSound(RuntimeStats.memoryReport());
            }
            if (this.memoryLogging)
            {
                if (this.memoryBallast == null)
                {
                    this.memoryBallast = new Vector();
                }
                this.memoryTimer += GameEngine.frameInterval;
                // Every 3000 ms adds a 500,000-byte block, then empties the ballast once the block
                // count reaches (earliestSeconds − 8000) / 500 or startSeconds is 2000 or less;
                // e.g. earliestSeconds 18000 allows 20 blocks.
                if (this.memoryTimer >= 3000)
                {
                    this.memoryBallast.addElement(new byte[500000]);
                    if ((this.memoryBallast.size() >= (RuntimeStats.earliestSeconds() - 8000L) / 500L)
                            || (RuntimeStats.startSeconds() <= 2000L))
                    {
                        this.memoryBallast.removeAllElements();
                    }
                    this.memoryTimer = 0;
                    GameEngine.instance.stopSound(RuntimeStats.memoryReport());
                }
            }
            if (this.lodPreloadEnabled)
            {
                // Built on first use and again whenever lodReloadTimer was zeroed: 10,000-byte
                // blocks are added while startSeconds stays above 1200, then, unless
                // platformIsApple, test scenes load while latestSeconds exceeds 100000.
                if ((this.lodBuffers == null) || (this.lodReloadTimer == 0 ))
                {
                    this.lodBuffers = new Vector();
                    while (RuntimeStats.startSeconds() > 1200L)
                    {
                        lodBuffers.addElement(new byte[10000]);
                    }
                    while ((!GameEngine.platformIsApple)
                            && (RuntimeStats.latestSeconds() > 100000L))
                    {
                        this.lodBuffers.addElement(
                                DojaIoUtil.loadScene(FileSystem.current,
                                        "_test/PC_LOD.mbac"));
                    }
                    GameEngine.runGcIfAllowed();
                }
                this.lodTimer += GameEngine.frameInterval;
                // After the append, TeikiController is reset and a memory report goes to
                // stopSound.
                if (this.lodTimer >= 4000)
                {
                    if (GeneralUtil.randomBelow( 100) < 100)
                    {
                        this.lodBuffers.addElement(new byte[5000]);
                    }
                    else
                    {
                        this.lodBuffers.addElement(
                                DojaIoUtil.loadScene(FileSystem.current,
                                        "_test/PC_LOD.mbac"));
                    }
                    this.lodTimer = 0;
                    TeikiController.instance.reset();
                    String report = RuntimeStats.memoryReport();
                    GameEngine.instance.stopSound(report);
                }
                this.lodReloadTimer += GameEngine.frameInterval;

                // When either reading falls below 500, each Model gets onReset before the vector
                // is emptied, and the zeroed lodReloadTimer triggers a rebuild on the next update.
                if ((RuntimeStats.startSeconds() < 500L)
                        || (RuntimeStats.latestSeconds() < 500L))
                {
                    this.lodReloadTimer = 0;
                    for (int i = 0; i < this.lodBuffers.size(); i++)
                    {
                        Object o = this.lodBuffers.elementAt(i);
                        if ((o instanceof Model))
                        {
                            ((Model) o).onReset();
                        }
                    }
                    this.lodBuffers.removeAllElements();
                }
            }

            long currentTime = System.currentTimeMillis();
            if (currentTime - this.lastFpsTime >= 1000L)
            {
                // E.g. 30 frames with a startTime sum of 1500 give fps 50 and fpsDisplay 30.
                this.fps = (this.frameTicks / this.frameCounter);
                this.fpsDisplay = this.frameCounter;
                this.frameTicks = 0L;
                this.lastFpsTime = currentTime;
                this.frameCounter = 0;
                polygonStats = System
                        .getProperty( "galnenia.test.framePolygonAmount");
            }
            // Counted after the window check, so the frame that closes a window is the first of
            // the next.
            this.frameTicks += eng.startTime;
            this.frameCounter += 1;
            Canvas2 canvas = eng.currentLayer;
            canvas.setSize(Size.forIndex(4));
            canvas.drawString("FPS:"+this.fpsDisplay, 5,10);
            canvas.drawString("OVR:"+GameEngine.lastFrameWorkMs + ","
                    + GameEngine.avgFrameMs, 75,10);
            if (polygonStats != null)
            {
                canvas.drawString("POL:"+polygonStats, 180,10);
            }
            if (debugLine1 != null)
            {
                RuntimeStats.drawOutlinedText(canvas, debugLine1, 5, 12);
                debugLine1 = null;
            }
            if (debugLine2 != null)
            {
                RuntimeStats.drawOutlinedText(canvas, debugLine2, 5, 24);
                debugLine2 = null;
            }
            if (statusLine != null)
            {
                RuntimeStats.drawOutlinedText(canvas, statusLine, 5, 24);
            }
           if (selectionInfoVisible)
            {
                // Assumes the current scene is an ActorBase; shows the selected view actor when
                // there is one, otherwise the scene's character.
                ActorBase game = (ActorBase) eng.currentScene;
                Actor me;
                String title;
                if (eng.currentScene.view !=null)
                {
                    me = eng.currentScene.view;
                    title = "選択中";
                } else
                {
                    me = game.character;
                    title = "pl";
                }

                RuntimeStats.drawOutlinedText(canvas, title + ".X :" + me.position.getX(), 5, 24);
                RuntimeStats.drawOutlinedText(canvas, title + ".Y :" + me.position.getY(), 5, 24+12);
                RuntimeStats.drawOutlinedText(canvas, title + ".Z :" + me.position.getZ(), 5, 24+24);
                RuntimeStats.drawOutlinedText(canvas, title + ".向き :" + me.groundY, 5, 24+36);
                // Sampled at the character's position even when a selection is shown, with -1000
                // as the fallback height.
                RuntimeStats.drawOutlinedText(canvas, "heightmap Y :"+ game.heightMap.heightAtOr(game.character.position.getX(),
       					 game.character.position.getY(), game.character.position.getZ(), -1000.0F), 5, 72);
                RuntimeStats.drawOutlinedText(canvas, "注視位置 Y:" + game.area.fovScale, 5, 84);
                RuntimeStats.drawOutlinedText(canvas, "Camera 注視 :" + game.area.eye.getX()+ ","+game.area.eye.getY()+ ","+game.area.eye.getZ(), 5, 84+12);
                RuntimeStats.drawOutlinedText(canvas, "Camera 向き :" +game.area.cameraYaw, 5, 84+24);
                RuntimeStats.drawOutlinedText(canvas, "Camera PICH :" +game.area.minDistance, 5, 84+36);
                RuntimeStats.drawOutlinedText(canvas, "Camera zFAR :" +game.area.zoom, 5, 84+48);
                RuntimeStats.drawOutlinedText(canvas, "Camera 画角 :" +MapContext.current.fov, 5, 84+60);
                RuntimeStats.drawOutlinedText(canvas, "Camera 位置 :" +game.area.position.getX()+ ","+game.area.position.getY()+ ","+game.area.position.getZ(), 5, 84+72);
                RuntimeStats.drawOutlinedText(canvas, "field :" + ProtocolIo.packedState, 5, 84+84);

                // Collection is requested, if allowed, before the memory figures are sampled.
                GameEngine.runGcIfAllowed();
                MemoryMonitor ns = MemoryMonitor.create();
                int n = 16;
                RuntimeStats.drawOutlinedText(canvas, this.formatMemory("mem", ns,0), 5, 180);
                // Entry 0 is drawn at y 180; entries 1 to getCpuCount() − 1 start at row 16 (y
                // 192) and go down 12 pixels each.
                for(int i = 1; i < ns.getCpuCount();i++)
                {
    				RuntimeStats.drawOutlinedText(canvas, this.formatMemory("n" + i, ns, i),  5, n * 12);
                	n++;
                }
            }
        }
    }

    @Override
    public void dispose()
    {
    }

    @Override
    public String toString()
    {
        return "Fps";
    }

}
