package unnamed;

public class TextureSprite extends SpriteWidget {
	
	private float scale = 1f;
	private Texture2 texture;
	
	/**
	 * Draws one texture at its own size times scale; the super call gets -1 and a two-slot array
	 * with an empty second slot.
	 */
	public TextureSprite(Texture2 tex) {
		super(-1, new Texture2[] { tex, null });
		texture = tex;
	}
	
	public void setScale(float s) {
		scale = s;
	}
	
	@Override
	protected void paint(Canvas2 canvas) {
		texture.setAlpha(255);
		canvas.drawTextureTransformed(texture, posX, posY, (int)(texture.getTexWidth() * scale), (int)(texture.getTexHeight() * scale),
				0, 0, texture.getTexWidth(), texture.getTexHeight());
	}

	@Override
	public void release() {
		// Deletes the texture after the base release and nulls it, so painting after release
		// throws.
		super.release();
		texture.delete();
		texture = null;
	}
}
