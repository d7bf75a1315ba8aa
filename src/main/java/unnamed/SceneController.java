/*
 * Runs event scripts for cutscenes and quest dialogue. Each frame, update advances a Vm until
 * something blocks it: an open window, a text box still scrolling, a pending download or resource
 * load, a tween or animation being waited on, a timed wait, or a server round-trip. The Vm calls
 * back into callVolk with numeric command codes, and those codes drive the camera, actor tweens,
 * per-actor animation controllers, the text box, modal windows, quests, items, money, sounds and
 * child controllers. A command that needs an answer pushes a placeholder value, and update later
 * replaces it with the player's reply. When the script's call depth drops below zero, reset tears
 * down everything the run created; the root controller also gives the camera, HUD and player
 * control back to the game.
 */
package unnamed;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A controller whose parent is null is the root. Only the root takes over the camera, text box and
 * HUD in startScript and hands them back in reset. Child controllers are created by command 253
 * with the same GameScreen2 and script file, and their parent steps them inside its own update.
 */
public class SceneController extends BaseScene implements HostBridge, SelectionListener {
    public static SceneController instance;
    private TextLabel messageBox;
    /**
     * Set by checkIdle once more than 40 player-update commands are queued, and cleared once the
     * queue is empty. While it is set, update stops before stepping the script.
     */
    private boolean idle;
    /**
     * Set by every command that opens a modal game window and detaches PlayerInfoPacket from
     * SaveManager. When that window closes, update re-attaches the client and clears this flag, so
     * the detach and re-attach always come in pairs.
     */
    private boolean loading;
    /**
     * -1 means no follow-up. Commands 178 and 249 set it together with nextSceneFlag and
     * nextSceneArg. The root's reset then passes all three to Battle.tryStart. startScript puts it
     * back to -1 for each new run.
     */
    private int nextScene;
    private boolean nextSceneFlag;
    private String nextSceneArg;
    /**
     * Tween the script is blocked on (commands 100 and 103). update clears it and lets the script
     * continue once its ticksLeft reaches zero or below.
     */
    private Tween pendingMover;
    /**
     * Animation controller the script is blocked on, set when a show or stop command passes the
     * wait flag. update clears it only after the controller's queued flag turns true.
     */
    private AnimationController pendingMessage;
    /**
     * Colour used for appended text and for the speaker name. startScript and command 45 reset it
     * to white, and command 44 replaces it with an opaque RGB colour.
     */
    private int defaultMode;
    /**
     * Created by startScript only when parent is null, and nulled again in the root's reset.
     * Commands 125 to 147 and 228 act on it directly, and updateEffects applies and advances it
     * each frame unless paused.
     */
    private PathMover camera;
    /**
     * Quest id offered by command 70, or -1 when no offer is open. While it is 0 or more, a
     * DialogBox answer goes to handleChoice instead of being written back as a plain boolean.
     */
    private int choiceIndex;
    /**
     * How a ValueSource reply reaches the script: 0 replaces the placeholder with the selected
     * index, 1 with the selected value as a string (an empty string when the value is null).
     */
    private int replyMode;
    private GameScreen2 game;
    public TextLabel mainPanel;
    public TextBox textBox;
    /**
     * Element the script is waiting on. update polls it each frame, copies its result into the Vm,
     * and once it is no longer visible removes and releases it through the window manager.
     */
    private Element currentTask;
    /**
     * Fade overlay pushed by createOverlay. onEvent removes it from the window manager and nulls
     * it when the overlay reports event 5.
     */
    private FadeScreen popup;
    private ScrollingTextPanel subScript;
    private PendingRequest textInput;
    /**
     * One AnimationController per actor, grown one slot at a time. reset drops the whole array
     * after clearing each sprite's scripted flag.
     */
    private AnimationController[] messages;
    /**
     * Slots for running tweens. updateEffects nulls a slot once its tween's ticksLeft reaches
     * zero, and getOrCreateActor reuses freed slots before it grows the array.
     */
    private Tween[] actors;
    /**
     * Volume fade length in milliseconds, or -1 when no fade is running. fadeElapsed counts up
     * toward it, and fadeCountUp picks whether the volume rises to the maximum or falls to zero.
     */
    private int fadeTotal;
    private int fadeElapsed;
    private boolean fadeCountUp;
    /**
     * Filled by saveState at script start: savedHeight takes the camera's zoom, savedDistance its
     * distance, savedRotation its maxDistance, and savedScale the map's fov. restoreState writes
     * them back in the same pairing. restoreCamera copies them into the PathMover's valC, valB,
     * valA and valD.
     */
    private float savedHeight;
    private float savedDistance;
    private float savedRotation;
    private float savedScale;
    private boolean savedTracking;
    private boolean savedAutoTurn;
    private boolean savedClipping;
    private float savedCullRange;
    /**
     * When a download is started with the confirm flag, the file name waits here until the prompt
     * window reports state 0. Only then does update create the AsyncFileLoader.
     */
    private boolean awaitingLoad;
    private String pendingScriptName;
    private AsyncFileLoader loader;
    /**
     * Archive of the currently loaded quest or custom download. It is also the file source for new
     * animation controllers, command 231 scenes, command 58 text, and quest paths in commands 255
     * and 256. Each finished download replaces it.
     */
    private MemoryFileSystem loadedData;
    /**
     * Quest id that loadedData belongs to, or -1. playSound hands the archive over only when the
     * started quest has this same id.
     */
    private int questId;
    /**
     * Objects loaded by command 231. reset calls release on each entry that is a Counter.
     */
    private Vector effects;
    /**
     * ItemType cache that item commands resolve ids against. pendingItems holds server requests
     * that have not finished yet, and pendingOp is the item command code waiting on them, or -1.
     */
    private Vector items;
    private Vector pendingItems;
    private int pendingOp;
    /**
     * Parallel vectors: the name at index i in loadedNames labels the file system at index i in
     * loadedScripts. pendingLoads holds requests that are still running, and pendingAction is the
     * waiting actor-creation command (93, 94 or 293), or -1.
     */
    private Vector loadedScripts;
    private Vector loadedNames;
    private Vector pendingLoads;
    private int pendingAction;
    /**
     * Effect entries fetched for command 261. pendingPets holds requests still in flight, and
     * pendingPetOp is 268 while the script waits for the entry named on top of its stack.
     */
    private Vector loadedPets;
    private Vector pendingPets;
    private int pendingPetOp;
    private SceneController parent;
    private Vm script;
    private Script scriptFile;
    /**
     * Starts empty so loops need no null check. Each child is stepped inside this controller's
     * update before the controller runs its own script.
     */
    private SceneController[] children;
    /**
     * Label given by command 253. Command 254 removes every child whose label equals its argument,
     * so children sharing a label all go together.
     */
    public String childName;
    /**
     * The root's reset sets this true and frameCountdown to 8. update then counts down once per
     * call while no script runs, and clears the flag when the countdown reaches zero.
     */
    public boolean ready;
    boolean needsReset;
    public boolean paused;
    private boolean updating;
    private boolean stopped;
    /**
     * Snapshot of SaveManager.successCount. The script stays blocked until the count passes this
     * snapshot, so at least one more success has to be recorded after the wait began.
     */
    private boolean waitingForTimer;
    private int waitStart;
    private boolean chatPending;
    /**
     * Remaining wait in milliseconds, set by command 28. It falls by Game2.frameInterval each
     * update and never goes below zero.
     */
    private int waitTime;
    private int frameCountdown;
    /**
     * Set by command 172 when its flag is false. The root's reset then calls
     * CommandReader.restoreUnits.
     */
    private boolean restoreNpcs;
    private boolean debugMode;
    private SelectList debugMenu;
    /**
     * Debug step size. It cycles 16, 1, 2, 4, 8, 16 in updateControls and scales every debug
     * movement.
     */
    private int moveSpeed;
    private Actor selectedObject;
    /**
     * Each row has six ints. The first four go to strokeRect or drawRect every frame in
     * updateEffects, until command 281 drops the whole array.
     */
    private int[][] quads;
    private int fillColor;
    /**
     * When true, fades started by commands 160 to 163 become currentTask, so the script waits for
     * them. Command 287 sets it.
     */
    private boolean autoFocus;
    /**
     * String table used for fixed prompts: row 0 is the download confirmation list, row 1 the
     * quest-offer dialog texts, row 2 the no-free-slot message, and row 3 the quest-accepted line.
     */
    private String[][] scriptStrings;

    public SceneController(SceneController parent, GameScreen2 game) {
        this.idle = false;
        this.loading = false;
        this.pendingMover = null;
        this.pendingMessage = null;
        this.defaultMode = Colors.colorWhite;
        this.camera = null;
        this.choiceIndex = -1;
        this.nextScene = -1;
        this.currentTask = null;
        this.popup = null;
        this.subScript = null;
        this.textInput = null;
        this.messages = null;
        this.actors = null;
        this.fadeTotal = -1;
        this.awaitingLoad = false;
        this.pendingScriptName = null;
        this.loader = null;
        this.loadedData = null;
        this.questId = -1;
        this.effects = new Vector();
        this.items = new Vector();
        this.pendingItems = new Vector();
        this.pendingOp = -1;
        this.loadedScripts = new Vector();
        this.loadedNames = new Vector();
        this.pendingLoads = new Vector();
        this.pendingAction = -1;
        this.loadedPets = new Vector();
        this.pendingPets = new Vector();
        this.pendingPetOp = -1;
        // An empty array rather than null, so update, reset and command 254 can loop over it
        // without checking.
        this.children = new SceneController[0];
        this.childName = "";
        this.moveSpeed = 16;
        this.quads = (int[][])null;
        this.fillColor = Canvas2.argbColor(0, 0, 0, 255);
        this.autoFocus = true;
        this.scriptStrings = Strings.getStrings(32);
        this.game = game;
        // The banner box and bottom bar belong to the shared game screen, so a parent and its
        // children all write to the same panels.
        this.mainPanel = game.bannerBox;
        this.textBox = game.bottomBar;
        this.parent = parent;
        System.out.println("SenceCtrl:Const");
    }

    private FileSystem findScript(final String s) {
        // A linear scan over the parallel name and script vectors. It returns null when the name
        // has not finished loading.
        for (int i = 0; i < this.loadedScripts.size(); ++i) {
            if (this.loadedNames.elementAt(i).equals(s)) {
                return (FileSystem) this.loadedScripts.elementAt(i);
            }
        }
        return null;
    }

    /**
     * This reuses the slot already bound to the same sprite, then the first empty slot, and
     * otherwise grows the array by one. The chosen slot is always replaced by a new AnimationController,
     * so any earlier animation state for that actor is discarded.
     */
    private AnimationController getOrCreateMessage(final String s, final Actor sprite) {
        if (this.messages == null) {
            this.messages = new AnimationController[1];
        }
        int n = -1;
        for (int i = 0; i < this.messages.length; ++i) {
            if (this.messages[i] != null && this.messages[i].sprite == sprite) {
                n = i;
                break;
            }
        }
        if (n < 0) {
            for (int j = 0; j < this.messages.length; ++j) {
                if (this.messages[j] == null) {
                    n = j;
                    break;
                }
            }
        }
        if (n < 0) {
            n = this.messages.length;
            final AnimationController[] messages = new AnimationController[n + 1];
            System.arraycopy(this.messages, 0, messages, 0, n);
            this.messages = messages;
        }
        // Animation data comes from the downloaded quest archive when one is loaded, and otherwise
        // from the current field's area map data.
        FileSystem loadedData;
        if (this.loadedData != null) {
            loadedData = this.loadedData;
        } else {
            loadedData = FieldScene.current.areaMapData;
        }
        this.messages[n] = new AnimationController(sprite, s, loadedData);
        return this.messages[n];
    }

