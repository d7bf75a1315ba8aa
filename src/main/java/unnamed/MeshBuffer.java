/*
 * Holds a mesh's GL buffers, bone arrays and material textures behind the ParameterBinder
 * callbacks. bindCounter attaches the SkinnedModel and frame, and allocates one 4x4 float matrix
 * per bone on first use. uploadBuffers turns the two short buffers into GL buffer objects when
 * depth is in use. onReset deletes those buffer objects, drops every array and buffer reference,
 * then runs the parent reset.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class MeshBuffer extends ParameterBinder {
    static boolean vboSupported = false;
    float[] worldMatrices;
    byte[] vertexBytes;
    int vertexBufferHandle;
    int vertexCount;
    FloatBuffer vertexBuffer;
    FloatBuffer normalBuffer;
    ShortBuffer indexBuffer;
    int vboHandle;
    ByteBuffer byteBuffer;
    FloatBuffer uvBuffer;
    ShortBuffer indexShortBuffer;
    int indexVboHandle;
    public int boneCount;
    public int[] boneIndices;
    public float[] boneWeights;
    int sizeBytes;
    ShortBuffer[] indexBuffers;
    byte[] tempBytes1;
    byte[] tempBytes2;
    int frameIndex;
    float alpha;
    SkinnedModel model;
    boolean visible;
    float opacity;
    int layer;
    float scale;
    Texture[] materials;

    MeshBuffer() {
        this.visible = true;
        this.opacity = 1.0f;
        this.layer = 0;
        this.scale = 1.0f;
        this.materials = new Texture[0];
    }

    @Override
    public void setFloat(float value) {
        this.scale = value / 100.0f;
    }

    @Override
    public void setInt(int value) {
        this.layer = value;
    }

    void uploadBuffers(GL10 gl) {
        if (GlEngine.instance.useDepth) {
            // 34963 = GL_ELEMENT_ARRAY_BUFFER, 34962 = GL_ARRAY_BUFFER
            this.indexVboHandle = GlUtil.createBuffer(gl, 34963, this.indexShortBuffer);
            this.vboHandle = GlUtil.createBuffer(gl, 34962, this.indexBuffer);
        }
    }

    @Override
    public void bindCounter(final Counter model, final int frameIndex) {
        // The cast throws ClassCastException for any Counter that is not a SkinnedModel.
        this.model = (SkinnedModel) model;
        this.frameIndex = frameIndex;
        if (this.worldMatrices == null) {
            // Allocated once at 16 floats per bone, so 20 bones take 320 floats; later binds reuse
            // the same array.
            this.worldMatrices = new float[this.boneCount * 16];
        }
    }

    @Override
    public void addChunk(final Chunk chunk) {
        this.addChunks(new Chunk[]{chunk});
    }

    @Override
    public void setBool(final boolean b) {
    }

    @Override
    public void addChunks(final Chunk[] array) {
        this.materials = new Texture[array.length];
        // arraycopy stores each Chunk into a Texture array, so every element must be a Texture or
        // an ArrayStoreException is thrown.
        System.arraycopy(array, 0, this.materials, 0, array.length);
    }

    @Override
    public void onReset() {
        // Skipped while vboHandle is still 0, as it stays until uploadBuffers stores a handle.
        if (this.vboHandle != 0) {
            if (GlEngine.instance.getGL2() != null) {
                ((GL11) GlEngine.instance.requireGL()).glDeleteBuffers(2, new int[]{this.vboHandle, this.indexVboHandle}, 0);
            } else {
                GlEngine.instance.onStart();
                ((GL11) GlEngine.instance.requireGL()).glDeleteBuffers(2, new int[]{this.vboHandle, this.indexVboHandle}, 0);
                GlEngine.instance.onStop();
            }
        }
        this.normalBuffer = null;
        this.indexBuffer = (this.indexShortBuffer = null);
        this.vertexBuffer = null;
        this.byteBuffer = null;
        this.uvBuffer = null;
        this.boneIndices = null;
        this.boneWeights = null;
        this.tempBytes1 = (this.tempBytes2 = null);
        this.indexBuffers = null;
        this.worldMatrices = null;
        this.materials = null;
        super.onReset();
    }

    @Override
    public void onStep(final int n) {
        // Integer division keeps only the whole part of a 16.16 fixed-point value: 98304 gives 1,
        // not 1.5.
        this.alpha = n / 65536;
    }
}
