/*
 * Holds a table of box-shaped trigger areas read from a CSV file. Each update it checks whether
 * the actor stands inside an enabled area, and entering a new area whose level limit the actor
 * meets starts a transition to that area's target map. startTransitionAt stores the destination
 * and registers this scene with the font manager, and update does nothing while any handler is
 * registered. handleEvent then counts down a fade timer and, when the timer runs out, loads the
 * destination stage and gives it the stored position, zoom and speed. lastArea remembers the
 * current area so that standing inside it does not trigger it again.
 */
package unnamed;

public class MapArea extends BaseScene
{

	public static MapArea instance;

	public int areaCount;

	public int[] targetMaps;

	float[] cameraYaw;

	float[] startDirs;

	Vector3[] targetPos;

	public Vector3[] centers;

	Vector3[] halfSizes;

	short[] levelLimits;

	public boolean[] enabled;

	public boolean[] triggered;

	public int[] flags;

	int pendingTimer;

	long taskId;

	float speed;

	float zoomLevel;

	public boolean resetPending;

	Vector3 cameraTarget;

	public MapArea(GameEngine engine, String path, Actor actor, Camera2 camera)
	{
		this.cameraTarget = new Vector3();
		instance = this;
		this.active = false;
		// A lastArea of -1 means the actor is in no area.
		this.lastArea = -1;

		if (!DebugFlags.showFps) {
			return;
		}

		for (int index = 0; index < this.areaCount; index++) {
			if (this.enabled[index] && VectorMath.isWithinBox(actor.position, this.centers[index], this.halfSizes[index])) {
				this.lastArea = index;
				return;
			}
		}
	}

	public void startTransition(long mapId, float zoom, Vector3 target)
	{
		// The zoom value is passed again as the speed.
		this.startTransitionAt(mapId, zoom, target, zoom);
	}

	/**
	 * update passes an area's start direction as zoom and its camera start direction as speedVal.
	 * handleEvent later copies these into the field's initialZoom and zoom.
	 */
	public void startTransitionAt(long mapId, float zoom, Vector3 target, float speedVal)
	{
		GameEngine engine = GameEngine.instance;
		this.active = true;
		// A timer of -1 tells handleEvent to start the fade and load the timer from the fade
		// length on its next call.
		this.pendingTimer = -1;
		this.taskId = mapId;
		this.zoomLevel = zoom;
		this.cameraTarget.copyFrom(target);
		this.speed = speedVal;
		this.resetPending = false;
		engine.getFontManager().pushHandler(this);
	}

	public void loadAreas(FileSystem fs, String path)
	{
		try {
			if (fs.exists(path)) {
				CsvReader csv = new CsvReader(fs, path, StreamUtils.fallbackCharset);
				int rows = csv.rowCount;
				this.targetMaps = new int[rows];
				this.targetPos = new Vector3[rows];
				this.centers = new Vector3[rows];
				this.halfSizes = new Vector3[rows];
				this.cameraYaw = new float[rows];
				this.startDirs = new float[rows];
				this.levelLimits = new short[rows];
				this.enabled = new boolean[rows];
				this.triggered = new boolean[rows];
				this.flags = new int[rows];
				int idx = 0;

				while (csv.nextRow()) {
					float y1 = csv.getFloatValue("エリアY1");
					float y2 = csv.getFloatValue("エリアY2");
					float x1 = csv.getFloatValue("エリアX1");
					float x2 = csv.getFloatValue("エリアX2");
					float z1 = csv.getFloatValue("エリアZ1");
					float z2 = csv.getFloatValue("エリアZ2");
					float maxY = Math.max(y1, y2);
					float minY = Math.min(y1, y2);
					this.targetMaps[idx] = csv.getInt("移動先マップ");
					this.targetPos[idx] = new Vector3(csv.getFloatValue("移動先X"), csv.getFloatValue("移動先Y"), csv.getFloatValue("移動先Z"));
					this.centers[idx] = new Vector3((x1 + x2) / 2.0F, (minY + maxY) / 2.0F, (z1 + z2) / 2.0F);
					// The centre is the midpoint and the half size is half the span. For example,
					// X1 2 and X2 8 give centre 5 and half size 3 in either column order.
					this.halfSizes[idx] = new Vector3(Math.abs(x1 - x2) / 2.0F, Math.abs(minY - maxY) / 2.0F, Math.abs(z1 - z2) / 2.0F);
					this.cameraYaw[idx] = csv.getFloatValue("カメラ開始向き");
					this.startDirs[idx] = csv.getFloatValue("開始向き");
					// The level limit falls back to 0, so such an area has no level requirement.
					this.levelLimits[idx] = csv.getShort("LV制限", 0);
					this.enabled[idx] = true;
					this.triggered[idx] = true;
					this.flags[idx] = 0;
					++idx;
				}

				// areaCount is the number of rows actually read, and only these entries are
				// scanned.
				this.areaCount = idx;

				if (ProtocolIo.getMiddleByte() != 0) {
					// Every area within 10000 units horizontally of the origin is disabled. The
					// loop below then sets triggered back to true for all areas, so only enabled
					// stays cleared.
					this.markAreas(new Vector3(0.0F, 0.0F, 0.0F), 10000.0F);

					for (int index = 0; index < this.areaCount; index++) {
						this.triggered[index] = true;
					}
				}
			}
		} catch (Exception e) {
			// Any failure leaves the table empty as far as the scans are concerned, even if the
			// arrays were partly filled.
			this.areaCount = 0;
			GameEngine.logDebugException("MapAreaTask", e);
		}
	}

