/*
 * Title screen layer. update builds the town map, UI, audio and node graph and may load the
 * account's characters. render moves queued actors into the node group each frame and then walks
 * the players: a character with timestamps but no tileData becomes currentPlayer, and commandQueue
 * is sent through the TeikiSession. writeState and readState write and parse a chunk-6 equipment
 * message for currentPlayer, and readState clears currentPlayer when it finishes. A character
 * holding tileData is handed to the KisekaeTask once that task is done. players, currentPlayer and
 * actorQueue are the state these steps share.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Vector;

public class TitleScene extends Layer {

	Camera2 mapLayer;
	PlayerActor[] players;
	StageMap mapData;
	TeikiSession cdData;
	KisekaeTask worldData;
	PlayerActor currentPlayer;
	/**
	 * Actors waiting to be added to nodeGroup; render drains it at the start of each frame.
	 */
	Vector actorQueue;
	Vector commandQueue;
	public boolean reloadFlag;

	public TitleScene() {
		actorQueue = new Vector();
		commandQueue = new Vector();
	}

	/**
	 * A return of 0 from sendAction counts as success. The actor then copies the player's turn
	 * counter, stats, health and energy and is stored in players[slotIndex], so the actor must be
	 * a PlayerActor and players must already hold that index. On failure turnCounter is zeroed, so
	 * applyActorState later sends nothing for it.
	 */
	public int placeActor(int slotIndex, Actor actor) {
		String destination = actor.displayName;
		int partCategoryOffset = actor.gender;
		int partBaseOffset = actor.faceStyle;
		int requestType = actor.hairStyle;
		int responseType = actor.bodyStyle;

		int result = GameTuusinUtil.sendAction(slotIndex, destination, partCategoryOffset, requestType, responseType, partBaseOffset);
		if (result == 0) {
			actor.lastTarget = slotIndex;
			actor.turnCounter = PlayerActor.instance.turnCounter;
			actor.statCapMax = PlayerActor.instance.statCapMax;
			actor.statCap = PlayerActor.instance.statCap;
			actor.setHealth(PlayerActor.instance.getHealth());
			actor.energy = PlayerActor.instance.energy;
			players[slotIndex] = (PlayerActor) actor;

			BattleHelper.applyCurrentStats(actor, true);

			result = 0;
		} else {
			actor.turnCounter = 0;
		}
		return result;
	}

	/**
	 * Mode 0 returns 1 without contacting the server. Any other mode drops the loaded characters
	 * and queue, disposes the current node graph and starts a session. A result of 0 creates an
	 * AssetLoader, and any other code is logged and returned. Because players is null afterwards,
	 * the next loadActors fetches again.
	 */
	public int login(int mode, String password) {
		int ret;

		if (mode == 0) {
			ret = 1;
		} else {
			try {
				players = null;
				actorQueue = new Vector();
				nodeGroup.dispose();

				GameEngine.logSceneEvent("disp");

				ret = GameTuusinUtil.startSession(mode, password);
				if (ret != 0) {
					GameLog.logAndFlush("LoginErr:" + ret);
				}

				GameEngine.logSceneEvent("login");

				if (ret == 0) {
					new AssetLoader();
				}
			} catch (Exception te) {
				GameEngine.logThrowable(te);
				// The caught exception is only logged; the RuntimeException thrown here carries no
				// cause.
				throw new RuntimeException();
			}
		}

		return ret;
	}

	public String translate(String fieldName) {
		return BlockingPrompt.instance.readText(fieldName);
	}

	/**
	 * Picks one message by precedence: nothing when both statuses are 0, then text 328 for -2 in
	 * either, text 329 for a startup status of 1, text 4 for any other non-zero startup status
	 * (with the code appended in developer mode), and text 5 for a non-zero account status. The
	 * startup error is preferred over the account error when both exist.
	 */
	void showLoginError() {
		int result = SystemData.instance.startupStatus;
		int additionalResult = SystemData.instance.accountStatus;
		Throwable error = SystemData.instance.startupError != null ? SystemData.instance.startupError : SystemData.instance.accountError;

		System.out.println("TitleScene.ninsyouErr_apply()" + result);
		System.out.println("TitleScene.ninsyouErr_apply()" + additionalResult);

		String msg = null;
		if (result == 0 && additionalResult == 0) {
			msg = null;
		} else if (result == -2 || additionalResult == -2) {
			msg = StringTable.lookup(328);
		} else if (result == 1) {
			msg = StringTable.lookup(329);
		} else if (result != 0) {
			msg = StringTable.lookup(4) + (DebugFlags.developerMode ? ":" + result : "");
		} else if (additionalResult != 0) {
			msg = StringTable.lookup(5);
		} else {
			msg = StringTable.lookup(5);
		}

		if (msg != null) {
			if (error != null) {
				GameEngine.logDebugException(msg, error);
			} else {
				GameEngine.logDebug(msg);
			}
			// Only for startup status 1, and only when the code check passes, is the platform
			// asked to run command 1 with the game id.
			if (result == 1
					&& GameLog.checkCode(StringTable.lookup(330))) {
				Platform.getInstance().handleCommand(1, new String[]{GameTuusinUtil.gameId});
			}

			GameLog.flushLog();
		}
	}

	/**
	 * Layout: ushort 6, one byte with the total part count across both slot groups, then a jobType
	 * byte and an int item id for each part, then the end marker. With 3 and 2 parts that is count
	 * 5 followed by five pairs. writeByte keeps only the low 8 bits of the count.
	 */
	public void writeState(DataOutput requestData) throws IOException {
		PlayerActor target = currentPlayer;

		System.out.println("TitleScene.onExecute()" + target.displayName + ":4");
		ProtocolIo.writeUShort(requestData, 6);

		requestData.writeByte(target.slots[0].length + target.slots[1].length);

		for (int g = 0; g < 2; g++) {
			EquipInfo[] parts = target.slots[g];

			for (int j = 0; j < parts.length; j++) {
				requestData.writeByte(target.jobType);
				requestData.writeInt(parts[j].itemId);

				System.out.println("id=" + parts[j].itemId);
			}
		}
		ProtocolIo.writeEndMarker(requestData);
	}

	@Override
	public void update(GameEngine engine) {
		// All setup runs in one try block; an exception is logged and swallowed, which leaves the
		// fields set so far in place.
		try {
			GameTuusinUtil.lastUrl = GameTuusinUtil.serverUrl;

			AvatarLoader.profiling = true;

			{
				GameTuusinUtil.initPlayer(PlayerActor.instance);
			}

			final FileSystem fs;
			{
				fs = ResourceArchive2.instance.openFile(SystemData.instance.sizes, SystemData.instance.byteBuffer,
						0, "twn_001");
			}

			SystemData.instance.text = "twn_001";

			mapLayer = new Camera2();

			RenderStage stage = new RenderStage();

			// Characters load here only when sound is off; otherwise they load through a later
			// loadActors call.
			if (!GameEngine.soundOn) {
				loadActors();
			}

			String hiduke = MapFieldTable.getFieldDir("twn_001");
			MapContext.current.load(fs, hiduke + "config.txt");
			mapData = new StageMap(fs, "twn_001", -1);

			// Stored in the inherited heightMap field, which getMapData returns.
			heightMap = mapData.heightMap;
			GameEngine.logSceneEvent("map");

			TitleWindow tcs = new TitleWindow(engine, this);
			GameEngine.logSceneEvent("ui");

			BgmPlayer bgmLayer = new BgmPlayer(fs, "bgm/bgm_title");

			// Insertion order sets update order. Actors queued later are put at index 0, ahead of
			// all of these nodes.
			nodeGroup = new NodeGroup();
			nodeGroup.addNode(mapLayer);
			nodeGroup.addNode(mapData);
			nodeGroup.addNode(stage);
			nodeGroup.addNode(new FlushRender());
			nodeGroup.addNode(bgmLayer);
			nodeGroup.addNode(new SePlayer());

			nodeGroup.addNode(tcs);

			cdData = new TeikiSession();

			commandQueue = new Vector();
			// Command 16 is bound to this scene and sent by render through cdData whenever a
			// currentPlayer is waiting.
			commandQueue.addElement(new PacketDelegate(16, this));
			worldData = new KisekaeTask();
			nodeGroup.addNode(worldData);

			GameEngine.instance.onSettingsChanged();

			// Runs after the account statuses are filled in by the setup above, so their results
			// can be reported.
			showLoginError();

			bgmLayer.playSound(bgmLayer.subBgm);

			Camera2.current.initialize();

			GameEngine.logSceneEvent("title_init");

			engine.resetStats = true;
		} catch (final Exception e) {
			GameEngine.logThrowable(e);
		}
	}

	/**
	 * Sends a status update only when turnCounter is non-zero, which placeActor ensures only after
	 * success. Failures are logged, and the method always returns true.
	 */
	public boolean applyActorState(final Actor actor) {
		try {
			if (actor.turnCounter != 0) {
				GameTuusinUtil.sendStatusUpdate(actor.lastTarget, actor.turnCounter);
			}
		} catch (final Exception e) {
			GameEngine.logThrowable(e);
		}

		return true;
	}

	/**
	 * Expects chunk 6, skips one signed byte and reads a short count. Each record holds an id, a
	 * byte that is read and not used, and a byte matrix. The matrix goes into newPartsA at the
	 * id's index among the equipped items and onto the bag stack with that id; it may go to both.
	 * An id found in neither fails the whole read.
	 */
	public boolean readState(DataInput responseData) throws IOException {
		PlayerActor target = currentPlayer;

		System.out.println("TitleScene.onExecute()" + target.displayName + ":5");
		{
			Inventory refBag = new Inventory(target.slots[1]);
			EquipInfo[] refItems = target.slots[0];
			byte[][][][] newPartsA = new byte[refItems.length][][][];

			ProtocolIo.expectChunkId(responseData, 6);
			ProtocolIo.readSignedByte(responseData);

			int num = responseData.readShort();
			System.out.println("Num=" + num);
			for (int t = 0; t < num; t++) {
				int id = responseData.readInt();
				System.out.println("EqResResult.java" + id);
				int expectedVersion2 = responseData.readUnsignedByte();

				System.out.println("GameTuusinUtil.readEquipResouceEx()" + id);
				byte[][][] parts = GameTuusinUtil.readByteMatrix(responseData);

				int j = CoreSynthesis.indexOfItem(refItems, id);
				if (j >= 0) {
					newPartsA[j] = parts;
				}

				ItemStack temp = refBag.findByItemId(id);
				if (temp != null) {
					temp.setLayers(parts);
				}

				if (j < 0 && temp == null) {
					throw new IOException(StringTable.lookup(331));
				}
			}
			ProtocolIo.expectEndMarker(responseData);

			// Returns the new action codes and tile data; slots are then dropped, and clearing
			// currentPlayer lets render pick the next character.
			Object[] tmp = (Object[]) BattleHelper.buildStatusArray(target, refItems, newPartsA, refBag);

			target.actionCodes = (long[]) tmp[0];
			target.tileData = (byte[][][]) tmp[1];
			target.slots = null;

			currentPlayer = null;
		}
		return true;
	}

	public void releaseActor(final Actor actor) {
		BattleHelper.applyCharacterStats(actor);
	}

	@Override
	public void render(GameEngine engine) {
		// Each actor is inserted at index 0, so a queue [A, B] ends up as B, A at the front of the
		// node group.
		while (!actorQueue.isEmpty()) {
			Actor actor = (Actor) actorQueue.elementAt(0);
			nodeGroup.insertNode(0, actor);
			actorQueue.removeElementAt(0);
		}

		engine.currentLayer.flush();

		nodeGroup.update(engine);

		engine.currentLayer.setDither(true);

		if (players != null) {
			if (cdData.hasResult()) {
				try {
					cdData.checkResult();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			for (int g = 0; g < players.length; g++) {
				PlayerActor target = players[g];
				if (target != null && target.timestamps != null) {
					// Only one character can be currentPlayer at a time; others with the same
					// state wait for later frames.
					if (target.tileData == null && currentPlayer == null) {
						currentPlayer = target;
					} else if (target.tileData != null && worldData.isDone()) {
						worldData.cooldown = 0;
						worldData.start(target);
						target.actionCodes = target.timestamps;
						target.tileData = null;
						target.timestamps = null;
					}
				}
			}
			if (cdData.isReady() && currentPlayer != null) {
				cdData.sendRequest(GameTuusinUtil.serverUrl, 0, commandQueue, true);
			}
		}
	}

	/**
	 * Fetches characters once and returns the cached array on later calls. On Android the fetch
	 * repeats every 3 seconds while the result is empty and every status is clear, vibration is
	 * enabled and developer mode is off. It stops after the 21st attempt, blocking the caller for
	 * up to 60 seconds. Each non-null character is skinned, set to the "Equipment" animation and
	 * queued for render.
	 */
	public Actor[] loadActors() {
		if (players == null) {
			for (int loopCount = 0;; loopCount++) {
				players = GameTuusinUtil.getAccountData();
				if (!GameEngine.isAndroid
						|| SystemData.instance.startupStatus != 0
						|| SystemData.instance.accountStatus != 0
						|| SystemData.instance.maintenance
						|| players.length > 0
						|| loopCount >= 20
						|| !GameEngine.vibrationEnabled
						|| DebugFlags.developerMode) {
					break;
				}
				System.out.println("TitleScene.getPcSet()アカウント無いので再取得" + loopCount);

				GameLog.sleepQuietly(3000L);
			}

			GameEngine.logSceneEvent("getAccountData");

			if (SystemData.instance.boolValueS) {
				GameEngine.logDebug(StringTable.lookup(332) + SystemData.instance.stringValueU);
			}
			if (reloadFlag) {
				SystemData.instance.boolValueX = false;
			}

			GameEngine.logSceneEvent("title_a");

			for (int k = 0; k < players.length; k++) {
				Actor actor = players[k];
				if (actor == null) {
					continue;
				}

				// Characters carrying action codes are skinned from them together with tileData;
				// the others get stats built from an empty equipment list.
				if (actor.actionCodes != null) {
					AvatarLoader.instance.changeSkinWithBytes(actor, actor.actionCodes, actor.tileData);
					actor.timestamps = null;
					actor.tileData = null;
				} else {
					BattleHelper.applySkillStatus(actor, new EquipInfo[0], 0, null);
				}

				GameEngine.logSceneEvent("skining");
				actor.trySelectAnim("Equipment");

				actorQueue.addElement(actor);
			}
		}

		return players;
	}

	/**
	 * The debug actor is queued for display only and is not added to players.
	 */
	public Actor createDebugActor() {
		PlayerActor actor = new PlayerActor();
		AvatarLoader.instance.changeSkin(actor, AvatarLoader.instance.getDefaultParts());
		actor.trySelectAnim("Guts Pose");
		actor.debugMode = 1;

		actorQueue.addElement(actor);

		return actor;
	}

	public Camera2 getMapLayer() {
		return this.mapLayer;
	}

	@Override
	public void dispose() {
		// Turns off the profiling flag that update switched on.
		AvatarLoader.profiling = false;
		nodeGroup.dispose();

		GameEngine.logSceneEvent("TitleScene_end");
	}

	public HeightMap getMapData() {
		return heightMap;
	}
}
