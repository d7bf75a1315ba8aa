package unnamed;

/**
 * A panel whose listener ignores every event.
 */
public class EmptyActionListener extends Panel implements SelectionListener 
{
    @Override
    public void onEvent(final GameView g, final int eventCode, final int index) 
	{
    }
}
