/*
 * Stores per-slot, per-bone animation tracks in one float array and evaluates them into bone
 * matrices. applyBones walks the bones in index order. It starts each bone from its parent's
 * stored world matrix or from the root, multiplies by the bind matrix, then multiplies by the
 * animated transform that applyBone builds for the given slot and rate. applyBone chooses by blend
 * mode: 1 leaves the matrix alone, 0 multiplies a stored 4x4, and any other mode interpolates
 * rotation, translation, scale and twist tracks into one transform. The work vectors are shared
 * across calls, so one instance cannot be evaluated by two threads at once.
 */
package unnamed;

public class SkinnedModel extends Counter {
    int depth;
    Matrix4[] nodes;
    short[] indices;
    public int boneCount;
    public int[] fixedScales;
    public byte[][] blendModes;
    public int[][] offsets;
    public int[][] weightOffsets;
    public int[][] weightCounts;
    public int[][] indexOffsets;
    public int[][] indexCounts;
    public int[][] mixOffsets;
    public int[][] mixCounts;
    public int[][] axisOffsets;
    public int[][] axisCounts;
    float[] values;
    int valueCount;
    Matrix4[] bindNodes;

    @Override
    public int getCount() {
        return boneCount;
    }

    @Override
    public int getCountAt(int index) {
        // Returns the fixed scale as a 16.16 fixed-point value: 3 becomes 196608.
        return fixedScales[index] << 16;
    }

    float[] workBuf;
    float[] workVecA;

    float[] workVecB;

    float[] workVecC;

    float[] workVecD;

    Matrix4 workMatrix;

    public void applyBone(Matrix4 mat, int parentIdx, float rate, int boneIdx) {
        if (blendModes[parentIdx][boneIdx] == 1) {
            // mode 1 leaves the matrix unchanged
        } else if (blendModes[parentIdx][boneIdx] == 0) {
            // mode 0: a fixed 4x4 matrix stored in values
            int offset = this.offsets[parentIdx][boneIdx];
            // Reads 16 consecutive floats starting at offsets[parentIdx][boneIdx].
            GlEngine.instance.matrixOps.multiply(mat.data, values[offset + 0], values[offset + 1], values[offset + 2], values[offset + 3], values[offset + 4], values[offset + 5], values[offset + 6], values[offset + 7], values[offset + 8], values[offset + 9], values[offset + 10], values[offset + 11], values[offset + 12], values[offset + 13], values[offset + 14], values[offset + 15]);
        } else {
            float[] rotationBuf = this.workVecD;
            // Each interpolated result is read from index 1 onward, and index 0 is not read here;
            // the rotation track gives a direction vector in elements 1 to 3.
            float[] rotation = MeshRenderer.interpolateKeyframes(rotationBuf, 4, values, this.mixOffsets[parentIdx][boneIdx], this.mixCounts[parentIdx][boneIdx], rate);
            float[] translation = null;
            if (this.weightCounts[parentIdx][boneIdx] > 0) {
                translation = MeshRenderer.interpolateKeyframes(this.workVecB, 4, values, this.weightOffsets[parentIdx][boneIdx], this.weightCounts[parentIdx][boneIdx], rate);
            } else {
                // With no translation keys, the shared workVecB is zeroed and used as a zero
                // translation.
                final float[] workVecB = this.workVecB;
                workVecB[3] = (workVecB[0] = (workVecB[1] = (workVecB[2] = 0.0F)));
                translation = workVecB;
            }

            float[] scale = null;
            // scale stays null when there are no scale keys, which selects the unscaled matrix
            // forms below.
            if (this.indexCounts[parentIdx][boneIdx] > 0) {
                scale = MeshRenderer.interpolateKeyframes(this.workVecA, 4, values, this.indexOffsets[parentIdx][boneIdx], this.indexCounts[parentIdx][boneIdx], rate);
            }

            float twist = 0.0F;
            if (this.axisCounts[parentIdx][boneIdx] > 0) {
                // Stride 2: the twist angle is element 1 of the interpolated pair.
                twist = MeshRenderer.interpolateKeyframes(this.workVecC, 2, values, this.axisOffsets[parentIdx][boneIdx], this.axisCounts[parentIdx][boneIdx], rate)[1];
            }

            float length = MathUtil.sqrt(rotation[1] * rotation[1] + rotation[2] * rotation[2] + rotation[3] * rotation[3]);
            float planarLength = MathUtil.sqrt(rotation[1] * rotation[1] + rotation[2] * rotation[2]);
            // A zero-length direction adds no transform at all, not even the translation.
            if (length > 0.0F) {
                // rotation axis in the xy plane, perpendicular to the direction vector
                float axisX = -rotation[2] / planarLength;
                float axisY = rotation[1] / planarLength;
                float tilt;
                // A direction along z alone has planarLength 0; forcing tilt to 0 selects the
                // identity rotation below, which replaces the axis values.
                if (planarLength == 0.0F) {
                    tilt = 0.0F;
                } else {
                    // tilt is the angle between the direction and the xy plane: for (1, 0, 1),
                    // asin(1/√2) gives 45 degrees.
                    tilt = MathUtil.asin(rotation[3] / length);
                }

                float cosTilt = MathUtil.cos(tilt);
                float sinTilt = MathUtil.sin(tilt);
                float axisXY = axisX * axisY;
                float oneMinusCos = 1.0F - cosTilt;
                // Rotation by tilt about the (axisX, axisY, 0) axis in axis-angle form; m22 is
                // cosTilt because the axis has no z part.
                float m00 = axisX * axisX * oneMinusCos + cosTilt;
                float m01 = axisXY * oneMinusCos;
                float m02 = axisY * sinTilt;
                float m10 = axisXY * oneMinusCos;
                float m11 = axisY * axisY * oneMinusCos + cosTilt;
                float m12 = -axisX * sinTilt;
                float m20 = -axisY * sinTilt;
                float m21 = sinTilt * axisX;
                // A zero tilt sets the rotation part to the exact identity.
                if (tilt == 0.0F) {
                    m10 = (m21 = (m12 = (m20 = (m01 = (m02 = 0.0F)))));
                    m11 = (m00 = 1.0F);
                    cosTilt = 1.0F;
                }

                // Twist rotates the first two columns about the local z axis. Scale then
                // multiplies columns 0, 1 and 2 by scale[1], scale[2] and scale[3], and
                // translation[1..3] is the fourth value of each row.
                if (((scale != null)) && ((twist != 0.0F))) {
                    float cosTwist = MathUtil.cos(twist);
                    float sinTwist = MathUtil.sin(twist);
                    GlEngine.instance.matrixOps.multiply(mat.data, (m00 * cosTwist + m01 * sinTwist) * scale[1], (m01 * cosTwist + -sinTwist * m00) * scale[2], m02 * scale[3], translation[1], (m10 * cosTwist + m11 * sinTwist) * scale[1], (m11 * cosTwist + -sinTwist * m10) * scale[2], m12 * scale[3], translation[2], (m20 * cosTwist + m21 * sinTwist) * scale[1], (m21 * cosTwist + -sinTwist * m20) * scale[2], cosTilt * scale[3], translation[3], 0.0F, 0.0F, 0.0F, 1.0F);
                } else if (twist != 0.0F) {
                    float cosTwist = MathUtil.cos(twist);
                    float sinTwist = MathUtil.sin(twist);
                    GlEngine.instance.matrixOps.multiply(mat.data, m00 * cosTwist + m01 * sinTwist, m01 * cosTwist + -sinTwist * m00, m02, translation[1], m10 * cosTwist + m11 * sinTwist, m11 * cosTwist + -sinTwist * m10, m12, translation[2], m20 * cosTwist + m21 * sinTwist, m21 * cosTwist + -sinTwist * m20, cosTilt, translation[3], 0.0F, 0.0F, 0.0F, 1.0F);
                } else if (scale != null) {
                    GlEngine.instance.matrixOps.multiply(mat.data, scale[1] * m00, m01 * scale[2], m02 * scale[3], translation[1], scale[1] * m10, m11 * scale[2], m12 * scale[3], translation[2], scale[1] * m20, m21 * scale[2], cosTilt * scale[3], translation[3], 0.0F, 0.0F, 0.0F, 1.0F);
                } else {
                    GlEngine.instance.matrixOps.multiply(mat.data, m00, m01, m02, translation[1], m10, m11, m12, translation[2], m20, m21, cosTilt, translation[3], 0.0F, 0.0F, 0.0F, 1.0F);
                }
            }
        }

    }

