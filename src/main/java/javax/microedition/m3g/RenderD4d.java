/*
 * Draws a list of submesh draw items with the fixed-function OpenGL ES 1.1 pipeline. render
 * uploads resources, builds the shared fade texture once, resets the cached state, updates and
 * depth-sorts the items, then draws each one with renderSubmesh between a matrix push and pop, and
 * at the end puts GL state back to fixed values. renderSubmesh sets the colour and model
 * transform, then calls applyVertexArrays, applyTexture for each of four units, and
 * applyAppearance before issuing the indexed draw. Each apply method records the object it last
 * applied in a current* field or in textureUnits, and issues GL calls only when
 * GlUtil.objectsEqual reports a change. Those fields must therefore match the real GL state.
 */
package javax.microedition.m3g;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import unnamed.CompositingMode;
import unnamed.DrawItem;
import unnamed.GlUtil;
import unnamed.IndexBuffer;
import unnamed.Layer2;
import unnamed.Material2;
import unnamed.Matrix4;
import unnamed.Mesh;
import unnamed.MathUtil;
import unnamed.RenderResources;
import unnamed.RenderState2;
import unnamed.SkinnedMesh;
import unnamed.SubmeshData;
import unnamed.ColorRgb;
import unnamed.VertexBuffer;
import unnamed.VertexBuffer2;
import unnamed.Viewport;

public class RenderD4d {
    /**
     * The active centre and radius rules, public so that other code can read them.
     */
    public static final SubmeshSortingCenterRule centerRule = SubmeshSortingCenterRule.Center;
    public static final SubmeshSortingRadiusRule radiusRule = SubmeshSortingRadiusRule.Box;
    /**
     * Fixed when the class is compiled. computeSortKeys switches on it, so with this value only
     * the SubmeshCenterDotCameraNear_SubmeshRadius branch ever runs.
     */
    static final SubmeshSortingSortRule sortRule = SubmeshSortingSortRule.SubmeshCenterDotCameraNear_SubmeshRadius;
    // The loader reads the two rules under these names.
    public static final SubmeshSortingCenterRule a = centerRule;
    public static final SubmeshSortingRadiusRule b = radiusRule;

    /** Where a mesh or submesh centre is taken: its bounding box centre, its vertex mean, or its first vertex. */
    public enum SubmeshSortingCenterRule { Center, Gravity, First }

    /** How a radius is taken from the bounding box: its half diagonal, or its smallest or largest half side. */
    public enum SubmeshSortingRadiusRule { Box, MinBox, MaxBox }

    /** Which centre and radius make a draw item's sort distance. */
    public enum SubmeshSortingSortRule {
        /**
         * computeSortKeys adds a radius term to a centre term. The radius term is either the
         * per-submesh boneWeights entry or the per-mesh rootWeight.
         */
        SubmeshCameraDist_SubmeshRadius,
        SubmeshOffsetVecDotCameraNear_SubmeshRadius,
        SubmeshLocalOffsetVecDotCameraNear_SubmeshRadius,
        SubmeshCenterDotCameraNear_SubmeshRadius,
        MeshCenterDotCameraNear_SubmeshRadius,
        SubmeshCenterDotCameraNear_MeshRadius,
        MeshCenterDotCameraNear_MeshRadius,
        /**
         * Uses the submesh boneTracks entry and its radius without the camera near term.
         */
        Test
    }

    /**
     * The objects last applied to GL. The apply methods compare each new object against these to
     * skip redundant state changes, and render resets them to the defaults below at the start of
     * every frame.
     */
    Material2 currentMaterial;
    RenderState2 currentPolygon;
    CompositingMode currentCompositing;
    Mesh currentVertices;
    SubmeshData currentAppearance;

