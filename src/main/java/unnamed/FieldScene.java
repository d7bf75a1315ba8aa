/*
 * Builds and runs one map field. The constructor captures the player's position and groundY. The
 * first `update` call loads the map archive and config, and starts fetching the area's fx archive
 * in the background. It then swaps `FileSystem.current` to the map data, builds the stage maps,
 * places the player on solid ground and appends every scene node and packet delegate to
 * `nodeGroup`. Finally it waits for the fx archive and loads area, NPC, trap and script data from
 * it. `render` drives `nodeGroup` each frame, counts down target tracking and reacts to network
 * status. `setSubMap` switches the active config and height map between the main and optional sub
 * map, and `dispose` clears the statics that `update` set.
 */
package unnamed;

import java.util.Vector;

public class FieldScene extends DataManager {

    /**
     * Points at the field whose `update` last ran; `dispose` sets it back to null.
     * `ScriptController.refreshAreaState` writes its count through this reference.
     */
    public static FieldScene current;
    /**
     * Copied from `MapFieldTable.appearFlags` for this map near the end of `update`.
     */
    public static int areaType = 0;
    /**
     * Countdown for target tracking: `trackTarget` sets it to 15000 and `updateTracking` subtracts
     * `GameEngine.frameInterval` each frame. For example, with an interval of 50 tracking lasts
     * 300 frames.
     */
    int trackTimer;
    public boolean active;
    /**
     * True from construction until `update` has once restored the camera from `position`, `zoom`
     * and `initialZoom`; later `update` calls skip that restore.
     */
    public boolean initialized = false;
    /**
     * Snapshot of the player's position at construction, handed to `screen.placeCamera` on the
     * first `update`.
     */
    public final Vector3 position = new Vector3();
    /**
     * Taken from the player's `groundY` at construction and later written to the camera's
     * `maxDistance`.
     */
    public float zoom;
    public boolean tracking;
    public int trackedId;
    /** on_area handlers started for the current area (ScriptController.refreshAreaState). */
    public int areaEventCount;

    public int trackedSize;
    public ItemType trackedImage;
    public int trackedRank;
    public FxList ui;
    public NpcSet npcList;
    public PacketDelegate primaryClient;

    public PacketDelegate secondaryClient;

    /**
     * Archive of the current map; once set it is kept, so a repeated `update` reuses it instead of
     * loading again.
     */
    public FileSystem mapData;
    /**
     * Starts as `mapData` and is replaced by the chained fx archive once that has loaded; area,
     * NPC, trap and script files are read from here.
     */
    public FileSystem areaMapData;
    /**
     * Written into `ProtocolIo.packedState` during `update`, before the stage, area and floor ids
     * are read.
     */
    public long startTime;
    public float initialZoom;

    public Actor trackedTarget;
    String mapName;
    /**
     * Last `SystemData.instance.intValueM` value announced by `render`, so the same value is not
     * announced twice.
     */
    int lastLimit;
    StageMap mainMap;
    /**
     * Only present when the map has a `btf_01` sub folder with its own config; otherwise stays
     * null.
     */
    StageMap subMap;
    public FieldScene(GameEngine screen, String mapName) {
        this.mapName = mapName;
        initialized = true;
        initialZoom = PlayerActor.instance.groundY;
        position.set(PlayerActor.instance.position);
        zoom = PlayerActor.instance.groundY;
    }

    /**
     * Acts only when the height map reports no ground (an infinite height) under the player. It
     * then tries x and z offsets from -2 to 2 in a 5x5 grid, x outer and z inner, starting at
     * (-2,-2). The first offset with a finite height wins, and the player is moved there with Y
     * set to that height. If all 25 fail, the position is left unchanged and callers fall back to
     * the config's start position.
     */
    private void findValidPosition() {
        if (Float.isInfinite(heightMap.heightAt(character.position.getX(), character.position.getY(), character.position.getZ()))) {
            Vector3 testPos = new Vector3();
            for (int x = -2; x <= 2; x++) {
                for (int z = -2; z <= 2; z++) {
                    testPos.set(character.position);
                    testPos.add(x, 0, z);
                    float height = heightMap.heightAt(testPos.getX(), testPos.getY(), testPos.getZ());
                    if (!Float.isInfinite(height)) {
                        testPos.setY(height);
                        character.position.set(testPos);
                        return;
                    }
                }
            }
        }
    }

