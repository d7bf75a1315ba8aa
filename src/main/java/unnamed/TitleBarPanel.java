/*
 * Draws a title band: a gradient strip panelHeight tall across the screen at yOffset+topMargin,
 * under a color bar with an icon, and the attached element drawn at the same alpha. When the
 * screen is taller than 240, side images from sprite group 8 fill the top and bottom margins. Only
 * the constructor that takes an element sets the icon, so a panel built with no arguments paints
 * only the gradient.
 */
package unnamed;

public class TitleBarPanel extends Layout2
{

    public TitleBarPanel()
    {
        owner = null;
        textIds = (new int[] {
            50, 100, 103, 32, 41, 65
        });
        screenWidth = CurrentFrame.getScreenWidth();
        screenHeight = CurrentFrame.getScreenHeight();
        topMargin = 14;
        panelHeight = 226;
        // Half the height beyond 240 pixels, e.g. 40 on a 320-pixel screen.
        yOffset = (screenHeight - 240) / 2;
        icon = null;
        sideImages = null;
        initLayout();
    }

    public TitleBarPanel(Element element, int i)
    {
        owner = null;
        textIds = (new int[] {
            50, 100, 103, 32, 41, 65
        });
        screenWidth = CurrentFrame.getScreenWidth();
        screenHeight = CurrentFrame.getScreenHeight();
        topMargin = 14;
        panelHeight = 226;
        yOffset = (screenHeight - 240) / 2;
        icon = null;
        sideImages = null;
        attach(element, i);
        icon = SpriteBank.getGroup(1)[8];
        if(yOffset > 0)
        {
            sideImages = SpriteBank.getGroup(8);
            // Group 8 is loaded here only if it was not already present, and needsRelease records
            // that so reset() unloads only what this panel loaded.
            if(sideImages == null)
            {
                SpriteBank.loadGroup(8);
                sideImages = SpriteBank.getGroup(8);
                needsRelease = true;
            }
        }
        initLayout();
    }

    private void initLayout()
    {
        bounds = (new int[] {
            yOffset + topMargin, yOffset, 0, 0
        });
        background = MiscUtil.createGradientTexture(panelHeight, textIds[0], textIds[1], textIds[2], textIds[3], textIds[4], textIds[5]);
    }

    /**
     * Must follow painting, since it deletes the background texture paintChild draws.
     */
    public void reset()
    {
        background.delete();
        background = null;
        if(needsRelease)
            SpriteBank.unloadGroup(8);
    }

    public void attach(Element element, int i)
    {
        owner = element;
        element.posX = (screenWidth - element.getWidth()) / 2;
        // Centers the element horizontally and sets its y to yOffset+topMargin-i-1; with yOffset
        // 40 and i 10 that gives 43.
        element.posY = yOffset + topMargin - i - 1;
    }

    public void paintChild(Element element, Canvas2 canvas2)
    {
        // The element's alpha is applied to the background, side images and owner, so they all
        // fade together.
        int i = element.getAlpha();
        background.setAlpha(i);
        canvas2.drawTextureTransformed(background, 0, yOffset + topMargin, screenWidth, panelHeight, 0, 0, 1, panelHeight);
        if(icon != null)
        {
            if(yOffset > 0)
            {
                for(int j = 0; j < sideImages.length; j++)
                    sideImages[j].setAlpha(i);

                canvas2.drawTexture(sideImages[0], 0, 0);
                // The second side image fills the bottom margin, starting yOffset above the
                // screen's bottom edge.
                canvas2.drawTexture(sideImages[1], 0, screenHeight - yOffset);
            }
            PopupRenderer.drawColorBar(yOffset, topMargin, borderColors, 255, icon, canvas2, i);
            if(owner != null)
            {
                owner.setAlpha(i);
                owner.draw(canvas2);
                return;
            }
        }
    }

    private static final int borderColors[] = {
        35, 69, 71
    };
    private Texture2 background;
    private Element owner;
    private final int textIds[];
    private final int screenWidth;
    private final int screenHeight;
    private final int topMargin;
    private final int panelHeight;
    private final int yOffset;
    private Texture2 icon;
    private Texture2 sideImages[];
    private boolean needsRelease;

}