    private Tween getOrCreateActor(final Actor actor) {
        // Starts with two slots. The first slot that is empty or holds a finished tween (ticksLeft
        // at zero or below) is reused. For example, with two tweens still running, the array grows
        // to three and the new tween goes into index 2.
        if (this.actors == null) {
            this.actors = new Tween[2];
        }
        int i;
        for (i = 0; i < this.actors.length; ++i) {
            if (this.actors[i] == null || this.actors[i].ticksLeft <= 0) {
                break;
            }
        }
        if (i >= this.actors.length) {
            i = -1;
        }
        if (i < 0) {
            i = this.actors.length;
            final Tween[] actors = new Tween[i + 1];
            System.arraycopy(this.actors, 0, actors, 0, i);
            this.actors = actors;
        }
        this.actors[i] = new Tween(actor);
        return this.actors[i];
    }

    private Tween findActor(final Actor actor, final int n) {
        // Only a running tween of the requested mode matches, and the first match wins. A finished
        // tween left in its slot before updateEffects frees it is never returned.
        if (this.actors != null) {
            for (int i = 0; i < this.actors.length; ++i) {
                if (this.actors[i] != null && this.actors[i].actor == actor && this.actors[i].mode == n && this.actors[i].ticksLeft > 0) {
                    return this.actors[i];
                }
            }
        }
        return null;
    }

    private void removeChild(final int n) {
        // The child is disposed before it leaves the array. Later children shift down one index,
        // so a caller looping over children steps its index back after each removal.
        this.children[n].dispose();
        this.children = (SceneController[]) GeneralUtil.removeObjectCopy(new SceneController[this.children.length - 1], this.children, this.children[n]);
    }

    private void playSound(final int n, final int n2) {
        // Starts quest n through QuestManager: mode 1 starts it as a mission, any other mode as a
        // quest. The loaded archive is passed only when its id equals n, otherwise null. Active
        // quests are reloaded afterwards so the new entry is picked up.
        MemoryFileSystem file = null;
        if (this.questId == n) {
            file = this.loadedData;
        }
        if (n2 == 1) {
            QuestManager.INSTANCE.startMission(n, file);
        } else {
            QuestManager.INSTANCE.startQuest(n, file);
        }
        Quest.loadActiveQuests();
    }

    private void showColorFade(final int n, final int n2, final int n3, final int n4, final int n5) {
        // Any earlier overlay is taken out first, so only one fade overlay exists at a time. The
        // arguments are duration, red, green, blue and alpha.
        if (this.popup != null) {
            this.game.windowManager.remove(this.popup);
        }
        this.createOverlay();
        this.popup.setDuration(n);
        // Alpha goes into the top byte and red, green and blue below it. Only blue is masked, so
        // red and green have to stay within 0 to 255. For example, command 161 passes 0, 0, 0 with
        // alpha 255, which gives 255 << 24 in the top byte and zero below it.
        this.popup.color = (n5 << 24 | n2 << 16 | n3 << 8 | (n4 & 0xFF));
        this.popup.open();
        if (this.autoFocus) {
            this.currentTask = this.popup;
        }
    }

    private void addQuad(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        if (this.quads == null) {
            this.quads = new int[2][6];
        }
        int n7;
        // Finds the first null row, otherwise appends a new row of six at the end of the array.
        for (n7 = 0; n7 < this.quads.length && this.quads[n7] != null; ++n7) {}
        if (n7 >= this.quads.length) {
            n7 = -1;
        }
        if (n7 < 0) {
            n7 = this.quads.length;
            final int[][] quads = new int[n7 + 1][6];
            System.arraycopy(this.quads, 0, quads, 0, n7);
            this.quads = quads;
        }
        this.quads[n7][0] = n;
        this.quads[n7][1] = n2;
        this.quads[n7][2] = n3;
        this.quads[n7][3] = n4;
        // slot 4 holds the color, slot 5 the outline flag
        this.quads[n7][4] = n6;
        this.quads[n7][5] = n5;
    }

    private void loadQuest(final int questId, final boolean b) {
        int i;
        final QuestManager instance = QuestManager.INSTANCE;
        // Scans active quest slots. An active slot for this id that already holds a script archive
        // is adopted directly. An active slot without one sets i to -1, which forces a download.
        // If no slot matches, the loop ends with i equal to the array length, which also
        // downloads.
        for (i = 0; i < instance.questIds.length; ++i) {
            if (instance.questActive[i] && instance.questIds[i] == questId) {
                if (instance.questScripts[i] != null) {
                    this.questId = questId;
                    this.loadedData = (MemoryFileSystem) instance.questScripts[i];
                    break;
                }
                i = -1;
                break;
            }
        }
        if (i < 0 || i >= instance.questIds.length) {
            this.questId = questId;
            // The archive name is built from the id zero-padded by NumberRenderer.zeroPad to width
            // 4. With the flag b set, the download first waits for the player's confirmation.
            this.startLoad("quest/q" + NumberRenderer.zeroPad(questId, 4) + ".zip", b);
        }
    }

    private void showActor(final Actor actor, final int n, final boolean b, final boolean b2) {
        this.setActorState(actor, false, n, null, b, b2);
    }

    private void showActorByName(final Actor actor, final String s, final boolean b, final boolean b2) {
        this.setActorState(actor, true, 0, s, b, b2);
    }

    private void setActorState(final Actor actor, final boolean b, final int n, final String s, final boolean playing, final boolean b2) {
        // Selects the animation by name or by id on the actor's controller, creating the
        // controller if needed. The playing flag then sets whether it advances, and b2 makes the
        // script wait for it. Any running CALLBACK tween for the same actor is ended, so a
        // callback scheduled by command 248 no longer runs after an explicit animation change.
        final AnimationController message = this.getMessageFor(actor);
        if (b) {
            message.playByName(s);
        } else {
            message.playById(n);
        }
        message.playing = playing;
        if (b2) {
            this.pendingMessage = message;
        }
        final Tween actor2 = this.findActor(actor, Tween.CALLBACK);
        if (actor2 != null) {
            actor2.ticksLeft = 0;
        }
    }

    private void stopActor(final Actor actor, final boolean b, final boolean b2) {
        // With b set, the current animation is finished before playback stops. The rest mirrors
        // setActorState.
        final AnimationController message = this.getMessageFor(actor);
        if (b) {
            message.finish();
        }
        message.playing = false;
        if (b2) {
            this.pendingMessage = message;
        }
        final Tween actor2 = this.findActor(actor, Tween.CALLBACK);
        if (actor2 != null) {
            actor2.ticksLeft = 0;
        }
    }

    private void loadPet(final String footer, final int n) {
        // Queues a resource request by kind: 0 for an NPC, 1 for a mob, 2 for an icon looked up by
        // FxUtil.idOf, and 3 for a pet model under the pet folder. It returns early if the name is
        // already loaded, or if a queued entry with that name already holds its file system.
        if (this.findScript(footer) != null) {
            return;
        }
        for (int i = 0; i < this.pendingLoads.size(); ++i) {
            final PendingLoad pendingLoad = (PendingLoad) this.pendingLoads.elementAt(i);
            if (pendingLoad.footer != null && pendingLoad.name.equals(footer)) {
                return;
            }
        }
        PendingLoad pendingLoad2 = null;
        // SaveManager is reset before each new request is queued, as it also is in queuePet and
        // command 263.
        SaveManager.instance.reset();
        switch (n) {
            case 0: {
                pendingLoad2 = GameTuusinUtil.getNpcRes(footer);
                break;
            }
            case 1: {
                pendingLoad2 = GameTuusinUtil.getMobRes(footer);
                break;
            }
            case 2: {
                pendingLoad2 = GameTuusinUtil.getIconRes(FxUtil.idOf(footer));
                break;
            }
            case 3: {
                pendingLoad2 = GameTuusinUtil.getModelRes("pet/" + footer + "/" + footer + "_", footer);
                break;
            }
        }
        this.pendingLoads.addElement(pendingLoad2);
    }

    private void startLoad(final String pendingScriptName, final boolean b) {
        // With b set, the load is only recorded and a confirmation list window becomes
        // currentTask; update starts the download once that window reports state 0. Otherwise the
        // loader starts immediately, and update polls it until it is done.
        if (b) {
            this.currentTask = this.game.createListWindow(this.scriptStrings[0], true);
            this.awaitingLoad = true;
            this.pendingScriptName = pendingScriptName;
        } else {
            this.loader = new AsyncFileLoader();
            this.loader.load(pendingScriptName);
        }
    }

    private void setAllVisible(final boolean enabled) {
        final NpcSet npcList = FieldScene.current.npcList;
        // Only actors that are mobs or aggressive are touched; other NPCs keep their enabled2
        // value.
        for (int i = 0; i < npcList.handlerCount(); ++i) {
            final Actor actor = npcList.get(i);
            if (actor.isMob() || actor.isAggressive()) {
                actor.enabled2 = enabled;
            }
        }
    }

    private boolean checkItems(final String[] array) {
        // Takes flat pairs of item id and count and merges repeated ids before asking
        // BattleSlotUtil whether there is room. For example, ["5","2","5","1","9","3"] becomes ids
        // 5 and 9 with counts 3 and 3, so n is 2. Each id has to be resolvable by findItem
        // already, which command 188 arranges by queuing every id first. Non-numeric entries make
        // parseInt throw.
        final ItemType[] array2 = new ItemType[array.length / 2];
        final int[] array3 = new int[array.length / 2];
        int n = 0;
        for (int i = 0; i < array.length / 2; ++i) {
            final int int1 = Integer.parseInt(array[i * 2]);
            final int int2 = Integer.parseInt(array[i * 2 + 1]);
            for (int j = 0; j < array2.length; ++j) {
                if (array2[j] != null && array2[j].itemId == int1) {
                    array3[j] += int2;
                    break;
                }
                if (array2[j] == null) {
                    array2[j] = findItem(int1);
                    array3[j] = int2;
                    ++n;
                    break;
                }
            }
        }
        final ItemType[] array4 = new ItemType[n];
        final int[] array5 = new int[n];
        System.arraycopy(array2, 0, array4, 0, n);
        System.arraycopy(array3, 0, array5, 0, n);
        return BattleSlotUtil.hasEnoughSpace(array4, array5);
    }

    private static Object[] toArray(final Object o) {
        // Script arguments may be an Object[] or a Vector. A Vector is copied into a new array;
        // any other type fails the cast.
        if (o instanceof Object[]) {
            return (Object[])o;
        }
        final Vector vector = (Vector)o;
        final Object[] array = new Object[vector.size()];
        vector.copyInto(array);
        return array;
    }

    private FileSystem loadScriptBlocking(final String s) {
        // Blocks the calling thread, checking every 100 ms until the download finishes. It is used
        // by the quest branch of startScript when no active quest already holds the archive.
        final AsyncFileLoader resourceLoader = new AsyncFileLoader();
        resourceLoader.load(s);
        while (true) {
            if (resourceLoader.isDone()) {
                try {
                    final FileSystem locale2 = new MemoryFileSystem(resourceLoader.getData());
                    Game2.runGcIfAllowed();
                    return locale2;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Game2.logException(Messages.lookup(487), ex);
                }
            }
            try {
                Thread.sleep(100L);
            } catch (InterruptedException ex2) {
            }
        }
    }