    public HeightMap getMap() {
        return heightMap;
    }

    public void loadNpcs(NpcSet npcSet, Actor player, Camera2 camera) {
        try {
            String path = "_test/haiti/" + MapContext.current.mapKey + ".csv";
            npcSet.removeAll();
            // Inside `update` this is `mapData`, because `FileSystem.current` is swapped for the
            // duration of setup.
            FileSystem fs = FileSystem.current;
            System.out.println(path);
            if (fs.exists(path)) {
                CsvReader reader = new CsvReader(fs, path);
                while (reader.nextRow()) {
                    String type = reader.getText("npc");
                    // A "*camera" row configures the camera instead of adding an NPC. Every
                    // `getFloat` call passes the current value as its default, so a missing column
                    // leaves that setting unchanged.
                    if (type.equals("*camera")) {
                        DojaIoUtil.readVector3Fields(camera.at, reader, "at.", camera.at);
                        // The default passed in is the inverse of the current flag, so an absent
                        // "walk" column keeps it. For example, with `followTargetEnabled` true the
                        // default is false, and negating the result gives true again.
                        camera.followTargetEnabled = !reader.getBool("walk", !camera.followTargetEnabled);
                        camera.zoom = reader.getFloat("z", camera.zoom);
                        camera.maxDistance = reader.getFloat("角度", camera.maxDistance);
                        camera.tilt = reader.getFloat("あおり", camera.tilt);
                        camera.rotateLimitUp = reader.getFloat("offset.x", camera.rotateLimitUp);
                        camera.lastFrameTime = reader.getFloat("offset.y", camera.lastFrameTime);
                    } else {
                        System.out.println("NpcSet.load()" + type);
                        Actor npc;
                        // A "*pl" row only repositions the given player. Every other type becomes
                        // a new `ChaseAi`, named after the type and added to the set.
                        if (type.equals("*pl")) {
                            npc = player;
                        } else {
                            ChaseAi chase = new ChaseAi();
                            npc = chase;
                            chase.displayName = reader.getString("表示名", chase.displayName);
                            npc.setName(type);
                            npcSet.add(npc);
                            reader.getString("スクリプト", "");
                        }
                        // These columns are read for both the player and new NPCs; "角度" is stored
                        // in `groundY`.
                        npc.position.setX(reader.getFloatValue("x"));
                        npc.position.setZ(reader.getFloatValue("z"));
                        npc.groundY = reader.getFloatValue("角度");
                    }
                }
            }
        } catch (Exception e) {
            GameLog.printError("", e);
        }
    }

    /**
     * Records a snapshot of the target's current action only when its animator is active, the
     * target is not in effect mode and the action has at least one target. The first target and
     * the action's count, waza id, pending item and power are kept. The 15000 countdown then
     * starts, or restarts if tracking was already on.
     */
    public void trackTarget(Actor target) {
        WazaAction action = target.animator;
        if (action.isActive() && !target.effectMode && action.getTargetCount() > 0) {
            tracking = true;
            trackedId = action.actionCount;
            trackedSize = action.getWaza().id;
            trackedImage = action.pendingItem != null ? action.pendingItem.item : null;
            trackedTarget = action.targets[0];
            trackedRank = action.power;
            trackTimer = 15000;
        }
    }

