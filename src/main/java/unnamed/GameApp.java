/*
 * Runs the game-specific side of the engine. initRenderer performs startup as a chain of named
 * phases and records the current phase, so any failure is logged with the step that raised it.
 * That chain ends by reading UI settings from scratchpad slot 1 (loadConfig), reading chat
 * shortcut entries from slot 3 (loadEntries), applying the graphic preset and switching to the
 * title scene. The other overrides mostly hand off to battle, chat, effect and camera singletons.
 * addObject resolves a skill action per target through EventScriptRunner scripts, and trySweepMove
 * lifts a movement path over steps in the height map. The entry arrays are shared by loadEntries,
 * saveEntries and executeEntry, and saveEntries writes the record format that loadEntries reads.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class GameApp extends GameEngine {
	/**
	 * Starts as the local resource root. On Apple platforms other than iOS, initRenderer replaces
	 * it with the remote ui_res.jar archive chained ahead of ResourceRoot.instance.
	 */
	public static FileSystem uiResources = ResourceRoot.instance;
	/**
	 * Static scratch vectors that each trySweepMove call overwrites at its start, so their
	 * contents only matter within one call.
	 */
	private static Vector3 sweepPosA = new Vector3();
	private static Vector3 sweepPosB = new Vector3();
	/**
	 * Tick at which sending entries was last blocked; executeEntry refuses sends until 60000 ticks
	 * have passed since this value.
	 */
	public int lastNoticeTime;
	/**
	 * Last TeikiController.successCount seen by executeEntry, which resets the controller whenever
	 * the count has changed.
	 */
	public int lastStateVersion;
	public boolean soundEnabled = true;
	/**
	 * Sizes all entry arrays. loadEntries can replace entryCount with a stored count, and that
	 * count is used as a loop bound over these arrays, so it must not exceed maxEntries.
	 */
	int maxEntries = 10;
	public int entryCount = maxEntries;
	public int[] entryValues = new int[maxEntries];
	public short[] entryTypes = new short[maxEntries];
	public String[] entryTexts = new String[maxEntries];
	/**
	 * Send times of the last ten non-empty entry texts, newest at index 0, used by executeEntry to
	 * detect bursts.
	 */
	public int[] recentTimestamps = new int[10];

	/*
	 * all_class.txt に列挙されたクラスを読み込む
	 */
	private void init_class() throws IOException {
		// Does nothing when the listing file is absent, so initRenderer calls it only after
		// checking for the file.
		if (FileSystem.current.exists("all_class.txt")) {
			String line = null;
			LineReader r = StreamUtils.createReader(FileSystem.current
					.openRequired("all_class.txt"));
			String s = "\\";
			// 先頭行はベースディレクトリ
			int i = (r.readLine() + s).length();
			while (true) {
				line = r.readLine();
				if (line == null)
					break;
				// Only .class paths are used, and any path containing .svn is skipped.
				if ((line.indexOf(".class") >= 0) && (line.indexOf(".svn") < 0)) {
					line = line.substring(i, line.length() - 6);
					System.out.println("str" + line);
					line = line.replace('\\', '.');
					try {
						// Loading each class by name runs its static initialisation now; names
						// that fail to load are ignored.
						Class.forName(line);
					} catch (ClassNotFoundException e) {
					}
					// A collection between loads keeps memory low while many classes are pulled
					// in.
					GameEngine.runGcIfAllowed();
				}
			}
			GameEngine.logSceneEvent("class");
		}
	}

	/*
	 * エントリをロードするメソッド
	 */
	public void loadEntries() throws IOException {
		// The two branches differ only in how the text is stored: mode 3 uses a short byte length
		// plus UTF-8, and other modes use ProtocolIo.readString. Each must match the branch in
		// saveEntries.
		if (BuildInfo.getMode() == 3) {
			// The default type table and empty texts are set before reading. If the record's first
			// byte is not 2, these defaults stay and entryCount keeps its previous value.
			this.entryTypes[0] = -1;
			this.entryTypes[1] = 1;
			this.entryTypes[2] = 2;
			this.entryTypes[3] = 3;
			this.entryTypes[4] = 4;
			this.entryTypes[5] = 5;
			this.entryTypes[6] = 6;
			this.entryTypes[7] = 7;
			this.entryTypes[8] = 10;
			this.entryTypes[9] = 8;
			for (int i = 0; i < this.maxEntries; i++) {
				this.entryTexts[i] = "";
			}
			DataInputStream stream = DojaIoUtil.openScratchpadStreamAt(3, 0,
					400);
			try {
				if (stream.readByte() == 2) {
					// The count is read unsigned, so it ranges 0 to 255.
					this.entryCount = stream.readUnsignedByte();
					for (int i = 0; i < this.entryCount; i++) {
						this.entryTypes[i] = stream.readShort();
						this.entryValues[i] = stream.readInt();
						// The text length is a signed short read just before the bytes.
						byte[] textBytes = new byte[stream.readShort()];
						stream.readFully(textBytes);
						this.entryTexts[i] = new String(textBytes, "UTF8");
					}
				}
			} finally {
				stream.close();
			}
		} else {
			this.entryTypes[0] = -1;
			this.entryTypes[1] = 1;
			this.entryTypes[2] = 2;
			this.entryTypes[3] = 3;
			this.entryTypes[4] = 4;
			this.entryTypes[5] = 5;
			this.entryTypes[6] = 6;
			this.entryTypes[7] = 7;
			this.entryTypes[8] = 10;
			this.entryTypes[9] = 8;
			for (int i = 0; i < this.maxEntries; i++) {
				this.entryTexts[i] = "";
			}
			DataInputStream stream = DojaIoUtil.openScratchpadStreamAt(3, 0,
					400);
			try {
				// Same version marker and layout as the other branch, with the text read through
				// ProtocolIo.
				if (stream.readByte() == 2) {
					this.entryCount = stream.readUnsignedByte();
					for (int i = 0; i < this.entryCount; i++) {
						this.entryTypes[i] = stream.readShort();
						this.entryValues[i] = stream.readInt();
						this.entryTexts[i] = ProtocolIo.readString(stream);
					}
				}
			} finally {
				stream.close();
			}
		}
	}

	/*
	 * 現在のレベルを取得するメソッド
	 */
	public int getCurrentLevel() {
		// While a battle is active (isLoading) the level comes from the battle scene's current
		// menu id; otherwise it is the stored start level.
		return ((isLoading()) ? BattleScene.instance.currentMenuId()
				: SystemData.instance.startLevel);
	}

	public void startNewGame() {
		// The startup check runs before pendingMente is set, so the flag is raised after the check
		// and the title scene is queued last.
		GameTuusinUtil.checkStartup();
		SystemData.instance.pendingMente = true;
		this.nextScene = new TitleScene();
	}

	public void resetRoot() {
		this.nextScene = new TitleScene();
	}

	/*
	 * 設定を読み込む
	 */
	public void loadConfig() {
		// Any failure while opening or reading slot 1 is logged, and UiSettings keeps whatever
		// values it already had.
		try {
			DataInputStream stream = DojaIoUtil.openScratchpadStream(1, 0);
			try {
				UiSettings.instance.load(stream);
			} finally {
				StreamUtils.closeStreamQuietly(stream);
			}
		} catch (Exception e) {
			GameEngine.logException("config_load_failer", e);
		}
	}

	@Override
	public int handleEvent(Waza waza, Actor actor) {
		return BattleHelper.computeSpeedLimit(waza, actor);
	}

	@Override
	public void drawSprite(int tag, int spacing, int width, int height, Canvas2 buffer) {
		UiFactory.drawAt(tag, spacing, width, height, buffer);
	}

	@Override
	public void drawLayer(int x, int y, Canvas2 g) {
		UiFactory.drawAt(x, y, g);
	}

	@Override
	public void playSound(int indentLevel, String message) {
		LogQueue.instance.add(message, indentLevel);
	}

	@Override
	public void setLoadState(ItemStack item, int count) {
		Inventory2.instance.consumeItem(item, count);
	}

	@Override
	public void setScreen(Actor target) {
		FieldScene.current.trackTarget(target);
	}

	@Override
	public void setPaused(Actor actor, boolean refresh) {
		BattleHelper.applyCurrentStats(actor, refresh);
	}

	@Override
	public void addObject(WazaAction action) {
		try {
			Waza waza = action.getWaza();
			EventScriptRunner runner = EventScriptRunner.instance;
			int count = action.targets.length;
			// Seeding with the action's power makes every random roll below repeat for the same
			// power value.
			GeneralUtil.random.setSeed(action.power);
			// Clears each target's hit, value and flag results before the scripts run; the scripts
			// append to these arrays through the action.
			for (int i = 0; i < count; i++) {
				action.targetHits[i] = new int[0];
				action.targetValues[i] = new int[0];
				action.targetFlags[i] = 0;
			}
			// The textData script runs once, against the acting owner, before any per-target work.
			runner.selectEnemySlot();
			if (waza.textData != null)
				BattleHelper.runScriptBytes(runner, waza.textData, action.owner, action);
			for (int i = 0; i < count; i++) {
				Actor unit = action.targets[i];
				boolean condMet = false;
				// When audioData is absent condMet stays false, so the target is marked with 2
				// below and neither the icon script nor the growth rolls run.
				if (waza.audioData != null) {
					runner.forcedResults = null;
					runner.forcedIndex = 0;
					try {
						// The audio script runs maxWait times for the same target, each time after
						// initWithLevel(maxWait).
						for (int j = 0; j < action.maxWait; j++) {
							runner.initWithLevel(action.maxWait);
							BattleHelper.runScriptBytes(runner, waza.audioData, unit, action);
						}
						int hits5 = 0;
						int hits1 = 0;
						for (int hit = 0; hit < action.targetHits[i].length; hit++) {
							if (action.targetHits[i][hit] == 5)
								hits5++;
							if (action.targetHits[i][hit] == 1)
								hits1++;
						}
						// The condition fails only when type-5 hits reach maxWait and maxWait is
						// non-zero. With maxWait 3 and three type-5 hits, condMet is false; with
						// maxWait 0 the loop never runs and condMet is true.
						condMet = !((hits5 >= action.maxWait) && (action.maxWait != 0));
					} finally {
						runner.forcedResults = null;
						runner.forcedIndex = 0;
					}
				}
				// Uses the runner's second target index when one was set (non-negative), otherwise
				// 8.
				if (runner.secondTargetIndex >= 0) {
					action.targetExtra[i] = (byte) (runner.secondTargetIndex);
				} else {
					action.targetExtra[i] = 8;
				}
				action.setTargetExtra(i, (condMet) ? 0 : 2);
				if (condMet) {
					if (waza.iconData != null)
						BattleHelper.runScriptBytes(runner, waza.iconData, unit, action);
					// For legacy support skills, each of the 14 skill slots rolls a growth chance
					// equal to the owner's level plus the runner's bonus minus the target's
					// experience. For example, 20 + 15 - 5 = 30 gives a 30 in 100 chance.
					if (Waza.isLegacyId(waza.id) && waza.isSupportType()) {
						for (int skill = 0; skill < 14; skill++) {
							int grownSkill = action.owner.skillLevels[skill]
									+ runner.extraBonus[3][skill] - unit.skillExp[skill];
							if (grownSkill > 0) {
								if (GeneralUtil.random.nextInt(100) < grownSkill) {
									int effectIndex = -1;
									// Only slots 0, 1, 2, 3, 5, 6, 7 and 8 map to an effect; the
									// other slots roll but add nothing.
									if (skill == 3) {
										effectIndex = 103;
									} else if (skill == 6) {
										effectIndex = 105;
									} else if (skill == 2) {
										effectIndex = 102;
									} else if (skill == 8) {
										effectIndex = 108;
									} else if (skill == 1) {
										effectIndex = 101;
									} else if (skill == 5) {
										effectIndex = 110;
									} else if (skill == 0) {
										effectIndex = 100;
									} else if (skill == 7) {
										effectIndex = 106;
									}
									if (effectIndex >= 0) {
										action.addTarget(unit, effectIndex, 1);
									}
								}
							}
						}
					}
				}
			}
			// Sums the values of type-1 hits for each target and sets the target's flag when the
			// sum reaches its health. Hits of type 1 for 40 and 70 against health 100 give 110, so
			// the flag is set.
			for (int i = 0; i < action.targets.length; i++) {
				int hpSum = 0;
				for (int j = 0; j < action.targetHits[i].length; j++) {
					int hitType = action.targetHits[i][j];
					int hpValue = action.targetValues[i][j];
					if (hitType == 1) {
						hpSum += hpValue;
					}
				}
				if (hpSum >= action.targets[i].getHealth()) {
					action.setTargetFlag(i, true);
				}
			}
		} catch (Exception exp) {
			// Any exception is logged and swallowed, leaving whatever results were already written
			// to the action.
			GameEngine.logDebugException(StringTable.lookup(31), exp);
			return;
		}
	}

	@Override
	public void insertObject(WazaAction action, int effectSlot) {
		SkillEffects.applyEffects(action, effectSlot);
	}

	/*
	 * グラフィック設定を反映する
	 */
	public void applyGraphicSetting(PropertyMap props) {
		String s;
		s = props.getString("graphic", "0");
		// "2" selects preset 0 and "1" selects preset 1; anything else, including the default "0",
		// selects preset 2.
		int i = ((s.equals("2")) ? 0 : ((s.equals("1")) ? 1 : 2));
		UiSettings.instance.applyPreset(i);
		UiSettings.instance.resetDefaults();
		// loadConfig runs after the preset and defaults are applied, so the settings stored in
		// slot 1 are read last.
		loadConfig();
	}

	/*
	 * バージョン番号を比較し、更新が必要か判定する
	 */
	public void checkVersionUp(PropertyMap props, String netVersion) {
		try {
			boolean doversionUp;
			doversionUp = true;
			Platform os = Platform.getInstance();
			// Mode 3 compares full version strings, so any difference triggers an update.
			if (BuildInfo.getMode() == 3) {
				String nowver = BuildInfo.getVersion();
				doversionUp = !(nowver.equals(netVersion));
				System.out.println("NanaokGame.versionUp_if()" + nowver + ","
						+ netVersion);
			} else if (BuildInfo.isTrialMode()) {
				String nowver = BuildInfo.getVersion();
				// Trial builds compare versions without the last dot-separated part, so "1.2.3"
				// and "1.2.4" both reduce to "1.2" and need no update. A version without a dot
				// makes substring throw, which the catch below logs.
				String modifiedA = nowver.substring(0, nowver.lastIndexOf('.'));
				String modifiedB = netVersion.substring(0,
						netVersion.lastIndexOf('.'));
				doversionUp = !(modifiedA.equals(modifiedB));
				System.out.println("NanaokGame.versionUp_if()" + modifiedA
						+ "," + modifiedB);
			} else {
				// Other builds compare against the first line of the local file named by ver_file.
				// When that property or file is missing, the method returns without prompting.
				String verfile = props.getRaw("ver_file");
				if (verfile != null && ResourceRoot.instance.exists(verfile)) {
					String localVersion = StreamUtils.readLines(
							ResourceRoot.instance, verfile)[0];
					doversionUp = !(localVersion.equals(netVersion));
					System.out.println("VerTest/ver_path=" + verfile);
					System.out.println("VerTest/local_ver=" + localVersion
							+ ":net_ver=" + netVersion);
				} else {
					return;
				}
			}
			if (doversionUp) {
				// Platform command 2 is the same call initRenderer makes with "mente" for
				// maintenance.
				os.handleCommand(2, null);
				GameEngine
						.logMessage(StringTable.lookup(418));
			}
		} catch (Exception exp) {
			GameEngine
					.logException(
							StringTable.lookup(419),
							exp);
		}
	}

	@Override
	public void playSoundEffect(String a1, int a2) {
		if (ChatManager.instance != null) {
			ChatManager.instance.addMessage(a1, a2);
		}
	}

	@Override
	public void playSoundWithKey(String a1, int a2, String a3, int a4) {
		ChatManager.instance.addMessage(a1, a2, a3, a4);
	}

	@Override
	public void drawNode(Renderer a1, Matrix4 a2, Actor a3) {
		// Draws the configured effect for each of the 14 status bits set on the actor; bits whose
		// effect id is 0 are skipped.
		for (int i = 0; i < 14; i++) {
			if (GeneralUtil.testBit(a3.statusFlags, i)
					&& BattleConfig.defaults.effectIds[i] != 0) {
				FxEntry e = FxUtil.instance
						.findById(BattleConfig.defaults.effectIds[i]);
				FxUtil.instance.drawAt(e, a1, GameEngine.tickCounter, a3);
			}
		}
	}

	@Override
	public boolean hitTest(Actor a1, float a2, MapContext a3) {
		// A removed actor reports success without being moved.
		if (a1.removed)
			return true;
		HeightMap t = GameApp.instance.getCamera();
		float v;
		// Friendly actors, and every actor when fontSize is below 1, use clampHeight; the rest use
		// the filtered height lookup.
		if ((UiSettings.instance.fontSize < 1) || (a1.isFriendly())) {
			v = t.clampHeight(a1.position.getX(), a2, a1.position.getZ(), a3);
		} else {
			v = t.heightAtFiltered(a1.position.getX(), a2, a1.position.getZ(),
					a3);
		}
		// An infinite height means no usable ground, so the position is left unchanged and false
		// is returned.
		if (Float.isInfinite(v))
			return false;
		a1.position.setY(v + MapContext.current.heightOffset);
		return true;
	}

	/*
	 * 衝突判定処理
	 */
	@Override
	public boolean testCollision(Vector3 from, Vector3 to, float height,
			float radius, float speed, HeightMap heightMap, Camera2 context) {
		return trySweepMove(from, to, height, radius, speed, heightMap, context);
	}

	/*
	 * 経験値テーブルの値を返すメソッド
	 */
	@Override
	public int getSlotValue(int index) {
		return LevelStatus.instance.expTableAt(index);
	}

	@Override
	public void showDialog(String message, boolean retry) {
		DialogBox.showModal(retry ? 1 : 0, message, BlockingPrompt.instance);
	}

	@Override
	public void handleStartArgs(String[] item) {
		DialogBox.showModal(0, item, BlockingPrompt.instance);
	}

	/*
	 * 衝突判定処理
	 */
	public boolean trySweepMove(Vector3 from, Vector3 to, float height,
			float radius, float speed, HeightMap heightMap, Camera2 context) {
		// After the transform, a positive height or a set context flag ends the check as
		// unblocked, without sampling the path.
		VectorMath.transformPoint(from, to, height, radius, speed);
		if (height > 0)
			return true;
		if (context.hasFlag)
			return true;
		// t is the moving sample point and l is a fixed copy of the original destination.
		sweepPosA.set(to);
		Vector3 t = sweepPosA;
		sweepPosB.set(to);
		Vector3 l = sweepPosB;
		boolean wasBlocked = false;
		// 経路を 0.5 刻みで調べ、段差があれば移動先を持ち上げる
		for (float v = 0.5F; v + 0.5F < speed; v += 0.5F) {
			float centerY;
			float t4 = v / speed;
			// The sample is built from l and from, with weights 1 - t4 and t4.
			VectorMath.combineInto(t, l, 1.0F - t4, from, t4);
			if (context.hasFlag) {
				centerY = t.getY();
			} else {
				centerY = heightMap.heightAt(t.getX(), t.getY(), t.getZ());
			}
			// Negative infinity means there is no ground at the sample, which is skipped; positive
			// infinity is treated as a height of 1000.
			if (centerY != Float.NEGATIVE_INFINITY) {
				if (centerY == Float.POSITIVE_INFINITY)
					centerY = 1000.0F;
				float proposedY = centerY + 0.5F;
				float deltaY = proposedY - t.getY();
				// The sample is raised only when the target height, half a unit above ground, is
				// more than 0.1 above it. With ground 2.0 and sample Y 1.0, deltaY is 1.5, and at
				// v 0.5 with speed 2 the lift is min(1.5, 1.5) = 1.5.
				if (deltaY > 0.1F) {
					t.add(0.0F, Math.min(deltaY, speed - v), 0.0F);
					// v is reassigned to the distance from l to the raised point, which also moves
					// the loop's progress. from is then rescaled along the direction from l to t
					// so that it lies speed units from l.
					v = VectorMath.distance(l, t);
					float dxz0 = t.getX() - l.getX();
					float dxz1 = t.getY() - l.getY();
					float dxz2 = t.getZ() - l.getZ();
					float scale = speed / v;
					from.set(dxz0 * scale + l.getX(), dxz1 * scale + l.getY(),
							dxz2 * scale + l.getZ());
					wasBlocked = true;
				}
			}
		}
		// False means at least one step lifted the path.
		return !wasBlocked;
	}

	@Override
	public void pushScreen(Actor a1) {
		BadStatusEffect.applyBadStatusDamage(a1);
	}

	@Override
	public void stopSound(String a1) {
		if (null != ChatManager.instance) {
			ChatManager.instance.addMessage(a1, 7);
		}
	}

	@Override
	public void handleOptions(String[] optionText) {
		if (ChatManager.instance != null) {
			for (int i = 0; i < optionText.length; i++) {
				ChatManager.instance.postMessage(optionText[i], 7);
			}
		}
	}

	@Override
	public void initRenderer() {
		// Holds the name of the current startup step; the outer catch appends it to the failure
		// message.
		String phase = "";
		try {
			super.initRenderer();
			GameApp.settings = new PropertyMap(GeneralUtil.parseParams(Platform
					.getInstance().getNames()));
			DojaIoUtil.debugLog = null;
			Vector timings = new Vector();
			timings.addElement("ロード時間");
			long[] startTimes = { System.currentTimeMillis() };
			FileSystem.current = new ResourceRoot();
			LevelStatus.maxLevel = 115;
			GameTuusinUtil.clientVersion = 11062208;
			System.out.println("接続先：" + GameTuusinUtil.productName);
			GameEngine.soundOn = true;
			String id = System.getProperty("galnenia.id");
			String token = GameTuusinUtil.authToken;
			System.out.println("ID:" + GameTuusinUtil.accountId);
			System.out.println("Token:" + (token == null ? "null" : "****"));
			// A failed server configuration throws, which aborts the rest of startup through the
			// outer catch.
			if (!GameEngine.getConfig().create().applyServerConfig(id, token)) {
				throw new RuntimeException(StringTable.lookup(421)
						+ GameTuusinUtil.mode);
			}
			GameTuusinUtil.lastUrl = GameTuusinUtil.serverUrl;
			// Apple platforms turn off the scratchpad and use fixed slot sizes before fetching UI
			// resources.
			if (GameEngine.platformIsApple) {
				DojaIoUtil.useScratchpad = false;
				DojaIoUtil.sizes = new int[] { 1984, 64, 32, 400 };
				// 取得に失敗した場合は再試行する
				int i = 0;
				// The loop leaves only after a successful fetch, or at once on iOS, where nothing
				// is fetched. RuntimeExceptions and IOExceptions with code 9 undo their count, so
				// they retry without limit.
				while (true) {
					try {
						if (!GameEngine.isIOS) {
							uiResources = StreamUtils.openArchive(
									new RemoteFileRoot(GameTuusinUtil.cdnUrl,
											GameTuusinUtil.productName),
									"ui_res.jar");
							uiResources = new ChainedLoader(new FileSystem[] {
									uiResources, ResourceRoot.instance });
							GameEngine.runGcIfAllowed();
						}
						break;
					} catch (RuntimeException e) {
						e.printStackTrace();
						GameLog.sleepQuietly(100L);
						i--;
					} catch (IOException e) {
						e.printStackTrace();
						if (e instanceof ErrorCodeException) {
							ErrorCodeException ece = (ErrorCodeException) e;
							if (ece.getCode() == 9) {
								GameLog.sleepQuietly(100L);
								i--;
							}
						}
						// Other IO failures are counted. With showFps, the fifth failure switches
						// cdnUrl to dataUrl and the tenth and later are logged as errors;
						// otherwise errors are logged from the fifth on.
						if (DebugFlags.showFps) {
							if (i == 5) {
								System.out.println("通信先変更");
								GameTuusinUtil.cdnUrl = GameTuusinUtil.dataUrl;
							}
							if (i >= 10) {
								GameLog.logError(StringTable.lookup(423), e);
							}
						} else {
							if (i >= 5) {
								GameLog.logError(StringTable.lookup(423), e);
							}
						}
					}
					i++;
				}
			}
			if (GameApp.settings.getString("guid", "").equals("devuser")) {
				ChainedLoader.reversed = true;
			}
			// The loading screen is stopped in the finally block below, whether startup succeeds
			// or throws.
			LoadingScreen.instance.start();
			phase = "arg";
			try {
				PropertyMap props = GameApp.settings;
				GameEngine.logSceneEvent("arg");
				GameLog.logTiming(timings, startTimes, "arg");
				SystemData.instance.boolValueR = props.getBool("ismrket", false);
				// Debug mode is on for the two listed platform prefixes or when the sound setting
				// is "FM".
				GameEngine.debugMode = (RuntimeStats.platform
						.startsWith("N903i") || RuntimeStats.platform
						.startsWith("N904i"));
				if (props.getString("sound", "").equals("FM")) {
					GameEngine.debugMode = true;
				}
				phase = "light";
				GameLog.resetSystem();
				GameEngine.logSceneEvent("light");
				GameEngine.paused = props.getBool("old_vm", false);
				SystemData.instance.fileHolder = props;
				GameLog.logTiming(timings, startTimes, "light");
				phase = "cache";
				BattleHelper.init();
				GameEngine.logSceneEvent("cache");
				GameLog.logTiming(timings, startTimes, "cache");
				phase = "net";
				// The shared root tries the remote files from cdnUrl, then the local resource
				// root.
				RemoteFileRoot.sharedRoot = new ChainedLoader(new FileSystem[] {
						new RemoteFileRoot(GameTuusinUtil.cdnUrl,
								GameTuusinUtil.productName), ResourceRoot.instance });
				GameLog.logTiming(timings, startTimes, "net");
				String verPath = props.getRaw("ver_file");
				String pathUrl = GameTuusinUtil.patchPrefix + ".jar";
				phase = "verup_dl";
				String dirname = "netres/netres.csv";
				if (DebugFlags.showFps && !GameEngine.isIOS) {
					if ((0 == LanguageSettings.getIndex())
							&& (StreamUtils.charset == "SJIS")) {
						dirname = "netres_s/netres.csv";
					}
				}
				System.out.println("NanaokGame:接続先 " + dirname);
				byte[][] res = null;
				// The download order fixes the indices used later: 0 is the patch jar, 1 is the
				// netres listing, and 2 is the version file, present only when ver_file is set.
				if (verPath != null) {
					System.out.println("not_null");
					res = RemoteFileRoot.sharedRoot.readAllRequired(new String[] {
							pathUrl, dirname, verPath });
				} else {
					System.out.println("null");
					res = RemoteFileRoot.sharedRoot.readAllRequired(new String[] {
							pathUrl, dirname });
				}
				GameLog.logTiming(timings, startTimes, "verup_dl");
				if (GameEngine.isAndroid && GameEngine.isGooglePlay) {
					phase = "menteGet";
					GameTuusinUtil.checkStartup();
					GameLog.logTiming(timings, startTimes, "menteGet");
					if (SystemData.instance.pendingMente) {
						Platform.getInstance().handleCommand(2,
								new String[] { "mente" });
					}
				}
				if (verPath != null) {
					phase = "verup";
					String tmp = new String(res[2], StreamUtils.charset)
							.trim();
					checkVersionUp(props, tmp);
					GameEngine.logSceneEvent("verup");
					GameLog.logTiming(timings, startTimes, "verup");
				}
				System.out.println("NanaokGame:接続先 " + GameTuusinUtil.productName);
				System.out.println("NanaokGame:文字コード "
						+ StreamUtils.charset + ":"
						+ StreamUtils.fallbackCharset);
				System.out.println("NanaokGame:パス " + pathUrl);
				System.out.println("NanaokGame:Varsion " + verPath);
				phase = "netres";
				// The archive is built from the patch jar and the listing, and its fallback loader
				// is placed ahead of the previous FileSystem.current in the chain.
				ResourceArchive2.instance = new ResourceArchive2(res[0], res[1]);
				GameEngine.logSceneEvent("netres");
				GameLog.logTiming(timings, startTimes, "netres");
				FileSystem.current = new ChainedLoader(new FileSystem[] {
						ResourceArchive2.instance.fallbackLoader,
						FileSystem.current });
				phase = "sd";
				// A storage initialisation failure is logged and startup continues.
				try {
					DojaIoUtil.initStorage();
				} catch (Exception exp) {
					GameEngine.logDebugException(StringTable.lookup(424), exp);
				}
				phase = "mi";
				CacheArchive.instance = new CacheArchive(FileSystem.current,
						"_sys/download/test.jpg");
				GameEngine.logSceneEvent("mi");
				GameLog.logTiming(timings, startTimes, "mi");
				phase = "res";
				String resStr = props.getRaw("res");
				if (resStr != null) {
					ResourceRoot.loadListing(resStr, false);
				}
				GameEngine.logSceneEvent("res");
				GameLog.logTiming(timings, startTimes, "res");
				if (GameEngine.platformIsApple) {
				}
				GameLog.logTiming(timings, startTimes, "res");
				int sp = ResourceArchive2.instance.getMaxSp();
				if (sp >= 200) {
					GameEngine.logMessage(StringTable.lookup(425));
				}
				phase = "preset";
				SystemData.instance.loadPresets(DojaIoUtil.isStorageReady(),
						FileSystem.current, ResourceArchive2.instance);
				GameEngine.logSceneEvent("preset");
				GameLog.logTiming(timings, startTimes, "etc");
				phase = "game.ini";
				PropertyMap ini = new PropertyMap(FileSystem.current,
						"game/game.ini");
				// iOS reads the iphone_ keys. The level cap defaults to 99 and the penalty to 0
				// when a key is absent.
				if (!GameEngine.isIOS) {
					LevelStatus.loadExpTable(FileSystem.current, "status/tnl.csv",
							ini.getIntOr("lv_cap", 99));
					LevelStatus.bonusCounter = ini.getIntOr("death_penalty", 0);
				} else {
					LevelStatus.loadExpTable(FileSystem.current, "status/tnl.csv",
							ini.getIntOr("iphone_lv_cap", 99));
					LevelStatus.bonusCounter = ini.getIntOr("iphone_death_penalty",
							0);
				}
				float[][] weaponLevels;
				float[][] filteredWeapons;
				// Campaign mode switches all six probability arrays to the Campaign keys; they are
				// handed to CoreSynthesis in the item phase.
				if (ini.getBoolValue("kyouka_campaign_mode")) {
					weaponLevels = new float[][] {
							ini.getFloatArray("CampaignBuildupProbabilityWeaponA"),
							ini.getFloatArray("CampaignBuildupProbabilityWeaponB"),
							ini.getFloatArray("CampaignBuildupProbabilityWeaponC") };
					filteredWeapons = new float[][] {
							ini.getFloatArray("CampaignBuildupProbabilityGuardA"),
							ini.getFloatArray("CampaignBuildupProbabilityGuardB"),
							ini.getFloatArray("CampaignBuildupProbabilityGuardC") };
				} else {
					weaponLevels = new float[][] {
							ini.getFloatArray("BuildupProbabilityWeaponA"),
							ini.getFloatArray("BuildupProbabilityWeaponB"),
							ini.getFloatArray("BuildupProbabilityWeaponC") };
					filteredWeapons = new float[][] {
							ini.getFloatArray("BuildupProbabilityGuardA"),
							ini.getFloatArray("BuildupProbabilityGuardB"),
							ini.getFloatArray("BuildupProbabilityGuardC") };
				}
				GameEngine.logSceneEvent("game.ini");
				phase = "cons";
				BattleConfig.defaults.loadHairAndJob(FileSystem.current);
				GameEngine.logSceneEvent("cons");
				phase = "ng";
				TextFilter.instance = new TextFilter(FileSystem.current);
				GameEngine.logSceneEvent("ng");
				GameLog.logTiming(timings, startTimes, "etc");
				// soundEnabled gates the se archive here and the effect archives in the eff phase.
				if (soundEnabled) {
					phase = "se";
					FileSystem open = ResourceArchive2.instance.openFile(
							SystemData.instance.sizes,
							SystemData.instance.byteBuffer, 0, "se");
					GameEngine.logSceneEvent("se" + "_arc");
					SeResourceList.INSTANCE.load(open);
					GameEngine.logSceneEvent("se");
					GameLog.logTiming(timings, startTimes, "se");
				}
				phase = "map";
				MapFieldTable.INSTANCE.load(FileSystem.current, "map/map_mas.csv");
				GameEngine.logSceneEvent("map");
				GameLog.logTiming(timings, startTimes, "map");
				phase = "anim";
				// The same anim archive feeds the motion table, the emotion table and the avatar
				// loader.
				FileSystem open = ResourceArchive2.instance.openFile(
						SystemData.instance.sizes, SystemData.instance.byteBuffer,
						0, "anim");
				MotionTable.instance = new MotionTable(open);
				GameEngine.logSceneEvent("anim");
				GameLog.logTiming(timings, startTimes, "anim");
				EmoTable.instance = new EmoTable(open, "emo/emotion.csv");
				phase = "parts";
				AvatarLoader.instance = new AvatarLoader(open,
						SystemData.instance.loader);
				GameEngine.logSceneEvent("parts");
				GameLog.logTiming(timings, startTimes, "parts");
				phase = "eff";
				if (soundEnabled) {
					FileSystem open0 = ResourceArchive2.instance.open("sys_eff");
					// In full-screen mode the two master CSVs from ResourceStorage are chained
					// after sys_eff.
					if (GameEngine.fullScreen) {
						MemoryFileSystem npcShopMaker = new MemoryFileSystem();
						npcShopMaker.put("eff/mob_master.csv",
								ResourceStorage.getResource("eff/mob_master.csv"));
						npcShopMaker.put("eff/pc_master.csv",
								ResourceStorage.getResource("eff/pc_master.csv"));
						open0 = new ChainedLoader(new FileSystem[] {
								open0, npcShopMaker });
						FxUtil.instance = new FxUtil(open0, true);
					} else {
						FxUtil.instance = new FxUtil(open0, false);
					}
					FxUtil.instance.reload(open0, 1, -1);
				} else {
					FxUtil.instance = new FxUtil();
				}
				GameEngine.logSceneEvent("eff");
				GameLog.logTiming(timings, startTimes, "eff");
				phase = "item";
				try {
					CoreSynthesis.instance = new CoreSynthesis(weaponLevels,
							filteredWeapons);
				} catch (Exception exp) {
					GameEngine.logException(StringTable.lookup(426), exp);
				}
				GameEngine.logSceneEvent("item");
				GameLog.logTiming(timings, startTimes, "item");
				phase = "waza";
				SkillList.emptyList = new SkillList(FileSystem.current,
						"waza/sys_skill_data.bin", "waza/sys_skill_effect.bin");
				SkillList.sortedList = new SkillList();
				// Walks backwards so removeAt does not shift entries not yet visited. Ids below
				// 1000 and ids 50000 to 50999 stay: 999 and 50500 are kept, 1200 is removed.
				for (int i = SkillList.emptyList.size - 1; i >= 0; i--) {
					Waza s = SkillList.emptyList.skills[i];
					if (s.id >= 1000 && (50000 > s.id || s.id >= 51000)) {
						SkillList.emptyList.removeAt(i);
					}
				}
				GameEngine.logSceneEvent("waza");
				GameLog.logTiming(timings, startTimes, "waza");
				phase = "dbg";
				try {
					// resourceTable receives the filtered skills followed by the core debug
					// skills. Any failure here is logged and does not stop startup.
					if (DebugFlags.showFps || GameEngine.fullScreen) {
						GameEngine.runGcIfAllowed();
						ZipArchive zipCoreDebug = new ZipArchive(
								StreamUtils.readBytes(RemoteFileRoot.sharedRoot,
										GameTuusinUtil.patchPrefix + "_dbg.jar"));
						GameEngine.runGcIfAllowed();
						CoreSynthesis.instance.view = new ItemList();
						CoreSynthesis.instance.view.loadItems(8192, zipCoreDebug,
								"item/");
						SkillList coreSkills = new SkillList(zipCoreDebug,
								"waza/core_skill_data.bin",
								"waza/core_skill_effect.bin");
						GameEngine.resourceTable = new SkillList();
						GameEngine.resourceTable.size = coreSkills.size
								+ SkillList.emptyList.size;
						GameEngine.resourceTable.skills = new Waza[GameEngine.resourceTable.size];
						System.arraycopy(SkillList.emptyList.skills, 0,
								GameEngine.resourceTable.skills, 0,
								SkillList.emptyList.size);
						System.arraycopy(coreSkills.skills, 0,
								GameEngine.resourceTable.skills,
								SkillList.emptyList.size, coreSkills.size);
						GameEngine.runGcIfAllowed();
					}
				} catch (Exception exp) {
					GameEngine.logException("デバッグ用データ初期化失敗", exp);
				}
				// Apple builds that ship all_class.txt preload the listed classes; other builds
				// create a dialog and try one class by name.
				if (GameEngine.platformIsApple
						&& FileSystem.current.exists("all_class.txt")) {
					phase = "class";
					init_class();
					GameLog.logTiming(timings, startTimes, "class");
				} else {
					new DialogBox(2, "");
					try {
						Class.forName(GeneralUtil.joinStrings(new String[] {
								"celes", "debug.DebugRootMenu" }, "."));
					} catch (ClassNotFoundException e) {
					}
				}
				GameEngine.logSceneEvent("end");
				phase = "guid";
				// Non-Apple builds clear the default key; Apple builds take it from the guid
				// setting.
				if (!GameEngine.platformIsApple) {
					GameTuusinUtil.defaultKey = "";
				} else {
					GameTuusinUtil.defaultKey = props.getString("guid",
							GameTuusinUtil.defaultKey);
				}
				phase = "config";
				BattleConfig.loadRashRates(FileSystem.getInstance());
				// Settings are read before the entries; applyGraphicSetting below reads the
				// settings again after applying its preset.
				loadConfig();
				GameLog.logTiming(timings, startTimes, "config");
				phase = "chat";
				loadEntries();
				KanaEditor.loadDictionary(FileSystem.getInstance(),
						"etc/ime_dictionary.csv");
				GameLog.logTiming(timings, startTimes, "chat");
				phase = "init";
				BattleHaitiUtil.INSTANCE.loadLayouts(FileSystem.current);
				phase = "item";
				Inventory2.instance = new Inventory2();
				phase = "status";
				LevelStatus.current = LevelStatus.instance = new LevelStatus();
				phase = "pc";
				PlayerActor.instance = new PlayerActor();
				phase = "job";
				JobData.instance = new JobData(1);
				phase = "party";
				PartyData.instance = new PartyData();
				GameEngine.logSceneEvent("party");
				GameLog.logTiming(timings, startTimes, "party");
				EventLog.instance.logFlag(DojaIoUtil.isStorageReady());
				SystemData.instance.loadSystemData();
				// On a first launch systemFlagTwo is false, so enabled becomes true and
				// systemFlagTwo is then set, and both are saved in the ninsyou step. On later
				// launches enabled keeps its stored value.
				if (!SystemData.instance.systemFlagTwo) {
					SystemData.instance.enabled = true;
				}
				if (SystemData.instance.enabled) {
					SystemData.instance.systemFlagTwo = true;
				}
				System.out.println("初回起動フラグ：" + SystemData.instance.enabled
						+ "\n起動済みフラグ：" + SystemData.instance.systemFlagTwo);
				phase = "ninsyou";
				GameTuusinUtil.checkStartup();
				SystemData.instance.saveSystemData();
				GameLog.logTiming(timings, startTimes, "ninsyou");
				if (GameEngine.isEmulator) {
					Debug.setOption(-1, (DebugFlags.developerMode) ? 1 : 0);
				}
				// fileHolder holds the startup PropertyMap assigned in the light phase.
				applyGraphicSetting(SystemData.instance.fileHolder);
				phase = "scene";
				// The title scene is queued only after every earlier phase has completed.
				resetRoot();
				GameLog.logTiming(timings, startTimes, "scene");
			} finally {
				LoadingScreen.instance.stop();
			}
		} catch (Throwable exp) {
			GameEngine.logException(
					StringTable.lookup(427) + phase, exp);
		}
	}

	public void executeEntry(int type) {
		// Entries act only while the current scene is a FieldScene.
		if (!(currentScene instanceof FieldScene))
			return;
		// 短時間に送信が続いた場合は一定時間送信を制限する
		if (GameEngine.tickCounter - lastNoticeTime >= 60000) {
			// Each non-empty text pushes its send time to the front of the history. If the
			// tenth-newest send is under 30000 ticks old, the cooldown starts; ten sends between
			// ticks 0 and 9000 trigger it at 9000.
			if (this.entryTexts[type].length() > 0) {
				System.arraycopy(this.recentTimestamps, 0,
						this.recentTimestamps, 1,
						this.recentTimestamps.length - 1);
				this.recentTimestamps[0] = GameEngine.tickCounter;
				if (GameEngine.tickCounter - this.recentTimestamps[this.recentTimestamps.length - 1] < 30000)
					this.lastNoticeTime = GameEngine.tickCounter;
			}
		}
		// During the cooldown the notice goes through the scene event in battle, or to a centered
		// title with newlines turned into tabs, and nothing is sent.
		if (GameEngine.tickCounter - this.lastNoticeTime < 60000) {
			if (GameEngine.instance.isLoading()) {
				GameEngine.instance.sendSceneEvent(StringTable.lookup(417));
			} else {
				UiFactory.newCenteredTitleAt(0, GameScreen2.instance.windowManager, StringTable.lookup(417).replace('\n', '\t'));
			}
			return;
		}
		Actor p = getNextScreen();
		// The emote is claimed only outside battle and only for a non-zero type.
		if ((this.entryTypes[type] != 0)
				&& (!GameEngine.instance.isLoading())) {
			EmoManager.instance.claimSlot(this.entryTypes[type], p);
		}
		// A non-zero value first removes matching items from the chat queue at the current level,
		// and then the text is logged.
		if (this.entryValues[type] != 0) {
			ChatQueue.instance.removeMatching(this.entryValues[type],
					getCurrentLevel());
		}
		if (this.entryTexts[type].length() > 0) {
			ChatQueue.instance.logText(this.entryTexts[type], getCurrentLevel());
		}
		if (this.lastStateVersion != TeikiController.instance.successCount) {
			TeikiController.instance.reset();
			this.lastStateVersion = TeikiController.instance.successCount;
		}
	}

	@Override
	public void stopBgm(String str) {
		// Keeps the pending list bounded by dropping the oldest message once size reaches
		// capacity.
		if (ChatManager.instance.pendingMessages.size() >= ChatManager.instance.pendingMessages
				.capacity()) {
			ChatManager.instance.pendingMessages
					.removeElementAt(0);
		}
		ChatManager.instance.pendingMessages.addElement(str);
	}

	@Override
	public void sendSceneEvent(String str) {
		playSound(0, str);
	}

	@Override
	public void pause() {
		// Applies current stats to the player actor with refresh set to true, the same call
		// setPaused makes with its flag.
		BattleHelper.applyCurrentStats(getNextScreen(), true);
	}

	@Override
	public void resumeGame() {
		ScriptController.instance.markBatEnd();
	}

	@Override
	public int getFrameCount() {
		return (Inventory2.instance.getMoney());
	}

	@Override
	public boolean isLoading() {
		return ((Battle.instance != null) && (Battle.instance.isActive2()));
	}

	@Override
	public int getGameState() {
		BattleImpl impl = BattleImpl.getInstance();
		// Returns the battle UI flag only while the battle is active and dirty, otherwise 0.
		return (((null != impl) && (impl.isActive2()) && (impl.dirty)) ? impl.battleUi.flag
				: 0);
	}

	@Override
	public boolean isReady() {
		return (SystemData.instance.ready);
	}

	@Override
	public Actor getCurrentScreen() {
		return (PlayerActor.instance);
	}

	@Override
	public Actor getNextScreen() {
		return (PlayerActor.instance);
	}

	@Override
	public void clearScreen() {
		if (TeikiController.instance != null)
			TeikiController.instance.reset();
	}

	@Override
	public int getStatus() {
		return (LevelStatus.instance.levelExpGained);
	}

	@Override
	public boolean isBusy() {
		return ((SceneController.instance != null) && (SceneController.instance
				.isActive()));
	}

	@Override
	public boolean isActive() {
		return (this.inputState.isFading());
	}

	@Override
	public boolean isFinished() {
		SystemData systemData = SystemData.instance;
		// True only when both system lists are empty.
		return ((systemData.listE.size() == 0) && (systemData.listF.size() == 0));
	}

	@Override
	public void onStart() {
		try {
			// Writes UiSettings to slot 1, the same slot loadConfig reads; failures are logged.
			DataOutputStream stream = DojaIoUtil.openScratchpadWriter(1, 0);
			try {
				UiSettings.instance.save(stream);
			} finally {
				stream.close();
			}
		} catch (Exception exp) {
			GameEngine.logException("config_save_err", exp);
		}
	}

	@Override
	public void onStop() {
		UiSettings ui = UiSettings.instance;
		HalationEffect halation;
		if (currentScene != null) {
			// The halation effect is looked up only when a scene exists, and it is enabled when
			// fontSize is 2 or more.
			halation = (HalationEffect) getFontManager().findByType(
					HalationEffect.class);
		} else {
			halation = null;
		}
		if (halation != null) {
			halation.enabled = (UiSettings.instance.fontSize >= 2) ? true
					: false;
		}
		if (BgmPlayer.instance != null) {
			BgmPlayer.instance.setVolume(ui.windowX);
			// autoSave switches the music on or off, as it does the sound effects below.
			BgmPlayer.instance.setEnabled(ui.autoSave);
		}
		if (SePlayer.instance != null) {
			SePlayer.instance.volume = ui.windowY;
			SePlayer.instance.enabled = ui.autoSave;
		}
		if (Camera2.current != null) {
			// Camera distance is the default plus colorTheme, and pitch drops 5 per lineSpacing
			// step: lineSpacing 2 gives the default pitch minus 10.
			Camera2.current.distance = Camera2.defaultDistance + ui.colorTheme;
			Camera2.current.pitch = Camera2.defaultPitch + (ui.lineSpacing * -5);
		}
		if (currentScene != null) {
			currentScene.highQuality = ((UiSettings.instance.fontSize < 1) ? false
					: true);
		}
		Actor.defaultWidth = Actor.baseWidth + ui.musicVolume * 2;
		// The cull range grows by soundVolume times 6 on the emulator and times 2 elsewhere, so
		// soundVolume 3 adds 18 or 6.
		Actor.cullRange = ((ui.soundVolume * ((GameEngine.isEmulator) ? 6 : 2)) + Actor.baseHeight);
		applyLoadSetting(ui);
	}

	public void saveEntriesSafe() {
		try {
			saveEntries();
		} catch (Exception exp) {
			// A failed save is reported through stopSound, which posts a chat message, and the
			// trace is printed; the exception does not propagate.
			stopSound(StringTable.lookup(416));
			exp.printStackTrace();
		}
	}

	public void saveEntries() throws IOException {
		int i;
		// Writes the record loadEntries reads: version byte 2, entryCount as one byte, then type,
		// value and text for each entry. The text uses the same per-mode format as loadEntries.
		if (BuildInfo.getMode() == 3) {
			DataOutputStream stream = DojaIoUtil.openScratchpadWriterAt(3, 0,
					400);
			try {
				stream.writeByte(2);
				stream.writeByte(this.entryCount);
				for (i = 0; i < this.entryCount; i++) {
					stream.writeShort(this.entryTypes[i]);
					stream.writeInt(this.entryValues[i]);
					byte[] str = this.entryTexts[i].getBytes("UTF8");
					stream.writeShort(str.length);
					stream.write(str);
				}
			} finally {
				stream.close();
			}
		} else {
			DataOutputStream stream = DojaIoUtil.openScratchpadWriterAt(3, 0,
					400);
			try {
				stream.writeByte(2);
				stream.writeByte(this.entryCount);
				for (i = 0; i < this.entryCount; i++) {
					stream.writeShort(this.entryTypes[i]);
					stream.writeInt(this.entryValues[i]);
					ProtocolIo.writeString(stream, this.entryTexts[i]);
				}
			} finally {
				stream.close();
			}
		}
	}

}