    /**
     * Placeholders that the current* fields point to at the start of a frame, so the first draw
     * item's state is compared against these rather than against the previous frame's objects.
     */
    final Material2 defaultMaterial = new Material2();
    final RenderState2 defaultPolygon = new RenderState2();
    final CompositingMode defaultCompositing = new CompositingMode();
    final Mesh defaultVertices = new Mesh();
    final Layer2 defaultTexture = new Layer2();
    final SubmeshData defaultAppearance = new SubmeshData();
    /**
     * One slot per texture unit, holding the layer last applied there. A null slot means
     * applyTexture disabled texturing on that unit.
     */
    final Layer2[] textureUnits = new Layer2[4];
    /**
     * Shared by every instance and built lazily by the first render call, using that call's GL
     * context.
     */
    static Layer2 fadeTexture;

    /**
     * Writes a distance into each DrawItem and then sorts the vector in place, so render draws the
     * items in the order left here.
     */
    static void computeSortKeys(Vector vector, Viewport viewport)
    {
        // Elements 3, 7 and 11 of the view matrix, its translation entries.
        float viewMat03_x = (viewport.viewMatrix.get(0 * 4 + 3));
        float viewMat03_y = (viewport.viewMatrix.get(1 * 4 + 3));
        float viewMat03_z = (viewport.viewMatrix.get(2 * 4 + 3));

        // Elements 8, 9 and 10, the third row of the view matrix, used as the axis that centres
        // are projected on.
        float camX = (viewport.viewMatrix.get(2 * 4 + 0));
        float camY = (viewport.viewMatrix.get(2 * 4 + 1));
        float camZ = (viewport.viewMatrix.get(2 * 4 + 2));

        // Cancels the translation along that axis. Example: with row (0,0,1) and translation
        // (0,0,-10) this gives 10, so a centre at z=2 with radius 1 gets the key 1+2+10=13.
        float camNearDist = -(viewMat03_x * camX + viewMat03_y * camY + viewMat03_z * camZ);

        Iterator iterator = vector.iterator();

        while(iterator.hasNext())
        {
            DrawItem drawItem = (DrawItem)iterator.next();
            SkinnedMesh mesh = drawItem.mesh;
            switch(sortRule)
            {
                default:
                    break;
                case SubmeshCameraDist_SubmeshRadius:
                {
                    // Straight-line distance from the submesh centre to the translation entries.
                    // Example: with centre (3,4,0) and translation (0,0,0), the key is the radius
                    // plus 5.
                    float dx = (mesh.trackTargets[drawItem.submeshIndex].getX() - viewport.viewMatrix.get(0 * 4 + 3));
                    float dy = (mesh.trackTargets[drawItem.submeshIndex].getY() - viewport.viewMatrix.get(1 * 4 + 3));
                    float dz = (mesh.trackTargets[drawItem.submeshIndex].getZ() - viewport.viewMatrix.get(2 * 4 + 3));

                    drawItem.distance = mesh.boneWeights[drawItem.submeshIndex] + MathUtil.sqrt(dx * dx + dy * dy + dz * dz);
                    break;
                }

                case SubmeshOffsetVecDotCameraNear_SubmeshRadius:
                {
                    // Projects only the offset of the submesh centre from the mesh centre and adds
                    // no near term. Keys therefore order submeshes relative to their own mesh, not
                    // across meshes.
                    float dx = (mesh.trackTargets[drawItem.submeshIndex].getX() - mesh.rootTarget.getX());
                    float dy = (mesh.trackTargets[drawItem.submeshIndex].getY() - mesh.rootTarget.getY());
                    float dz = (mesh.trackTargets[drawItem.submeshIndex].getZ() - mesh.rootTarget.getZ());

                    drawItem.distance = mesh.boneWeights[drawItem.submeshIndex] + dx * camX + dy * camY + dz * camZ;
                    break;
                }

                case SubmeshLocalOffsetVecDotCameraNear_SubmeshRadius:
                {
                    // Same as the previous case, but uses the boneTracks and rootTrack positions
                    // instead of trackTargets and rootTarget.
                    float dx = (mesh.boneTracks[drawItem.submeshIndex].getX() - mesh.rootTrack.getX());
                    float dy = (mesh.boneTracks[drawItem.submeshIndex].getY() - mesh.rootTrack.getY());
                    float dz = (mesh.boneTracks[drawItem.submeshIndex].getZ() - mesh.rootTrack.getZ());

                    drawItem.distance = mesh.boneWeights[drawItem.submeshIndex] + dx * camX + dy * camY + dz * camZ;
                    break;
                }

                case SubmeshCenterDotCameraNear_SubmeshRadius:
                {
                    float tx = (mesh.trackTargets[drawItem.submeshIndex].getX());
                    float ty = (mesh.trackTargets[drawItem.submeshIndex].getY());
                    float tz = (mesh.trackTargets[drawItem.submeshIndex].getZ());
                    // Projected submesh centre plus radius, shifted by camNearDist. This is the
                    // branch the fixed sortRule selects.
                    drawItem.distance = mesh.boneWeights[drawItem.submeshIndex] + tx * camX + ty * camY + tz * camZ + camNearDist;
                    break;
                }

                case MeshCenterDotCameraNear_SubmeshRadius:
                {
                    float tx = (mesh.rootTarget.getX());
                    float ty = (mesh.rootTarget.getY());
                    float tz = (mesh.rootTarget.getZ());
                    drawItem.distance = mesh.boneWeights[drawItem.submeshIndex] + tx * camX + ty * camY + tz * camZ + camNearDist;
                    break;
                }
                case SubmeshCenterDotCameraNear_MeshRadius:
                {
                    float tx = (mesh.trackTargets[drawItem.submeshIndex].getX());
                    float ty = (mesh.trackTargets[drawItem.submeshIndex].getY());
                    float tz = (mesh.trackTargets[drawItem.submeshIndex].getZ());
                    drawItem.distance = mesh.rootWeight + tx * camX + ty * camY + tz * camZ + camNearDist;
                    break;
                }
                case MeshCenterDotCameraNear_MeshRadius:
                {
                    float tx = (mesh.rootTarget.getX());
                    float ty = (mesh.rootTarget.getY());
                    float tz = (mesh.rootTarget.getZ());
                    drawItem.distance = mesh.rootWeight + tx * camX + ty * camY + tz * camZ + camNearDist;
                    break;
                }

                case Test:
                    float tx = (mesh.boneTracks[drawItem.submeshIndex].getX());
                    float ty = (mesh.boneTracks[drawItem.submeshIndex].getY());
                    float tz = (mesh.boneTracks[drawItem.submeshIndex].getZ());
                    drawItem.distance = mesh.boneWeights[drawItem.submeshIndex] + tx * camX + ty * camY + tz * camZ;
                    break;
            }
        }

        // Runs only after every item has its key, because the sort compares the distance values of
        // all items.
        DrawItem.sortDrawItems(vector);
    }