    private AnimationController getMessageFor(final Actor actor) {
        // Returns the actor's existing controller, or else creates one with no animation name in
        // the first free or new slot.
        if (this.messages != null) {
            for (int i = 0; i < this.messages.length; ++i) {
                if (this.messages[i] != null && this.messages[i].sprite == actor) {
                    return this.messages[i];
                }
            }
        }
        return this.getOrCreateMessage(null, actor);
    }

    private void handleChoice(final int n) {
        // Index 0 accepts the offer. Ids from 5001 to 6000 start as missions. Other ids start as
        // quests only when QuestManager has a free slot; otherwise a notice window opens and the
        // answer is false. On success, the accept line is shown in gold and must be dismissed, and
        // the answer is true. Index 1 answers false, and any other index leaves the placeholder
        // alone. For example, choiceIndex 5200 with index 0 calls playSound(5200, 1).
        if (n == 0) {
            int n2;
            if (5001 <= this.choiceIndex && this.choiceIndex <= 6000) {
                this.playSound(this.choiceIndex, 1);
                n2 = 1;
            } else if (QuestManager.INSTANCE.hasFreeSlot()) {
                this.playSound(this.choiceIndex, 0);
                n2 = 1;
            } else {
                this.currentTask = this.game.createWindow(this.scriptStrings[2][0]);
                this.script.replaceWithBoolean(false);
                n2 = 0;
            }
            if (n2 != 0) {
                this.textBox.setSpeaker((String)null, this.defaultMode);
                this.textBox.appendText(this.scriptStrings[3][0], Colors.colorGold);
                this.textBox.show();
                this.chatPending = true;
                this.textBox.autoScroll = false;
                this.script.replaceWithBoolean(true);
            }
        } else if (n == 1) {
            this.script.replaceWithBoolean(false);
        }
        this.choiceIndex = -1;
    }

    private void queuePet(final int n) {
        // Same pattern as queueItem for effect entries: it returns at once if the id is already
        // known or already has a finished queued entry; otherwise it queues an icon request.
        if (this.findPet(n) != null) {
            return;
        }
        for (int i = 0; i < this.pendingPets.size(); ++i) {
            final PendingLoad pendingLoad = (PendingLoad) this.pendingPets.elementAt(i);
            if (pendingLoad.owner != null && pendingLoad.key == n) {
                return;
            }
        }
        SaveManager.instance.reset();
        this.pendingPets.addElement(GameTuusinUtil.getIconRes(n));
    }

    private FxEntry findPet(final int n) {
        // Entries fetched during this run are checked first, then the global FxUtil registry. null
        // means the script must keep waiting.
        for (int i = 0; i < this.loadedPets.size(); ++i) {
            final FxEntry fxEntry = (FxEntry) this.loadedPets.elementAt(i);
            if (n == fxEntry.id) {
                return fxEntry;
            }
        }
        return FxUtil.instance.findById(n);
    }

    private void saveState() {
        // Captures the camera and map values the cutscene will change, so reset can put the
        // player's view back. startScript calls it before it installs the PathMover.
        final Camera2 current = Camera2.current;
        this.savedHeight = current.zoom;
        this.savedDistance = current.distance;
        this.savedRotation = current.maxDistance;
        this.savedScale = MapContext.current.fov;
        this.savedTracking = current.tracking;
        this.savedAutoTurn = current.invertYaw;
        this.savedClipping = current.hasFlag;
        this.savedCullRange = Actor.cullRange;
    }

    private void restoreState() {
        final Camera2 current = Camera2.current;
        // The camera target goes back to 1.18 above the player's position, the same offset
        // restoreCamera uses. After the fields are restored, reset and updateView are called so
        // the view matches the restored values at once.
        current.target.set(PlayerActor.instance.position.getX(), PlayerActor.instance.position.getY() + 1.18f, PlayerActor.instance.position.getZ());
        current.zoom = this.savedHeight;
        current.distance = this.savedDistance;
        current.maxDistance = this.savedRotation;
        MapContext.current.fov = this.savedScale;
        current.tracking = this.savedTracking;
        current.invertYaw = this.savedAutoTurn;
        current.hasFlag = this.savedClipping;
        current.reset();
        current.updateView();
        Actor.cullRange = this.savedCullRange;
    }

    private void queueItem(final int n) {
        // Lookup order: items already cached, requests already queued, the player's bag,
        // Quest.findFlag, and only then a server request. An id found synchronously is added to
        // items at once, so processItems can act on it in the same update.
        if (this.findItem(n) != null) {
            return;
        }
        for (int i = 0; i < this.pendingItems.size(); ++i) {
            final PendingLoad pendingLoad = (PendingLoad) this.pendingItems.elementAt(i);
            if (pendingLoad.meta != null && n == pendingLoad.meta.itemId) {
                return;
            }
        }
        for (int j = 0; j < Inventory2.instance.bag.size(); ++j) {
            if (n == Inventory2.instance.bag.get(j).item.itemId) {
                this.items.addElement(Inventory2.instance.bag.get(j).item);
                return;
            }
        }
        final ItemType itemType = Quest.findFlag(n);
        if (itemType != null) {
            this.items.addElement(itemType);
            return;
        }
        this.pendingItems.addElement(GameTuusinUtil.getItemRes(n));
    }

    private ItemType findItem(final int n) {
        for (int i = 0; i < this.items.size(); ++i) {
            final ItemType itemType = (ItemType) this.items.elementAt(i);
            if (n == itemType.itemId) {
                return itemType;
            }
        }
        return null;
    }

    private void updateEffects() {
        // Runs once per update after the script loop, and once more just before reset when the
        // script ends. Order: debug controls, camera, tweens, animation controllers, volume fade,
        // then debug rectangles.
        this.updateControls();
        if (!this.paused && this.camera != null) {
            this.camera.apply();
            this.camera.advance(Game2.frameInterval);
        }
        if (this.actors != null) {
            for (int i = 0; i < this.actors.length; ++i) {
                if (this.actors[i] != null) {
                    this.actors[i].update();
                    if (this.actors[i].ticksLeft <= 0) {
                        this.actors[i] = null;
                    }
                }
            }
        }
        if (this.messages != null) {
            for (int j = 0; j < this.messages.length; ++j) {
                if (this.messages[j] != null) {
                    this.messages[j].update();
                }
            }
        }
        // Volume is scaled against UiSettings.instance.windowX. For example, with fadeTotal 1000
        // counting down, a 50 ms frame and windowX 100, the first frame gives elapsed 50, then 950
        // * 100 / 1000 = 95. Once elapsed reaches the total, the fade ends at windowX when
        // counting up and at 0 when counting down. A zero total ends on the first frame.
        if (this.fadeTotal >= 0) {
            int n = 0;
            if (this.fadeElapsed >= this.fadeTotal) {
                this.fadeTotal = -1;
                if (this.fadeCountUp) {
                    n = UiSettings.instance.windowX;
                }
            } else {
                this.fadeElapsed += Game2.frameInterval;
                final int n2 = this.fadeCountUp ? this.fadeElapsed : (this.fadeTotal - this.fadeElapsed);
                if (this.fadeTotal > 0) {
                    n = n2 * UiSettings.instance.windowX / this.fadeTotal;
                }
            }
            BgmPlayer.instance.setVolume(n);
        }
        // Rectangles are drawn through the current layer every frame, after all other effects, and
        // stay until command 281 clears them.
        if (this.quads != null) {
            for (int k = 0; k < this.quads.length; ++k) {
                if (this.quads[k] != null) {
                    Game2.instance.currentLayer.setMode(this.quads[k][4]);
                    if (this.quads[k][5] == 0) {
                        Game2.instance.currentLayer.strokeRect(this.quads[k][0], this.quads[k][1], this.quads[k][2], this.quads[k][3]);
                    } else {
                        Game2.instance.currentLayer.drawRect(this.quads[k][0], this.quads[k][1], this.quads[k][2], this.quads[k][3]);
                    }
                }
            }
            System.out.println("\u56db\u89d2\u5f62\u6570=" + this.quads.length);
        }
    }

    /**
     * This is active only when DebugFlags.showFps is set. Pressing keys 21 and 22 together
     * toggles debug mode.
     */
    private void updateControls() {
        // Holds the position being moved: the selected actor's position, or else the camera's pos.
        // It stays null when neither exists.
        Vector3 c = null;
        if (!DebugFlags.showFps) {
            return;
        }
        if (Input.instance.isPressed(21) && Input.instance.isPressed(22)) {
            this.debugMode = !this.debugMode;
        }
        if (this.debugMode && this.debugMenu == null) {
            // Each press of key 22 doubles the step, and anything above 16 wraps to 1. For
            // example, 16 becomes 32, which becomes 1, giving the cycle 1, 2, 4, 8, 16.
            if (Input.instance.isPressed(22)) {
                this.moveSpeed *= 2;
                if (this.moveSpeed > 16) {
                    this.moveSpeed = 1;
                }
            }
            // Builds a pick list whose first row is a plain message and whose other rows carry an
            // actor in their data. onEvent turns a pick into selectedObject, or clears it when the
            // plain row is chosen.
            if (Input.instance.isPressed(21) && this.debugMenu == null) {
                final Vector npcList = FieldScene.current.getNpcList();
                final Object[] array = new Object[npcList.size() + 1];
                array[0] = Messages.lookup(672);
                for (int i = 0; i < npcList.size(); ++i) {
                    final TextLabel2 textLabel2 = new TextLabel2(((Actor) npcList.elementAt(i)).prefix + ":" + ((Actor) npcList.elementAt(i)).displayName);
                    textLabel2.data = npcList.elementAt(i);
                    array[i + 1] = textLabel2;
                }
                (this.debugMenu = new SelectList(array, Colors.sharedResources)).autoClose = true;
                this.debugMenu.addItem(this);
                this.game.windowManager.push(this.debugMenu);
                this.debugMenu.open();
            }
            // With an actor selected, keys 7 and 9 change its groundY by moveSpeed and its name,
            // position and groundY are drawn. Otherwise, keys 1, 8, 7, 9, 10 and 11 change the
            // camera's valB, valA and valC; valC moves in tenths of a step.
            if (this.selectedObject != null) {
                if (Input.instance.isHeld(7)) {
                    this.selectedObject.groundY += this.moveSpeed * 1.0f;
                }
                if (Input.instance.isHeld(9)) {
                    this.selectedObject.groundY -= this.moveSpeed * 1.0f;
                }
                c = this.selectedObject.position;
                Game2.instance.currentLayer.setMode(Canvas2.opaqueColor(0, 255, 255));
                Game2.instance.currentLayer.drawString(this.selectedObject.prefix + ":" + this.selectedObject.displayName, 2, 30);
                Game2.instance.currentLayer.drawString("(" + this.selectedObject.position.getX() + ", " + this.selectedObject.position.getY() + ", " + this.selectedObject.position.getZ() + ")", 2, 45);
                Game2.instance.currentLayer.drawString(Messages.lookup(673) + this.selectedObject.groundY, 2, 60);
            } else if (this.camera != null) {
                if (Input.instance.isHeld(1)) {
                    final PathMover camera = this.camera;
                    camera.valB += this.moveSpeed * 1.0f;
                }
                if (Input.instance.isHeld(8)) {
                    final PathMover camera2 = this.camera;
                    camera2.valB -= this.moveSpeed * 1.0f;
                }
                if (Input.instance.isHeld(7)) {
                    final PathMover camera3 = this.camera;
                    camera3.valA += this.moveSpeed * 1.0f;
                }
                if (Input.instance.isHeld(9)) {
                    final PathMover camera4 = this.camera;
                    camera4.valA -= this.moveSpeed * 1.0f;
                }
                if (Input.instance.isHeld(10)) {
                    final PathMover camera5 = this.camera;
                    camera5.valC += this.moveSpeed * 0.1f;
                }
                if (Input.instance.isHeld(11)) {
                    final PathMover camera6 = this.camera;
                    camera6.valC -= this.moveSpeed * 0.1f;
                }
                c = this.camera.pos;
            }
            // Keys 4 and 5 raise or lower the point by a tenth of the step. Key 17 moves it along
            // the camera's valA angle; 19, 16 and 18 move it at 180, +90 and -90 degrees from that
            // angle. For example, with moveSpeed 16 each held frame moves it 1.6 units.
            if (c != null) {
                if (Input.instance.isHeld(4)) {
                    c.setY(c.getY() + this.moveSpeed * 0.1f);
                }
                if (Input.instance.isHeld(5)) {
                    c.setY(c.getY() - this.moveSpeed * 0.1f);
                }
                float valA = this.camera.valA;
                boolean b = true;
                if (!Input.instance.isHeld(17)) {
                    if (Input.instance.isHeld(19)) {
                        valA += 180.0f;
                    } else if (Input.instance.isHeld(16)) {
                        valA += 90.0f;
                    } else if (Input.instance.isHeld(18)) {
                        valA -= 90.0f;
                    } else {
                        b = false;
                    }
                }
                if (b) {
                    c.setX(c.getX() + GameMath.sin(valA) * 0.1f * this.moveSpeed);
                    c.setZ(c.getZ() + GameMath.cos(valA) * 0.1f * this.moveSpeed);
                }
            }
            // The current step size is drawn right-aligned near the top of the screen.
            Game2.instance.currentLayer.setMode(Canvas2.opaqueColor(255, 0, 255));
            final String string = "\u64cd\u4f5c:" + this.moveSpeed + "\u901f";
            Game2.instance.currentLayer.drawString(string, Screen.getScreenWidth() - Colors.font.stringWidth(string) - 2, Colors.font.getHeight() + 1);
        }
    }