	@Override
	public void update(GameEngine engine)
	{
		// Area checks pause while any handler is registered, which includes this scene once a
		// transition has started.
		if (engine.getFontManager().handlerCount() > 0) {
			return;
		}

		Actor actor = engine.getNextScreen();

		for (int index = 0; index < this.areaCount; index++) {
			if (this.enabled[index] && VectorMath.isWithinBox(actor.position, this.centers[index], this.halfSizes[index])) {
				// Only a change of area acts, so remaining inside the same box triggers nothing
				// more.
				if (index != this.lastArea) {
					this.lastArea = index;
					if (actor.level2 >= this.levelLimits[index]) {
						this.startTransitionAt(this.targetMaps[index], this.startDirs[index], this.targetPos[index], this.cameraYaw[index]);
					} else {
						// A level that is too low logs a message, but lastArea was already set, so
						// the message is not repeated until the actor leaves.
						GameEngine.logDebug(StringTable.lookup(316));
					}
				}
				return;
			}
		}

		// Standing outside every area clears lastArea, so entering the same area again triggers it
		// again.
		this.lastArea = -1;
	}

	@Override
	public void handleEvent(GameEngine engine, InputState input)
	{
		if (this.resetPending) {
			// A timer of 0 skips the fade-length wait, so the countdown below finishes on this
			// call.
			this.pendingTimer = 0;
			engine.inputState.fadeIn();
			engine.inputState.fadeState = 2;
			engine.inputState.fadeHold = 100;
		}

		if (this.pendingTimer < 0) {
			engine.inputState.fadeIn();
			int raw = engine.inputState.fadeLength;
			this.pendingTimer = raw;
		}

		// The timer drops by one frame interval per call, and the stage loads once it reaches zero
		// or below.
		this.pendingTimer -= GameEngine.frameInterval;
		if (this.pendingTimer <= 0) {
			FieldScene field = BattleHelper.loadStageAt(this.taskId);
			field.initialized = true;
			field.initialZoom = this.zoomLevel;
			field.position.copyFrom(this.cameraTarget);
			field.zoom = this.speed;
		}

	}

	public void markAreas(Vector3 target, float distance)
	{
		// markAreas disables the matching areas by passing false.
		this.markAreasSync(target, distance, false);
	}

	void markAreasSync(Vector3 target, float distance, boolean state)
	{
		for (int index = 0; index < this.areaCount; index++) {
			// Compare horizontal distance only
			target.setY(this.centers[index].getY());
			// The caller's vector is modified, since its Y is overwritten with each area's centre
			// Y.
			if (VectorMath.distance(this.centers[index], target) < distance) {
				this.enabled[index] = state;
				this.triggered[index] = state;
			}
		}
	}

	@Override
	public void dispose()
	{
		MapArea.instance = null;
	}

	@Override
	public boolean isActive()
	{
		return this.active;
	}

	@Override
	public String toString()
	{
		return "MapArea";
	}

	boolean active;

	int lastArea;

}
