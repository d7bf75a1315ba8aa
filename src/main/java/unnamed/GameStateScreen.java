/*
 * Layer whose update resets pageIndex and installs a fresh NodeGroup holding one ChoiceListScreen,
 * replacing any earlier group. Render flushes the canvas, calls drawPoint over the full renderer
 * size and updates the group; dither is re-enabled afterwards even if that throws.
 */
package unnamed;

public class GameStateScreen
extends Layer
{

    public int pageIndex;

    @Override
    public void update(GameEngine engine)
    {
        this.pageIndex = 0;
        this.nodeGroup = new NodeGroup();
        this.nodeGroup.addNode(new ChoiceListScreen());
    }

    @Override
    public void render(GameEngine eng)
    {
        Canvas2 c = eng.currentLayer;
        c.flush();
        try
        {
            c.drawPoint(
                    0,
                    0,
                    eng.renderer.getWidth(),
                    eng.renderer.getHeight()                    );
            this.nodeGroup.update(eng);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            c.setDither(true);
        }
    }

    @Override
    public void dispose()
    {
        this.nodeGroup.dispose();
        this.nodeGroup = null;
    }

}