    private void startTransition(final int n) {
        // With no overlay open, one is created and opened first so that closing it plays the
        // transition. The overlay is then closed over n milliseconds.
        if (this.popup == null) {
            this.createOverlay();
            this.popup.open();
        }
        this.popup.setDuration(n);
        this.popup.close();
        if (this.autoFocus) {
            this.currentTask = this.popup;
        }
    }

    private void restoreCamera() {
        // Places the PathMover's position at the same point above the player that restoreState
        // uses, then loads the saved values into valA to valD and applies them. This gives the
        // cutscene camera the player's view as its starting point.
        this.camera.pos.set(PlayerActor.instance.position.getX(), PlayerActor.instance.position.getY() + 1.18f, PlayerActor.instance.position.getZ());
        this.camera.valA = this.savedRotation;
        this.camera.valB = this.savedDistance;
        this.camera.valC = this.savedHeight;
        this.camera.valD = this.savedScale;
        this.camera.apply();
    }

    private boolean processPending() {
        boolean b = false;
        // Finished requests move into the parallel loaded vectors. The name the script is waiting
        // for is read from the top of its stack without popping it.
        final Enumeration elements = this.pendingLoads.elements();
        while (elements.hasMoreElements()) {
            final PendingLoad pendingLoad = (PendingLoad) elements.nextElement();
            final FileSystem model = pendingLoad.footer;
            if (model != null) {
                this.loadedScripts.addElement(model);
                this.loadedNames.addElement(pendingLoad.name);
                this.pendingLoads.removeElement(pendingLoad);
            }
        }
        boolean b2 = false;
        final String peekString = this.script.peekString(0);
        if (this.findScript(peekString) != null) {
            b2 = true;
        }
        // b3: not loaded and not queued, so the actor loads it by name itself
        boolean b3 = false;
        if (!b2) {
            int n = 1;
            for (int i = 0; i < this.pendingLoads.size(); ++i) {
                if (((PendingLoad) this.pendingLoads.elementAt(i)).name.equals(peekString)) {
                    n = 0;
                    break;
                }
            }
            b3 = (n != 0);
        }
        // The NPC is built from the cached archive when one was loaded, or otherwise from
        // FileSystem.current. Command 293 uses a pet motion path built from the name. Pushing the
        // actor and clearing pendingAction lets update step the script again.
        if (b2 || b3) {
            final Actor npc = CommandReader.createNpc();
            switch (this.pendingAction) {
                case 93: {
                    if (b3) {
                        npc.loadNpcMotion(FileSystem.current, peekString);
                        break;
                    }
                    npc.loadNpcMotion(this.findScript(peekString), peekString);
                    break;
                }
                case 94: {
                    if (b3) {
                        npc.loadMobMotion(FileSystem.current, peekString);
                        break;
                    }
                    npc.loadMobMotion(this.findScript(peekString), peekString);
                    break;
                }
                case 293: {
                    if (b3) {
                        final String string = "pet/" + peekString + "/" + peekString + "_";
                        npc.loadMotion(FileSystem.current, string, peekString, true);
                    } else {
                        final String s = "pet/" + peekString + "/" + peekString + "_";
                        npc.loadMotion(this.findScript(peekString), s, peekString, true);
                    }
                    break;
                }
            }
            this.script.pushObject(npc);
            this.pendingAction = -1;
            b = true;
        }
        return b;
    }

    private boolean processPets() {
        // Finished requests move into loadedPets. It returns true, clearing pendingPetOp, once the
        // name on top of the stack resolves through findPet.
        boolean b = false;
        final Enumeration elements = this.pendingPets.elements();
        while (elements.hasMoreElements()) {
            final PendingLoad pendingLoad = (PendingLoad) elements.nextElement();
            final FxEntry owner = pendingLoad.owner;
            if (owner != null) {
                this.loadedPets.addElement(owner);
                this.pendingPets.removeElement(pendingLoad);
            }
        }
        if (this.findPet(FxUtil.idOf(this.script.peekString(0))) != null) {
            this.pendingPetOp = -1;
            b = true;
        }
        return b;
    }

    private boolean processItems() {
        // Finished item requests are cached first. Command 188 needs every id in its pair list;
        // all other codes need only the id at stack slot 0. Until then it returns false and update
        // tries again next frame.
        boolean b = true;
        boolean b2 = false;
        final Enumeration elements = this.pendingItems.elements();
        while (elements.hasMoreElements()) {
            final PendingLoad pendingLoad = (PendingLoad) elements.nextElement();
            final ItemType type = pendingLoad.meta;
            if (type != null) {
                this.items.addElement(type);
                this.pendingItems.removeElement(pendingLoad);
            }
        }
        switch (this.pendingOp) {
            case 188: {
                final String[] peekStringArray = this.script.peekStringArray(0);
                for (int i = 0; i < peekStringArray.length / 2; ++i) {
                    b2 = (this.findItem(Integer.parseInt(peekStringArray[i * 2])) != null);
                    if (!b2) {
                        break;
                    }
                }
                break;
            }
            default: {
                b2 = (this.findItem(this.script.peekInt(0)) != null);
                break;
            }
        }
        if (b2) {
            // 182 and 221 call removeStack and removeStackAndLog and play the get-item sound. 183
            // calls dropStack, 187 pushes the stack found in the bag, 188 pushes the space check,
            // 222 calls addStack, and 277 pushes the item's name.
            switch (this.pendingOp) {
                case 182: {
                    Game.instance.removeStack(this.findItem(this.script.peekInt(0)), this.script.peekInt(1), this.script.function.flags);
                    DojaSePlayer.instance.playByName("se_getitem");
                    break;
                }
                case 183: {
                    Game.instance.dropStack(this.findItem(this.script.peekInt(0)), this.script.peekInt(1), this.script.function.flags);
                    break;
                }
                case 187: {
                    this.script.pushObject(Game.instance.bag.findStack(this.findItem(this.script.peekInt(0)), this.script.peekInt(1)));
                    break;
                }
                case 188: {
                    this.script.pushBoolean(this.checkItems(this.script.peekStringArray(0)));
                    break;
                }
                case 221: {
                    Game.instance.removeStackAndLog(this.findItem(this.script.peekInt(0)), this.script.peekInt(1), this.script.peekInt(2));
                    DojaSePlayer.instance.playByName("se_getitem");
                    break;
                }
                case 222: {
                    Game.instance.addStack(this.findItem(this.script.peekInt(0)), this.script.peekInt(1), this.script.peekInt(2));
                    break;
                }
                case 277: {
                    this.script.pushString(this.findItem(this.script.peekInt(0)).name);
                    break;
                }
            }
            this.pendingOp = -1;
        } else {
            b = false;
        }
        return b;
    }

    private void createOverlay() {
        (this.popup = new FadeScreen()).setListener(this);
        this.game.windowManager.push(this.popup);
    }

    /**
     * Runs when the script finishes: children first, then the Vm reference, which makes isActive
     * false. After that it releases loaded scenes, forgets the quest archive and every cache, and
     * hands scripted sprites back to normal control.
     */
    protected void reset() {
        for (int i = 0; i < this.children.length; ++i) {
            this.children[i].reset();
            this.children[i].dispose();
        }
        this.children = new SceneController[0];
        this.script = null;
        if (this.effects.size() > 0) {
            for (int j = 0; j < this.effects.size(); ++j) {
                if (this.effects.elementAt(j) instanceof Counter) {
                    ((Counter) this.effects.elementAt(j)).release();
                }
            }
        }
        this.loadedData = null;
        this.questId = -1;
        if (this.popup != null) {
            this.popup.enabled = false;
        }
        if (this.messages != null) {
            for (int k = 0; k < this.messages.length; ++k) {
                if (this.messages[k] != null) {
                    this.messages[k].sprite.scripted = false;
                }
            }
        }
        this.messages = null;
        this.actors = null;
        this.loadedScripts.removeAllElements();
        this.loadedNames.removeAllElements();
        this.pendingLoads.removeAllElements();
        this.loadedPets.removeAllElements();
        this.pendingPets.removeAllElements();
        this.items.removeAllElements();
        this.pendingItems.removeAllElements();
        MapGuide.INSTANCE.updateIcons();
        // Only the root undoes the takeover from startScript. It restores the camera, clears the
        // speaker and banner, removes the message box, re-enables the player and pet, re-attaches
        // PlayerInfoPacket, and starts any battle requested by commands 178 or 249. It also sets
        // ready for the next 8 updates.
        if (this.parent == null) {
            this.camera = null;
            Camera2.current.ready = true;
            this.restoreState();
            this.textBox.setSpeaker((String)null, this.defaultMode);
            if (!this.mainPanel.isPanelHidden()) {
                this.mainPanel.setText((String)null);
                this.mainPanel.hide();
                this.game.setPaused(true);
            }
            if (this.messageBox != null) {
                this.game.windowManager.remove(this.messageBox);
                this.messageBox = null;
            }
            ChatManager.instance.showIntro();
            PlayerActor.instance.enabled2 = true;
            PlayerActor.instance.displayHealth = 100.0f;
            if (this.needsReset) {
                this.needsReset = false;
                this.setAllVisible(true);
            }
            if (PetRoster.instance.activePet != null) {
                PetRoster.instance.activePet.setEnabled(true);
            }
            SaveManager.instance.removeClient(PlayerInfoPacket.instance);
            if (this.restoreNpcs) {
                CommandReader.restoreUnits();
            }
            this.frameCountdown = 8;
            this.ready = true;
            Game2.runGcIfAllowed();
            if (this.nextScene >= 0) {
                Battle.instance.tryStart(Game2.instance, PlayerActor.instance, this.nextScene, this.nextSceneFlag, this.nextSceneArg);
            }
            RadialMenu.pathingOn = true;
            RadialMenu.setPosition(Screen.getScreenWidth() - 2, Screen.getScreenHeight() - 48);
        }
    }

