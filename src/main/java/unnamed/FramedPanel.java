/*
 * Draws a bordered list frame with a sprite-cut right edge and, when given heights, extra popup
 * frames above and below the element. The two-argument constructor records those heights and
 * builds both gradient textures at the taller of them; paintChild passes both textures to
 * PopupRenderer.drawFrame.
 */
package unnamed;

public class FramedPanel extends Layout2 {
	private Texture2 topImage = null;
	private Texture2 bottomImage = null;
	private final int edgeColor = Canvas2.opaqueColor(64,128,96);
	private final int fillColor = Canvas2.opaqueColor(24,32,64);
	private final int rowHeight = 10;
	private int topHeight,bottomHeight;
	private Texture2 bg;
	public FramedPanel(){
		bg=SpriteBank.sprite4;
		bounds=new int[]{5,4,12,16};
	}
	public FramedPanel(int top,int bot){
		this();
		topHeight=top;
		bottomHeight=bot;
		// bot is reused as the larger of the two heights; with both at zero no textures are made,
		// and paintChild then skips both extra frames.
		bot=Math.max(top,bot);
		if(bot>0){
			bottomImage=MiscUtil.createGradientTexture(bot,64,128,96,24,32,64);
			topImage=MiscUtil.createGradientTexture(bot,39,91,94,20,30,55);
			topImage.setAlpha(192);
		}
	}
	public void reset(){
		if(topImage!=null){
			topImage.delete();
			topImage=null;
		}
		if(bottomImage!=null){
			bottomImage.delete();
			bottomImage=null;
		}
		// Runs after the deletes so the dropped textures can be collected when collection is
		// allowed.
		GameEngine.runGcIfAllowed();
	}
	public void decorate(final int style,final int currentHp,final int maxHp,final Element elem,final Canvas2 canvas){
		// Only elements at least 37 high get a scroll bar, which leaves it 3 or more pixels
		// between the 17-pixel margins at top and bottom.
		if(elem.getHeight()>=37){
			final int x=elem.posX+elem.getWidth()-9;
			final int y=elem.posY+17;
			final int h=elem.getHeight()-17-17;
			if(h>0)MiscUtil.drawScrollBar(style,currentHp,maxHp,x,y,7,h,canvas);
		}
	}
	public void paintChild(final Element elem,final Canvas2 canvas){
		final int x=elem.posX;
		final int y=elem.posY;
		final int width=elem.getWidth();
		final int height=elem.getHeight();
		if(width<=0||height<=0)return;
		canvas.setMode(elem.getRgb());
		// The 11-pixel column on the right is left for the edge sprite drawn below.
		canvas.strokeRect(x+2,y+2,width-13,height-4);
		canvas.setMode(Canvas2.opaqueColor(31,58,74));
		canvas.fillRect(x,y,x+width-11,y);
		canvas.setMode(Canvas2.opaqueColor(25,47,62));
		canvas.fillRect(x,y+1,x+width-11,y+1);
		canvas.setMode(Canvas2.opaqueColor(31,58,74));
		canvas.fillRect(x,y+height-2,x+width-11,y+height-2);
		canvas.setMode(Canvas2.opaqueColor(23,38,56));
		canvas.fillRect(x,y+height-1,x+width-11,y+height-1);
		canvas.setMode(Canvas2.opaqueColor(30,57,74));
		canvas.fillRect(x,y+2,x,y+height-3);
		canvas.setMode(Canvas2.opaqueColor(21,40,52));
		canvas.fillRect(x+1,y+2,x+1,y+height-3);
		// Each cap is half the height rounded up, at most 20; the sprite's middle row is stretched
		// over any height beyond 40.
		int n=height>>1;
		if(height%2!=0)++n;
		if(20<=n)n=20;
		bg.setAlpha(255);
		canvas.drawTextureRegion(bg,x+width-11,y+height-n,0,20-n+20,11,n);
		canvas.drawTextureRegion(bg,x+width-11,y,0,0,11,n);
		final int remaining=height-40;
		if(remaining>0)canvas.drawTextureTransformed(
			bg,x+width-11,y+20,11,remaining,0,20,11,1);
		// Extra frames are skipped when the element is 10 pixels wide or less, since their width
		// is width-10.
		if(width>10){
			if(topHeight>0)PopupRenderer.drawFrame(x,y-topHeight,width-10,
				topHeight,edgeColor,fillColor,topImage,bottomImage,canvas);
			if(bottomHeight>0)PopupRenderer.drawFrame(x,y+height,width-10,
				bottomHeight,edgeColor,fillColor,topImage,bottomImage,canvas);
		}
	}
	public int getTopHeight(){return topHeight;}
}