    /**
     * Callers must push the modelview matrix first, because this method multiplies into it and
     * does not undo that. It leaves the matrix mode at MODELVIEW when it returns.
     */
    void renderSubmesh(GL10 gl, int rendered, SkinnedMesh skinnedMesh, int submeshIndex) {
        GL11 gl11 = (GL11)gl;
        // The vertex colour comes from the shader colour. Its alpha is scaled by effectiveScale,
        // so an effectiveScale of 0.5 halves the colour's alpha.
        gl11.glColor4f(
                skinnedMesh.shader.indices3.getRed(),
                skinnedMesh.shader.indices3.getGreen(),
                skinnedMesh.shader.indices3.getBlue(),
                skinnedMesh.effectiveScale * skinnedMesh.shader.indices3.getAlpha()
        );
        // GL applies these in reverse order: vertices are scaled uniformly first, then translated,
        // then transformed by outputMatrix.
        gl11.glMultMatrixf(skinnedMesh.outputMatrix.elements, 0);
        gl11.glTranslatef(
                skinnedMesh.shader.translation[0],
                skinnedMesh.shader.translation[1],
                skinnedMesh.shader.translation[2]
        );
        gl11.glScalef(
                skinnedMesh.shader.positionScale,
                skinnedMesh.shader.positionScale,
                skinnedMesh.shader.positionScale
        );
        applyVertexArrays(gl11, skinnedMesh.shader);
        // Must come before the applyTexture calls, whose glLoadIdentity and glMultMatrixf are
        // meant for each unit's texture matrix.
        gl.glMatrixMode(GL10.GL_TEXTURE);
        SubmeshData submeshData = skinnedMesh.submeshes[submeshIndex];
        IndexBuffer indexBuffer = skinnedMesh.indexBuffers[submeshIndex];

        // Units beyond the submesh's layers get null, so a unit that an earlier submesh used is
        // switched off.
        for(int unit = 0; unit < 4; ++unit) {
            if (unit < submeshData.layers.length) {
                this.applyTexture(gl11, submeshData.layers[unit], unit, skinnedMesh);
            } else {
                this.applyTexture(gl11, null, unit, skinnedMesh);
            }
        }
        // The fade layer is added only while the mesh is partly faded and the shader has
        // per-vertex colours.
        if(skinnedMesh.effectiveScale < 1.0f) {
            if(fadeTexture != null && skinnedMesh.shader.colors != null) {
                // Example: an effectiveScale of 0.5 gives 127. The set call below then stores
                // (15/16, 7/16, 0), the low and high four bits of 127 each divided by 16.
                int opacityInt = (int)(skinnedMesh.effectiveScale * 255.0f);
                // The fade layer goes in the first texture unit the submesh does not use. With
                // four or more layers no unit is free, and the fade layer is skipped.
                int texUnit = submeshData.layers.length;

                fadeTexture.baseColor.set((opacityInt % 16) / 16.0f, ((opacityInt / 16) / 16.0f), 0.0f);

                if (texUnit < this.textureUnits.length) {
                    this.applyTexture(gl11, fadeTexture, texUnit, skinnedMesh);
                }
            }
        }
        // Applied last, after the textures, with the rendered pass value that can override
        // blending.
        this.applyAppearance(gl11, rendered, submeshData, skinnedMesh);
        // A nonzero count is bound as the element buffer and the draw reads from offset 0.
        // Otherwise the index data is passed from client memory. In both cases the index count is
        // indices2.remaining().
        if (indexBuffer.count != 0) {
            gl11.glBindBuffer(34963, indexBuffer.count);
            gl11.glDrawElements(GL10.GL_TRIANGLES, indexBuffer.indices2.remaining(), GL10.GL_UNSIGNED_SHORT, 0);
        } else {
            gl11.glBindBuffer(34963, 0);
            gl.glDrawElements(GL10.GL_TRIANGLES, indexBuffer.indices2.remaining(), GL10.GL_UNSIGNED_SHORT, indexBuffer.indices2);
        }

        gl.glMatrixMode(GL10.GL_MODELVIEW);
    }