    public void startScript(final Script scriptFile, final String s, final Object[] array) {
        // A second start while a Vm is held is ignored. The arguments are pushed before invoke so
        // the entry point can read them.
        if (this.script != null) {
            return;
        }
        this.script = new Vm();
        this.scriptFile = scriptFile;
        this.script.pushAll(array);
        this.script.invoke(this, null, this.scriptFile, s);
        this.nextScene = -1;
        this.nextSceneArg = "";
        // Only the root takes over: it closes the chat panel if it is on top, saves the camera and
        // cull range, installs a PathMover at the player's view, puts the player in its idle
        // animation, and registers this controller with the current scene. Children skip all of
        // this and run inside their parent's update.
        if (this.parent == null) {
            if (this.game.windowManager.getTop() == this.game.chatPanel) {
                this.game.chatPanel.close();
            }
            this.defaultMode = Colors.colorWhite;
            this.textBox.setSpeaker((String)null, this.defaultMode);
            this.textBox.settle();
            this.textBox.scrollSpeed = 2.0f;
            this.saveState();
            Actor.cullRange = Actor.baseHeight;
            Camera2.current.ready = false;
            this.camera = new PathMover();
            this.restoreCamera();
            PlayerActor.instance.setFrame(PlayerActor.instance.findAnim("Idle Normal"));
            SaveManager.instance.addClient(PlayerInfoPacket.instance);
            Game2.instance.currentScene.addHandler(this);
            RadialMenu.pathingOn = false;
            RadialMenu.setPosition(Screen.getScreenWidth() - 2, Screen.getScreenHeight() - 60);
        }
    }

    /**
     * Same as startScript with an already loaded Script.
     */
    public void start(final Script scriptFile, final String s, final Object[] array) {
        this.startScript(scriptFile, s, array);
    }

    public void startScript(final String s, final String s2, final Object[] array) {
        if (this.script != null) {
            return;
        }
        Script loadWithLocale = null;
        // For a quest path the id sits between the first slash plus one character and the last
        // slash. For example, "quest/q0012/script.txt" gives substring(7, 11) = "0012", so the id
        // is 12, and the file "script.txt" is loaded as "script.bin". The archive comes from the
        // active quest when there is one, and is otherwise downloaded synchronously.
        if (s.startsWith("quest/")) {
            final int int1 = Integer.parseInt(s.substring(s.indexOf(47) + 2, s.lastIndexOf(47)));
            int n = -1;
            final QuestManager instance = QuestManager.INSTANCE;
            for (int i = 0; i < instance.questIds.length; ++i) {
                if (instance.questActive[i] && instance.questIds[i] == int1) {
                    n = i;
                    break;
                }
            }
            FileSystem file;
            if (n >= 0) {
                file = instance.questScripts[n];
            } else {
                file = this.loadScriptBlocking("quest/q" + NumberRenderer.zeroPad(int1, 4) + ".zip");
            }
            loadWithLocale = Script.load(file, GeneralUtil.replaceFirst(s.substring(s.lastIndexOf(47) + 1, s.length()), ".txt", ".bin"));
            loadWithLocale.flags = int1;
        } else {
            loadWithLocale = Script.load(FieldScene.current.areaMapData, GeneralUtil.replaceFirst(s, ".txt", ".bin"));
        }
        this.startScript(loadWithLocale, s2, array);
    }

    /**
     * Steps children, counts down the wait timer, then loops. Each pass checks the blockers in a
     * fixed order; the first one that is still pending breaks out until the next frame. When none
     * is pending, the script takes one step and the loop repeats. So several instructions can run
     * in one frame until the script blocks or ends.
     */
    @Override
    public void update(final GameEngine game2) {
        if (this.script != null) {
            for (int i = 0; i < this.children.length; ++i) {
                this.children[i].update(game2);
                // A child whose script has ended is removed at once. Stepping i back keeps the
                // loop from skipping the child that shifts into its place.
                if (!this.children[i].isActive()) {
                    this.removeChild(i);
                    System.out.println("Thread01");
                    --i;
                }
            }
            if (this.waitTime > 0) {
                this.waitTime -= Game2.frameInterval;
                if (this.waitTime < 0) {
                    this.waitTime = 0;
                }
            }
            this.updating = true;
            while (true) {
                // A negative call depth means the script has returned from its entry point.
                // Effects get a final update before reset tears them down.
                if (this.script.callDepth < 0) {
                    this.updateEffects();
                    this.reset();
                    break;
                }
                if (this.stopped) {
                    this.updating = false;
                    this.stopped = false;
                    break;
                }
                // Used by command 263 and by checkIdle. The player client is re-attached only
                // after SaveManager records a success past the snapshot.
                if (this.waitingForTimer) {
                    if (SaveManager.instance.successCount <= this.waitStart) {
                        break;
                    }
                    this.waitingForTimer = false;
                    SaveManager.instance.addClient(PlayerInfoPacket.instance);
                } else if (this.pendingAction >= 0) {
                    if (!this.processPending()) {
                        break;
                    }
                } else if (this.pendingPetOp >= 0) {
                    if (!this.processPets()) {
                        break;
                    }
                } else if (this.pendingOp >= 0) {
                    if (!this.processItems()) {
                        break;
                    }
                } else {
                    // The confirmation prompt has to reach state 0 before the download starts.
                    // This wait is checked before the loader poll below.
                    if (this.awaitingLoad) {
                        if (((AnimatedWidget)this.currentTask).getState() == 0) {
                            (this.loader = new AsyncFileLoader()).load(this.pendingScriptName);
                            this.pendingScriptName = null;
                            this.awaitingLoad = false;
                        }
                        break;
                    }
                    if (this.loader != null) {
                        if (this.loader.isDone()) {
                            try {
                                // The downloaded bytes replace whatever quest archive was loaded
                                // before. The loader is cleared whether or not the archive builds.
                                this.loadedData = new MemoryFileSystem(this.loader.getData());
                                this.loader = null;
                                Game2.runGcIfAllowed();
                            } catch (Exception ex) {
                                this.loader = null;
                                ex.printStackTrace();
                                Game2.logException(Messages.lookup(486), ex);
                            }
                            // The confirmation window, if any, is closed once the download ends,
                            // whether or not the archive could be built.
                            if (this.currentTask != null) {
                                this.currentTask.close();
                            }
                        }
                        break;
                    }
                    if (this.textBox.visible && this.textBox.getState() != 0) {
                        break;
                    }
                    // Commands that open windows push a placeholder result. This block overwrites
                    // it once the window gives an index, or once the window is hidden or in state
                    // 2. In that case the index may still be -1, which is written as is.
                    if (this.currentTask != null) {
                        if (this.subScript != null) {
                            if (!this.subScript.isRunning()) {
                                this.game.windowManager.remove(this.subScript);
                                this.subScript = null;
                                this.currentTask = null;
                            }
                            break;
                        }
                        if (this.popup != null && this.popup.getState() == 0) {
                            this.currentTask = null;
                            break;
                        }
                        if (this.currentTask instanceof ValueSource) {
                            final ValueSource valueSource = (ValueSource)this.currentTask;
                            int n = 0;
                            if (!this.currentTask.visible || (this.currentTask instanceof AnimatedWidget && ((AnimatedWidget)this.currentTask).getState() == 2)) {
                                n = 1;
                            }
                            final int index = valueSource.getIndex();
                            if (index != -1 || n != 0) {
                                if (valueSource instanceof DialogBox) {
                                    if (this.choiceIndex >= 0) {
                                        this.handleChoice(index);
                                    } else if (index == 0) {
                                        this.script.replaceWithBoolean(true);
                                    } else if (index == 1) {
                                        this.script.replaceWithBoolean(false);
                                    }
                                } else if (this.replyMode == 0) {
                                    this.script.replaceWithInt(index);
                                } else {
                                    String s = (String) valueSource.getValue();
                                    if (s == null) {
                                        s = "";
                                    }
                                    this.script.replaceWithString(s);
                                }
                            }
                        } else if (this.currentTask instanceof ItemListMenu) {
                            final ItemListMenu itemListMenu = (ItemListMenu)this.currentTask;
                            this.script.replaceWithBoolean(itemListMenu.purchased);
                        }
                        // Cleanup runs only after the window is hidden. If loading was set, the
                        // player client comes back and the flag clears. The window is then removed
                        // and released, and radial menu pathing stays off.
                        if (!this.currentTask.visible) {
                            if (this.currentTask instanceof PeMenuScreen) {
                                final PeMenuScreen peMenuScreen = (PeMenuScreen)this.currentTask;
                                if (peMenuScreen.mode == 3) {
                                    this.script.replaceWithInt(peMenuScreen.chosenOption);
                                }
                            }
                            if (this.loading) {
                                SaveManager.instance.addClient(PlayerInfoPacket.instance);
                                this.loading = false;
                            }
                            CharUtil.setLabels("", "");
                            this.game.windowManager.removeAndRelease(this.currentTask);
                            this.currentTask = null;
                            RadialMenu.pathingOn = false;
                        }
                        break;
                    }
                    if (this.pendingMover != null) {
                        if (this.pendingMover.ticksLeft <= 0) {
                            this.pendingMover = null;
                        }
                        break;
                    }
                    // The wait ends when the controller reports queued; until then the script does
                    // not advance.
                    if (this.pendingMessage != null) {
                        if (!this.pendingMessage.queued) {
                            break;
                        }
                        this.pendingMessage = null;
                    } else {
                        // Waits for the menu button once the text has fully appeared or the box is
                        // hidden. The chat sound plays only when hideNow returns false.
                        if (this.chatPending) {
                            this.textBox.showScrollArrow = true;
                            if (Input.instance.isMenuPressed() && (this.textBox.isTextComplete() || !this.textBox.visible)) {
                                this.textBox.showScrollArrow = false;
                                this.chatPending = false;
                                if (!this.textBox.hideNow()) {
                                    DojaSePlayer.instance.playByName("se_chat");
                                }
                            }
                            break;
                        }
                        if (this.waitTime > 0) {
                            break;
                        }
                        // Input replaces the result only when it is non-empty. Otherwise the
                        // default string pushed by case 43 or 285 stays as the result.
                        if (this.textInput != null && this.textInput.pending) {
                            if (this.textInput.complete) {
                                final String take = this.textInput.takeResult();
                                if (take != null && take.length() > 0) {
                                    this.script.replaceWithString(take);
                                }
                                this.textInput = null;
                            }
                            break;
                        }
                        // checkIdle runs here as well as after the loop, so the script resumes in
                        // the same frame once the command queue drains. When it does, the player
                        // client is re-attached.
                        if (this.idle) {
                            this.checkIdle();
                            if (this.idle) {
                                break;
                            }
                            SaveManager.instance.addClient(PlayerInfoPacket.instance);
                        }
                    }
                }
                // An exception in one step is logged and the loop continues with the next blocker
                // check, so a failing instruction does not stop the update.
                try {
                    this.script.step();
                } catch (Exception ex2) {
                    Game2.logException(Messages.lookup(488), ex2);
                }
            }
            this.updateEffects();
            this.checkIdle();
        } else if (this.frameCountdown > 0) {
            --this.frameCountdown;
            if (this.frameCountdown <= 0) {
                this.ready = false;
            }
        }
    }

    @Override
    public void handleEvent(final GameEngine game2, final InputState input) {
    }

