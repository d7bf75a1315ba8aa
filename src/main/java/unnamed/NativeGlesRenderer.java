/*
 * Renders through native OpenGL ES entry points in NativeGlesGraphics. The constructor obtains a
 * native renderer handle that renderObject passes to each mesh and figure draw, while quad drawing
 * forwards its arguments without it. renderObject dispatches on the binder's runtime type, and a
 * binder of any other type draws nothing.
 */
package unnamed;

import com.nortedex.dojamodoki.graphics.NativeGlesFigure;
import com.nortedex.dojamodoki.graphics.NativeGlesGraphics;
import com.nortedex.dojamodoki.graphics.NativeGlesGroupMesh;

public class NativeGlesRenderer extends ThreadSafeGraphics {

    int nativeHandle;

    public NativeGlesRenderer(GlView view) {
        super(view);

        nativeHandle = NativeGlesGraphics.NativeInit();
    }

    @Override
    protected void drawQuadWithMatrix(int textureID, int vertEnum, float[] mat, int matPos, int u, int v, int width, int height, float alpha, int blendColor, int blendColorAlpha, int flag) {
        NativeGlesGraphics.RenderTexture(textureID, vertEnum, mat, matPos, u, v, width, height, alpha, blendColor, blendColorAlpha, flag);
    }

    @Override
    protected void renderObject(ParameterBinder binder, Matrix4 mat2a) {
        if (binder instanceof NativeGlesGroupMesh) {
            NativeGlesGroupMesh nggm = (NativeGlesGroupMesh) binder;
            // Group meshes are drawn with the camera matrix; figures below use the view matrix.
            NativeGlesGraphics.RenderD4d(nativeHandle, projection.cameraMatrix.values, nggm.nativeHandle, mat2a.values, nggm.layer, nggm.frame, nggm.scale);
        } else if (binder instanceof NativeGlesFigure) {
            NativeGlesFigure ngf = (NativeGlesFigure) binder;
            int actionHandle = 0;
            if (ngf.actionTable != null) {
                actionHandle = ngf.actionTable.nativeHandle;
            }
            // Each texture is reduced to its native handle, in the same order as ngf.textures.
            int[] textureIDs = new int[ngf.textures.length];
            for (int i = 0; i < textureIDs.length; i++) {
                textureIDs[i] = ngf.textures[i].nativeHandle;
            }
            // actionHandle stays 0 when the figure has no action table; depth is divided by
            // 0x10000 into a float.
            NativeGlesGraphics.RenderFigure(nativeHandle, ngf.nativeHandle, mat2a.values, textureIDs, actionHandle, ngf.actionIndex, ((float) ngf.depth) / (float) 0x10000, ngf.blendMode, ngf.scale, projection.viewMatrix.values);
        }
    }
}
