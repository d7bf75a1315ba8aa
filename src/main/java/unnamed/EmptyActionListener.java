/*
 * Group that receives selection events and ignores every one of them.
 */
package unnamed;

public class EmptyActionListener extends Group implements SelectionListener 
{
    @Override
    public void onEvent(final Element g, final int eventCode, final int index) 
	{
    }
}