    @Override
    public void onEvent(final Element gameView, final int n, final int n2) {
        // Event 5 from the fade overlay removes it and clears popup. update treats a null popup as
        // no longer blocking.
        if (gameView == this.popup && n == 5) {
            this.game.windowManager.remove(this.popup);
            this.popup = null;
        }
        if (gameView == this.debugMenu) {
            if (n == 1) {
                final Object c = this.debugMenu.getSelectedItem();
                if (c instanceof TextLabel2) {
                    this.selectedObject = (Actor) ((TextLabel2)c).data;
                } else {
                    this.selectedObject = null;
                }
            }
            if (n == 5) {
                this.game.windowManager.remove(this.debugMenu);
                this.debugMenu = null;
            }
        }
    }

    /**
     * Handles one command code from the Vm. Arguments are read with peek calls and left on the
     * stack, and replies are pushed. Codes not listed here are handed to EventScriptRunner, and
     * its return value is passed back.
     */
    @Override
    public boolean callVolk(final Vm scriptState, final int n, final int n2) {
        boolean b = true;
        switch (n) {
            case 28: {
                // Waits this many milliseconds. update decrements it and blocks the script while
                // it is above zero.
                this.waitTime = scriptState.peekInt(0);
                break;
            }
            case 29: {
                this.textBox.appendText(scriptState.peekString(0), this.defaultMode);
                this.textBox.show();
                break;
            }
            case 30: {
                this.chatPending = true;
                this.textBox.autoScroll = false;
                break;
            }
            case 31: {
                this.textBox.settle();
                break;
            }
            case 32: {
                this.textBox.close();
                break;
            }
            case 33: {
                // Codes 33 to 36 open an info window with or without a flag. 33 and 35 reply with
                // an index and push -1; 34 and 36 reply with a string and push "". update replaces
                // the placeholder once the player answers.
                this.currentTask = this.game.showInfoWindow((Object[])scriptState.peekStringArray(0), true);
                this.replyMode = 0;
                scriptState.pushInt(-1);
                break;
            }
            case 34: {
                this.currentTask = this.game.showInfoWindow((Object[])scriptState.peekStringArray(0), true);
                this.replyMode = 1;
                scriptState.pushString("");
                break;
            }
            case 35: {
                this.currentTask = this.game.showInfoWindow((Object[])scriptState.peekStringArray(0), false);
                this.replyMode = 0;
                scriptState.pushInt(-1);
                break;
            }
            case 36: {
                this.currentTask = this.game.showInfoWindow((Object[])scriptState.peekStringArray(0), false);
                this.replyMode = 1;
                scriptState.pushString("");
                break;
            }
            case 39: {
                // Yes/no dialogs push false as the placeholder. update replaces it with true for
                // index 0 and false for index 1.
                this.currentTask = this.game.showMessage(scriptState.peekString(0), scriptState.peekString(1), scriptState.peekString(2), 1);
                scriptState.pushBoolean(false);
                break;
            }
            case 40: {
                this.currentTask = this.game.showMessage(scriptState.peekString(0), scriptState.peekString(1), scriptState.peekString(2), scriptState.peekInt(3));
                scriptState.pushBoolean(false);
                break;
            }
            case 41: {
                this.currentTask = this.game.createWindow(scriptState.peekString(0));
                break;
            }
            case 42: {
                this.currentTask = this.game.createListWindow(scriptState.peekStringArray(0), false);
                break;
            }
            case 43: {
                (this.textInput = new PendingRequest()).start(2, 52);
                scriptState.pushString(scriptState.peekString(0));
                break;
            }
            case 44: {
                // Later text and speaker names use this opaque colour until command 45 resets it
                // to white.
                this.defaultMode = Canvas2.opaqueColor(scriptState.peekInt(0), scriptState.peekInt(1), scriptState.peekInt(2));
                break;
            }
            case 45: {
                this.defaultMode = Colors.colorWhite;
                this.textBox.setSpeaker(this.textBox.getValue(), this.defaultMode);
                break;
            }
            case 46: {
                this.textBox.setSpeaker(scriptState.peekString(0), this.defaultMode);
                break;
            }
            case 47: {
                this.textBox.setSpeaker((String)null, this.defaultMode);
                break;
            }
            case 48: {
                this.game.mapView.show();
                ChatManager.instance.showIntro();
                break;
            }
            case 49: {
                this.game.mapView.hide();
                CharUtil.setLabels("", "");
                break;
            }
            case 50: {
                // Showing the banner unpauses the game through setPaused(false), and hiding it
                // with 51 calls setPaused(true).
                this.mainPanel.setText(scriptState.peekString(0));
                this.mainPanel.show();
                this.game.setPaused(false);
                CharUtil.setLabels("", "");
                break;
            }
            case 51: {
                this.mainPanel.hide();
                this.game.setPaused(true);
                break;
            }
            case 54: {
                // Loads the fixed entry file of the current archive, "script.txt" rewritten to
                // "script.bin". It is tagged with the quest id so item and money commands inside
                // it can read the id from function.flags.
                final Script load = Script.load(this.loadedData, GeneralUtil.replaceFirst("script.txt", ".txt", ".bin"));
                load.flags = this.questId;
                scriptState.pushObject(load);
                break;
            }
            case 55: {
                this.loadQuest(scriptState.peekInt(0), scriptState.peekBoolean(1));
                break;
            }
            case 57: {
                this.questId = -1;
                // Clears questId first, so playSound will not hand this custom archive to
                // QuestManager.
                this.startLoad(scriptState.peekString(0), scriptState.peekBoolean(1));
                break;
            }
            case 58: {
                try {
                    // Reads a text file from the loaded archive using the configured charset. An
                    // unsupported charset pushes an empty string instead.
                    scriptState.pushString(new String(CharUtil.readBytes(this.loadedData, scriptState.peekString(0)), CharsetConfig.charset));
                } catch (UnsupportedEncodingException ex) {
                    scriptState.pushString("");
                }
                break;
            }
            case 61: {
                this.playSound(scriptState.peekInt(0), 0);
                break;
            }
            case 65: {
                this.playSound(scriptState.peekInt(0), 1);
                MapGuide.INSTANCE.loadQuestZip();
                break;
            }
            case 70: {
                // Remembers the offered quest and opens the fixed offer dialog. The placeholder
                // false is replaced through handleChoice.
                this.choiceIndex = scriptState.peekInt(0);
                this.currentTask = this.game.showMessage(this.scriptStrings[1][0], this.scriptStrings[1][1], this.scriptStrings[1][2], 1);
                scriptState.pushBoolean(false);
                break;
            }
            case 93: {
                // Only records the code. update then calls processPending, which waits for the
                // name on top of the stack to load before it builds the actor.
                this.pendingAction = 93;
                break;
            }
            case 94: {
                this.pendingAction = 94;
                break;
            }
            case 98: {
                final Actor actor = (Actor)scriptState.peekObject(0);
                // Ends any running move tween first, so it cannot move the actor away from the new
                // position. The placement uses y 0.0; the move commands below keep the actor's
                // current y.
                final Tween actorSlot = this.findActor(actor, Tween.MOVE_TO);
                if (actorSlot != null) {
                    actorSlot.ticksLeft = 0;
                }
                Tween.applyPosition(actor, new Vector3(scriptState.peekFloat(1), 0.0f, scriptState.peekFloat(2)), false);
                break;
            }
            case 99: {
                final Actor actor = (Actor)scriptState.peekObject(0);
                this.getOrCreateActor(actor).startMoveTo(new Vector3(scriptState.peekFloat(1), actor.position.getY(), scriptState.peekFloat(2)), scriptState.peekInt(3), true, true);
                break;
            }
            case 100: {
                final Actor actor = (Actor)scriptState.peekObject(0);
                final Tween actorSlot = this.getOrCreateActor(actor);
                actorSlot.startMoveTo(new Vector3(scriptState.peekFloat(1), actor.position.getY(), scriptState.peekFloat(2)), scriptState.peekInt(3), true, true);
                // Same move as 99, but the script waits for the tween to finish.
                this.pendingMover = actorSlot;
                break;
            }
            case 101: {
                final Actor actor = (Actor)scriptState.peekObject(0);
                final Tween actorSlot = this.findActor(actor, Tween.MOVE_TO);
                if (actorSlot != null) {
                    actorSlot.ticksLeft = 0;
                }
                Tween.applyPosition(actor, (Vector3)scriptState.peekObject(1), scriptState.peekBoolean(2));
                break;
            }
            case 102: {
                this.getOrCreateActor((Actor)scriptState.peekObject(0)).startMoveTo((Vector3)scriptState.peekObject(1), scriptState.peekInt(2), scriptState.peekBoolean(3), scriptState.peekBoolean(4));
                break;
            }
            case 103: {
                final Tween actorSlot = this.getOrCreateActor((Actor)scriptState.peekObject(0));
                actorSlot.startMoveTo((Vector3)scriptState.peekObject(1), scriptState.peekInt(2), scriptState.peekBoolean(3), scriptState.peekBoolean(4));
                this.pendingMover = actorSlot;
                break;
            }
            case 104: {
                final Tween actorSlot = this.findActor((Actor)scriptState.peekObject(0), Tween.MOVE_TO);
                if (actorSlot != null) {
                    actorSlot.ticksLeft = 0;
                }
                break;
            }
            case 105: {
                scriptState.pushBoolean(this.findActor((Actor)scriptState.peekObject(0), Tween.MOVE_TO) != null);
                break;
            }
            case 106: {
                ((Actor)scriptState.peekObject(0)).groundY = scriptState.peekFloat(1);
                break;
            }
            case 107: {
                ((Actor)scriptState.peekObject(0)).groundY += scriptState.peekFloat(1);
                break;
            }
            case 108: {
                final Tween actorSlot = this.getOrCreateActor((Actor)scriptState.peekObject(0));
                // Turns by CharUtil.angleDiff from the current groundY to the target, so the end
                // value is current plus that difference. Command 109 turns by a relative amount
                // instead.
                actorSlot.startTurnTo(actorSlot.actor.groundY + CharUtil.angleDiff(actorSlot.actor.groundY, scriptState.peekFloat(1)), scriptState.peekInt(2));
                break;
            }
            case 109: {
                final Actor actor = (Actor)scriptState.peekObject(0);
                this.getOrCreateActor(actor).startTurnTo(actor.groundY + scriptState.peekFloat(1), scriptState.peekInt(2));
                break;
            }
            case 110: {
                scriptState.pushFloat(((Actor)scriptState.peekObject(0)).groundY);
                break;
            }
            case 111: {
                this.getOrCreateActor((Actor)scriptState.peekObject(0)).startPitch(scriptState.peekInt(1), scriptState.peekInt(2));
                break;
            }
            case 112: {
                ((Actor)scriptState.peekObject(0)).enabled2 = scriptState.peekBoolean(1);
                break;
            }
            case 113: {
                // needsReset is set first, so the call passes false and hides mobs and aggressive
                // actors. The root's reset shows them again.
                this.needsReset = true;
                this.setAllVisible(!this.needsReset);
                break;
            }
            case 114: {
                this.getOrCreateMessage(scriptState.peekString(0), (Actor)scriptState.peekObject(1));
                break;
            }
            case 115: {
                this.showActor((Actor)scriptState.peekObject(0), scriptState.peekInt(1), false, false);
                break;
            }
            case 116: {
                this.showActor((Actor)scriptState.peekObject(0), scriptState.peekInt(1), false, true);
                break;
            }
            case 117: {
                this.showActor((Actor)scriptState.peekObject(0), scriptState.peekInt(1), true, false);
                break;
            }
            // After stopping with the wait flag, execution falls into 118, which stops the same
            // actor again without it; pendingMessage keeps the value set by the first call.
            case 119: {
                this.stopActor((Actor)scriptState.peekObject(0), scriptState.peekBoolean(1), true);
                // falls through
            }
            case 118: {
                this.stopActor((Actor)scriptState.peekObject(0), scriptState.peekBoolean(1), false);
                break;
            }
            case 120: {
                this.getMessageFor((Actor)scriptState.peekObject(0)).setNext(scriptState.peekInt(1));
                break;
            }
            case 121: {
                this.showActorByName((Actor)scriptState.peekObject(0), scriptState.peekString(1), false, false);
                break;
            }
            case 122: {
                this.showActorByName((Actor)scriptState.peekObject(0), scriptState.peekString(1), false, true);
                break;
            }
            case 123: {
                this.showActorByName((Actor)scriptState.peekObject(0), scriptState.peekString(1), true, false);
                break;
            }
            case 124: {
                this.getMessageFor((Actor)scriptState.peekObject(0)).setNextByName(scriptState.peekString(1));
                break;
            }
            case 125: {
                // Codes 125 to 147 act on the root's PathMover. 133 to 138 set a value directly
                // and zero the matching duration; 139 to 144 start timed changes; 146 saves valA
                // as savedRotation for later restores.
                this.camera.reset();
                this.camera.setPath((Vector3)scriptState.peekObject(0), (Vector3)scriptState.peekObject(1));
                break;
            }
            case 126: {
                this.camera.reset();
                final int duration = scriptState.peekInt(2);
                this.camera.startScaleTween((Vector3)scriptState.peekObject(1), duration);
                this.camera.startPosTween((Vector3)scriptState.peekObject(0), duration);
                break;
            }
            case 127: {
                scriptState.pushObject(this.camera.pos);
                break;
            }
            case 128: {
                scriptState.pushObject(this.camera.getPosition());
                break;
            }
            case 129: {
                scriptState.pushFloat(this.camera.valA);
                break;
            }
            case 130: {
                scriptState.pushFloat(this.camera.valB);
                break;
            }
            case 131: {
                scriptState.pushFloat(this.camera.valC);
                break;
            }
            case 132: {
                scriptState.pushFloat(this.camera.valD);
                break;
            }
            case 133: {
                this.camera.pos.set((Vector3)scriptState.peekObject(0));
                this.camera.inDuration = 0;
                break;
            }
            case 134: {
                this.camera.setTarget((Vector3)scriptState.peekObject(0));
                this.camera.outDuration = 0;
                break;
            }
            case 135: {
                this.camera.valA = scriptState.peekFloat(0);
                this.camera.durations[0] = 0;
                break;
            }
            case 136: {
                this.camera.valB = scriptState.peekFloat(0);
                this.camera.durations[1] = 0;
                break;
            }
            case 137: {
                this.camera.valC = scriptState.peekFloat(0);
                this.camera.durations[2] = 0;
                break;
            }
            case 138: {
                this.camera.valD = scriptState.peekFloat(0);
                this.camera.durations[3] = 0;
                break;
            }
            case 139: {
                this.camera.startScaleTween((Vector3)scriptState.peekObject(0), scriptState.peekInt(1));
                break;
            }
            case 140: {
                this.camera.startPosTween((Vector3)scriptState.peekObject(0), scriptState.peekInt(1));
                break;
            }
            case 141: {
                this.camera.startSlot(0, scriptState.peekFloat(0), scriptState.peekInt(1));
                break;
            }
            case 142: {
                this.camera.startSlot(1, scriptState.peekFloat(0), scriptState.peekInt(1));
                break;
            }
            case 143: {
                this.camera.startSlot(2, scriptState.peekFloat(0), scriptState.peekInt(1));
                break;
            }
            case 144: {
                this.camera.startSlot(3, scriptState.peekFloat(0), scriptState.peekInt(1));
                break;
            }
            case 145: {
                this.camera.apply();
                break;
            }
            case 146: {
                this.savedRotation = this.camera.valA;
                break;
            }
            case 147: {
                this.restoreCamera();
                break;
            }
            case 160: {
                // 160 and 162 close a fade overlay over 500 ms or a given time. 161 and 163 open a
                // coloured one. With autoFocus on, the script waits for the overlay.
                this.startTransition(500);
                break;
            }
            case 161: {
                this.showColorFade(500, 0, 0, 0, 255);
                break;
            }
            case 162: {
                this.startTransition(scriptState.peekInt(0));
                break;
            }
            case 163: {
                this.showColorFade(scriptState.peekInt(0), scriptState.peekInt(1), scriptState.peekInt(2), scriptState.peekInt(3), scriptState.peekInt(4));
                break;
            }
            case 172: {
                // With the flag true, dead units are removed now. Otherwise restoring units is
                // deferred to the root's reset.
                if (scriptState.peekBoolean(0)) {
                    CommandReader.removeDeadUnits();
                    break;
                }
                this.restoreNpcs = true;
                break;
            }
            case 177: {
                this.currentTask = this.game.showPlayerWindow((ItemStack)null, scriptState.peekString(0), scriptState.peekInt(1));
                scriptState.pushBoolean(false);
                break;
            }
            case 178: {
                // Schedules a battle at reset. 178 clears the extra argument, while 249 supplies
                // one.
                this.nextScene = scriptState.peekInt(0);
                this.nextSceneFlag = scriptState.peekBoolean(1);
                this.nextSceneArg = "";
                break;
            }
            case 182:
            case 183:
            case 187:
            case 221:
            case 222:
            case 277: {
                // These item commands need the ItemType first. They record themselves as pendingOp
                // and fall through to queue the id, and processItems runs the operation once the
                // item is known. 243 only queues.
                this.pendingOp = n;
                // falls through
            }
            case 243: {
                this.queueItem(scriptState.peekInt(0));
                break;
            }
            case 188: {
                // Every id in the pair list is queued. processItems runs the space check only once
                // all of them resolve.
                this.pendingOp = 188;
                final String[] peekStringArray = scriptState.peekStringArray(0);
                for (int i = 0; i < peekStringArray.length / 2; ++i) {
                    this.queueItem(Integer.parseInt(peekStringArray[i * 2]));
                }
                break;
            }
            case 192: {
                // Commands of this form detach PlayerInfoPacket while a full-screen window is
                // open. update re-attaches it after the window closes, using the loading flag.
                this.loading = true;
                SaveManager.instance.removeClient(PlayerInfoPacket.instance);
                this.currentTask = this.game.showTextInput(scriptState.peekString(0), scriptState.peekString(1));
                break;
            }
            case 193: {
                this.loading = true;
                SaveManager.instance.removeClient(PlayerInfoPacket.instance);
                this.currentTask = this.game.showTextBox(scriptState.peekString(0), scriptState.peekString(1));
                break;
            }
            case 194: {
                this.loading = true;
                SaveManager.instance.removeClient(PlayerInfoPacket.instance);
                this.currentTask = this.game.showTextWindow(scriptState.peekString(0));
                break;
            }
            case 195: {
                this.loading = true;
                SaveManager.instance.removeClient(PlayerInfoPacket.instance);
                this.currentTask = this.game.showNumberInput(scriptState.peekString(0), 0);
                break;
            }
            case 196: {
                this.loading = true;
                SaveManager.instance.removeClient(PlayerInfoPacket.instance);
                this.currentTask = this.game.showConfirm(scriptState.peekString(0), true, true, true);
                break;
            }
            case 197: {
                this.loading = true;
                SaveManager.instance.removeClient(PlayerInfoPacket.instance);
                this.currentTask = this.game.showChoice(false, true, true);
                break;
            }
            case 198: {
                this.loading = true;
                SaveManager.instance.removeClient(PlayerInfoPacket.instance);
                this.currentTask = this.game.showLoading();
                break;
            }
            case 199: {
                this.loading = true;
                SaveManager.instance.removeClient(PlayerInfoPacket.instance);
                this.currentTask = this.game.showCredits();
                break;
            }
            case 209: {
                this.loading = true;
                SaveManager.instance.removeClient(PlayerInfoPacket.instance);
                this.currentTask = this.game.showConfirm(scriptState.peekString(0), scriptState.peekBoolean(1), scriptState.peekBoolean(2), scriptState.peekBoolean(3));
                break;
            }
            case 210: {
                this.loading = true;
                SaveManager.instance.removeClient(PlayerInfoPacket.instance);
                this.currentTask = this.game.showChoice(scriptState.peekBoolean(0), scriptState.peekBoolean(1), scriptState.peekBoolean(2));
                break;
            }
            case 211: {
                (this.subScript = new ScrollingTextPanel()).setText(scriptState.peekString(0));
                this.subScript.setListener(this);
                this.game.windowManager.push(this.subScript);
                this.currentTask = this.subScript;
                this.subScript.open();
                break;
            }
            case 217: {
                // 217 and 219 tag the money change with the running function's flags, the quest id
                // when the Vm runs a command 54 script. 218 and 220 take the tag from the stack.
                Game.instance.spendMoneyLogged(scriptState.peekInt(0), scriptState.function.flags);
                break;
            }
            case 218: {
                Game.instance.spendMoneyAndLog(scriptState.peekInt(0), scriptState.peekInt(1));
                break;
            }
            case 219: {
                Game.instance.addMoney(scriptState.peekInt(0), scriptState.function.flags);
                break;
            }
            case 220: {
                Game.instance.gainMoneyLogged(scriptState.peekInt(0), scriptState.peekInt(1));
                break;
            }
            case 225: {
                this.getOrCreateActor((Actor)scriptState.peekObject(0)).startArc((Vector3)scriptState.peekObject(1), scriptState.peekFloat(2), scriptState.peekFloat(3), scriptState.peekFloat(4), scriptState.peekInt(5), scriptState.peekBoolean(6), scriptState.peekBoolean(7));
                break;
            }
            case 226: {
                this.currentTask = this.game.showItemWindow(scriptState.peekString(0), scriptState.peekString(1), scriptState.peekInt(2));
                break;
            }
            case 228: {
                this.camera.wobbleLeft = scriptState.peekInt(0);
                this.camera.wobbleAmp = scriptState.peekFloat(1);
                this.camera.wobbleSpeed = scriptState.peekFloat(2);
                break;
            }
            case 230: {
                this.getOrCreateActor((Actor)scriptState.peekObject(0)).startScaleTo(scriptState.peekFloat(1), scriptState.peekInt(2));
                break;
            }
            case 231: {
                // Loaded from the quest archive and kept in effects, so reset can release it.
                final Counter effect = (Counter) DojaIoUtil.loadScene(this.loadedData, scriptState.peekString(0));
                this.effects.addElement(effect);
                scriptState.pushObject(effect);
                break;
            }
            case 232: {
                ((Actor)scriptState.peekObject(0)).setMotionSet((Counter)scriptState.peekObject(1));
                break;
            }
            case 233: {
                ((Actor)scriptState.peekObject(0)).reset();
                // The actor is reset and its animation controller replaced by a fresh one, with no
                // animation name, in the same lookup order.
                for (int j = 0; j < this.messages.length; ++j) {
                    if (this.messages[j].sprite == (Actor)scriptState.peekObject(0)) {
                        this.messages[j] = null;
                        this.getOrCreateMessage(null, (Actor)scriptState.peekObject(0));
                        break;
                    }
                }
                break;
            }
            case 236: {
                // Starts a background music fade over the given milliseconds. The flag picks fade
                // in or fade out; updateEffects does the stepping.
                this.fadeElapsed = 0;
                this.fadeTotal = scriptState.peekInt(0);
                this.fadeCountUp = scriptState.peekBoolean(1);
                break;
            }
            case 237: {
                this.getMessageFor((Actor)scriptState.peekObject(0)).frameTime = scriptState.peekInt(1);
                break;
            }
            case 238: {
                this.getMessageFor((Actor)scriptState.peekObject(0)).defaultTime = scriptState.peekInt(1);
                break;
            }
            case 239: {
                this.getMessageFor((Actor)scriptState.peekObject(0)).setPaused(scriptState.peekBoolean(1));
                break;
            }
            case 240: {
                // The phase is set only when FxList returns a valid slot index of 0 or more.
                final int startAt = FxList.instance.startAt(this.findPet(FxUtil.idOf(scriptState.peekString(0))), (Vector3)scriptState.peekObject(1));
                if (startAt >= 0) {
                    FxList.instance.phase[startAt] = scriptState.peekFloat(2);
                }
                break;
            }
            case 241: {
                this.loading = true;
                SaveManager.instance.removeClient(PlayerInfoPacket.instance);
                this.currentTask = this.game.showNumberInput(scriptState.peekString(0), 1);
                break;
            }
            case 242: {
                this.loading = true;
                SaveManager.instance.removeClient(PlayerInfoPacket.instance);
                this.currentTask = this.game.showLabel(scriptState.peekString(0));
                break;
            }
            case 244: {
                this.loading = true;
                SaveManager.instance.removeClient(PlayerInfoPacket.instance);
                this.currentTask = this.game.showHelp();
                break;
            }
            case 248: {
                this.getOrCreateActor((Actor)scriptState.peekObject(0)).startCallback(this.getMessageFor((Actor)scriptState.peekObject(0)), scriptState.peekInt(1));
                break;
            }
            case 249: {
                this.nextScene = scriptState.peekInt(0);
                this.nextSceneFlag = scriptState.peekBoolean(1);
                this.nextSceneArg = scriptState.peekString(2);
                break;
            }
            case 253: {
                // The child shares this controller's script file and game screen. It starts at the
                // entry named by the second argument, with the third argument converted by
                // toArray. The child is stepped from this controller's update.
                final SceneController sceneController = new SceneController(this, this.game);
                sceneController.childName = scriptState.peekString(0);
                this.children = (SceneController[]) GeneralUtil.appendObject(new SceneController[this.children.length + 1], this.children, sceneController);
                sceneController.startScript(this.scriptFile, scriptState.peekString(1), toArray(scriptState.peekObject(2)));
                break;
            }
            case 254: {
                // Removes every child with a matching name. Stepping k back keeps the loop on the
                // element that shifts into the freed index.
                for (int k = 0; k < this.children.length; ++k) {
                    if (this.children[k].childName.equals(scriptState.peekString(0))) {
                        this.removeChild(k);
                        System.out.println("Thread02");
                        --k;
                    }
                }
                break;
            }
            case 255: {
                this.loading = true;
                SaveManager.instance.removeClient(PlayerInfoPacket.instance);
                String s = scriptState.peekString(0);
                FileSystem loadedData;
                if (s.startsWith("quest/")) {
                    s = s.substring(s.lastIndexOf(47) + 1, s.length());
                    loadedData = this.loadedData;
                } else {
                    loadedData = FieldScene.current.areaMapData;
                }
                // Quest paths read from the loaded archive, using the stripped file name.
                this.currentTask = this.game.showSlotWindow(3, loadedData, s, -1);
                // Pushes -1 as a placeholder, which update replaces with the chosen slot index.
                // 256 passes its own index and pushes no placeholder.
                scriptState.pushInt(-1);
                break;
            }
            case 256: {
                this.loading = true;
                SaveManager.instance.removeClient(PlayerInfoPacket.instance);
                String s2 = scriptState.peekString(0);
                FileSystem loadedData2;
                if (s2.startsWith("quest/")) {
                    s2 = s2.substring(s2.lastIndexOf(47) + 1, s2.length());
                    loadedData2 = this.loadedData;
                } else {
                    loadedData2 = FieldScene.current.areaMapData;
                }
                this.currentTask = this.game.showSlotWindow(4, loadedData2, s2, scriptState.peekInt(1));
                break;
            }
            case 258: {
                ((Actor)scriptState.peekObject(0)).setVisible(scriptState.peekBoolean(1));
                break;
            }
            case 259: {
                this.loadPet(scriptState.peekString(0), 0);
                break;
            }
            case 260: {
                this.loadPet(scriptState.peekString(0), 1);
                break;
            }
            case 261: {
                this.queuePet(FxUtil.idOf(scriptState.peekString(0)));
                break;
            }
            case 262: {
                this.getMessageFor((Actor)scriptState.peekObject(0)).loop = scriptState.peekBoolean(1);
                break;
            }
            case 263: {
                // Waits until SaveManager records at least one more success, the same wait
                // checkIdle sets up.
                SaveManager.instance.reset();
                SaveManager.instance.removeClient(PlayerInfoPacket.instance);
                this.waitStart = SaveManager.instance.successCount;
                this.waitingForTimer = true;
                break;
            }
            case 265: {
                ((Actor)scriptState.peekObject(0)).setActive(scriptState.peekBoolean(1));
                break;
            }
            case 266: {
                this.getOrCreateActor((Actor)scriptState.peekObject(0)).startFreeFall((Vector3)scriptState.peekObject(1), scriptState.peekInt(2), scriptState.peekFloat(3), scriptState.peekBoolean(4), scriptState.peekBoolean(5));
                break;
            }
            case 268: {
                this.pendingPetOp = 268;
                break;
            }
            case 269: {
                scriptState.pushObject(this.loadedData);
                break;
            }
            case 271: {
                try {
                    // The sound comes from the file system at stack slot 3. A second argument of 0
                    // sets a duration; any other value sets a repeat count. IO failures are logged
                    // and the script carries on.
                    final int soundId = DojaSePlayer.instance.loadAndPlay((FileSystem)scriptState.peekObject(3), scriptState.peekString(0));
                    if (scriptState.peekInt(1) == 0) {
                        DojaSePlayer.instance.setDuration(soundId, scriptState.peekInt(2));
                        break;
                    }
                    DojaSePlayer.instance.setRepeat(soundId, scriptState.peekInt(2));
                    break;
                } catch (IOException ex3) {
                    ex3.printStackTrace();
                    Game2.logException(Messages.lookup(487), ex3);
                    break;
                }
            }
            case 274: {
                this.textBox.scrollSpeed = scriptState.peekInt(0);
                break;
            }
            case 275: {
                // The message box is created once, centred vertically and pushed. Later calls only
                // change its text and show it. The root's reset removes it.
                if (this.messageBox == null) {
                    (this.messageBox = new TextLabel(Icons.getGroup(1)[8])).posY = (Screen.getScreenHeight() - this.messageBox.getHeight()) / 2;
                    this.messageBox.layout();
                    this.game.windowManager.push(this.messageBox);
                }
                this.messageBox.setText(scriptState.peekString(0));
                this.messageBox.show();
                break;
            }
            case 276: {
                this.messageBox.hide();
                break;
            }
            case 279: {
                this.messageBox.setText(scriptState.peekString(0));
                break;
            }
            case 280: {
                // The rectangle takes the fill colour set by the last command 282.
                this.addQuad(scriptState.peekInt(0), scriptState.peekInt(1), scriptState.peekInt(2), scriptState.peekInt(3), scriptState.peekInt(4), this.fillColor);
                break;
            }
            case 281: {
                this.quads = (int[][])null;
                break;
            }
            case 282: {
                this.fillColor = Canvas2.argbColor(scriptState.peekInt(0), scriptState.peekInt(1), scriptState.peekInt(2), scriptState.peekInt(3));
                break;
            }
            case 285: {
                (this.textInput = new PendingRequest()).start(scriptState.peekInt(1), 52);
                scriptState.pushString(scriptState.peekString(0));
                break;
            }
            case 287: {
                this.autoFocus = scriptState.peekBoolean(0);
                break;
            }
            case 292: {
                this.loadPet(scriptState.peekString(0), 3);
                break;
            }
            case 293: {
                this.pendingAction = 293;
                break;
            }
            case 295: {
                ((Actor)scriptState.peekObject(0)).cullPadding = scriptState.peekFloat(1);
                break;
            }
            case 1100: {
                FxList.instance.setAdditive(scriptState.peekBoolean(0));
                break;
            }
            case 1103: {
                this.loading = true;
                SaveManager.instance.removeClient(PlayerInfoPacket.instance);
                this.currentTask = this.game.showPlayerInfo();
                break;
            }
            case 1106: {
                if (Game2.isAndroid) {
                    Platform.getInstance().handleCommand(15, new String[] { scriptState.peekString(0), "", "", "" });
                }
                break;
            }
            case 1107: {
                scriptState.pushObject(Script.load(AssetLoader.instance.loadAssets(), GeneralUtil.replaceFirst(scriptState.peekString(0), ".txt", ".bin")));
                break;
            }
            case 1108: {
                scriptState.pushString(this.scriptFile.messages.getText(scriptState.peekInt(0)));
                break;
            }
            case 1109: {
                this.scriptFile.messages.push(GeneralUtil.splitAt(scriptState.peekString(0), 10));
                break;
            }
            case 1110: {
                this.scriptFile.messages.pop();
                break;
            }
            case 1111: {
                // Splits on "<br>" and appends each part as its own line in the current colour.
                final String[] lines = CharUtil.split(scriptState.peekString(0), "<br>");
                this.textBox.appendLines(lines, this.defaultMode);
                this.textBox.show();
                break;
            }
            case 1114: {
                scriptState.pushString(this.textBox.getValue());
                break;
            }
            default: {
                // Any code not handled above goes to EventScriptRunner, and its result becomes the
                // return value.
                b = EventScriptRunner.instance.callVolk(scriptState, n, n2);
                break;
            }
        }
        return b;
    }

