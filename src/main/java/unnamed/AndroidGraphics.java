/*
 * Implements a 2D and 3D renderer on OpenGL ES 1.x: it draws rectangles, textures, text, arcs and
 * pixel runs onto a drawable, reads pixels back, and passes 3D scene graphs to MeshRenderer and
 * RenderD4d. Two Viewport objects hold separate GL state: modelView for 2D drawing and projection
 * for 3D rendering. beginDrawing loads the 2D state and sets initialized; endDrawing loads the 3D
 * state and clears it, so the flag records which mode GL is in. Color and blend changes only set
 * dirty flags, and the next beginDrawing applies them. When GlEngine.instance.configSpec is set,
 * logical CurrentFrame coordinates are scaled to drawable pixels.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;
import javax.microedition.m3g.RenderD4d;

public class AndroidGraphics extends BlendCanvas 
implements Renderer, Canvas3
{
	
	/**
	 * Read from GL_MAX_PALETTE_MATRICES_OES in the constructor; it is static, so the most recently
	 * built instance sets it, and it stays zero until then.
	 */
	public static int maxPaletteMatrices;
	/**
	 * Set in the constructor; true only when the extension string contains
	 * GL_OES_byte_coordinates.
	 */
	public static boolean supportsByteCoords;

	static
	{
		maxPaletteMatrices = 0;
	}
	
	/**
	 * Raised by flush and lowered by setDither, which clears the frame only when the count is 1
	 * before the decrement.
	 */
	protected int nestingDepth;
	protected Size font;
	RenderD4d m3gRenderer = new RenderD4d();
	/**
	 * True while GL holds the 2D state set by beginDrawing; endDrawing sets it back to false, so
	 * it is cleared again on every switch to 3D.
	 */
	protected boolean initialized = false;
	


	/**
	 * Packed ARGB; beginDrawing passes it to setBlendColor, and drawTexture splits it into bytes
	 * to restore it after a draw.
	 */
	protected int color = Canvas2.argbColor(0, 0, 0, 255);
	
	
	/**
	 * Together with colorOffset this is written by fillColor in units of 1/255, and the next
	 * beginDrawing applies both.
	 */
	protected float alphaScale = 1.0F;
	protected float colorOffset = 0.0F;
	/**
	 * Set through setStroke; drawTexture passes it to drawQuadWithMatrix as its flip or rotate
	 * case, and 0 adds no extra transform.
	 */
	int filterMode = 0;
	
	/**
	 * Holds a copy of the last non-null transform from applyTransform; endDrawing sends it to
	 * MeshRenderer.setFog whenever stateDirty is set.
	 */
	Transform state = new Transform();	
	boolean stateDirty = true;
	
	boolean colorDirty = true;
	boolean blendDirty = true;

	/**
	 * Uses a glyph cache that holds 32 entries.
	 */
	public AndroidGraphics(GL10 gl, Drawable2 drawable) 
	{
		this(gl, drawable, 32);
	}
	
	
	/**
	 * Order matters: extension queries come first, then fixed GL state, the viewports, the quad
	 * buffers and the projection size; the scratch texture is sized from the drawable last.
	 */
	public AndroidGraphics(GL10 gl, Drawable2 drawable, int glyphCacheSize) 
	{
		String extensions = gl.glGetString(GL10.GL_EXTENSIONS); 
		System.out.println("AndroidDojaGrafics.AndroidDojaGrafics()" + extensions);
		
		GlUtil.checkMatrixPaletteExtension(extensions);
		
		int[] params = { 0 };
		// Uses a one-element array as the output parameter of glGetIntegerv.
		gl.glGetIntegerv(GL11Ext.GL_MAX_PALETTE_MATRICES_OES, params, 0);
		maxPaletteMatrices = params[0];
		supportsByteCoords = extensions.indexOf("GL_OES_byte_coordinates") < 0 ? false : true;
		
		System.out.println("GL_MAX_PALETTE_MATRICES_OES=" + params[0]);
		// Fewer than 24 matrices only prints a warning; construction continues.
		if (params[0] < 24)
			System.err.println("GL_MAX_PALETTE_MATRICES_OES is too little.");
		
		gl.glClearDepthf(1);
		gl.glDepthRangef(0, 1);
		
		gl.glDisable(GL10.GL_STENCIL_TEST);
		
		// The GL10 passed in must also implement GL11, or this cast throws ClassCastException.
		this.gl = (GL11)gl;
		this.drawable = drawable;
		
		this.projection = new Viewport(drawable);
		// Viewport.instance is static and points at this instance's projection viewport, so a
		// later instance replaces it.
		Viewport.instance = this.projection;
		this.modelView = new Viewport(drawable);

		this.vertexBuffers = QuadBuffers.createBuffers(gl);
		
		// Sets the 3D orthographic projection from the logical screen size, not the drawable size.
		setProjectionSize(CurrentFrame.getScreenWidth(), CurrentFrame.getScreenHeight());
		
		gl.glClear(GL10.GL_DEPTH_BUFFER_BIT | GL10.GL_COLOR_BUFFER_BIT);
		
		state.visible = false;
		
		System.out.println("GL_MAX_TEXTURE_SIZE=" + 1024);
		System.out.println("drawable.getWidth()=" + drawable.getWidth());
		System.out.println("drawable.getHeight()=" + drawable.getHeight());
		// Each side is the drawable size clamped to 1024 and then rounded by roundUpToTextureSize;
		// a 1280-pixel-wide drawable gives 1024 before rounding.
		this.scratchTexture = new Texture(
				GlUtil.roundUpToTextureSize(Math.min(drawable.getWidth(), 1024)),
				GlUtil.roundUpToTextureSize(Math.min(drawable.getHeight(), 1024)));
		this.glyphCache = new ProgramCache(glyphCacheSize);
	}
	
	@Override
	public int getPixel(int x, int y) 
	{
		// Reads through getPixelsInto, so the result has red and blue swapped into ARGB order and
		// alpha forced to 0xFF.
		int[] tmp = { 0 };
		readPixels(x, y, 1, 1, tmp, 0);
		return tmp[0];
	}
	
	@Override
	public void begin() 
	{
		// Clears the 2D scissor at the start of each pass.
		modelView.disableScissor();
	}
	
	@Override
	public void setRgb(float near, float far, float fov) 
	{
		float aspect;
		
		if (GlEngine.instance.configSpec != null)
			aspect = (float)CurrentFrame.getScreenWidth() / (float)CurrentFrame.getScreenHeight();
		else
			aspect = (float)drawable.getWidth() / (float)drawable.getHeight();
		
		projection.setPerspective(fov, aspect, near, far);
	}
	
	@Override
	public void setMode(int color) 
	{
		// Only records the color; the next beginDrawing sends it to GL.
		this.color = color;
		this.colorDirty = true;
	}
	
	@Override
	public void fillColor(int fillMode, int alphaScale, int colorOffset) 
	{
		// Mode 1 scales both values by 1/255, mode 2 makes the alpha scale negative with offset 1
		// (255 gives -1.0), and any other mode uses offset 0; beginDrawing applies the result.
		if (fillMode == 1) 
		{
			this.alphaScale = (float)alphaScale / 255.0F;
			this.colorOffset = (float)colorOffset / 255.0F;
		} 
		else if (fillMode == 2) 
		{
			this.alphaScale = -alphaScale / 255.0F;
			this.colorOffset = 1.0F;
		} 
		else 
		{
			this.alphaScale = (float)alphaScale / 255.0F;
			this.colorOffset = 0.0F;
		}
		this.blendDirty = true;
	}

	
	@Override
	public void drawPoint(int x, int y, int width, int space) 
	{
		// Swaps in the color for id 7, draws the rectangle, then restores the previous color;
		// setMode marks the color dirty both times, so the next draw sends the original again.
		int oldColor = this.color;
		setMode(Canvas2.colorById(7));
		strokeRect(x, y, width, space);
		setMode(oldColor);
	}
	
	@Override
	public void drawQuad(int x, int y, int width, int height, int texX, int texY) 
	{
		// Copies the given screen region into the scratch texture and draws it back, flipped vertically.
		
		int scaleX = drawable.getWidth() * x / CurrentFrame.getScreenWidth();
		// Converts logical units to drawable pixels with integer division; with a 480-pixel
		// drawable on a 240-wide screen, x 10 becomes 20.
		int scaleY = drawable.getHeight() * y / CurrentFrame.getScreenHeight();
		int scaleW = drawable.getWidth() * width / CurrentFrame.getScreenWidth();
		int scaleH = drawable.getHeight() * height / CurrentFrame.getScreenHeight();
		
		// Keeps the origin inside the drawable and limits the size to the remaining drawable area
		// and to the scratch texture, never below zero.
		int scaleScreenX = Math.max(0, Math.min(scaleX, drawable.getWidth()));
		int scaleScreenY = Math.max(0, Math.min(scaleY, drawable.getHeight()));
		int scaleScreenW = Math.max(0, Math.min(Math.min(scaleW, drawable.getWidth() - scaleScreenX), scratchTexture.width));
		int scaleScreenH = Math.max(0, Math.min(Math.min(scaleH, drawable.getHeight() - scaleScreenY), scratchTexture.height));
		
		int textureId = scratchTexture.copyFromFramebuffer(gl);
		
		float x2 = (float)CurrentFrame.getScreenWidth() / (float)drawable.getWidth();
		float y2 = (float)CurrentFrame.getScreenHeight() / (float)drawable.getHeight();
		
		// Column-major matrix that scales drawable pixels back to logical units and moves the quad
		// to (x + texX, y + texY).
		float[] scaledMatrix = new float[] { 
				x2, 0, 0, 0,
				0, y2, 0, 0,
				0, 0, 1, 0,
				x + texX, y + texY, 0, 1
				};
		
		beginDrawing();
		MeshRenderer.setBlendColor(gl, 0xFFFFFFFF, 1, 0);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		// Flushes queued GL commands before glCopyTexSubImage2D reads the framebuffer, so the copy
		// includes the pending drawing.
		gl.glFlush();
		drawable.release();
		// GL rows start at the bottom, so the source row is height - (y + h); a 480-high drawable
		// with y 100 and h 50 reads from row 330.
		gl.glCopyTexSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, scaleScreenX, drawable.getHeight() - (scaleScreenY + scaleScreenH), scaleScreenW, scaleScreenH);

		// Filter mode 2 mirrors the quad vertically, which turns the bottom-up rows of the copy
		// right way up.
		drawQuadWithMatrix(scratchTexture.width, scratchTexture.height, scaledMatrix, 0, 0, scaleScreenW, scaleScreenH, 2, 1, vertexBuffers.texCoordVbo, vertexBuffers.positionVbo, vertexBuffers.indexVbo);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
		MeshRenderer.setBlendColor(gl, color, alphaScale, colorOffset);
		// drawQuadWithMatrix multiplied into the modelview matrix, so the 2D modelview is loaded
		// again.
		modelView.applyModelView(gl);
	}
	
	/**
	 * Multiplies the given matrix onto the current modelview without pushing it, applies the
	 * filterMode case, scales the shared quad to clip size, and points the texture matrix at the
	 * (x, y, clipWidth, clipHeight) sub-rectangle of a width x height texture; callers must reload
	 * the modelview afterwards.
	 */
	protected void drawQuadWithMatrix(int width, int height, float[] matrix, int x, int y, int clipWidth, int clipHeight, int filterMode, 
									  float alpha, int vertexVbo, int texCoordVbo, int indexVbo) 
	{
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glMultMatrixf(matrix, 0);
		
		// The cases use distinct values, so at most one runs; each flip or turn is paired with a
		// translation by the clip size so the result keeps covering the same area; cases 4 and 5
		// translate by the swapped dimension because the turn swaps the axes.
		if (filterMode == 1) 
		{
			gl.glTranslatef(clipWidth, 0, 0);
			gl.glScalef(-1, 1, 1);
		}
		
		if (filterMode == 2) 
		{
			gl.glTranslatef(0, clipHeight, 0);
			gl.glScalef(1, -1, 1);
		}
		
		if (filterMode == 3) 
		{
			gl.glTranslatef(clipWidth, clipHeight, 0);
			gl.glRotatef(180, 0, 0, 1);
		}
		
		if (filterMode == 5) 
		{
			gl.glTranslatef(clipHeight, 0, 0);
			gl.glRotatef(90, 0, 0, 1);
		}
		
		if (filterMode == 4) 
		{
			gl.glTranslatef(0, clipWidth, 0);
			gl.glRotatef(-90, 0, 0, 1);
		}
		
		if (filterMode == 6) 
		{
			gl.glScalef(-1, 1, 1);
			gl.glRotatef(90, 0, 0, 1);
		}
		
		if (filterMode == 7) 
		{
			gl.glTranslatef(clipHeight, clipWidth, 0);
			gl.glScalef(1, -1, 1);
			gl.glRotatef(90, 0, 0, 1);
		}
		
		// Stretches the shared quad geometry to the clip size in pixels.
		gl.glScalef(clipWidth, clipHeight, 1);
		
		gl.glMatrixMode(GL10.GL_TEXTURE);
		gl.glLoadIdentity();
		// Maps the quad to the sub-rectangle; in a 256-wide texture, x 64 and clipWidth 32 give a
		// translation of 0.25 and a scale of 0.125.
		gl.glTranslatef((float)x / (float)width, (float)y / (float)height, 0);
		gl.glScalef((float)clipWidth / (float)width, (float)clipHeight / (float)height, 1);
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, 8448);
		gl.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
		gl.glEnableClientState(GL11.GL_VERTEX_ARRAY);
		
		// The VBO path draws six indices (two triangles), then unbinds both buffers; while a
		// buffer is bound, the later client-array draws would read their pointers as buffer
		// offsets.
		if (texCoordVbo != 0)
		{
			this.gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, vertexVbo);
			this.gl.glVertexPointer(3, GL10.GL_FLOAT, 0, 0);
			this.gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, texCoordVbo);
			this.gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, 0);
			this.gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, indexVbo);
			this.gl.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_SHORT, 0);
			this.gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
			this.gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
		}
		else
		{
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, vertexBuffers.positions);
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffers.texCoords);
			gl.glDrawElements(GL10.GL_TRIANGLES, vertexBuffers.indices.remaining(), GL10.GL_UNSIGNED_SHORT, vertexBuffers.indices);
		}
				
		
		gl.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL11.GL_VERTEX_ARRAY);
		// The current matrix mode is still GL_TEXTURE, so this resets the texture matrix; the
		// modelview keeps the multiplied matrix for the caller to reload.
		gl.glLoadIdentity();
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
	}
	
	@Override
	public void drawString(String text, int x, int y) 
	{
		// Draw string at x, y
		y -= (this.font.getMinWidth() * CurrentFrame.getScreenWidth()) / drawable.getWidth();
		
		// Both sizes are scaled from logical units to drawable pixels by the width ratio; a
		// measurement of 40 with a 480 drawable and 240 screen becomes 80.
		int width = (this.font.measureHeight(text) * drawable.getWidth()) / CurrentFrame.getScreenWidth();
		int height = (this.font.measureDefaultHeight(text) * drawable.getWidth()) / CurrentFrame.getScreenWidth();
		
		// Text with zero or negative size draws nothing.
		if (width <= 0 || height <= 0) 
			return;
		
		// Skips text that lies completely off the logical screen.
		if (x > CurrentFrame.getScreenWidth() || y > CurrentFrame.getScreenHeight() || x + width < 0 || y + height < 0) 
			return;
		
		// Looks up a rendered texture keyed by text and font; on a miss, acquireProgram builds one
		// after the flush below.
		Texture2 texture = glyphCache.findProgram(text, this.font);
		
		if (texture == null) 
		{
			// Cache miss: flush pending drawing before the text is rendered.
			gl.glFlush();
			drawable.release();
			texture = glyphCache.acquireProgram(text, this.font);
		}
		
		// Never draws past the rendered texture.
		width = Math.min(width, texture.getTexWidth());
		height = Math.min(height, texture.getTexHeight());
		
		float x2 = (float)CurrentFrame.getScreenWidth() / (float)drawable.getWidth();
		float y2 = (float)CurrentFrame.getScreenHeight() / (float)drawable.getHeight();
		// Converts the drawable-pixel sizes above back to logical units, placing the text at (x,
		// y).
		float[] scaledMatrix = new float[] {
				x2, 0, 0, 0,
				0, y2, 0, 0,
				0, 0, 1, 0,
				x, y, 0, 1
		};
		
		// Adds 10 to the region; drawTexture then clamps it back to the texture size.
		drawTexture(texture, this.color, scaledMatrix, 0, 0, width + 10, height + 10);
	}
	
	@Override
	public void setSize(Size font) 
	{
	}
	
	@Override
	public void drawTexture(Texture2 texture, int x, int y) 
	{
		// Draws the whole texture unscaled at (x, y) with color -1, which has every bit set.
		int width = texture.getTexWidth();
		int height = texture.getTexHeight();
		drawTexture(texture, -1, new float[] { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, x, y, 0, 1 }, 0, 0, width, height);
	}
	
	protected void uploadSubImage(Texture2 texture, int x, int y, int width, int height) 
	{
		// Writes texture.pixels as RGBA bytes into whatever texture is bound, so the caller must
		// bind it first.
		this.gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, x, y, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, texture.pixels);
	}
	
	
	@Override
	public void drawTextureRegion(Texture2 texture, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight) 
	{
		// Draws the chosen source region unscaled at (x, y).
		drawTexture(texture, -1, new float[] { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, x, y, 0, 1 }, clipX, clipY, clipWidth, clipHeight);
	}
	
	@Override
	public void drawTextureTransformed(Texture2 texture, int x, int y, int width, int height, int clipX, int clipY, int clipWidth, int clipHeight) 
	{
		// Scales so the clip region fills width x height; clipWidth 16 and width 32 give 2.0.
		drawTexture(texture, -1, new float[] { (float) width / (float) clipWidth, 0, 0, 0, 0, (float) height / (float) clipHeight, 0, 0, 0, 0, 1, 0, x, y, 0, 1 }, clipX, clipY, clipWidth, clipHeight);
	}
	
	/**
	 * Creates the GL texture when needed, uploads dirty pixels, sets the draw color, draws through
	 * drawQuadWithMatrix, then restores this.color and the modelview.
	 */
	protected void drawTexture(Texture2 texture, int color, float[] matrix, int x, int y, int width, int height) 
	{
		// Negative clip origins become 0, and the size is limited to the image size of the
		// texture.
		x = Math.max(0, x);
		y = Math.max(0, y);
		
		width = Math.min(texture.getTexWidth(), width);
		height = Math.min(texture.getTexHeight(), height);

		this.gl.glEnable(GL10.GL_TEXTURE_2D);
		// A textureId of 0 means no GL texture exists yet; one is allocated at the rounded size
		// with no data and marked dirty, so the image is uploaded into its top-left corner below.
		if (texture.textureId == 0) 
		{
			texture.dirty = true;
			texture.width = GlUtil.roundUpToTextureSize(texture.getTexWidth());
			texture.height = GlUtil.roundUpToTextureSize(texture.getTexHeight());
			
			texture.textureId = GlUtil.createTexture(this.gl, GL10.GL_RGBA, texture.width, texture.height, (ByteBuffer)null);
		}
		
		this.gl.glBindTexture(GL10.GL_TEXTURE_2D, texture.textureId);
		if (texture.dirty) 
		{
			texture.dirty = false;
			uploadSubImage(texture, 0, 0, texture.getTexWidth(), texture.getTexHeight());
		}
		
		// These are the rounded GL texture sizes, used as denominators so the texture matrix
		// addresses image pixels exactly.
		int textureWidth = texture.width;
		int textureHeight = texture.height;
		
		beginDrawing();
		// Partially transparent textures go through setBlendColor with alpha scaled by the texture
		// alpha (alpha 128 and alphaScale 1 give about 0.502); opaque ones only set the vertex
		// color from bytes 2, 1 and 0, with byte 3 scaled by alphaScale.
		if (texture.getAlpha() != 255) 
		{
			MeshRenderer.setBlendColor(gl, color, alphaScale * (float) texture.getAlpha() / 255.0F, colorOffset);
		}
		else
		{
			gl.glColor4f(GlUtil.getNormalizedByte2(color), GlUtil.getNormalizedByte1(color), GlUtil.getNormalizedByte0(color), GlUtil.getNormalizedByte3(color) * alphaScale);
		}
		
		drawQuadWithMatrix(textureWidth, textureHeight, matrix, x, y, width, height, filterMode,
						   alphaScale * (float) texture.getAlpha() / 255.0F, vertexBuffers.texCoordVbo, vertexBuffers.positionVbo, vertexBuffers.indexVbo);
		
		// Restores this.color, because the draw used the color passed in, such as -1.
		if (texture.getAlpha() != 255) 
		{
			MeshRenderer.setBlendColor(gl, this.color, alphaScale, colorOffset);
		}
		else
		{
			gl.glColor4f(GlUtil.getNormalizedByte2(this.color), GlUtil.getNormalizedByte1(this.color), GlUtil.getNormalizedByte0(this.color), GlUtil.getNormalizedByte3(this.color) * alphaScale);
		}
		
		modelView.applyModelView(gl);
	}
	
	@Override
	public void applyParameter(Parameter parameter, Matrix4 transform) 
	{
		// Works on a copy so the caller's transform stays unchanged; a null transform leaves a
		// fresh Matrix4.
		Matrix4 matrix = new Matrix4();
		if (transform != null) 
		{
			matrix.set(transform);
		}
		
		// Switches GL to the 3D state before any mesh is rendered; the next 2D call's beginDrawing
		// switches back.
		endDrawing();
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glPushMatrix();
		
		if (parameter instanceof ParameterBinder) 
		{
			renderObject((ParameterBinder) parameter, matrix);
		} 
		else if (parameter instanceof ParameterList) 
		{
			ParameterList paramList = (ParameterList) parameter;
			// The list's own state is multiplied in first; children are then rendered or recursed
			// into with the accumulated matrix, and children of any other type are skipped.
			matrix.multiply(paramList.state);
			
			for (int i = 0; i < paramList.getCount(); i++) 
			{
				Model model = paramList.get(i);
				if (model instanceof ParameterBinder) 
				{
					renderObject((ParameterBinder) model, matrix);
				} 
				else if (model instanceof Parameter) 
				{
					applyParameter((Parameter) model, matrix);
				}
			}
		}
		
		gl.glPopMatrix();
	}
	
	protected void renderObject(ParameterBinder binder, Matrix4 transform) 
	{
		// Binder types other than these two draw nothing.
		if (binder instanceof MeshBuffer) 
		{
			MeshRenderer.renderSkinnedMesh(this, this.gl, (MeshBuffer) binder, transform);
		} 
		else if (binder instanceof DrawableWrapper) 
		{
			DrawableWrapper wrapper = (DrawableWrapper) binder;
			m3gRenderer.render(this.gl, projection, wrapper.drawable, transform, wrapper.mode, wrapper.alpha, wrapper.scale);
		}
	}
	
	@Override
	public void applyTransform(Transform transform) 
	{
		// A null transform keeps the previous values but marks the state invisible.
		if (transform != null)
		{
			state.copyFrom(transform);
			state.visible = true;
		}
		else
			state.visible = false;
		
		// Makes the next endDrawing send the state to setFog.
		stateDirty = true;
	}
	
	@Override
	public void applyMatrix(Matrix4 matrix) 
	{
		// Sets the modelview of the 3D projection viewport, not the 2D one.
		projection.setModelView(matrix);
	}
	
	@Override
	public void drawChars(char[] characters, int x, int y, int offset, int length) 
	{
		// The String constructor throws IndexOutOfBoundsException when offset and length fall
		// outside the array.
		drawString(new String(characters, offset, length), x, y);
	}
	
	@Override
	public void drawPixels(int[] xs, int[] ys, int count) 
	{
		drawPixelsAt(xs, ys, 0, count);
	}
	
	@Override
    public void drawPixelsAt(int[] xs, int[] ys, int offset, int count)
    {
		// Builds count vertices with z left at 0 and joins them in order as a line strip; a count
		// below 2 draws nothing, as GL requires.
		FloatBuffer positions = GlUtil.toFloatBuffer(new float[3 * count]);
		ShortBuffer indices = GlUtil.toShortBuffer(new short[count]);
		
    	for (int i = 0; i < count; i++) 
    	{
    		// Absolute puts leave the buffer position at 0, so remaining() equals count.
    		positions.put(i * 3 + 0, xs[offset + i]);
			positions.put(i * 3 + 1, ys[offset + i]);
			
			indices.put(i, (short)i);
    	}
    	
    	beginDrawing();
    	gl.glVertexPointer(3, GL10.GL_FLOAT, 0, positions);
    	gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
    
    	gl.glDrawElements(GL10.GL_LINE_STRIP, indices.remaining(), GL10.GL_UNSIGNED_SHORT, indices);
		
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    }
	
	@Override
	public int[] readPixels(int x, int y, int width, int height, int[] pixels, int offset) 
	{
		return getPixelsInto(x, y, width, height, pixels, offset);
	}
	
	

	
	@Override
	public void end() 
	{
		// Resets the scratch texture once the superclass has finished the frame.
		super.end();
		scratchTexture.onReset();
	}
	
	@Override
	public void setDither(boolean dither) 
	{
		// Dithering collapses any nesting deeper than 1, so the clear happens now; otherwise only
		// the outermost level clears, and the count never drops below 0.
		if (dither && this.nestingDepth > 1) 
			this.nestingDepth = 1;
		
		if (this.nestingDepth == 1) 
			flushAndClear();
		
		this.nestingDepth = Math.max(this.nestingDepth - 1, 0);
	}
	
	@Override
	public void setStroke(int controllerCode) 
	{
		// Stores the code used as the filterMode in later drawTexture calls.
		this.filterMode = controllerCode;
	}
	
	@Override
	public void setTranslation(int x, int y) 
	{
		modelView.setTranslation(x, y);
	}
	
	@Override
	public void setTransform(int x, int y, int value) 
	{
		// Writes one pixel as a 1x1 texture through copyArea.
		copyArea(x, y, 1, 1, new int[] { value }, 0);
	}
	
	@Override
	public void rotate(int x, int y, int width, int height) 
	{
		// Intersects the area with the enabled 2D scissor in absolute coordinates (translation
		// from matrix[12] and matrix[13]), then converts back; x 5 with translation 10 and
		// scissorLeft 20 gives clip_x 20 and x 10.
		if (modelView.scissorEnabled) 
		{
			int abs_x = (int) (x + modelView.matrix[12]);
			int abs_y = (int) (y + modelView.matrix[13]);
			int clip_x = Math.max(abs_x, (int) modelView.scissorLeft);
			int clip_y = Math.max(abs_y, (int) modelView.scissorTop);
			width = Math.min(clip_x + width, (int) modelView.scissorRight) - clip_x;
			height = Math.min(clip_y + height, (int) modelView.scissorBottom) - clip_y;
			
			width = Math.max(width, 0);
			height = Math.max(height, 0);
			x = (int) (clip_x - modelView.matrix[12]);
			y = (int) (clip_y - modelView.matrix[13]);
		}
		
		clearRect(x, y, width, height);
	}
	
	@Override
	public void setClip(int region_x, int region_y, int region_width, int region_height, int startAngle, int arcAngle) 
	{
		// Ramanujan's approximation of the ellipse perimeter decides the number of segments.
		
		float semi_width = Math.abs(region_width / 2.0f);
		float semi_height = Math.abs(region_height /2.0f);
		
		// For a circle of radius 10, alpha1 is 0 and alpha2 is 2, so the perimeter is about 62.8
		// and 62 points are used; a 0x0 region gives NaN, which casts to 0 points.
		float alpha1 = 3.0f * (float)Math.pow((semi_width - semi_height) / (semi_width + semi_height), 2);
		float alpha2 = (float) Math.sqrt(4.0f - alpha1);
		float arcPerimeter = (float) Math.PI * (semi_width + semi_height) * ((alpha1 / (10.0f + alpha2)) + 1.0f);
		// One vertex per unit of the full ellipse perimeter, whatever arcAngle is.
		float perimeterDelta = 1.0f;
		
		// The max is to handle the possibility that a arc of zero returns negative.
		int nrPoints = Math.max(2, (int)(arcPerimeter/perimeterDelta));
		
		float center_x = region_x + semi_width;
		float center_y = region_y + semi_height;

		// One extra vertex for the centre of the fan, hence nrPoints + 1.
		float[] positions = new float[(nrPoints+1)*3];
		ShortBuffer indices = GlUtil.toShortBuffer(new short[nrPoints + 1]);
		
		// Calc points along the arc
		for (int i = 0; i < nrPoints; i++)
		{
			// The integer division truncates each step to whole degrees before startAngle is
			// added; arcAngle 90 over 62 points gives 1 degree at i = 1; nrPoints - 1 is at least
			// 1.
			double t = (2 * Math.PI * ((arcAngle * i / (nrPoints - 1)) + startAngle)) / 360.0;
			positions[(i+1)*3+0] = semi_width * (float)Math.cos(t) + center_x;
			// y is subtracted because screen y grows downward, so positive angles turn
			// counterclockwise on screen.
			positions[(i+1)*3+1] = center_y - semi_height * (float)Math.sin(t);
			
			indices.put(i+1, (short)(i + 1));
		}
		
		// Centre point
		positions[0] = center_x;
		positions[1] = center_y;
		
		// Index 0 is the fan's centre, shared by every triangle.
		indices.put(0, (short)0);
		
		FloatBuffer buffer = GlUtil.toFloatBuffer(positions);
		
		beginDrawing();
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, buffer);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		
	    gl.glDrawElements(GL10.GL_TRIANGLE_FAN, indices.remaining(), GL10.GL_UNSIGNED_SHORT, indices);
		
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	}
	
	@Override
	public void writePixels(int[] xs, int[] ys, int count) 
	{
		writePixelsAt(xs, ys, 0, count);
	}
	

	@Override
	public void writePixelsAt(int[] xs, int[] ys, int offset, int count) 
	{
		// Same vertex setup as drawPixelsAt, but drawn as a triangle fan, which fills the polygon
		// from the first point.
		FloatBuffer positions = GlUtil.toFloatBuffer(new float[3 * count]);
		ShortBuffer indices = GlUtil.toShortBuffer(new short[count]);
		
		for (int i = 0; i < count; i++) 
		{
			positions.put(i * 3 + 0, xs[offset + i]);
			positions.put(i * 3 + 1, ys[offset + i]);
			
			indices.put(i, (short)i);
		}
		
		beginDrawing();
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, positions);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		
		gl.glDrawElements(GL10.GL_TRIANGLE_FAN, indices.remaining(), GL10.GL_UNSIGNED_SHORT, indices);
		
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	}
	
	

	protected Texture scratchTexture;
	ProgramCache glyphCache;

	
	
	@Override
	public int[] getPixelsInto(int x, int y, int width, int height, int[] pixels, int offset) 
	{
		// When pixels is null, a width * height array is allocated and any offset is ignored.
		if (pixels == null) 
		{
			offset = 0;
			pixels = new int[width * height];
		}
		
		// Flushes pending GL commands so the read sees the finished drawing.
		gl.glFlush();
		drawable.release();

		// Flip the rows vertically and swap red and blue, forcing full alpha.
		this.gl.glReadPixels(x, drawable.getHeight() - (y + height), width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, IntBuffer.wrap(pixels, offset, width * height));
		// Walks rows in pairs from both ends; with an odd height the middle row pairs with itself,
		// and both values are read before either write, so it is converted once (height 3 visits
		// rows 0 and 1).
		for (int i = 0; i < (height + 1) / 2; i++) 
		{
			for (int j = 0; j < width; j++) 
			{
				int i2 = pixels[i * width + offset + j];
				int i3 = pixels[(height - 1 - i) * width + offset + j];
				// Byte 0 moves to bits 16-23, byte 2 to bits 0-7, byte 1 stays, and alpha is
				// forced; 0x11223344 becomes 0xFF443322.
				pixels[i * width + offset + j] = (i3 >>> 0 & 0xff) << 16 | (i3 >>> 16 & 0xff) << 0 | (i3 >>> 8 & 0xff) << 8 | 0xff000000;
				pixels[(height - 1 - i) * width + offset + j] = (i2 >>> 0 & 0xff) << 16 | (i2 >>> 16 & 0xff) << 0 | (i2 >>> 8 & 0xff) << 8 | 0xff000000;
			}
		}
		
		return pixels;
	}
	
	@Override
	public void flush() 
	{
		// Pairs with setDither, which lowers the count and clears at the outermost level.
		this.nestingDepth++;
	}
	
	@Override
	public void setProjectionSize(int width, int height) 
	{
		// Orthographic projection centred on the origin.
		projection.setOrtho(-width / 2, -height / 2, width, height);
	}
	
	@Override
	public void fillRect(int x, int y, int x2, int y2) 
	{
		// A zero-length segment draws nothing.
		if (x == x2 && y == y2) 
			return;
		
		// Column 0 starts as (dx, dy) and column 3 as (x, y); the crossProduct argument order
		// depends on whether dx > dy (dx 5, dy 0 takes the first branch), and column 1 is then
		// normalized to unit length.
		float[] matrix = new float[] { x2 - x, y2 - y, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, x, y, 0, 1 };
		if (matrix[0] > matrix[1]) 
		{
			GlUtil.crossProduct(matrix, 4, matrix, 8, matrix, 0);
		} 
		else 
		{
			GlUtil.crossProduct(matrix, 4, matrix, 0, matrix, 8);
		}
		
		GlUtil.normalizeVector(matrix, 4, matrix, 4);
		beginDrawing();
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glMultMatrixf(matrix, 0);
		// Draws the shared quad through client arrays under that matrix, then reloads the 2D
		// modelview.
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffers.texCoords);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		
		gl.glDrawElements(GL10.GL_TRIANGLES, vertexBuffers.indices.remaining(), GL10.GL_UNSIGNED_SHORT, vertexBuffers.indices);
		
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		modelView.applyModelView(gl);
	}
	
	@Override
	public void copyArea(int x, int y, int width, int height, int[] pixels, int offset) 
	{
		copyPixels(x, y, width, height, pixels, offset);
	}
	
	@Override
	public void flush2() 
	{
		// The clear is limited by the depth and stencil write masks, and beginDrawing turns depth
		// writes off, so both are enabled first.
		gl.glDepthMask(true);
		gl.glStencilMask(1);
		gl.glClear(GL10.GL_STENCIL_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		gl.glFlush();
	}
	
	@Override
	public void drawEllipse(int x1, int y1, int x2, int y2) 
	{
		// Outline of the rectangle, one edge at a time.
		fillRect(x1, y1, x1 + x2, y1);
		// Treats x2 and y2 as width and height; a zero width makes fillRect skip the top and
		// bottom edges.
		fillRect(x1, y1 + y2, x1 + x2, y1 + y2);
		fillRect(x1, y1 + y2, x1, y1);
		fillRect(x1 + x2, y1 + y2, x1 + x2, y1);
	}
	
	@Override
	public void copyPixels(int x, int y, int width, int height, int[] pixels, int offset) 
	{
		// A temporary texture is wrapped around the pixels, drawn, and deleted; drawTexture
		// creates its GL texture on first use.
		Texture2 texture = Texture2.createFromPixels(width, height, pixels, offset);
		drawTexture(texture, x, y);
		texture.delete();
	}
	
	protected void flushAndClear() 
	{
		// Flushes and resets the drawable, then enables depth and stencil writes, because
		// beginDrawing turns depth writes off.
		gl.glFlush();
		drawable.release();
		drawable.reset();
		
		gl.glDepthMask(true);
		gl.glStencilMask(1);
		
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
	}
	
	@Override
	public void strokeRect(int x, int y, int width, int height) 
	{
		// Translates and scales the modelview so the shared quad covers width x height at (x, y),
		// choosing the VBO path when positionVbo is set; the modelview is reloaded afterwards.
		beginDrawing();
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glTranslatef(x, y, 0);
		gl.glScalef(width, height, 1);
		
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			
		if (vertexBuffers.positionVbo != 0)
		{
			this.gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, vertexBuffers.texCoordVbo);
			this.gl.glVertexPointer(3, GL10.GL_FLOAT, 0, 0);
			this.gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, vertexBuffers.indexVbo);
			this.gl.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_SHORT, 0);
			this.gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
			this.gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
		}
		else
		{
			this.gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffers.texCoords);
			gl.glDrawElements(GL10.GL_TRIANGLES, vertexBuffers.indices.remaining(), GL10.GL_UNSIGNED_SHORT, vertexBuffers.indices);
		}
		
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		modelView.applyModelView(gl);
	}
	
	@Override
	public void onResume() 
	{
	}
	
	@Override
	public void clearRect(int x, int y, int width, int height) 
	{
		// Sets the 2D scissor in absolute coordinates instead of clearing pixels; an area that
		// covers the whole screen disables the scissor.
		int abs_x = (int) (x + modelView.matrix[12]);
		int abs_y = (int) (y + modelView.matrix[13]);
		
		if (abs_x <= 0 && abs_y <= 0 && width >= CurrentFrame.getScreenWidth() && height >= CurrentFrame.getScreenHeight())
		{ 
			modelView.disableScissor();
		} 
		else 
		{
			if (GlEngine.instance.configSpec != null)
			{
				abs_x = (abs_x * drawable.getWidth()) / CurrentFrame.getScreenWidth();
				width  = (drawable.getWidth() * width) / CurrentFrame.getScreenWidth();
				
				abs_y = (abs_y * drawable.getHeight()) / CurrentFrame.getScreenHeight();
				height = (drawable.getHeight() * height) / CurrentFrame.getScreenHeight();
			}
			
			// Flips y for GL; a 480-high drawable with scaled y 20 and height 40 gives a scissor y
			// of 420.
			modelView.setScissor(abs_x, drawable.getHeight() - (abs_y + height), width, height);
		}
	}
	
	@Override
	public void setScissor(int x, int y, int width, int height) 
	{
		// No scissors if the clip rect is the same as the screen.
		if (x <= 0 && y <= 0 && width >= CurrentFrame.getScreenWidth() && height >= CurrentFrame.getScreenHeight()) 
		{ 
			// Applies to the 3D projection viewport; the 2D scissor lives in modelView.
			projection.disableScissor();
		} 
		else 
		{
			if (GlEngine.instance.configSpec != null)
			{
				x = (x * drawable.getWidth()) / CurrentFrame.getScreenWidth();
				width  = (drawable.getWidth() * width) / CurrentFrame.getScreenWidth();
				
				y = (y * drawable.getHeight()) / CurrentFrame.getScreenHeight();
				height = (drawable.getHeight() * height) / CurrentFrame.getScreenHeight();
			}
			
			projection.setScissor(x, drawable.getHeight() - (y + height), width, height);
		}
	}
	
	
	@Override
	public void onPause() 
	{
	}
	
	protected void beginDrawing() 
	{
		// Sends color and blend on the first 2D draw after endDrawing, or whenever either has
		// changed.
		if (!this.initialized || this.colorDirty || this.blendDirty) 
		{
			this.colorDirty = false;
			this.blendDirty = false;
			MeshRenderer.setBlendColor(this.gl, this.color, this.alphaScale, this.colorOffset);
		}
		
		if (!this.initialized) 
		{
			// Fixed 2D state, loaded again after every endDrawing because 3D rendering changes
			// depth, blending and matrices.
			this.gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
			this.gl.glEnable(GL10.GL_COLOR_MATERIAL);
			this.gl.glEnable(GL10.GL_ALPHA_TEST);
			this.gl.glAlphaFunc(GL10.GL_GREATER, 0);
			this.gl.glDisable(GL10.GL_CULL_FACE);
			this.gl.glDisable(GL10.GL_LIGHTING);
			this.gl.glShadeModel(GL10.GL_FLAT);
			this.gl.glDisable(GL10.GL_DEPTH_TEST);
			this.gl.glDepthMask(false);
			this.gl.glDisable(GL10.GL_FOG);
			this.gl.glMatrixMode(GL10.GL_TEXTURE);
			this.gl.glLoadIdentity();
		}
		if (!this.initialized) 
		{
			// Uses the logical screen when configSpec is set and drawable pixels otherwise; the
			// negative height argument passes setOrtho the full height with y pointing down.
			if (GlEngine.instance.configSpec != null)
				this.modelView.setOrtho(0, CurrentFrame.getScreenHeight(), CurrentFrame.getScreenWidth(), -CurrentFrame.getScreenHeight());
			else
				this.modelView.setOrtho(0, this.drawable.getHeight(), this.drawable.getWidth(), -this.drawable.getHeight());
		}
		// After the first call only the parts marked dirty are applied.
		if (!this.initialized || this.modelView.projectionDirty) 
		{
			this.modelView.applyProjection(this.gl, false);
		}
		
		if (!this.initialized || this.modelView.modelViewDirty) 
		{
			this.modelView.applyModelView(this.gl);
		}
		
		if (!this.initialized || this.modelView.scissorDirty) 
		{
			this.modelView.applyScissor(this.gl);
		}
		
		this.initialized = true;
	}
	

	@Override
	public void setViewport(int x, int y, int width, int height) 
	{
		// Scales logical units to drawable pixels when configSpec is set; unlike the scissor
		// setters, y is not flipped.
		if (GlEngine.instance.configSpec != null)
		{
			x = (x * drawable.getWidth()) / CurrentFrame.getScreenWidth();
			width  = (drawable.getWidth() * width) / CurrentFrame.getScreenWidth();
			
			y = (y * drawable.getHeight()) / CurrentFrame.getScreenHeight();
			height = (drawable.getHeight() * height) / CurrentFrame.getScreenHeight();
		}
		this.gl.glViewport(x, y, width, height);
	}

	/**
	 * The whole drawable, in its own pixels.
	 */
	@Override
	public void setViewport(int width, int height) 
	{
		this.gl.glViewport(0, 0, width, height);
	}
	
	protected void endDrawing() 
	{
		// Coming from 2D (initialized true), every part of the 3D state is loaded again; otherwise
		// only the dirty parts are.
		if (this.initialized || this.projection.projectionDirty) 
		{
			this.projection.applyProjection(this.gl, true);
		}
		
		if (this.initialized || this.projection.modelViewDirty) 
		{
			this.projection.applyModelView(this.gl);
		}
		
		if (this.initialized) 
		{
			// Turns blending off and depth testing and depth writes on for 3D rendering.
			this.gl.glDisable(GL10.GL_BLEND);
			this.gl.glEnable(GL10.GL_DEPTH_TEST);
			this.gl.glDepthMask(true);
		}
		
		if (this.initialized || this.projection.scissorDirty) 
		{
			this.projection.applyScissor(this.gl);
		}
		
		if (initialized || stateDirty) 
		{
			stateDirty = false;
			// Sends the stored state to MeshRenderer.setFog and clears the dirty flag.
			MeshRenderer.setFog(this.gl, this.state);
		}
		
		this.initialized = false;
	}

	/**
	 * The 3D viewport, also published as Viewport.instance.
	 */
	public Viewport projection;
	/**
	 * The 2D viewport used by beginDrawing, clearRect and the drawing methods.
	 */
	public Viewport modelView;
	protected Drawable2 drawable;
	public GL11 gl;
	/**
	 * Shared quad geometry and VBO ids from QuadBuffers.createBuffers; a VBO id of 0 selects the
	 * client-array path.
	 */
	QuadBuffers vertexBuffers;



	
	
}
