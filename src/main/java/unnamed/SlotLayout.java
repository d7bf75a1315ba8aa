/*
 * Keeps child elements in numbered slots whose offsets, relative to this group's position, are
 * stored per frame. Each paint moves every child part of the way toward its slot in the current
 * frame. Removed children instead glide toward their slot in frameIndex and are released only on
 * arrival.
 */
package unnamed;

import java.util.Vector;

public class SlotLayout extends Group
{

	public int frameIndex;
	private int currentFrame;
	private Vector animating = new Vector();
	private Vector targetOffsets = new Vector();
	public int[][] xTargets;
	public int[][] yTargets;

	/**
	 * Returns true once view sits on its slot; an axis with no target for that index counts as
	 * arrived. Each y step covers two thirds of the gap, e.g. 9 to go moves 6, then 2, then snaps.
	 */
	private boolean moveToward(Element view, int frame, int index)
	{
		boolean arrived_x = true;
		if (index < xTargets[frame].length)
		{
			int target_x = xTargets[frame][index] + posX;
			if (view.posX != target_x)
			{
				int delta_x = (target_x - view.posX) * GameEngine.frameInterval * 2 / 3 / 100;
				// Snapping avoids stalling when integer division makes the step zero.
				if (-1 <= delta_x && delta_x <= 1)
				{
					view.posX = target_x;
				}
				else
				{
					view.posX = view.posX + delta_x;
				}
			}
			arrived_x = view.posX == target_x;
		}
		boolean arrived_y = true;
		if (index < yTargets[frame].length)
		{
			int target_y = yTargets[frame][index] + posY;
			if (view.posY != target_y)
			{
				int delta_y = (target_y - view.posY) * 2 / 3;
				if (-1 <= delta_y && delta_y <= 1)
				{
					view.posY = target_y;
				}
				else
				{
					view.posY = view.posY + delta_y;
				}
			}
			arrived_y = view.posY == target_y;
		}
		return arrived_x && arrived_y;
	}

	public void bringToFront(int frame)
	{
		currentFrame = frame;
	}

	public void placeView(int frame, Element view)
	{
		super.add(view);
		// Slot is the child index, clamped to the last slot so extra views share it.
		int slot = indexOf(view);
		if (slot >= xTargets[frame].length)
		{
			slot = xTargets[frame].length - 1;
		}
		view.posX = xTargets[frame][slot] + posX;
		view.posY = yTargets[frame][slot] + posY;
	}

	public void setFrameTargets(int frame, int[] xTargets, int[] yTargets)
	{
		// Frames beyond the array length are ignored.
		if (frame <= this.xTargets.length - 1)
		{
			this.xTargets[frame] = xTargets;
			this.yTargets[frame] = yTargets;
		}
	}

	@Override
	public void remove(Element view)
	{
		// The view stays a child; its index is saved so paint can animate it out before releasing
		// it.
		animating.addElement(view);
		targetOffsets.addElement(new Integer(indexOf(view)));
	}

	@Override
	protected void paint(Canvas2 g)
	{
		Element view;
		for (int i = 0; i < getChildCount(); i++)
		{
			view = getChild(i);
			if (!animating.contains(view))
			{
				moveToward(view, currentFrame, i);
			}
		}
		int size = animating.size();
		// Walks backwards so removing an entry does not shift ones still to visit.
		for (int i = size - 1; i >= 0; i--)
		{
			view = (Element)animating.elementAt(i);
			int offset = ((Integer)targetOffsets.elementAt(i)).intValue();
			if (moveToward(view, frameIndex, offset))
			{
				animating.removeElementAt(i);
				targetOffsets.removeElementAt(i);
				super.removeAndRelease(view);
			}
		}
	}

	public void showFrame(int frame)
	{
		// Jumps children straight to their slots, with no animation.
		currentFrame = frame;
		for (int i = 0; i < getChildCount(); i++)
		{
			Element child = getChild(i);
			if (i < xTargets[currentFrame].length)
			{
				child.posX = xTargets[currentFrame][i] + posX;
			}
			if (i < yTargets[currentFrame].length)
			{
				child.posY = yTargets[currentFrame][i] + posY;
			}
		}
	}

	public SlotLayout(int frame_count)
	{
		// Rows stay null until setFrameTargets fills them.
		xTargets = new int[frame_count][];
		yTargets = new int[frame_count][];
		enabled = false;
		visible = true;
	}

}
