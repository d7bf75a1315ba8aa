/*
 * Computes world matrices for a set of bones and pushes them to the attached Colorable children on
 * demand. The setters only record the new frame, target, child or root matrix and mark the pose
 * dirty; getChild recomputes the whole pose first when it is dirty. With a target, the
 * SkinnedModel computes the pose. Without one, each bone multiplies its parent's world matrix, or
 * the scaled root, by its bind matrix.
 */
package unnamed;

public class PoseController extends PoseBase {
    protected Colorable rootNode;
    protected boolean dirty;
    protected Counter target;
    protected int targetSlot;
    protected int frame;
    protected final Matrix4 rootMatrix;
    protected int count;
    protected Colorable[] children;
    protected float[] worldPose;
    protected float[] bindPose;
    protected int[] boneParents;

    public PoseController(int count, float[] bindPose, int[] boneParents) {
        this.rootMatrix = new Matrix4();
        this.count = count;
        this.children = new Colorable[this.count];
        this.worldPose = new float[this.count * 16];
        // Both arrays are cloned. bindPose holds 16 floats per bone, and boneParents holds one
        // parent index per bone, negative for a root.
        this.bindPose = bindPose.clone();
        this.boneParents = boneParents.clone();
    }

    public PoseController(MeshBuffer mesh) {
        // Uses the mesh's boneWeights as bind matrices and its boneIndices as parents; both must
        // be non-null, because clone is called on them.
        this(mesh.boneCount, mesh.boneWeights, mesh.boneIndices);
    }

    @Override
    public int getCount() {
        return this.count;
    }

    @Override
    public void setFrame(int frame) {
        this.frame = frame;
        this.dirty = true;
    }

    @Override
    public void setTarget(Counter target, int targetSlot) {
        this.target = target;
        this.targetSlot = targetSlot;
        this.dirty = true;
    }

    @Override
    public void setChild(Colorable child, int index) {
        this.children[index] = child;
        this.dirty = true;
    }

    @Override
    public void setRootMatrix(Matrix4 matrix) {
        this.rootMatrix.set(matrix);
        if (this.rootNode != null) {
            this.rootNode.setMatrix(matrix);
        }

        this.dirty = true;
    }

    @Override
    public Colorable getChild(int index) {
        if (this.dirty) {
            this.update();
        }

        return this.children[index];
    }

    /**
     * Casts target to SkinnedModel and passes the whole part of frame as the rate (frame / 65536,
     * so 131072 is frame 2).
     */
    protected void applyPose() {
        ((SkinnedModel) this.target).applyBones(this.rootMatrix, this.count, this.worldPose, this.boneParents, this.bindPose, this.targetSlot, this.frame / 65536);
    }

    void update() {
        this.dirty = false;
        Matrix4 matrix = new Matrix4();
        if (this.target != null) {
            this.applyPose();
        } else {
            for (int bone = 0; bone < this.count; ++bone) {
                int offset = 16 * bone;
                // A parent must have a lower index than its child, because the parent's world
                // matrix is read from worldPose as written earlier in this same pass.
                if (this.boneParents[bone] >= 0) {
                    matrix.loadFrom(this.worldPose, this.boneParents[bone] * 16);
                } else {
                    matrix.set(this.rootMatrix);
                    matrix.scale(0.015254693F, 0.015254693F, 0.015254693F);
                }

                GlEngine.instance.matrixOps.multiply(matrix.data, this.bindPose[offset + 0], this.bindPose[offset + 1], this.bindPose[offset + 2], this.bindPose[offset + 3], this.bindPose[offset + 4], this.bindPose[offset + 5], this.bindPose[offset + 6], this.bindPose[offset + 7], this.bindPose[offset + 8], this.bindPose[offset + 9], this.bindPose[offset + 10], this.bindPose[offset + 11], this.bindPose[offset + 12], this.bindPose[offset + 13], this.bindPose[offset + 14], this.bindPose[offset + 15]);
                matrix.storeTo(this.worldPose, offset);
            }
        }

        // Children are updated after all the bones, from the freshly stored matrices; null slots
        // are skipped.
        for (int bone = 0; bone < this.count; ++bone) {
            if (this.children[bone] != null) {
                matrix.loadFrom(this.worldPose, bone * 16);
                this.children[bone].setMatrix(matrix);
            }
        }

    }
}
