/*
 * Shows a logo over a white screen-sized rectangle, timed by the AnimatedWidget state and elapsed
 * time. paint both draws and advances the sequence: in state 0 it counts frames, then sets
 * finished, fades the logo over fadeTicks frames and hides itself; update lets a menu press jump
 * straight to that fade.
 */
package unnamed;

public class IntroScreen extends AnimatedWidget
{
    private boolean finished;
    private final int limit = 10;
    private int waitCount = 0;

    private final int fadeTicks = 5;
    private int fadeCount = 0;

    private Texture2 logo;

    public IntroScreen()
    {
        this.logo = SpriteBank.getGroup(4)[0];

        this.setDuration(300);
        this.setEdges(6, 0, 6, 0);
    }

    @Override
    protected void paint(Canvas2 g)
    {
        // Elapsed time is scaled to 0..90 with integer division before MathUtil.sin.
        int logoAlpha = (int)(255.0F * MathUtil.sin(this.getElapsed() * 90 / this.getDuration()));
        int bgAlpha;

        if(this.getState() == 1)
        {
            bgAlpha = 255;
        }
        else if(this.getState() == 2)
        {
            bgAlpha = 255 - logoAlpha;
            logoAlpha = 255;
        }
        else if(this.finished)
        {
            // fadeCount 0..5 gives angles 0, 18, 36 … 90, so alpha falls from 255; at fadeCount 6
            // the check below hides the screen.
            logoAlpha = 255 - (int)(255.0F * MathUtil.sin(this.fadeCount * 90 / this.fadeTicks));
            bgAlpha = 255;
        }
        else
        {
            logoAlpha = 255;
            bgAlpha = 255;
        }

        g.setMode(Canvas2.argbColor(255, 255, 255, bgAlpha));
        g.strokeRect(0, 0, CurrentFrame.getScreenWidth(), CurrentFrame.getScreenHeight());

        if(this.getState() != 2)
        {
            this.logo.setAlpha(logoAlpha);
            int imageWidth = this.logo.getTexWidth();
            g.drawTexture(this.logo, (CurrentFrame.getScreenWidth() - imageWidth) / 2, CurrentFrame.getScreenHeight() / 2 - 54);
        }

        if(this.finished)
        {
            this.fadeCount++;
        }
        else if(this.getState() == 0)
        {
            if(this.waitCount >= this.limit)
                this.finished = true;
            else
                this.waitCount++;
        }

        if(this.fadeCount > this.fadeTicks)
            this.hide();
    }

    @Override
    protected void update()
    {
        if(InputState.instance.isMenuPressed())
            this.finished = true;
    }
}
