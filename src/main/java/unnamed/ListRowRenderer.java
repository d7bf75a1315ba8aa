/*
 * Paints the row grid and frame for each child it is given, such as the quest list in the key item
 * screen.
 */
package unnamed;

// Draws a separator line every 14 pixels and a frame around each child.
public class ListRowRenderer	extends Layout2{
	private final int bgColor = Canvas2.opaqueColor(89,101,79);
	
	public ListRowRenderer(){
		this.bounds = new int[]{1,1, 10,10};
	}
	
	@Override
	public void reset() {
	}
	
	@Override
	public void paintChild(Element child, Canvas2 oz){
		int w = child.getWidth();
		int h = child.getHeight();
		if(w>0 && h>0){
			oz.setTranslation(child.posX, child.posY);
			oz.setMode(bgColor);
			// Lines at y = 13, 27, 41, 55 and 69, one pixel above each 14-pixel row boundary.
			for(int i=1; i<=5; i++){
				int boundsY = i*14-1;
				oz.fillRect(0,boundsY,w-1,boundsY);
			}
			oz.setMode(Colors.frame);
			w-=1;
			oz.drawRect(0,-1,w,h);
			oz.setTranslation(0,0);
		}
	}
}
