/*
 * Builds client buffers for a unit square of four corners drawn as two triangles, and when
 * GlEngine.instance.useDepth is set also uploads each through GlUtil.createBuffer, keeping the
 * returned handles.
 */
package unnamed;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

import android.opengl.GLES20;

public class QuadBuffers {
	FloatBuffer positions;
	FloatBuffer texCoords;
	ShortBuffer indices;
	
	int positionVbo;
	int texCoordVbo;
	int indexVbo;
	
	static QuadBuffers createBuffers(GL10 gl) {
		QuadBuffers buf = new QuadBuffers();
		buf.positions = GlUtil.toFloatBuffer(new float[8]);
		buf.texCoords = GlUtil.toFloatBuffer(new float[12]);
		// Indices 0,3,1 and 2,3,0 form two triangles sharing the diagonal between corners (0,0)
		// and (1,1).
		buf.indices = GlUtil.toShortBuffer(new short[] { 0, 3, 1, 2, 3, 0 });
		buf.positions.put(0, 0);
		buf.positions.put(1, 0);
		buf.positions.put(2, 1);
		buf.positions.put(3, 0);
		buf.positions.put(4, 0);
		buf.positions.put(5, 1);
		buf.positions.put(6, 1);
		buf.positions.put(7, 1);
		// Texture coordinates have a stride of three with the third left zero, giving each corner
		// the same (u, v) as its position.
		buf.texCoords.put(0, 0);
		buf.texCoords.put(1, 0);
		buf.texCoords.put(3, 1);
		buf.texCoords.put(4, 0);
		buf.texCoords.put(6, 0);
		buf.texCoords.put(7, 1);
		buf.texCoords.put(9, 1);
		buf.texCoords.put(10, 1);
		if (GlEngine.instance.useDepth) {
			if (buf.positionVbo == 0) {
				buf.positionVbo = GlUtil.createBuffer(gl, GLES20.GL_ARRAY_BUFFER, buf.positions);
			}
			if (buf.texCoordVbo == 0) {
				buf.texCoordVbo = GlUtil.createBuffer(gl, GLES20.GL_ARRAY_BUFFER, buf.texCoords);
			}
			if (buf.indexVbo == 0) {
				buf.indexVbo = GlUtil.createBuffer(gl, GLES20.GL_ARRAY_BUFFER, buf.indices);
			}
		}
		return buf;
	}
}