    /**
     * Draws one frame of renderResources.items. The rendered value is passed unchanged to
     * applyAppearance, where the values 64 and 32 force a blend mode.
     */
    public void render(GL10 gl, Viewport viewport, RenderResources renderResources, Matrix4 transform, int updateParam, int rendered, float updateValue) {
        RenderResources.uploadResource(gl, renderResources);
        if(fadeTexture == null) {
            // 16x16 alpha texture holding the values 0..255, sampled per opacity level
            Layer2 layer = fadeTexture = new Layer2();
            layer.buffer = new VertexBuffer();
            layer.color = new ColorRgb(0, 0, 0);
            // Selects the case 227 branch of applyTexture's texture environment switch.
            layer.mode = 227;
            layer.blend = 240;// 240 => 33071
            layer.start = 240;// 240 => 33071
            layer.count = 210;
            layer.offset = 210;


            layer.buffer.stride = 96;
            layer.buffer.readOnly = true;
            layer.buffer.offset = 16;
            layer.buffer.count = 16;
            // 16 × 16 = 256 bytes. The loop stores byte i at index i, so the table holds 0 to 255
            // read as unsigned, one value per texel.
            layer.buffer.data3 = ByteBuffer.allocateDirect(layer.buffer.offset * layer.buffer.count);
            for(int i = 0; i < layer.buffer.data3.remaining(); i++) {
                layer.buffer.data3.put(i, (byte)i);
            }
            // The texture name is stored in buffer.capacity, which applyTexture binds as the
            // texture id.
            layer.buffer.capacity = GlUtil.createTexture(gl, 6406, layer.buffer.offset, layer.buffer.count, layer.buffer.data3);
            layer.maxColor.set(0.0f, 0.0f, 1.0f);
        }
        // Resetting the cache here makes the first item of each frame compare against the defaults
        // instead of objects from the previous frame.
        this.currentMaterial = defaultMaterial;
        this.currentPolygon = defaultPolygon;
        this.currentCompositing = defaultCompositing;
        this.currentVertices = defaultVertices;
        this.currentAppearance = defaultAppearance;
        // Every unit starts out recorded as holding defaultTexture, so each unit's first
        // applyTexture call of the frame compares against it.
        Arrays.fill(textureUnits, defaultTexture);
        // Runs before computeSortKeys, which reads the items' mesh centres and radii.
        renderResources.update(transform, updateParam, updateValue);
        computeSortKeys(renderResources.items, viewport);
        Iterator iterator = renderResources.items.iterator();

        while(iterator.hasNext()) {
            DrawItem item = (DrawItem)iterator.next();
            // The push and pop keep each submesh's glMultMatrixf, translate and scale from
            // building up on the next item.
            gl.glPushMatrix();
            this.renderSubmesh(gl, rendered, item.mesh, item.submeshIndex
            );
            gl.glPopMatrix();
        }

        // For each of the four units, this clears the texture matrix, turns off texturing and the
        // texture coordinate array, and unbinds the texture. The active unit here can be any of
        // them, because renderSubmesh and applyTexture leave it at the last unit used.
        for(int i = 0; i < 4; ++i) {
            gl.glClientActiveTexture(33984 + i);
            gl.glActiveTexture(33984 + i);
            gl.glMatrixMode(GL10.GL_TEXTURE);
            gl.glLoadIdentity();
            gl.glDisable(GL10.GL_TEXTURE_2D);
            gl.glDisableClientState(32888);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
        }

        // Leaves texture unit 0 active, both client-side and server-side, and unbinds the array
        // and element buffers.
        gl.glClientActiveTexture(33984);
        gl.glActiveTexture(33984);
        ((GL11)gl).glBindBuffer(34962, 0);
        ((GL11)gl).glBindBuffer(34963, 0);
        // Turns off the colour, vertex and normal arrays and resets lighting, blending, depth
        // writes, culling and winding to fixed values, whatever the last item set.
        gl.glEnable(GL10.GL_LIGHTING);
        gl.glDisable(GL11.GL_COLOR_MATERIAL);
        gl.glDisableClientState(32886);
        gl.glDisable(GL10.GL_ALPHA_TEST);
        gl.glDepthMask(true);
        gl.glDisable(GL10.GL_BLEND);
        gl.glFrontFace(GL10.GL_CCW);
        gl.glEnable(GL10.GL_CULL_FACE);
        gl.glDisableClientState(32884);
        gl.glDisableClientState(32885);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
    }

