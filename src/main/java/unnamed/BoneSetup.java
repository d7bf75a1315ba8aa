/*
 * Computes bone matrices for a pose by handing the inherited pose state and the target action
 * table's native handle to one NativeGlesGraphics call.
 */
package unnamed;

import com.nortedex.dojamodoki.graphics.NativeGlesActionTable;
import com.nortedex.dojamodoki.graphics.NativeGlesGraphics;

public class BoneSetup extends PoseController {
    public BoneSetup(
            int boneCount, float[] boneOffsetTable, int[] boneParentTable) {
        super(boneCount, boneOffsetTable, boneParentTable);
    }

    @Override
    protected void applyPose() {
        // The cast throws ClassCastException if target is any other type.
        NativeGlesActionTable table = (NativeGlesActionTable) target;
        NativeGlesGraphics.CalcAllBoneMatrix(count, worldPose, boneParents, bindPose, table.nativeHandle, targetSlot, frame, rootMatrix.values);
    }

}