    @Override
    public void update(GameEngine screen) {
        // The loading screen is stopped in the outer `finally`, even when map loading throws.
        LoadingScreen.instance.start();
        try {
            GameEngine.runGcIfAllowed();
            Vector stepLabels = new Vector();
            stepLabels.addElement(StringTable.lookup(321));
            // A single shared timestamp slot that is passed with `stepLabels` to every `logTiming`
            // call below, each with a step name.
            long[] timing = new long[]{System.currentTimeMillis()};

            int mapIndex = MapFieldTable.INSTANCE.indexOf(mapName);
            String mapPath = mapName;
            // When `mapData` is unset there are two paths. If the map path equals the path stored
            // in `SystemData.instance.text`, the archive is rebuilt from the bytes already in
            // `byteBuffer`; a failure there is only logged. Otherwise the map is opened by path,
            // when `byteBuffer` is empty, or from the buffer and `sizes`. The path is then
            // recorded for the next time. A failure on this path is logged and rethrown as a
            // `RuntimeException`.
            if (mapData == null) {
                String cachedPath = SystemData.instance.text;
                if (mapPath.equals(cachedPath)) {
                    try {
                        ZipArchive zip = new ZipArchive(SystemData.instance.byteBuffer, 0, SystemData.instance.sizes[0]);
                        mapData = ResourceArchive2.instance.chain(zip);
                        GameEngine.runGcIfAllowed();
                    } catch (Exception e) {
                        GameEngine.logException("cache_reload_err", e);
                    }
                } else {
                    byte[] archiveBytes = SystemData.instance.byteBuffer;
                    try {
                        GameEngine.runGcIfAllowed();
                        if (archiveBytes.length == 0) {
                            mapData = ResourceArchive2.instance.open(mapPath);
                        } else {
                            mapData = ResourceArchive2.instance.openFile(SystemData.instance.sizes, archiveBytes, 0, mapPath);
                        }
                        SystemData.instance.text = mapPath;
                        GameEngine.runGcIfAllowed();
                    } catch (Exception e) {
                        GameEngine.logException("map_change", e);
                        throw new RuntimeException();
                    }
                }
            }
            GameLog.logTiming(stepLabels, timing, "arc");

            String fieldDir = MapFieldTable.getFieldDir(mapPath);
            MapContext.current.load(mapData, fieldDir + "config.txt");
            // This key is what `loadNpcs` uses to build its CSV path.
            MapContext.current.mapKey = mapPath.replace('/', '@');
            GameLog.logTiming(stepLabels, timing, "conf");

            // The fx archive load starts early and is only awaited near the end of setup. If the
            // loader cannot be created, `fxLoader` stays null, the wait loop is skipped and
            // `areaMapData` remains `mapData`.
            AsyncFileLoader fxLoader = null;
            try {
                fxLoader = new AsyncFileLoader();
                fxLoader.startLoad("mapres/" + mapPath + ".zip", true);
            } catch (Exception e) {
                GameEngine.logThrowable(e);
            }
            GameLog.logTiming(stepLabels, timing, "fx");
            GameLog.logMemoryReport("Field.onCreate");

            // Every file read during setup that goes through `FileSystem.current` (`loadNpcs`, the
            // shadow model) resolves against the map archive. The previous file system is restored
            // in the inner `finally`.
            FileSystem previousFs = FileSystem.current;
            FileSystem.current = mapData;
            AvatarLoader.profiling = true;
            try {
                current = this;
                GameLog.resetSystem();

                character = PlayerActor.instance;
                area = new Camera2(character);
                RenderStage stage = new RenderStage();
                GameLog.logTiming(stepLabels, timing, "etc1");
                GameLog.logMemoryReport("make_map");

                String subMapName = null;
                try {
                    // A sub map is built only when "map/field/<map>/btf_01/config.txt" exists, and
                    // it is marked with `mode` 1.
                    if (mapData.exists("map/field/" + mapName + "/btf_01/config.txt")) {
                        subMapName = mapName + "/btf_01";
                    }
                    mainMap = new StageMap(mapData, mapName, -1);
                    if (subMapName != null) {
                        subMap = new StageMap(mapData, subMapName, -1);
                        subMap.mode = 1;
                    }
                } catch (Exception e) {
                    GameEngine.logException(StringTable.lookup(322), e);
                }

                // The main map supplies the active height map and config; `setSubMap` can later
                // swap both to the sub map.
                heightMap = mainMap.heightMap;
                MapContext.current = mainMap.config;
                GameLog.logTiming(stepLabels, timing, "map");

                // First placement: search near the current spot, fall back to the config's start
                // position, then snap Y to the ground. `heightAtOr` supplies 0 where no ground
                // exists.
                findValidPosition();
                if (Float.isInfinite(heightMap.heightAt(character.position.getX(), character.position.getY(), character.position.getZ()))) {
                    character.position.set(MapContext.current.startPosition);
                }
                float startHeight = heightMap.heightAtOr(character.position.getX(), character.position.getY(), character.position.getZ(), 0);
                character.position.setY(startHeight);

                area.at.set(character.position);
                String fieldDirPath = MapFieldTable.getFieldDir(mapName);

                GameEngine.runGcIfAllowed();
                // This must come before the `ProtocolIo` getters below, which supply the ids and
                // the `lowWord` later passed to `ChatQueue`.
                ProtocolIo.packedState = startTime;
                // The place the field stands for, as the event scripts read it (ops 5, 7 and 9).
                area.stageId = ProtocolIo.getLowWord();
                area.areaId = ProtocolIo.getMiddleByte();
                area.floorId = ProtocolIo.getHighWord();

                int bgmIndex = MapFieldTable.INSTANCE.indexOf(mapName);
                int lowWord = ProtocolIo.getLowWord();

                // Nodes are appended in the sequence that follows, and `render` drives them all
                // through `nodeGroup.update`.
                nodeGroup = new NodeGroup();
                nodeGroup.addNode(MapGuide.INSTANCE);
                MapGuide.INSTANCE.reload();

                nodeGroup.addNode(new DrawBackground());
                ActorModel.loadAll(mapData);

                GameLog.logMemoryReport("cache_all_mobNpc");
                BattleHelper.applyCharacterStats(character);
                try {
                    String backgroundPath = fieldDirPath + "bg.bmp";
                    if (mapData.exists(backgroundPath)) {
                        GameLog.printOut("back image");
                        pane = DojaIoUtil.readObjectFile(mapData, backgroundPath, -1L);
                    }
                } catch (Exception e) {
                    GameLog.printError("", e);
                }

                GameLog.logTiming(stepLabels, timing, "img");
                ui = new FxList(area);

                GameEngine.logSceneEvent("make_ui");
                GameScreen2 gameScreen = new GameScreen2(screen, mapName);

                GameLog.logTiming(stepLabels, timing, "ui");
                TeikiController netController = new TeikiController(PlayerActor.counter2);

                BlacklistManager.instance.refresh();

                ShadowRenderer shadow = new ShadowRenderer(FileSystem.current, "_sys/character/shadow.d4d", character);
                DarknessEffect darkness = new DarknessEffect();
                character.turnCounter = PlayerActor.counter2;

                npcList = new NpcSet(character);

                // The test NPC CSV is read only when the middle byte is 0; the same test guards
                // the area `npc.csv` load later.
                if (ProtocolIo.getMiddleByte() == 0) {
                    loadNpcs(npcList, character, area);
                }

                PartyState partyList = new PartyState();
                String bgmPath = MapFieldTable.INSTANCE.bgmPaths[bgmIndex];
                BgmPlayer bgm = new BgmPlayer(bgmPath);
                // Runs once per instance: it restores the player's `groundY` and has the screen
                // place the camera from the constructor's snapshot before the camera is
                // re-centred.
                if (initialized) {
                    initialized = false;
                    character.groundY = initialZoom;
                    screen.placeCamera(character, position, getMap());
                    area.at.set(character.position);
                    area.maxDistance = zoom;
                }

                BattleImpl battle = new BattleImpl(npcList);
                nodeGroup.addNode(new PcSelector());
                nodeGroup.addNode(area);
                nodeGroup.addNode(new LetWalkTask(character));
                nodeGroup.addNode(new BadStatusEffect());

                GameLog.logTiming(stepLabels, timing, "a");
                nodeGroup.addNode(battle);
                nodeGroup.addNode(new BattleEncounterTask(battle));
                nodeGroup.addNode(mainMap);
                if (subMap != null) {
                    nodeGroup.addNode(subMap);
                }

                nodeGroup.addNode(darkness);
                nodeGroup.addNode(character);
                nodeGroup.addNode(npcList);
                nodeGroup.addNode(shadow);
                nodeGroup.addNode(stage);
                nodeGroup.addNode(ui);
                BattleRenderer battleRenderer = new BattleRenderer();
                nodeGroup.addNode(battleRenderer);
                nodeGroup.addNode(new FlushRender());
                NodeGroup nodes = nodeGroup;
                MapArea mapArea = new MapArea(screen, mapName, character, area);
                nodes.addNode(mapArea);
                nodeGroup.addNode(bgm);

                GameLog.logTiming(stepLabels, timing, "b");
                nodeGroup.addNode(new DrawNamesLayer(npcList));
                nodeGroup.addNode(new HalationEffect());
                nodeGroup.addNode(partyList);
                nodeGroup.addNode(gameScreen);

                // `SceneController.instance` is assigned as the node is added, and the
                // `ScriptController` constructor registers itself the same way; both are used by
                // script handling.
                nodeGroup.addNode(SceneController.instance = new SceneController(null, gameScreen));
                nodeGroup.addNode(new ScriptController());

                ChatQueue chatQueue = new ChatQueue(lowWord, character);
                nodeGroup.addNode(chatQueue);
                nodeGroup.addNode(LogQueue.getInstance());

                GameLog.logTiming(stepLabels, timing, "c");

                nodeGroup.addNode(DamageList.instance);
                nodeGroup.addNode(new BattlePainter(battle));

                GameLog.logTiming(stepLabels, timing, "d1");

                GameEngine.runGcIfAllowed();

                try {
                    // The debug menu class is looked up by name at runtime, so setup continues
                    // without it when it cannot be loaded or created.
                    String[] classPath = new String[]{"celes", "debug.DebugRootMenu"};
                    nodeGroup.addNode((Scene) Class.forName(GeneralUtil.joinStrings(classPath, ".")).newInstance());
                } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
                    // the debug menu is optional
                }

                GameLog.logTiming(stepLabels, timing, "d2");

                nodeGroup.addNode(screen.inputState);
                nodeGroup.addNode(new ItemExpiryRule());

                GameLog.logTiming(stepLabels, timing, "d3");
                nodeGroup.addNode(new EmoManager());

                GameLog.logTiming(stepLabels, timing, "d4");
                GameEngine.runGcIfAllowed();

                // Each PacketDelegate subscribes to one packet number. primaryClient and secondaryClient
                // are kept in fields so other code can reach these two.
                netController.addClient(PlayerInfoPacket.instance);
                netController.addClient(new PacketDelegate(35, null));
                netController.addClient(new PacketDelegate(33, null));
                netController.addClient(new PacketDelegate(34, null));
                netController.addClient(new PacketDelegate(32, null));
                netController.addClient(new PacketDelegate(36, null));
                netController.addClient(new PacketDelegate(31, null));
                // The last argument differs per delegate: most get null, these two get `npcList`,
                // and the others get `EventLog` or `PartyData`.
                netController.addClient(primaryClient = new PacketDelegate(2, npcList));
                netController.addClient(secondaryClient = new PacketDelegate(1, npcList));
                netController.addClient(chatQueue);
                netController.addClient(new PacketDelegate(4, EventLog.instance));
                netController.addClient(partyList);
                netController.addClient(new PacketDelegate(9, PartyData.instance));
                netController.addClient(new PacketDelegate(10, PartyData.instance));
                netController.addClient(new PacketDelegate(5, null));
                netController.addClient(new PacketDelegate(30, null));

                nodeGroup.addNode(netController);

                GameLog.logTiming(stepLabels, timing, "cone");
                nodeGroup.addNode(new FieldTopPanel(this));
                nodeGroup.addNode(new FpsOverlay());
                nodeGroup.addNode(new UnlockRender());
                nodeGroup.addNode(new SePlayer());
                KisekaeTask.instance = new KisekaeTask();
                nodeGroup.addNode(KisekaeTask.instance);

                // Called after the full node list is in place.
                nodeGroup.enableTiming();

                GameLog.logTiming(stepLabels, timing, "cc");

                // Placement is repeated after all nodes exist, with the same search and fallback.
                // This time the config's `heightOffset` is added, for example ground 12.5 with
                // offset 1 gives Y 13.5.
                findValidPosition();
                if (Float.isInfinite(heightMap.heightAt(character.position.getX(), character.position.getY(), character.position.getZ()))) {
                    character.position.set(MapContext.current.startPosition);
                }
                float groundHeight = heightMap.heightAtOr(character.position.getX(), character.position.getY(), character.position.getZ(), 0);
                character.position.setY(groundHeight + MapContext.current.heightOffset);

                character.setState(1);
                area.initialize();
                // `mapIndex` was looked up from the same map name at the start of `update`.
                gameScreen.showTip(mapData, fieldDirPath, MapFieldTable.INSTANCE.names[mapIndex]);

                areaType = MapFieldTable.INSTANCE.appearFlags[mapIndex];

                GameEngine.instance.onSettingsChanged();
                loadDefaultNpcs();
                // `onPause` has an empty body here.
                onPause();

                BgmPlayer.instance.playSubBgm();
                GameLog.logTiming(stepLabels, timing, "etc3");

                // Waits for the fx archive. Each failure either restarts the load, when the
                // `checkCode` test passes, or is logged; in both cases the loop retries. It exits
                // only after a successful read and chain, or at once when there is no loader.
                areaMapData = mapData;
                // retry until the fx archive has been loaded
                while (true) {
                    if (fxLoader != null) {
                        try {
                            areaMapData = new ZipArchive(fxLoader.getData());
                            GameEngine.runGcIfAllowed();
                            areaMapData = ResourceArchive2.instance.chain(areaMapData);
                            break;
                        } catch (Exception e) {
                            if (GameLog.checkCode(StringTable.lookup(323))) {
                                fxLoader.startLoad(fxLoader.path, true);
                            } else {
                                GameLog.logError(StringTable.lookup(324), e);
                            }
                            continue;
                        }
                    }
                    break;
                }
                System.out.println("FieldImble:TSUKA2");

                if (mapArea != null) {
                    mapArea.loadAreas(areaMapData, "map/area/" + mapName + "/area.csv");
                }
                System.out.println("FieldImble:TSUKA2.1");

                // The area `npc.csv` feeds both the NPC set and the map guide's NPC table, again
                // only when the middle byte is 0.
                if (ProtocolIo.getMiddleByte() == 0) {
                    System.out.println("FieldImble:TSUKA2.1");
                    BattleHelper.loadNpcList(npcList, areaMapData, "map/area/" + mapName + "/npc.csv");
                    System.out.println("FieldImble:TSUKA2.1");
                    MapGuide.INSTANCE.loadNpcTable(areaMapData, "map/area/" + mapName + "/npc.csv");
                    System.out.println("FieldImble:TSUKA2.1");
                }

                try {
                    String trapAreaPath = "map/area/" + mapName + "/trap_area.csv";
                    // The count is reset before reading. A map without `trap_area.csv` therefore
                    // has no trap areas, and `ScriptController` loops only up to `loadedCount`.
                    QuestManager.getInstance().loadedCount = 0;
                    if (areaMapData.exists(trapAreaPath)) {
                        QuestManager.getInstance().loadQuestCsv(areaMapData, trapAreaPath);
                    }
                } catch (Exception e) {
                    GameLog.logError("areaData_read_err", e);
                }
                String ctrlPath = "map/area/" + mapName + "/ctrl.bin";
                // `tryLoad` may leave the script null; `ScriptController` checks for null before
                // using it.
                QuestManager.getInstance().script = Script.tryLoad(areaMapData, ctrlPath);
                // `on_area` is started here only when caching is enabled.
                if (GameEngine.cachingEnabled) {
                    ScriptController.instance.refreshAreaState();
                }
                GameLog.logTiming(stepLabels, timing, "scr");
                GameEngine.runGcIfAllowed();
                // An already active pet is moved onto the player and added to the field's NPC
                // list. Otherwise a pet chosen by `selectedIndex` is activated with full HP and
                // MP, and the index is reset to -1 so it is not activated twice.
                if (PetRoster.instance != null && PetRoster.instance.activePet != null) {
                    PetRoster.instance.activePet.position.set(PlayerActor.instance.position);
                    npcList.add(PetRoster.instance.activePet);
                } else if (PetRoster.instance != null && PetRoster.instance.selectedIndex >= 0) {
                    PetRoster.instance.activatePet(PetRoster.instance.selectedIndex);
                    PetRoster.instance.activePet.setHealth(PetRoster.instance.activeMaxHp);
                    PetRoster.instance.activePet.setEnergy(PetRoster.instance.activeMaxMp);
                    PetRoster.instance.selectedIndex = -1;
                }
            } finally {
                // Runs whether or not setup threw, putting back the file system that was active
                // before setup.
                AvatarLoader.profiling = false;
                FileSystem.current = previousFs;
                GameEngine.logSceneEvent("~Field.onCreate");
                if (DebugFlags.showFps) {
                }
            }

            if (DebugFlags.showFps && GameEngine.debugMode) {
                String statsReport = RuntimeStats.memoryReport();
                GameEngine.instance.stopSound(statsReport);
            }
        } finally {
            LoadingScreen.instance.stop();
            // The item alert is shown once, after loading, and its flag is cleared first.
            if (SystemData.instance.boolValueL) {
                SystemData.instance.boolValueL = false;
                UiMessages.showItemAlert();
            }
            screen.resetStats = true;
        }
    }

    /**
     * Passing false, or having no sub map, always selects the main map. The config and height map
     * are switched together so they stay paired.
     */
    public void setSubMap(boolean useSub) {
        if (useSub && subMap != null) {
            MapContext.current = subMap.config;
            heightMap = subMap.heightMap;
        } else {
            MapContext.current = mainMap.config;
            heightMap = mainMap.heightMap;
        }
    }

    /**
     * Called once per frame from `render`. When the countdown reaches zero or below, tracking ends
     * and the target reference is dropped.
     */
    void updateTracking() {
        if (tracking) {
            trackTimer -= GameEngine.frameInterval;
            if (trackTimer <= 0) {
                tracking = false;
                trackedTarget = null;
            }
        }
    }

    @Override
    public void render(GameEngine screen) {
        try {
            screen.currentLayer.begin();
            // With GL graphics and a `Canvas3` layer, the viewport is shifted down by the battle
            // UI's `offsetY` while a battle is active and dirty, and otherwise covers the full
            // screen.
            if (GameEngine.useGlGraphics) {
                BattleImpl battle = BattleImpl.getInstance();
                if (battle != null && battle.isActive2() && battle.dirty) {
                    if (screen.currentLayer instanceof Canvas3) {
                        ((Canvas3) screen.currentLayer).setViewport(0, battle.battleUi.offsetY, CurrentFrame.getScreenWidth(), CurrentFrame.getScreenHeight());
                    }
                } else if (screen.currentLayer instanceof Canvas3) {
                    ((Canvas3) screen.currentLayer).setViewport(0, 0, CurrentFrame.getScreenWidth(), CurrentFrame.getScreenHeight());
                }
            }
            nodeGroup.update(screen);
            updateTracking();
            // Announces the value when it is 30 or less and differs from the last one announced.
            // For example, 30 then 29 gives two messages, and staying at 29 gives none.
            if (SystemData.instance.intValueM <= 30 && SystemData.instance.intValueM != lastLimit) {
                lastLimit = SystemData.instance.intValueM;
                GameEngine.instance.stopSound(GeneralUtil.replaceFirst(StringTable.lookup(325), "$Limit", "" + lastLimit));
            }
            // A positive network status is handled here. Status 8 starts a new game. Status 105
            // logs its own message, and any other code is logged with its number inserted; both of
            // these then reset the communication state.
            if (TeikiController.instance.lastStatus > 0) {
                if (TeikiController.instance.lastStatus == 8) {
                    GameEngine.logDebug(StringTable.lookup(20));
                    ((GameApp)GameEngine.instance).startNewGame();
                } else {
                    if (TeikiController.instance.lastStatus == 105) {
                        GameEngine.logDebug(StringTable.lookup(326));
                    } else {
                        GameEngine.logDebug(GeneralUtil.replacePairs(StringTable.lookup(327),
                            new String[]{"$Err", StringTable.lookup(21), "$CodeNum", "" + TeikiController.instance.lastStatus}));
                    }
                    GameTuusinUtil.resetState();
                }
            }
        } catch (Exception e) {
            // Any exception in the frame is logged here and not rethrown, so the next frame still
            // runs.
            GameEngine.logException(StringTable.lookup(34), e);
        }
    }

    /** Vector of all NPCs followed by the player character. */
    public Vector getNpcList() {
        // A new Vector is built on each call, sized for the NPCs plus the player, so adding to or
        // removing from it does not change `npcList`.
        Vector list = new Vector(npcList.size() + 1);
        for (int i = 0; i < npcList.size(); i++) {
            list.addElement(npcList.get(i));
        }
        list.addElement(character);
        return list;
    }

    /**
     * Stops the animation and clears the target of every NPC that uses an
     * anim track but no LOD model.
     */
    public void resetTargets() {
        for (int i = 0; i < npcList.size(); i++) {
            Actor actor = npcList.get(i);
            if (!AvatarLoader.instance.usesAnimTrack(actor) || AvatarLoader.instance.usesLodModel(actor)) {
                continue;
            }
            if (actor.animator.isActive()) {
                actor.animator.finish();
            }
            actor.reset();
            actor.followTarget = null;
        }
    }

    @Override
    public void dispose() {
        // The active pet is taken out of the NPC set before the nodes are disposed.
        if (PetRoster.instance != null && PetRoster.instance.activePet != null) {
            NpcSet.instance.removeFromSet(PetRoster.instance.activePet);
        }
        nodeGroup.dispose();
        // Static references set during `update` are cleared so they do not outlive the scene.
        nodeGroup = null;
        current = null;
        SceneController.instance = null;
        ActorModel.clearCache();
        KisekaeTask.instance = null;
    }
    void onPause() {
    }

    /**
     * Acts only when the inventory is empty, applying the current stats and then the character
     * stats to the player.
     */
    void loadDefaultNpcs() {
        if (Inventory2.instance.items.size() <= 0) {
            BattleHelper.applyCurrentStats(PlayerActor.instance, true);
            BattleHelper.applyCharacterStats(PlayerActor.instance);
        }
    }

    public void refresh() {
        restorePlayerState();
    }

    /**
     * Revives the player with full health and energy and no bad statuses, then moves them to the
     * position saved in `SystemData.instance.lock` and loads the stage for `baseTime`.
     */
    public void restorePlayerState() {
        PlayerActor.instance.dying = false;
        Battle.energy = 0;

        PlayerActor.instance.setHealth(PlayerActor.instance.statCap);

        // Restore energy to max.
        PlayerActor.instance.energy = PlayerActor.instance.statCapMax;

        // Clear bad statuses.
        BadStatusEffect.clearAllBadStatuses(PlayerActor.instance);

        PlayerActor.instance.position.set(SystemData.instance.lock);

        BattleHelper.loadStageAt(SystemData.instance.baseTime);

        // The speed is reduced by a term built from the slot value for the player's `level2` and
        // the bonus counter, and never drops below 0.
        PlayerActor.instance.moveSpeed2 = Math.max(0, PlayerActor.instance.moveSpeed2
            - GameEngine.instance.getSlotValue(PlayerActor.instance.level2) / 10
            * ((100 - LevelStatus.bonusCounter) / 100));

        // The counter is raised by one per call but never past 10; for example 9 becomes 10 and 10
        // stays 10.
        if (LevelStatus.current.levelExpGained < 10) {
            LevelStatus.current.levelExpGained++;
        }

        if (GameEngine.soundOn) {
            PlayerUpdateCommandBuffer.instance.addCountCommand(PlayerActor.instance.moveSpeed2);
        }
    }
}
