/*
 * Paints an element as a focus-coloured rectangle, a lime ellipse and a fixed icon, all translated
 * to the element's corner.
 */
package unnamed;

public class ImageCell extends Layout2 {
	private Texture2 icon;
	public ImageCell(){
		bounds=new int[]{3,2,8,0};
		icon=SpriteBank.sprite6;
	}
	public void reset(){}
	public void paintChild(final Element elem,final Canvas2 canvas){
		final int w=elem.getWidth(),h=elem.getHeight();
		canvas.setTranslation(elem.posX,elem.posY);
		canvas.setMode(UiTheme.getFocusColor());
		canvas.strokeRect(0,0,w,h);
		canvas.setMode(UiTheme.colorLime);
		canvas.drawEllipse(0,0,w-1,h-1);
		icon.setAlpha(elem.getAlpha());
		canvas.drawTexture(icon,0,0);
		// The translation is reset so later drawing on the same canvas uses screen coordinates
		// again.
		canvas.setTranslation(0,0);
	}
}