    public void applyBones(Matrix4 root, int count, float[] worldPose, int[] parents, float[] bindPose, int slot, float rate) {
        Matrix4 matrix = new Matrix4();

        // Bones are processed in index order, so each parent index must be lower than its child's
        // for the parent's world matrix to be current.
        for (int bone = 0; bone < count; ++bone) {
            int offset = 16 * bone;
            if (parents[bone] >= 0) {
                matrix.loadFrom(worldPose, parents[bone] * 16);
            } else {
                matrix.set(root);
            }

            GlEngine.instance.matrixOps.multiply(matrix.data, bindPose[offset + 0], bindPose[offset + 1], bindPose[offset + 2], bindPose[offset + 3], bindPose[offset + 4], bindPose[offset + 5], bindPose[offset + 6], bindPose[offset + 7], bindPose[offset + 8], bindPose[offset + 9], bindPose[offset + 10], bindPose[offset + 11], bindPose[offset + 12], bindPose[offset + 13], bindPose[offset + 14], bindPose[offset + 15]);

            // The animated local transform is applied after the bind matrix, and the result is
            // stored as this bone's world matrix.
            this.applyBone(matrix, slot, rate, bone);
            matrix.storeTo(worldPose, offset);
        }

    }


    @Override
    public void onReset() {
        super.onReset();
    }


    /**
     * Allocates the four-float scratch vectors that applyBone reuses for every bone, so no
     * allocation happens per call.
     */
    public SkinnedModel() {
        workBuf = new float[8];
        workVecA = new float[4];
        workVecB = new float[4];
        workVecC = new float[4];
        workVecD = new float[4];
        workMatrix = new Matrix4();
    }

}