    @Override
    public boolean getProp(final Vm scriptState, final Object o, final int n) {
        return EventScriptRunner.instance.getProp(scriptState, o, n);
    }

    /**
     * Throttles scripts while the player-update queue is long. Above 40 queued commands it starts
     * a save wait and sets idle; once the queue is empty idle clears. Between 1 and 40 commands an
     * already set idle stays set. For example, 41 commands trigger the wait, and the script
     * resumes only at 0.
     */
    public void checkIdle() {
        if (PlayerUpdateCommandBuffer.instance.getCommandCount() > 40 && !this.idle) {
            SaveManager.instance.reset();
            SaveManager.instance.removeClient(PlayerInfoPacket.instance);
            this.waitStart = SaveManager.instance.successCount;
            this.waitingForTimer = true;
            this.idle = true;
        } else if (this.idle && PlayerUpdateCommandBuffer.instance.getCommandCount() <= 0) {
            this.idle = false;
        }
    }

    @Override
    public boolean setProp(final Vm scriptState, final Object o, final int n) {
        return EventScriptRunner.instance.setProp(scriptState, o, n);
    }

    @Override
    public void dispose() {
        super.dispose();
        Game2.runGcIfAllowed();
    }

    @Override
    public boolean setPropValue(final Vm scriptState, final Object o, final int n) {
        return EventScriptRunner.instance.setPropValue(scriptState, o, n);
    }

    @Override
    public boolean isActive() {
        // Reports active whenever a Vm is held. Since reset nulls it, a parent drops a finished
        // child on its next update.
        boolean b = false;
        if (this.script != null) {
            if (!this.updating) {
                b = true;
            }
            b = true;
        } else {
            b = false;
        }
        return b;
    }
}
