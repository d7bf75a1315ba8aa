/*
 * Draws a MeshBuffer with fixed-function OpenGL ES 1.x, plus fog, blend-color and keyframe
 * helpers. renderSkinnedMesh picks one of three vertex paths: the OES matrix palette when the bone
 * count fits or a remap table exists, CPU skinning into normalBuffer otherwise, or a plain model
 * matrix when the buffer has no model. It then draws each surface with its own culling, alpha-test
 * and blend settings and restores GL state at the end. searchKeyframe locates a fractional
 * keyframe position that interpolateKeyframes blends from.
 */
package unnamed;

import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

public class MeshRenderer {

    /*
     * Binary-searches the keyframes (stored with a stride of width) for the
     * keys surrounding time and returns a fractional index: the integer part
     * is the offset of the lower keyframe, the fraction is the position
     * between it and the keyframe at offset + width.
     */
    static float searchKeyframe(int width, float[] keyframes,
                                       int offset, int count, float time) {

        // A time before the first key clamps to offset, so the caller copies the first keyframe.
        if (time < keyframes[offset + 0]) {
            return offset;
        }
        int startIndex = offset;
        // endIndex starts at the last keyframe block; a single keyframe (count equal to width)
        // skips the loop and returns offset.
        int endIndex = offset + count - width;

        // The loop can only end without returning once startIndex reaches the last block, meaning
        // time is at or past the last key.
        while (startIndex + width <= endIndex) {

            // The midpoint is found in whole blocks relative to offset so it lands on a keyframe
            // start: startIndex 0, endIndex 4, width 2 gives ((0 + 4) / 2 >>> 1) * 2 = 2.
            int middleIndex = ((startIndex - offset + endIndex - offset) / width >>> 1)
                    * width + offset;
            float left = keyframes[middleIndex + 0];
            float right = keyframes[middleIndex + width];
            if (time < left) {// Move to left
                endIndex = middleIndex;
            } else if (time >= right) {// Move to right
                startIndex = middleIndex + width;
            } else {
                // Example: keys 10 and 20 at block 2 with time 15 return 2 + 5 / 10 = 2.5.
                float distLeft = time - left;
                return middleIndex + distLeft / (right - left);
            }
        }// while
        return (offset + count - width);// Return last
    }

    public static void setBlendColor(GL10 gl, int color, float alpha,
                                     float drawColor) {
        // finalAlpha is getNormalizedByte3 of color scaled by alpha; bytes 2, 1 and 0 become red,
        // green and blue below.
        float finalAlpha = GlUtil.getNormalizedByte3(color) * alpha;

        // Opaque with no drawColor keeps ordinary source-alpha blending; blending is enabled on
        // every path.
        if (finalAlpha == 1 && drawColor == 0) {

            gl.glEnable(GL10.GL_BLEND);
            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        } else {

            gl.glEnable(GL10.GL_BLEND);
            // A negative finalAlpha, or finalAlpha plus drawColor above 1 (0.7 + 0.5, say),
            // switches to additive blending with GL_ONE; otherwise ordinary alpha blending is
            // used.
            if (finalAlpha < 0) {

                gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
            } else if (finalAlpha + drawColor > 1) {

                gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
            } else {

                gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
            }
        }
        gl.glColor4f(GlUtil.getNormalizedByte2(color), GlUtil.getNormalizedByte1(color),
                GlUtil.getNormalizedByte0(color), finalAlpha);
    }