    /**
     * Applies the material, polygon and compositing state, each only when it differs from the
     * cached one. The rendered pass value can replace the compositing blend mode.
     */
    void applyAppearance(GL11 gl, int rendered, SubmeshData submeshData, SkinnedMesh skinnedMesh) {
        Material2 material = submeshData.color;
        RenderState2 polygon = submeshData.renderState;
        CompositingMode compositing = submeshData.transform;
        // Only the cache is updated here. No GL call depends on the appearance object itself.
        if (!GlUtil.objectsEqual(submeshData, this.currentAppearance)) {
            this.currentAppearance = submeshData;
        }

        if (!GlUtil.objectsEqual(material, this.currentMaterial)) {
            this.currentMaterial = material;
            // A material turns on lighting and sets all five material terms. Its enabled flag
            // decides whether vertex colours feed the material.
            if (material != null) {
                gl.glEnable(GL10.GL_LIGHTING);
                if (material.enabled) {
                    gl.glEnable(GL11.GL_COLOR_MATERIAL);
                } else {
                    gl.glDisable(GL11.GL_COLOR_MATERIAL);
                }

                gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_DIFFUSE, material.diffuse.toFloatArray(), 0);
                gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL11.GL_AMBIENT, material.ambient.toFloatArray(), 0);
                gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_SPECULAR, material.specular.toFloatArray(), 0);
                gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL11.GL_EMISSION, material.emissive.toFloatArray(), 0);
                gl.glMaterialf(GL10.GL_FRONT_AND_BACK, GL10.GL_SHININESS, material.shininess);
            } else {
                // Without a material, lighting is off and vertex colours are used directly, but
                // only if the mesh has any.
                if(skinnedMesh.shader.colors != null) {
                    gl.glEnable(GL11.GL_COLOR_MATERIAL);
                } else {
                    gl.glDisable(GL11.GL_COLOR_MATERIAL);
                }
                gl.glDisable(GL10.GL_LIGHTING);
            }
        }

        if (!GlUtil.objectsEqual(polygon, this.currentPolygon)) {
            this.currentPolygon = polygon;
            // Mode 162 turns culling off. Any other mode culls, with the front face taken from
            // index4. Mode 161 reverses that choice, so index4 == 169 gives counter-clockwise
            // there but clockwise otherwise.
            if (polygon.mode == 162) {
                gl.glDisable(GL10.GL_CULL_FACE);
            } else {
                gl.glEnable(GL10.GL_CULL_FACE);
                if (polygon.mode != 161) {
                    gl.glFrontFace(polygon.index4 == 169 ? GL10.GL_CW : GL10.GL_CCW);
                } else {
                    gl.glFrontFace(polygon.index4 != 169 ? GL10.GL_CW : GL10.GL_CCW);
                }
            }

            // Smooth shading is set whenever the polygon state changes, whatever its values.
            gl.glShadeModel(GL11.GL_SMOOTH);
        }

        if (!GlUtil.objectsEqual(compositing, this.currentCompositing)) {
            this.currentCompositing = compositing;
            boolean colorWrite = compositing.colorWrite;
            gl.glColorMask(colorWrite, colorWrite, colorWrite, compositing.alphaWrite);
            // With depth testing off, the depth function is also set to always pass.
            if (compositing.depthTest) {
                gl.glEnable(GL10.GL_DEPTH_TEST);
                gl.glDepthFunc(GL10.GL_LEQUAL);
            } else {
                gl.glDisable(GL10.GL_DEPTH_TEST);
                gl.glDepthFunc(GL10.GL_ALWAYS);
            }

            // Polygon offset is used only when the factor or the units are positive. Zero or
            // negative values in both turn it off.
            if (compositing.depthOffsetFactor > 0.0F || compositing.depthOffsetUnits > 0.0F) {
                gl.glEnable(GL11.GL_POLYGON_OFFSET_FILL);
                gl.glPolygonOffset(compositing.depthOffsetFactor, compositing.depthOffsetUnits);
            } else {
                gl.glDisable(GL11.GL_POLYGON_OFFSET_FILL);
            }

            // A threshold of 0 or below disables alpha testing. Above 0, only fragments with alpha
            // greater than it are kept.
            if (compositing.alphaThreshold > 0.0F) {
                gl.glEnable(GL10.GL_ALPHA_TEST);
                gl.glAlphaFunc(GL10.GL_GREATER, compositing.alphaThreshold);
            } else {
                gl.glDisable(GL10.GL_ALPHA_TEST);
            }

            // The pass value overrides the material's blend mode: rendered 64 forces mode 65 and
            // rendered 32 forces mode 64. Example: a compositing with blendMode 68 drawn with
            // rendered 32 is alpha-blended anyway. The override runs only when the compositing
            // object changes.
            int blendMode = compositing.blendMode;
            if (rendered == 64) {
                blendMode = 65;
            } else if (rendered == 32) {
                blendMode = 64;
            }

            // Modes 64 to 67 enable blending with different factor pairs, and 68 disables it. Any
            // other value leaves the previous blend state in place.
            switch(blendMode) {
                case 64:
                    gl.glEnable(3042);
                    gl.glBlendFunc(770, 771);
                    break;
                case 65:
                    gl.glEnable(3042);
                    gl.glBlendFunc(770, 1);
                    break;
                case 66:
                    gl.glEnable(3042);
                    gl.glBlendFunc(774, 0);
                    break;
                case 67:
                    gl.glEnable(3042);
                    gl.glBlendFunc(774, 768);
                    break;
                case 68:
                    gl.glDisable(3042);
                    gl.glBlendFunc(1, 0);
            }

            // Depth writes follow the compositing flag on every change, after the blend state is
            // set.
            gl.glDepthMask(compositing.depthWrite);
        }

    }

    /**
     * Selects the unit first, so even an unchanged layer leaves that unit active for the caller.
     * Expects the matrix mode to be GL_TEXTURE, as renderSubmesh sets it.
     */
    void applyTexture(GL11 gl, Layer2 layer, int unit, SkinnedMesh skinnedMesh) {
        gl.glActiveTexture(33984 + unit);
        if (!GlUtil.objectsEqual(layer, this.textureUnits[unit])) {
            this.textureUnits[unit] = layer;
            if (layer == null) {
                gl.glActiveTexture(33984 + unit);
                gl.glDisable(3553);
            } else {
                if (layer != null) {
                    // Rebuilds the unit's texture matrix from the layer's outputMatrix. The
                    // shader's per-unit bias and scale are added only for units the shader has
                    // texture coordinates for.
                    gl.glLoadIdentity();
                    gl.glMultMatrixf(layer.outputMatrix.elements, 0);
                    if(skinnedMesh.shader != null && unit < skinnedMesh.shader.texCoords.length) {
                        gl.glTranslatef(skinnedMesh.shader.texCoordBias[unit][0], skinnedMesh.shader.texCoordBias[unit][1], skinnedMesh.shader.texCoordBias[unit][2]);
                        gl.glScalef(skinnedMesh.shader.texCoordScale[unit], skinnedMesh.shader.texCoordScale[unit], 1.0f);
                    }
                }

                int textureId = layer.buffer.capacity;
                gl.glEnable(3553);
                gl.glBindTexture(3553, textureId);
                // Maps the layer mode to a texture environment mode, and case 225 also sets the
                // environment colour from layer.color. Modes outside 224 to 228 leave the previous
                // environment in place.
                switch(layer.mode) {
                    case 224:
                        gl.glTexEnvi(8960, 8704, 260);
                        break;
                    case 225:
                        gl.glTexEnvi(8960, 8704, 3042);
                        gl.glTexEnvfv(8960, 8705, new float[]{layer.color.getRed(), layer.color.getGreen(), layer.color.getBlue(), 1.0F}, 0);
                        break;
                    case 226:
                        gl.glTexEnvi(8960, 8704, 8449);
                        break;
                    case 227:
                        gl.glTexEnvi(8960, 8704, 8448);
                        break;
                    case 228:
                        gl.glTexEnvi(8960, 8704, 7681);
                }

                // Nearest filtering for both minification and magnification, with no mipmaps.
                gl.glTexParameteri(3553, 10241, 9728);
                gl.glTexParameteri(3553, 10240, 9728);
                // A value of 240 clamps that axis to the edge and any other value repeats. blend
                // controls the S axis and start controls the T axis.
                gl.glTexParameteri(3553, 10242, layer.blend == 240 ? 33071 : 10497);
                gl.glTexParameteri(3553, 10243, layer.start == 240 ? 33071 : 10497);
            }
        }

    }

    /**
     * Sets the position, texture coordinate, colour and normal arrays for a mesh, only when it
     * differs from currentVertices. Each array reads from its GL buffer at offset 0 when bufferId
     * is nonzero, and from client memory in data4 otherwise.
     */
    void applyVertexArrays(GL11 gl, Mesh mesh) {
        int texIndex = 33984;
        // Texture coordinates are always read as two components per vertex.
        int texCoordType = 2;
        int unit;
        if (!GlUtil.objectsEqual(mesh, this.currentVertices)) {
            this.currentVertices = mesh;
            gl.glEnableClientState(32884);
            if (mesh.positions.bufferId != 0) {
                gl.glBindBuffer(34962, mesh.positions.bufferId);
                // A componentSize of 1 is read as bytes, 2 as shorts, and any other value as
                // floats.
                gl.glVertexPointer(3, mesh.positions.componentSize == 1 ? GL10.GL_BYTE : (mesh.positions.componentSize == 2 ? GL10.GL_SHORT : GL10.GL_FLOAT), 0, 0);
            } else {
                gl.glBindBuffer(34962, 0);
                gl.glVertexPointer(3, mesh.positions.componentSize == 1 ? GL10.GL_BYTE : (mesh.positions.componentSize == 2 ? GL10.GL_SHORT : GL10.GL_FLOAT), 0, mesh.positions.data4);
            }

            // Units at or beyond texCoordCount have their coordinate array turned off. The loop
            // leaves the client-active unit at unit 3, which render sets back to unit 0 at the
            // end.
            for(unit = 0; unit < 4; ++unit) {
                if (unit < mesh.texCoordCount) {
                    VertexBuffer2 texCoords = mesh.texCoords[unit];
                    gl.glClientActiveTexture(texIndex + unit);
                    gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
                    if (texCoords.bufferId != 0) {
                        gl.glBindBuffer(34962, texCoords.bufferId);
                        gl.glTexCoordPointer(texCoordType, texCoords.componentSize == 1 ? GL10.GL_BYTE : (texCoords.componentSize == 2 ? GL10.GL_SHORT : GL10.GL_FLOAT), 0, 0);
                    } else {
                        gl.glBindBuffer(34962, 0);
                        gl.glTexCoordPointer(texCoordType, texCoords.componentSize == 1 ? GL10.GL_BYTE : (texCoords.componentSize == 2 ? GL10.GL_SHORT : GL10.GL_FLOAT), 0, texCoords.data4);
                    }
                } else {
                    gl.glClientActiveTexture(texIndex + unit);
                    gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
                }
            }

            if (mesh.colors != null) {
                gl.glEnableClientState(GL11.GL_COLOR_ARRAY);
                if (mesh.colors.bufferId != 0) {
                    gl.glBindBuffer(34962, mesh.colors.bufferId);
                    // Colours are four components, read as unsigned bytes when componentSize is 1
                    // and as floats otherwise. Sizes that would be shorts elsewhere are read as
                    // floats here.
                    gl.glColorPointer(4, mesh.colors.componentSize == 1 ? GL10.GL_UNSIGNED_BYTE : GL10.GL_FLOAT, 0, 0);
                } else {
                    gl.glBindBuffer(34962, 0);
                    gl.glColorPointer(4, mesh.colors.componentSize == 1 ? GL10.GL_UNSIGNED_BYTE : GL10.GL_FLOAT, 0, mesh.colors.data4);
                }
            } else {
                gl.glDisableClientState(GL11.GL_COLOR_ARRAY);
            }

            // Normals take no component count, since GL always reads three per vertex. They follow
            // the same buffer-or-client rule as the other arrays.
            if (mesh.normals != null) {
                gl.glEnableClientState(32885);
                if (mesh.normals.bufferId != 0) {
                    gl.glBindBuffer(34962, mesh.normals.bufferId);
                    gl.glNormalPointer(mesh.normals.componentSize == 1 ? GL10.GL_BYTE : (mesh.normals.componentSize == 2 ? GL10.GL_SHORT : GL10.GL_FLOAT), 0, 0);
                } else {
                    gl.glBindBuffer(34962, 0);
                    gl.glNormalPointer(mesh.normals.componentSize == 1 ? GL10.GL_BYTE : (mesh.normals.componentSize == 2 ? GL10.GL_SHORT : GL10.GL_FLOAT), 0, mesh.normals.data4);
                }
            } else {
                gl.glDisableClientState(32885);
            }
        }

    }
}
