/*
 * Keeps a projection (orthographic or perspective), a model-view matrix and a scissor rectangle,
 * each with a dirty flag. Setters store values and raise the flag, and the apply methods load the
 * values into GL10 and clear it. A new instance starts orthographic over -1 to 1 on both axes.
 */
package unnamed;

import javax.microedition.khronos.opengles.GL10;

public class Viewport {
	public Matrix4 modelView=new Matrix4();
	public Matrix4 viewMatrix=new Matrix4();
	/** The view matrix under the name the native renderer uses; the same object as viewMatrix. */
	public final Matrix4 cameraMatrix=viewMatrix;

	/** The projection of the surface drawn last (AndroidGraphics sets it); RenderStage reads its planes. */
	public static Viewport instance;
	/**
	 * The near and far plane distances RenderStage hands to Renderer.setProjection(near, far, fov),
	 * under the names it reads: near 1 (as in GlEngine.setPerspective's example), far the same
	 * 0x7fff depth the ortho projection below uses.
	 */
	public float width=1, height=0x7fff;

	boolean perspectiveSet;
	float perspectiveWidth;
	float perspectiveHeight;

	float zNear;
	float zFar;

	float orthoLeft;
	float orthoBottom;
	float orthoWidth;
	float orthoHeight;
	
	/**
	 * The array applyModelView loads with glLoadMatrixf, which reads it in column-major order.
	 */
	public float[] matrix={
			1,0,0,0,
			0,1,0,0,
			0,0,1,0,
			0,0,0,1,
		};
	
	protected Drawable2 surface;
	
	LineSegment xRange=new LineSegment(new Vector3(0,0,0), new Vector3(1,0,0));
	LineSegment yRange=new LineSegment(new Vector3(0,0,0), new Vector3(1,0,0));
	LineSegment zRange=new LineSegment(new Vector3(0,0,0), new Vector3(1,0,0));
	LineSegment wRange=new LineSegment(new Vector3(0,0,0), new Vector3(1,0,0));

	public boolean projectionDirty=true;

	public boolean modelViewDirty=true;

	public boolean scissorDirty=true;

	private void markScissorDirty() {
		scissorDirty=true;
	}

	boolean scissorEnabled;
	float scissorLeft;
	float scissorTop;
	float scissorRight;
	float scissorBottom;

	Viewport(Drawable2 $surface) {
		this.surface=$surface;
		setOrtho(-1, -1, 2, 2);
	}

	public void disableScissor() {
		scissorEnabled=false;
		markScissorDirty();
	}

	public void setPerspective(float $width, float $height, float $zNear, float $zFar) {
		projectionDirty=true;
		perspectiveSet=true;
		perspectiveWidth=$width;
		perspectiveHeight=$height;
		zNear = $zNear;
		zFar = $zFar;
		// The ortho bounds are centred on zero: orthoLeft is minus half of orthoWidth, and
		// orthoBottom is minus half of orthoHeight.
		orthoWidth = $zNear*2*QtMathUtil.cot($width*$height/2);
		orthoHeight = $zNear*2*QtMathUtil.cot($width/2);
		orthoLeft = -$zNear*QtMathUtil.cot($width*$height/2);
		orthoBottom = -$zNear*QtMathUtil.cot($width/2);
		markScissorDirty();
	}

	public void setTranslation(int x, int y) {
		scissorDirty=true;
		modelViewDirty=true;
		
		modelView.setIdentity();
		modelView.copyTo(matrix);
		
		// Indices 12 and 13 hold the translation in column-major order, matching the translate
		// applied to modelView.
		matrix[12]=x;
		matrix[13]=y;

		modelView.translate(x, y, 0);
		markScissorDirty();
	}

	public void setScissor(int left, int top, int w, int h) {
		scissorEnabled=true;
		scissorLeft=left;
		scissorTop=top;
		scissorRight=left+w;
		scissorBottom=top+h;
		markScissorDirty();
	}
	
	public void applyScissor(GL10 $gl) {
		scissorDirty=false;
		if (scissorEnabled) {
			$gl.glEnable(GL10.GL_SCISSOR_TEST);
			// Each edge is truncated before subtracting, so left 1.5 and right 4.9 give x 1 and
			// width 3.
			$gl.glScissor((int)(scissorLeft), (int)(scissorTop),
					(int)(scissorRight)-(int)(scissorLeft), (int)(scissorBottom)-(int)(scissorTop));
		} else {
			$gl.glDisable(GL10.GL_SCISSOR_TEST);
		}
	}
	
	public void applyProjection(GL10 $gl, boolean invert) {
		projectionDirty=false;
		$gl.glMatrixMode(GL10.GL_PROJECTION);
		$gl.glLoadIdentity();
		if (perspectiveSet) {
			GlEngine.instance.setPerspective($gl, perspectiveWidth, perspectiveHeight, zNear, zFar);
		} else {
			// For example, the constructor's setOrtho(-1, -1, 2, 2) gives glOrthof(-1, 1, -1, 1,
			// 0, 32767).
			$gl.glOrthof(orthoLeft, orthoLeft+orthoWidth, orthoBottom, orthoBottom+orthoHeight, 0, 0x7fff);
		}
		// Flips the y and z axes after the projection has been loaded.
		if (invert)
			$gl.glScalef(1, -1, -1);
	}

	public void setModelView(Matrix4 $modelView) {
		scissorDirty=true;
		modelViewDirty=true;
		
		modelView.set($modelView);
		// viewMatrix holds the transpose of the given matrix, and matrix, which is the one loaded
		// into GL, holds its inverse.
		viewMatrix.set($modelView);
		viewMatrix.transpose();
		
		Matrix4 inverted=new Matrix4($modelView);
		inverted.invert();
		inverted.copyTo(matrix);
	
		markScissorDirty();
	}

	public void setOrtho(int left, int top, int width, int height) {
		projectionDirty=true;
		perspectiveSet=false;
	
		orthoLeft=left;
		// top is stored as the bottom edge, so the y range runs from top to top+height.
		orthoBottom=top;
		orthoWidth=width;
		orthoHeight=height;
		markScissorDirty();
	}

	public void applyModelView(GL10 $gl) {
		modelViewDirty=false;
		$gl.glMatrixMode(GL10.GL_MODELVIEW);
		$gl.glLoadMatrixf(matrix, 0);
	}
}
