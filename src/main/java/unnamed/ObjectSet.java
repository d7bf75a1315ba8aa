/*
 * Loads placed scenery from a folder's obj.csv and draws it. Each row names a model, which is
 * loaded once and shared by every row naming it. Each row also gives a position, yaw, billboard
 * and fog switches and clip limits. render culls each object against the camera in phase 1 and
 * draws the rest; dispose releases each distinct model.
 */
package unnamed;

public class ObjectSet implements Scene, RenderPass {
    StageMap owner;
    Transform material;
    Matrix4 transform = new Matrix4();
    int modelCount;
    Parameter[] models;
    int objectCount;
    Vector3[] positions;
    Parameter[] objectModels;
    float[] theta;
    boolean[] billboard;
    float[] clipDist;
    float[] clipWidth;
    boolean[] fog;

    ObjectSet(FileSystem fileSystem, String folder, String name,
            HeightMap heightMap) {
        try {
            String path = folder + "obj.csv";
            CsvReader reader = new CsvReader(fileSystem, path);
            int rowCount = reader.rowCount;
            modelCount = 0;
            String[] modelNames = new String[rowCount];
            models = new Parameter[rowCount];
            objectCount = 0;
            positions = new Vector3[rowCount];
            objectModels = new Parameter[rowCount];
            theta = new float[rowCount];
            billboard = new boolean[rowCount];
            clipDist = new float[rowCount];
            clipWidth = new float[rowCount];
            fog = new boolean[rowCount];
            int row = 0;
            while (reader.nextRow()) {
                String modelName = reader.getText("モデル");
                int modelIndex = GeneralUtil.indexOfObject(modelNames, 0,
                        modelCount, modelName);
                // First use of a model name loads and records it, so models[0..modelCount) holds
                // distinct models in order of first appearance.
                if (modelIndex < 0) {
                    modelIndex = modelCount;
                    modelNames[modelIndex] = modelName;
                    models[modelIndex] = (Parameter) DojaIoUtil.loadScene(
                            fileSystem, folder + modelName);
                    ++modelCount;
                }
                Parameter model = models[modelIndex];
                positions[row] = readVector(reader, "pos_");
                theta[row] = reader.getFloatValue("theta");
                billboard[row] = reader.getBoolValue("bill");
                objectModels[row] = model;
                clipDist[row] = reader.getFloat("clip_dist", 1000.0F);
                // Halved because render compares it with |x| on one side of the view axis; the
                // defaults are distance 1000, width 10 (5 after halving) and fog on.
                clipWidth[row] = reader.getFloat("clip_width", 10.0F) / 2.0F;
                fog[row] = reader.getBool("fog", true);
                ++row;
            }
            objectCount = row;
        } catch (Exception e) {
            // If reading fails partway, objectCount stays 0 so nothing is drawn, while modelCount
            // still counts the models dispose must release.
            GameLog.printError(StringTable.lookup(114), e);
        }
    }

    /**
     * Returns null when the folder has no obj.csv or construction throws; heightMap becomes owner
     * and scene becomes material, the transform applied to fog objects.
     */
    static ObjectSet load(StageMap heightMap, FileSystem fileSystem,
            String resourceName, String path, HeightMap material,
            Transform scene) {
        ObjectSet objectSet = null;
        try {
            System.out.println("Okimono:" + resourceName + "/obj.csv");
            if (fileSystem.exists(resourceName + "obj.csv")) {
                objectSet = new ObjectSet(fileSystem, resourceName, path,
                        material);
                objectSet.material = scene;
                objectSet.owner = heightMap;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return objectSet;
    }

    static Vector3 readVector(CsvReader reader, String prefix) {
        float x = reader.getFloatValue(prefix + "x");
        float y = reader.getFloatValue(prefix + "y");
        float z = reader.getFloatValue(prefix + "z");
        return new Vector3(x, y, z);
    }

    @Override
    public void update(GameEngine engine) {
    }

    @Override
    public void render(GameEngine engine, Renderer renderer, int phase) {
        if (phase == 1) {
            Camera2 camera = Camera2.current;
            Vector3 transformed = new Vector3();
            float cameraFov = MathUtil.tan(camera.fov / 2.0F);
            int screenWidth = CurrentFrame.getScreenWidth() / 2;
            int screenHeight = CurrentFrame.getScreenHeight() / 2;
            for (int i = 0; i < objectCount; i++) {
                camera.transformPoint(transformed, positions[i]);
                float x = transformed.getX();
                float z = transformed.getZ();
                // Culls objects beyond their clip distance or more than 3 units behind the camera
                // in camera space.
                if (z >= clipDist[i] || z < -3.0F) {
                    continue;
                }
                // The horizontal limit widens with depth by tan(fov/2) times the aspect ratio: if
                // that tangent is 0.5 and the halved screen is 320 by 240, at z 10 an object with
                // halved clip width 5 draws while |x| < 5 + 10*0.5*320/240 ≈ 11.67.
                if (Math.abs(x) >= clipWidth[i] + z * cameraFov * screenWidth
                        / screenHeight) {
                    continue;
                }
                // Only objects that pass culling have their model stepped.
                objectModels[i].onStep(GameEngine.tickCounter);
                transform.setIdentity();
                transform.translate(positions[i]);
                // Billboards ignore theta and face the camera by turning to its yaw plus 180
                // degrees.
                if (!billboard[i]) {
                    transform.rotate(0.0F, 1.0F, 0.0F, theta[i]);
                } else {
                    transform
                            .rotate(0.0F, 1.0F, 0.0F, Camera2.current.yaw + 180.0F);
                }
                // Fog objects use material; the others clear the transform.
                if (fog[i]) {
                    renderer.applyTransform(material);
                } else {
                    renderer.applyTransform((Transform) null);
                }
                renderer.applyParameter(objectModels[i], transform);
            }
        }
    }

    @Override
    public void dispose() {
        for (int i = 0; i < modelCount; i++) {
            models[i].release();
        }
    }

}
