/*
 * Draws the frame around a chat list element: a gradient body, dark edge lines, corner pieces cut
 * from an icon sheet, and an optional caption tab above. paintChild draws the frame, then the
 * slots. The top 17 pixels of each element are kept for the caption, which drawFrame backs with
 * nameImage and drawSlots outlines, recording its area in hitBounds. The compact flag widens the
 * left inset and shifts the body and caption right to make room for a left corner piece.
 * colorParams seeds both gradients and is handed out by getColorParams, which returns the array
 * itself.
 */
package unnamed;

public class ChatSlotRenderer extends Layout2 {
	private Texture2 frameImage = null;
	private Canvas2 frameGraphics = null;
	private Texture2 nameImage = null;
	private Canvas2 nameGraphics = null;
	private final int rowHeight = 17;
	public int alignment;
	/**
	 * Two RGB triples, given in this order to createGradientTexture for both images.
	 */
	private int[] colorParams = {39,91,94,20,30,55};
	private Texture2 cornerIcon;
	private MenuItem2 statusLabel;
	private boolean compact;
	private int[] hitBounds;
	public ChatSlotRenderer(){this(false);}
	public ChatSlotRenderer(final boolean compact){
		this(new Texture2[]{
			SpriteBank.getGroup(1)[3],SpriteBank.getGroup(1)[4],},compact);
	}
	public ChatSlotRenderer(final Texture2[] icons,final boolean c){
		compact=c;
		// Insets used by the base layout; compact mode raises the third entry from 2 to 28.
		bounds=new int[]{22,2,2,21};
		if(compact)bounds[2]=28;
		frameImage=MiscUtil.createGradientTexture(
			4*UiTheme.font.getLineHeight()+6,colorParams[0],
				colorParams[1],colorParams[2],colorParams[3],colorParams[4],
				colorParams[5]);
		frameGraphics=frameImage.getCanvas();
		nameImage=MiscUtil.createGradientTexture(
			15,colorParams[0],colorParams[1],colorParams[2],colorParams[3],
			colorParams[4],colorParams[5]);
		nameGraphics=nameImage.getCanvas();
		cornerIcon=icons[0];
		statusLabel=new MenuItem2(icons[1],0,0,37,10);
	}
	/**
	 * Drops both gradient textures and ends the canvases taken from them; each pair is cleared
	 * together, so a second call does nothing.
	 */
	public void reset(){
		if(frameImage!=null){
			frameImage.delete();
			frameImage=null;
			frameGraphics.end();
			frameGraphics=null;
		}
		if(nameImage!=null){
			nameImage.delete();
			nameImage=null;
			nameGraphics.end();
			nameGraphics=null;
		}
	}
	public void decorate(
		final int style,final int currentHp,final int maxHp,
		final Element elem,final Canvas2 canvas)
	{
		if(currentHp>0){
			final int x=elem.posX+elem.getWidth()-10;
			final int y=elem.posY+17+18;
			// The scroll bar runs from below the 17-pixel caption and an 18-pixel top margin to 18
			// pixels above the bottom; an element 100 high gives 100-53 = 47.
			final int h=elem.getHeight()-17-18-18;
			if(h>0)MiscUtil.drawScrollBar(style,currentHp,maxHp,x,y,7,h,canvas);
		}
	}
	public void paintChild(final Element elem,final Canvas2 canvas){
		drawFrame(elem,canvas);
		drawSlots(elem,canvas);
	}
	public void drawFrame(final Element elem,final Canvas2 canvas){
		int x=elem.posX,y=elem.posY+17,w=elem.getWidth(),
			h=elem.getHeight()-17;
		frameImage.setAlpha(elem.getAlpha());
		int top=y;
		// Alignment 0 insets the body 2 pixels at top and bottom and leaves 13 on the right;
		// compact moves it another 13 to the right.
		if(alignment==0){
			top+=2;
			w-=13;
			h-=4;
			if(compact){
				x+=13;
				w-=13;
			}
		}
		canvas.drawTextureTransformed(
			frameImage,x,top,w,h,0,0,frameImage.getTexWidth(),
			frameImage.getTexHeight());
		if(elem instanceof CaptionedWidget){
			final CaptionedWidget ce=(CaptionedWidget)elem;
			if(ce.enabled4&&ce.getValue()!=null){
				int y2=y-17,w2=ce.minWidth+8;
				if(compact){
					x+=20;
					w2+=5;
				}
				nameImage.setAlpha(elem.getAlpha());
				canvas.drawTextureTransformed(
					nameImage,x,y2+2,w2,nameImage.getTexHeight(),0,0,1,
					nameImage.getTexHeight());
			}
		}
	}
	public void drawSlots(final Element elem,final Canvas2 canvas){
		if(cornerIcon==null)return;
		int x=elem.posX,y=elem.posY+17,w=elem.getWidth(),
			h=elem.getHeight()-17;
		cornerIcon.setAlpha(255);
		int j,l,n,o;
		int x0;
		if(compact)x0=x+28;
		else x0=x;
		canvas.setMode(Canvas2.opaqueColor(30,58,74));
		canvas.fillRect(x0,y,x+w-28,y);
		canvas.fillRect(x0,y+h-2,x+w-28,y+h-2);
		canvas.setMode(Canvas2.opaqueColor(25,47,62));
		canvas.fillRect(x0,y+1,x+w-28,y+1);
		canvas.setMode(Canvas2.opaqueColor(23,40,57));
		canvas.fillRect(x0,y+h-1,x+w-28,y+h-1);
		// n is half the height rounded up, capped at 20, so the top and bottom corner pieces meet
		// on short frames. h 30 gives 15 each; h 50 gives 20 each, with o = 10 rows of stretched
		// edge between them.
		n=h>>1;
		if(h%2!=0)++n;
		if(20<=n)n=20;
		o=h-40;
		// j 0 is the left side, drawn only when compact; j 1 is the right side, 31 pixels in from
		// the edge.
		for(j=0;j<2;++j){
			l=x+(w-31)*j;
			if(j==1||compact){
				if(j==0)canvas.setStroke(1);
				// The bottom piece takes the last n rows of the 20-row block starting at sheet row
				// 39, so it keeps its lower edge when shortened.
				canvas.drawTextureRegion(
					cornerIcon,l,y+h-n,0,20-n+39,31,n);
				canvas.drawTextureRegion(cornerIcon,l,y,0,19,31,n);
				if(o>0)canvas.drawTextureTransformed(
					cornerIcon,x+(w-13)*j,y+20,13,o,18,39,13,1);
				canvas.setStroke(0);
			}
		}
		if(elem instanceof CaptionedWidget){
			final CaptionedWidget ce=(CaptionedWidget)elem;
			if(ce.enabled4){
				if(ce.getValue()!=null){
					// hitBounds holds the caption tab as x, y, width, height relative to the
					// element and is reused between calls; it is set to null when the caption has
					// no value.
					if(hitBounds==null)hitBounds=new int[4];
					hitBounds[0]=0;
					hitBounds[1]=0;
					hitBounds[2]=ce.minWidth+23;
					hitBounds[3]=19;
					int y2=elem.posY,x2=0;
					if(compact){
						// Compact captions move 18 pixels right, gain 20 in width and draw a left
						// cap from the icon sheet.
						hitBounds[0]=18;
						hitBounds[2]+=20;
						x+=hitBounds[0];
						ce.gap=41;
						canvas.setStroke(1);
						canvas.drawTextureRegion(
							cornerIcon,x,y2,0,0,23,hitBounds[3]);
						canvas.setStroke(0);
						x2=23;
					}
					int w2=hitBounds[2]-23;
					canvas.setMode(Canvas2.opaqueColor(30,58,74));
					canvas.fillRect(x+x2,y2,x+w2,y2);
					canvas.setMode(Canvas2.opaqueColor(23,43,59));
					canvas.fillRect(x+x2,y2+1,x+w2,y2+1);
					canvas.drawTextureRegion(
						cornerIcon,x+w2,y2,0,0,23,hitBounds[3]);
				}else{
					int x2=compact?x+18:x;
					statusLabel.posX=x2;
					statusLabel.posY=y-statusLabel.getHeight()+1;
					statusLabel.draw(canvas);
					hitBounds=null;
				}
			}
		}
	}
	public int[] getColorParams(){return colorParams;}
	public int getRowHeight(){return rowHeight;}
	public int[] getHitBounds(){return hitBounds;}
}
