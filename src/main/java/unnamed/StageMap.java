/*
 * Builds a stage from a field directory. It reads config.txt into a MapContext and loads a height
 * map, using a two-layer JunctionHeightMap when height_junction.bmp exists. It then finds a sky
 * model through fallback paths and adds the sky, up to 26 land models map_a to map_z and an object
 * set to one NodeGroup. Mesh transforms come from config mode values: 3 selects index 80 with a
 * scale, any other non-zero mode selects index 81 with an offset, and 0 gives none. update and
 * render forward to the group only while mode equals RenderStage.count.
 */
package unnamed;

public class StageMap implements Scene, RenderPass
{

	protected NodeGroup scene;

	Transform skyMesh;

	Transform heightMesh;

	public HeightMap heightMap;

	public MapContext config;

	public int mode;

	public StageMap(FileSystem fs, String path, int objIndex)
	{
		this.heightMesh = null;
		String dir = MapFieldTable.getFieldDir(path);
		this.config = new MapContext();
		this.config.load(fs, dir + "config.txt");
		// Slashes become @, so a/b gives the key a@b.
		this.config.mapKey = path.replace('/', '@');

		String heightFile = "height.bmp";

		try {
			// A file named hight.bmp takes precedence when present, and a debug note is logged.
			if (fs.exists(dir + "hight.bmp")) {
				heightFile = "hight.bmp";
				GameEngine.logDebug("ハイトのスペルはhightではなくheightです");
			}

			if (fs.exists(dir + "height_junction.bmp")) {
				this.heightMap = new JunctionHeightMap(fs, dir + heightFile, dir + "height_junction.bmp", 0.1F, this.config);
			} else {
				this.heightMap = new HeightMap2(fs, dir + heightFile, 0.1F);
			}

		} catch (Exception e) {
			GameLog.printError("hmap_err", e);
		}

		GameEngine.runGcIfAllowed();

		this.scene = new NodeGroup();

		int modeValue;
		int layer;
		float offsetX;
		float offsetY;
		float scale;

		// A negative objIndex uses the config's height defaults; otherwise the per-object arrays
		// are indexed by objIndex.
		if (objIndex < 0) {
			modeValue = this.config.heightMode;
			layer = this.config.heightLayer;
			offsetX = this.config.heightOffsetX;
			offsetY = this.config.heightOffsetY;
			scale = this.config.heightScale;
		} else {
			modeValue = this.config.modes[objIndex];
			layer = this.config.layers[objIndex];
			offsetX = this.config.offsetsX[objIndex];
			offsetY = this.config.offsetsY[objIndex];
			scale = this.config.scales[objIndex];
		}

		if (modeValue == 3) {
			this.heightMesh = new Transform();
			this.heightMesh.setIndex(80);
			this.heightMesh.setScale(scale);
			this.heightMesh.setLayer(layer);
		} else if (modeValue != 0) {
			this.heightMesh = new Transform();
			this.heightMesh.setIndex(81);
			this.heightMesh.setOffset(offsetX, offsetY);
			this.heightMesh.setLayer(layer);
		}

		try {
			// The search order is dir/skydome.d4d, dir/skyName/skydome.d4d,
			// map/sky/skyName/skydome.d4d, then the parent directory's skydome.d4d. If none exists
			// the path is empty and no sky is added.
			String skyPath = dir + "skydome.d4d";
			if (!fs.exists(skyPath)) {
				skyPath = dir + this.config.skyName + "/skydome.d4d";
				if (!fs.exists(skyPath)) {
					skyPath = "map/sky/" + this.config.skyName + "/skydome.d4d";
					if (!fs.exists(skyPath)) {
						skyPath = StreamUtils.parentPath(dir) + "skydome.d4d";
						if (!fs.exists(skyPath)) {
							skyPath = "";
						}
					}
				}
			}

			GameEngine.runGcIfAllowed();

			if (skyPath.length() > 0) {
				if (this.config.skyMode == 3) {
					this.skyMesh = new Transform();
					this.skyMesh.setIndex(80);
					this.skyMesh.setScale(this.config.skyScale);
					this.skyMesh.setLayer(this.config.skyLayer);
				} else if (this.config.skyMode != 0) {
					this.skyMesh = new Transform();
					this.skyMesh.setIndex(81);
					this.skyMesh.setOffset(this.config.skyOffsetX, this.config.skyOffsetY);
					this.skyMesh.setLayer(this.config.skyLayer);
				}

				// The sky is given layer index 0, so it draws in the opaque pass.
				this.scene.addNode(new ModelLayer(this, fs, skyPath, this.config.skyIndex, this.config.skyPercent, this.skyMesh, 0));
				GameEngine.runGcIfAllowed();
			}

		} catch (Exception e) {
			GameLog.printErr("skyErr:" + e.getMessage());
		}

		// Land models are named map_a.d4d through map_z.d4d
		for (int index = 0; index < 0x1a; index++) {
			try {
				String modelPath = dir + "map_" + (char) (index + 97) + ".d4d";
				if (fs.exists(modelPath)) {
					int meshIndex = this.config.landIndexes[index];
					int meshMode = this.config.landPercents[index];
					// A land model uses the height mesh transform only where the config's
					// landUsesLayer flag is set.
					Transform transform = this.config.landUsesLayer[index] ? this.heightMesh : null;
					// The letter index doubles as layerIndex, so map_a draws opaque and map_b
					// through map_z translucent.
					ModelLayer layer2 = new ModelLayer(this, fs, modelPath, meshIndex, meshMode, transform, index);
					this.scene.addNode(layer2);
				}

				GameEngine.runGcIfAllowed();

			} catch (Exception e) {
				GameLog.printErr("landErr:" + e.getMessage());
				// The first land model failure stops loading all remaining letters.
				break;
			}
		}

		ObjectSet objectSet = ObjectSet.load(this, fs, dir, "", this.heightMap, this.heightMesh);
		if (objectSet != null) {
			this.scene.addNode(objectSet);
			GameEngine.runGcIfAllowed();
		}
	}

	@Override
	public void update(GameEngine engine)
	{
		if (this.mode == RenderStage.count) {
			this.scene.update(engine);
		}
	}

	@Override
	public void render(GameEngine engine, Renderer frame, int passIndex)
	{
		if (RenderStage.count == this.mode) {
			this.scene.render(engine, frame, passIndex);
		}
	}

	@Override
	public void dispose()
	{
		if (this.skyMesh != null) {
			this.skyMesh.dispose();
		}
		if (this.heightMesh != null) {
			this.heightMesh.dispose();
		}
		this.scene.dispose();
		this.heightMap.tick();
	}

	@Override
	public String toString()
	{
		return "Map";
	}

}