    public static void setFog(GL10 gl, Transform fog) {
        if (fog.visible) {
            // Linear fog only when fog.index equals 81, exponential for every other value.
            gl.glFogf(GL10.GL_FOG_MODE, fog.index == 81 ? GL10.GL_LINEAR : GL10.GL_EXP);
            // Fog color comes from bytes 2, 1 and 0 of fog.layer with alpha fixed at 1.
            gl.glFogfv(GL10.GL_FOG_COLOR, new float[]{
                    GlUtil.getNormalizedByte2(fog.layer), GlUtil.getNormalizedByte1(fog.layer),
                    GlUtil.getNormalizedByte0(fog.layer), 1}, 0);
            gl.glFogf(GL10.GL_FOG_DENSITY, fog.scale);
            gl.glHint(GL10.GL_FOG_HINT, GL10.GL_DONT_CARE);
            gl.glFogf(GL10.GL_FOG_START, fog.offsetX);
            gl.glFogf(GL10.GL_FOG_END, fog.offsetY);
            gl.glEnable(GL10.GL_FOG);
        } else {
            gl.glDisable(GL10.GL_FOG);
        }
    }

    public static void renderSkinnedMesh(AndroidGraphics dojaGraphics, GL10 gl10,
                                         MeshBuffer mb, Matrix4 mat) {
        MeshBuffer.vboSupported = false;
        // Use the matrix palette extension unless there are too many bones and no remap table
        boolean viaglUse = mb.boneCount < AndroidGraphics.maxPaletteMatrices
                || mb.vertexBytes != null;

        // OpenGL 1.1 and OpenGL 1.1 Ext
        GL11 gl11 = (GL11) gl10;
        // Both casts throw ClassCastException if the GL object lacks GL11 or GL11Ext, even when
        // the palette path is not taken.
        GL11Ext gl11Ext = (GL11Ext) gl10;

        // Nothing is drawn only when the buffer is not visible and has no materials.
        if (!(mb.visible || mb.materials.length != 0)) {
            return;
        }

        // Push buffers to VBO if not created
        if (mb.vboHandle == 0) {
            mb.uploadBuffers(gl10);
        }

        if (mb.model != null) {
            // Bone matrices start from viewMatrix times mat scaled by 1/64, so they already
            // include the view transform.
            Matrix4 temp_mat = new Matrix4(dojaGraphics.projection.viewMatrix);
            temp_mat.multiply(mat);
            temp_mat.scale(GRAPHICS_EXPAND_RATIO_INV, GRAPHICS_EXPAND_RATIO_INV,
                    GRAPHICS_EXPAND_RATIO_INV);
            // applyBones fills mb.worldMatrices, 16 floats per bone, which both skinning paths
            // read.
            mb.model.applyBones(temp_mat, mb.boneCount, mb.worldMatrices,
                    mb.boneIndices, mb.boneWeights, mb.frameIndex, mb.alpha);
            if (viaglUse) {

                // Each bone matrix is transposed in place before glLoadMatrixf, as tempMat2 is
                // before glMultMatrixf in the no-model branch.
                Matrix4 tempMat = new Matrix4();
                for (int i = 0; i < mb.boneCount; i++) {
                    tempMat.loadFrom(mb.worldMatrices, i * 16);
                    tempMat.transpose();
                    tempMat.storeTo(mb.worldMatrices, i * 16);
                }
                new Matrix4();
                gl11Ext.glEnable(GL11Ext.GL_MATRIX_PALETTE_OES);
                gl10.glMatrixMode(GL11Ext.GL_MATRIX_PALETTE_OES);
                for (int i = 0; i < mb.boneCount; i++) {
                    // With a remap table both the palette slot and the source matrix offset use
                    // vertexBytes[i]; a negative entry loads nothing.
                    int index = mb.vertexBytes != null ? mb.vertexBytes[i] : i;
                    if (index >= 0) {
                        gl11Ext.glCurrentPaletteMatrixOES(index);
                        gl10.glLoadMatrixf(mb.worldMatrices, index * 16);
                    }
                }
                // Each vertex gets one weight from uvBuffer and one palette index from byteBuffer,
                // so it follows a single bone; positions come unskinned from vertexBuffer.
                gl11Ext.glEnableClientState(GL11Ext.GL_WEIGHT_ARRAY_OES);
                gl11Ext.glWeightPointerOES(1, GL10.GL_FLOAT, 0, mb.uvBuffer);
                gl11Ext.glEnableClientState(GL11Ext.GL_MATRIX_INDEX_ARRAY_OES);
                gl11Ext.glMatrixIndexPointerOES(1, GL10.GL_UNSIGNED_BYTE, 0,
                        mb.byteBuffer);
                gl10.glVertexPointer(3, GL10.GL_FLOAT, 0, mb.vertexBuffer);
            } else {
                // Manually perform skinning on the CPU
                Vector3 tempVec = new Vector3();
                Matrix4 tempMat = new Matrix4();
                for (int i = 0; i < mb.vertexCount; i++) {
                    int bone;
                    if (mb.vertexBytes != null)
                        bone = mb.vertexBytes[mb.byteBuffer.get(i)];
                    else
                        bone = mb.byteBuffer.get(i);
                    bone *= 16;
                    // The bone index times 16 is its float offset in worldMatrices: bone 3 starts
                    // at 48.
                    tempMat.loadFrom(mb.worldMatrices, bone);
                    tempVec.set(mb.vertexBuffer.get(i * 3 + 0),
                            mb.vertexBuffer.get(i * 3 + 1),
                            mb.vertexBuffer.get(i * 3 + 2));
                    tempMat.transform(tempVec, tempVec);
                    // Skinned positions are written to normalBuffer, which then serves as the
                    // vertex array; vertexBuffer is left unchanged.
                    mb.normalBuffer.put(i * 3 + 0, tempVec.getX());
                    mb.normalBuffer.put(i * 3 + 1, tempVec.getY());
                    mb.normalBuffer.put(i * 3 + 2, tempVec.getZ());
                }
                gl10.glMatrixMode(GL10.GL_MODELVIEW);
                // Modelview is pushed and reset to identity because the skinned positions already
                // include the view transform.
                gl10.glPushMatrix();
                gl10.glLoadIdentity();
                gl10.glVertexPointer(3, GL10.GL_FLOAT, 0, mb.normalBuffer);
            }
        } else {
            // Without a model, mat scaled by 1/64 and transposed is multiplied onto the current
            // modelview inside a push; normalBuffer supplies positions.
            Matrix4 tempMat2 = new Matrix4(mat);
            tempMat2.scale(GRAPHICS_EXPAND_RATIO_INV,
                    GRAPHICS_EXPAND_RATIO_INV, GRAPHICS_EXPAND_RATIO_INV);
            tempMat2.transpose();
            gl10.glMatrixMode(GL10.GL_MODELVIEW);
            gl10.glPushMatrix();
            gl10.glMultMatrixf(tempMat2.values, 0);
            gl10.glVertexPointer(3, GL10.GL_FLOAT, 0, mb.normalBuffer);
        }
        int indexHandle = mb.indexVboHandle;
        // Send data to OpenGL
        gl10.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        // A zero indexVboHandle unbinds the element buffer, so the draws below read indices from
        // the client ShortBuffer.
        gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, indexHandle);
        // Clockwise front faces hold for these draws and are reset to counter-clockwise at the
        // end.
        gl10.glFrontFace(GL10.GL_CW);
        gl10.glDisableClientState(GL10.GL_COLOR_ARRAY);
        gl10.glEnable(GL10.GL_COLOR_MATERIAL);
        int tempColor;
        // Visible buffers use vertexBufferHandle as their packed color; others draw white and get
        // their color from textures.
        if (mb.visible) {
            tempColor = mb.vertexBufferHandle;
        } else {
            tempColor = GlUtil.packBytes3(255, 255, 255);
        }
        // Set shading
        gl10.glDisable(GL10.GL_LIGHTING);
        gl10.glShadeModel(GL10.GL_FLAT);
        if (mb.visible) {
            gl10.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE,
                    GL10.GL_MODULATE);
        } else {
            // UV setup
            gl10.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            // Texture coordinates are shorts, read from the VBO at offset 0 when one exists, else
            // from mb.indexBuffer.
            if (mb.vboHandle != 0) {

                gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, mb.vboHandle);
                gl11.glTexCoordPointer(2, GL10.GL_SHORT, 0, 0);
            } else {
                gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
                gl10.glTexCoordPointer(2, GL10.GL_SHORT, 0, mb.indexBuffer);
            }
            gl10.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE,
                    GL10.GL_MODULATE);
        }
        // Actual drawing
        for (int i = 0; i < mb.sizeBytes; i++) {
            Texture tex = null;
            int glIndex = 0;
            float alpha = 1f;
            // isBitSet(surfInfo, 0) turns on alpha testing, isBitSet(surfInfo, 4) turns off
            // culling, and extractBits(surfInfo, 1, 2) gives the blend mode.
            byte surfInfo = mb.tempBytes2[i];

            boolean faceCullingOff = GlUtil.isBitSet(surfInfo, 4);
            int blendMode = GlUtil.extractBits(surfInfo, 1, 2);
            ShortBuffer buf = mb.indexBuffers[i];
            // With layer 0, mode 1 blends ordinarily at half of scale (scale 0.8 gives 0.4), mode
            // 2 blends additively at scale, anything else stays opaque. A nonzero layer becomes
            // glIndex directly: 64 blends additively, other values ordinarily.
            if (mb.layer == 0) {
                if (blendMode == 1) {

                    alpha = 0.5f * mb.scale;
                    glIndex = 32;
                } else if (blendMode == 2) {

                    alpha = mb.scale;
                    glIndex = 64;
                }
            } else {
                glIndex = mb.layer;
                alpha = mb.scale;
            }
            if (!mb.visible) {
                // Surfaces whose material index is out of range or whose material is null are
                // skipped without drawing.
                int texIndex = mb.tempBytes1[i];
                if (texIndex >= mb.materials.length) {
                    continue;
                }
                if (mb.materials[texIndex] != null) {
                    tex = mb.materials[texIndex];
                } else {
                    continue;
                }

                // Scale texture coordinates from texels to the unit range
                gl10.glMatrixMode(GL10.GL_TEXTURE);
                gl10.glLoadIdentity();
                gl10.glScalef(1f / tex.width, 1f / tex.height, 1f);
                gl10.glMatrixMode(GL10.GL_MODELVIEW);
                gl10.glEnable(GL11.GL_TEXTURE_2D);
                // tex.upload creates the GL texture on first use and returns the cached id
                // afterwards.
                gl10.glBindTexture(GL11.GL_TEXTURE_2D, tex.upload(gl10));
                gl11.glTexParameteri(GL11.GL_TEXTURE_2D,
                        GL11.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
                gl11.glTexParameteri(GL11.GL_TEXTURE_2D,
                        GL11.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
            }
            if (GlUtil.isBitSet(surfInfo, 0))
            {
                gl10.glEnable(GL10.GL_ALPHA_TEST);
                gl10.glAlphaFunc(GL10.GL_GREATER, 0f);
            } else {
                gl10.glDisable(GL10.GL_ALPHA_TEST);
            }
            if (faceCullingOff) {
                gl10.glDisable(GL10.GL_CULL_FACE);
            } else {
                gl10.glEnable(GL10.GL_CULL_FACE);
            }
            // Opaque surfaces write depth with blending off; blended ones turn depth writes off so
            // they do not hide surfaces drawn after them.
            if (glIndex == 0) {
                gl10.glDepthMask(true);
                gl10.glDisable(GL10.GL_BLEND);
                gl10.glColor4f(GlUtil.getByte2(tempColor) / 255f,
                        GlUtil.getByte1(tempColor) / 255f,
                        GlUtil.getByte0(tempColor) / 255f, 1f);
            } else {
                gl10.glDepthMask(false);
                gl10.glEnable(GL10.GL_BLEND);
                if (glIndex == 64) {
                    gl10.glColor4f(GlUtil.getByte2(tempColor) / 255f,
                            GlUtil.getByte1(tempColor) / 255f,
                            GlUtil.getByte0(tempColor) / 255f, alpha);
                    gl10.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
                } else {
                    gl10.glColor4f(GlUtil.getByte2(tempColor) / 255f,
                            GlUtil.getByte1(tempColor) / 255f,
                            GlUtil.getByte0(tempColor) / 255f, alpha);
                    gl10.glBlendFunc(GL10.GL_SRC_ALPHA,
                            GL10.GL_ONE_MINUS_SRC_ALPHA);
                }
            }
            // With an element VBO the last argument is a byte offset: a buffer positioned at 300
            // shorts starts at byte 600.
            if (indexHandle != 0) {
                gl11.glDrawElements(GL10.GL_TRIANGLES, buf.remaining(),
                        GL10.GL_UNSIGNED_SHORT, buf.position() * 2);
            } else {
                gl10.glDrawElements(GL10.GL_TRIANGLES, buf.remaining(),
                        GL10.GL_UNSIGNED_SHORT, buf);
            }
            if (tex != null) {

                gl10.glDisable(GL11.GL_TEXTURE_2D);
            }
        }

        // Set the texture matrix back to identity.
        gl10.glMatrixMode(GL10.GL_TEXTURE);
        gl10.glLoadIdentity();
        gl10.glMatrixMode(GL10.GL_MODELVIEW);
        gl10.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl10.glDisable(GL10.GL_ALPHA_TEST);
        gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
        gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
        gl10.glDepthMask(true);
        gl10.glDisable(GL10.GL_BLEND);
        gl10.glFrontFace(GL10.GL_CCW);
        gl10.glEnable(GL10.GL_CULL_FACE);
        gl10.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl10.glMatrixMode(GL10.GL_MODELVIEW);
        // Pops only where a matrix was pushed: the CPU skinning and no-model paths push, the
        // palette path does not.
        if (mb.model == null || !viaglUse) {
            gl10.glPopMatrix();
        }
        if (viaglUse) {
            gl11.glDisableClientState(GL11Ext.GL_WEIGHT_ARRAY_OES);
            gl11.glDisableClientState(GL11Ext.GL_MATRIX_INDEX_ARRAY_OES);
            gl11.glDisable(GL11Ext.GL_MATRIX_PALETTE_OES);
        }
    }

    /**
     * Shrinks coordinates by a factor of 64 in both the skinned and no-model paths.
     */
    private static final float GRAPHICS_EXPAND_RATIO_INV = (1f / 64f);

    /*
     * Interpolates the keyframe values at a time index, width components at a time.
     */
    static float[] interpolateKeyframes(float[] out, int width, float[] keys,
                                        int offset, int count, float time) {

        // Example with width 2, keys {0, a, 10, b, 20, c} and time 15: the search returns 2.5, so
        // frame1 is 2 and timeFrac 0.5, and out holds the averages of elements 2..3 and 4..5,
        // out[0] being the blended key time.
        float timeValue = searchKeyframe(width, keys, offset, count, time);
        int frame1 = (int) timeValue;// Gets lower keyframe index
        float timeFrac = timeValue - frame1;// Gets frac

        // An exact key time or a clamped time gives fraction 0, so width values are copied from
        // frame1 unchanged.
        if (timeFrac == 0) {
            // Copy the lower keyframe to out
            System.arraycopy(keys, frame1, out, 0, width);
        } else {

            // Interpolate between frame1's value and frame2's value
            int frame2 = frame1 + width;
            float backFrac = 1 - timeFrac;
            for (int i = 0; i < width; i++) {
                out[i] = keys[frame1 + i] * backFrac + keys[frame2 + i]
                        * timeFrac;
            }
        }
        return out;
    }// interpolateKeyframes
}
