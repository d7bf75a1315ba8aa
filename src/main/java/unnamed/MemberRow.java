/*
 * Draws one party member row: a frame icon, an optional name label, a health bar, an experience
 * bar and an optional badge. Both bars are 37 by 2 gradient textures drawn once in the
 * constructor, and paint shows a left slice scaled by the matching ratio. release ends both
 * canvases and deletes both textures, so the row cannot paint after it.
 */
package unnamed;

public class MemberRow extends Element {
	
	public int level;
	public float healthRatio;
	public float expRatio;
	public boolean showIcon;
	public boolean highlighted;
	private Texture2 frameIcon;
	private Texture2 badgeIcon;
	private Texture2 hpBar;
	private Canvas2 hpBarGraphics;
	private Texture2 expBar;
	private Canvas2 expBarGraphics;
	public TextLabel2 nameLabel;

	public MemberRow()
	{
		this.frameIcon=SpriteBank.getGroup(1)[1];
		this.badgeIcon=SpriteBank.getGroup(1)[2];
		this.hpBar=Texture2.create(37,2);
		this.hpBarGraphics=this.hpBar.getCanvas();
		MiscUtil.drawMultiGradient(hpBar,hpBarGraphics,ItemIds.paletteA);
		this.expBar=Texture2.create(37,2);
		this.expBarGraphics=this.expBar.getCanvas();
		MiscUtil.drawMultiGradient(this.expBar,this.expBarGraphics,ItemIds.paletteB);
		this.nameLabel=new TextLabel2(null,60,12,true,false);
		this.nameLabel.posX=4;
		this.nameLabel.posY=1;
		// Alpha 153 is copied to the frame icon on every paint.
		this.setAlpha(153);
		this.enabled=false;
		this.visible=true;
	}

	@Override
	protected void paint(Canvas2 canvas)
	{ 
		
		canvas.setTranslation(posX,posY);
		this.frameIcon.setAlpha(getAlpha());
		canvas.drawTexture(frameIcon,0,0);
		// The name is drawn only while SystemData is not ready or a screenshot is forced.
		if ((!SystemData.instance.ready)||ScreenshotHandler.instance.forced) this.nameLabel.draw(canvas);
		// Bar width is the ratio times 37 pixels, truncated. For example, 0.5 gives 18. Any
		// positive ratio below 1/37 would truncate to 0 and is raised to 1 pixel, so a non-zero
		// value stays visible.
		int bar=(int)((this.healthRatio*37));
		if (healthRatio>0&&bar<=0) bar=1;
		canvas.drawTextureRegion(this.hpBar,27,15,0,0,bar,2);
		bar=(int)((this.expRatio*37));
		if (this.expRatio>0&&bar<=0) bar=1;
		canvas.drawTextureRegion(this.expBar,27,18,0,0,bar,2);
		if (this.showIcon) {
			canvas.drawTexture(this.badgeIcon,1,13);
		}
		// Resets the offset set at the top so later drawing on the shared canvas is not shifted.
		canvas.setTranslation(0,0);

	}
	
	@Override
	public void release()
	{
		this.hpBarGraphics.end();
		this.hpBar.delete();
		this.expBarGraphics.end();
		this.expBar.delete();
	}

}
