/*
 * Holds camera position, angles and offsets, and turns them into a view matrix. The constructor
 * loads limits from the camera config into BattleConfig statics. updateView either places at from
 * eye, yaw, pitch and distance, or, when smoothing, reads those values back from at and eye. It
 * then builds the matrix and copies it into matrix, which transformPoint uses. position and
 * focusPoint are aliases of at and up.
 */
package unnamed;

/**
 * カメラ情報
 */
public class Camera {

    /**
     * Shared by every camera; the lookAt fallback rotates it and must set it back.
     */
    private final static Vector3 UP = new Vector3(0, 1, 0);

    /** The newest camera; Camera2 keeps it with Camera2.current. */
    public static Camera current;

    public static float defaultPitch = -2.0f;

    /**
     * カメラの注目点との距離
     */
    public float distance;

    /**
     * カメラの水平角度
     */
    public float yaw;

    /**
     * カメラの垂直角度
     */
    public float pitch;

    /**
     * 画面上の横ずらし量
     */
    public float shiftX;

    /**
     * 画面上の縦ずらし量
     */
    public float shiftY;

    public float tilt;

    /**
     * カメラ固定
     */
    public boolean frozen;

    /**
     * カメラ補正
     */
    public boolean smoothing;

    public float minDistance;

    public float maxDistance;

    public boolean autoFit;

    public float rotateLimitUp;

    public float lastFrameTime;

    public float xOffset;

    /**
     * 視野角
     */
    public float fov = 30;

    public final Vector3 eye = new Vector3();

    public final Vector3 at = new Vector3();

    /**
     * The camera's own position under its other name; the same vector as at (updateView puts at
     * distance away from eye, the followed point, and looks from at toward eye).
     */
    public final Vector3 position = at;

    public final Vector3 up = new Vector3();

    /** The point the camera follows under its other name; the same vector as up. */
    public final Vector3 focusPoint = up;

    public final Vector3 target = new Vector3();

    public boolean smoothEnabled = true;

    /**
     * ビュー行列
     */
    public final Matrix4 viewMatrix = new Matrix4();

    /**
     * カメラの座標系
     */
    public float[] matrix = new float[16];

    /**
     * カメラの距離
     */
    public float zoom = 10.0f;

    /**
     * Each key is parsed in turn. A missing or non-numeric value throws at that parse, leaving the
     * later BattleConfig fields unchanged, and fovScale is set either way.
     */
    public Camera() {
        // 設定ファイルを読み込む


        try {
            PropertyMap pmap = new PropertyMap(FileSystem.current, "_sys/camera/config.txt");
            // カメラパラメータ
            BattleConfig.fadeSpeed = Float
                    .parseFloat(pmap.getOptional("ROTATE_LIMIT_UP"));
            BattleConfig.turnSpeed = Float
                    .parseFloat(pmap.getOptional("ROTATE_LIMIT_DOWN"));
            BattleConfig.hitRadius = Float
                    .parseFloat(pmap.getOptional("ROTATE_SPEED"));
            BattleConfig.margin = Float
                    .parseFloat(pmap.getOptional("NEAR_LIMIT"));
            BattleConfig.maxDistance = Float
                    .parseFloat(pmap.getOptional("FAR_LIMIT"));
            BattleConfig.alphaThreshold = Float
                    .parseFloat(pmap.getOptional("DISTANCE_HIEGHTMAP"));

        } catch (Exception e) {
            e.printStackTrace();
        }

        this.fovScale = 1.34f;
    }

    /**
     * ビュー行列を更新する
     */
    public void updateView() {
        try {
            // A frozen camera keeps its last matrix.
            if (!this.frozen) {
                if (!this.smoothing) {
                    VectorMath.transformPoint(this.at, this.eye, this.yaw, this.pitch, this.distance);
                } else {
                    // 位置から角度と距離を求め直す
                    this.yaw = VectorMath.horizontalAngleOr(this.at, this.eye, this.yaw);
                    this.distance = VectorMath.distance(this.at, this.eye);
                    this.pitch = VectorMath.pitchAngleOr(this.at, this.eye, this.pitch);
                }

                try {
                    this.viewMatrix.lookAt(this.at, this.eye, UP);
                } catch (Exception e) {
                    // Retries with UP turned by pitch, then restores it for other cameras.
                    VectorMath.applyYaw(UP, this.pitch);
                    this.viewMatrix.lookAt(this.at, this.eye, UP);
                    UP.set(0, 1, 0);
                }
                // The matrix is inverted, adjusted by the scale and shift below, then inverted
                // back before copying.
                this.viewMatrix.invert();

                // 画面の縦の縮小分だけ拡大する
                if (GameEngine.instance.getGameState() > 0) {
                    // Stretches by screen height over the height left after gameState: a 240-pixel
                    // screen with gameState 40 gives 1.2.
                    float vratio = (float) CurrentFrame.getScreenHeight() / (CurrentFrame.getScreenHeight() - GameEngine.instance.getGameState());
                    this.viewMatrix.scale(vratio, vratio, 1);
                }
                // 画像位置

                float height = this.distance * MathUtil.tan(this.fov / 2f);
                // height is distance × tan(fov / 2), and width scales it by the screen's aspect
                // ratio; shiftX and shiftY move the image by multiples of these.
                float width = height * CurrentFrame.getScreenWidth() / CurrentFrame.getScreenHeight();
                this.viewMatrix.translate(-width * this.shiftX, -height * this.shiftY, 0);

                this.viewMatrix.invert();
                this.viewMatrix.copyTo(this.matrix);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Reports the failure with both points described.
            GameEngine.handleArgs(new String[]{"lookAt_err"
                    , RuntimeStats.describePoint(this.at)
                    , RuntimeStats.describePoint(this.eye)});
        }
    }

    public float fovScale;

    /**
     * Moves at along the eye–at line so its distance from eye grows by step: distance 10 with step
     * −4.5 gives rate 0.55 and leaves at 5.5 from eye. A step of minus the whole distance gives
     * rate 0 and throws.
     */
    public void dolly(float step) {
        float px = this.eye.getX();
        float py = this.eye.getY();
        float pz = this.eye.getZ();
        //注点-位置
        float fx = this.at.getX() - px;
        float fy = this.at.getY() - py;
        float fz = this.at.getZ() - pz;
        //注点-位置間距離＋ズーム量
        final float eps = VectorMath.distance(this.at, this.eye);
        float vLen = eps + step;
        //距離比から座標に変換

        float rate = vLen / eps;
        if (rate == 0) {
            System.out.println("Camera.frame_pos_dist_add()");
            GameEngine.logDebug("frame_pos_dist_add");
            throw new RuntimeException();
        }
        this.at.set(
                px + fx * rate,
                py + fy * rate,
                pz + fz * rate);
    }


    /**
     * Applies matrix as a row-major 4×4 to (src, 1), dropping the fourth row; it uses whatever
     * updateView last copied in.
     */
    public final void transformPoint(Vector3 dst, Vector3 src) {
        float x1 = src.getX();
        float y1 = src.getY();
        float z1 = src.getZ();
        dst.set(
                matrix[0 * 4 + 0] * x1 + matrix[0 * 4 + 1] * y1 + matrix[0 * 4 + 2] * z1 + matrix[0 * 4 + 3],
                matrix[1 * 4 + 0] * x1 + matrix[1 * 4 + 1] * y1 + matrix[1 * 4 + 2] * z1 + matrix[1 * 4 + 3],
                matrix[2 * 4 + 0] * x1 + matrix[2 * 4 + 1] * y1 + matrix[2 * 4 + 2] * z1 + matrix[2 * 4 + 3]

        );
    }
}
