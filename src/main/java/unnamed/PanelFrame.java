/*
 * Layout that draws a frame behind each child and an optional scrollbar. A gradient texture built
 * in the constructor fills the inner area, and Icons.sprite5 supplies the four corners and, for
 * tall children, the side stripes. For wide children, filled lines mark the top and bottom edges.
 * reset deletes the gradient texture unless keepImage was set.
 */
package unnamed;

public class PanelFrame extends Layout2
{
	private Texture2 frameImage = null;

	/**
	 * 枠テクスチャ生成用のパラメータ
	 */
	private int[] frameCoords = new int[] 
	{ 39, 91, 94, 20, 30, 55 };
	public boolean keepImage = false;

	@Override
	public void reset()
	{
		if ( !keepImage && frameImage != null )
		{
			frameImage.delete();
			frameImage = null;
		}
	}

	@Override
	public void decorate( int state, int entryCount, int selectedIndex, Element c, Canvas2 g )
	{
		// Nothing is drawn for an empty list, or while an animated widget is in state 1 with y
		// edge 5 or state 2 with x edge 5.
		if ( entryCount > 0 )
		{
			if ( c instanceof AnimatedWidget )
			{
				AnimatedWidget aw = (AnimatedWidget)c;
				int animState = aw.getState();
				if ( animState != 0
					&& ( animState == 1 && aw.getYEdge() == 5
					|| animState == 2 && aw.getXEdge() == 5 ) )
				{
					return;
				}
			}

			// The bar is 7 wide, 9 pixels in from the right and inset 25 at top and bottom, so a
			// 100-high child gets a 50-high bar. Heights below 53 get none.
			if ( c.getHeight() >= 53 )
			{
				int scrollBarX = c.posX + c.getWidth() - 9;
				int scrollBarY = c.posY + 25;
				int scrollBarHeight = c.getHeight() - 25 - 25;
				if ( scrollBarHeight > 0 )
				{
					CharUtil.drawScrollBar( state, entryCount, selectedIndex, scrollBarX, scrollBarY, 7,
						scrollBarHeight, g );
				}
			}
		}
	}

	public PanelFrame()
	{
		this( false );
	}

	public PanelFrame( boolean keepFrameImage_ )
	{
		keepImage = keepFrameImage_;
		// Default bounds for this layout, set before the gradient texture is created.
		this.bounds = new int[] { 4, 4, 28, 28 };
		frameImage = CharUtil.createGradientTexture( 42, frameCoords[0],
			frameCoords[1], frameCoords[2], frameCoords[3], frameCoords[4],
			frameCoords[5] );
	}

	@Override
	public void paintChild( Element c, Canvas2 g )
	{
		int[] bounds = new int[4];
		// measureScaled fills the offset and size, and a child with zero or negative size gets no
		// frame.
		AnimatedWidget.measureScaled( bounds, c );
		int left = bounds[0] + c.posX;
		int top = bounds[1] + c.posY;
		int width = bounds[2];
		int height = bounds[3];
		if ( width <= 0 || height <= 0 )
		{
			return;
		}

		final int SRC_FRAME_OUTER_SIZE_X = 35;

		/*
		 * 直線部分を計算する
		 */
		int cornerSize = height / 2;
		// cornerSize is half the height rounded up and capped at 41, for example 45 gives 23 and
		// 100 gives 41.
		if ( height % 2 != 0 )
		{
			cornerSize += 1;
		}

		if ( cornerSize > 41 )
		{
			cornerSize = 41;
		}

		int srcFrameInnerPositionX = 0;
		// Corners taller than 23 leave a 14-pixel side margin, smaller ones 15, which sets where
		// the inner fill starts.
		if ( cornerSize > 23 )
		{
			srcFrameInnerPositionX = SRC_FRAME_OUTER_SIZE_X - 21;
		}
		else
		{
			srcFrameInnerPositionX = SRC_FRAME_OUTER_SIZE_X - 20;
		}
		// For example width 120 with margin 14 leaves 92 pixels of inner fill.
		int frameInnerWidth = width - srcFrameInnerPositionX * 2;

		int frameInnerHeight = height - 4;
		if ( frameInnerWidth > 0 && frameInnerHeight > 0 )
		{
			this.frameImage.setAlpha( c.getAlpha() );

			// A single one-pixel-wide column of the gradient is stretched over the inner area,
			// inset 2 pixels top and bottom.
			g.drawTextureTransformed( this.frameImage, left + srcFrameInnerPositionX, top + 2, frameInnerWidth, frameInnerHeight, 0, 0, 1, this.frameImage.getTexHeight() );
		}

		/*
		 * 角部分を計算する
		 */
		int cornerFlipWidth = SRC_FRAME_OUTER_SIZE_X;
		// Corner width is half the width (plus one when odd), capped at 35, for example width 51
		// gives 26 and width 120 gives 35.
		if ( cornerFlipWidth > width / 2 )
		{
			cornerFlipWidth = width / 2;
		}
		if ( width % 2 != 0 )
		{
			cornerFlipWidth += 1;
		}

		if ( cornerFlipWidth > SRC_FRAME_OUTER_SIZE_X )
		{
			cornerFlipWidth = SRC_FRAME_OUTER_SIZE_X;
		}

		int frameTipWidth = SRC_FRAME_OUTER_SIZE_X;
		// Corners narrower than 35 start further into the source image, so frameTipWidth is the
		// source x offset and is 0 at full size.
		frameTipWidth -= cornerFlipWidth;

		// 枠の上下の縁取り線を描く
		if ( cornerFlipWidth >= SRC_FRAME_OUTER_SIZE_X )
		{
			int frameRight = left + width - cornerFlipWidth;
			if ( height <= 46 )
			{
				g.setMode( Canvas2.opaqueColor( 61, 97, 101 ) );
			}
			else
			{
				g.setMode( Canvas2.opaqueColor( 21, 31, 53 ) );
			}

			g.fillRect( left + cornerFlipWidth, top, frameRight, top );

			if ( height <= 46 )
			{
				g.setMode( Canvas2.opaqueColor( 41, 87, 93 ) );
			}
			else
			{
				g.setMode( Canvas2.opaqueColor( 30, 58, 74 ) );
			}

			g.fillRect( left + cornerFlipWidth, top + 1, frameRight, top + 1 );

			g.setMode( Canvas2.opaqueColor( 21, 31, 53 ) );

			g.fillRect( left + cornerFlipWidth, top + height - 1, frameRight, top + height - 1 );

			g.setMode( Canvas2.opaqueColor( 30, 58, 74 ) );

			g.fillRect( left + cornerFlipWidth, top + height - 2, frameRight, top + height - 2 );

		}

		// テクスチャの角部分を描画する
		Texture2 frameTexture = Icons.sprite5;
		frameTexture.setAlpha( 255 );
		// Frames up to 46 high take corners from source y 41 (top) and 41 + 46 - cornerSize
		// (bottom), 2 pixels further right. The stroke is 1 for the left pair and 0 otherwise.
		if ( height <= 46 )
		{
			frameTipWidth += 2;

			int sourceX = 41;
			int sourceY = 41;
			g.drawTextureRegion( frameTexture, left + width - cornerFlipWidth,
				top, frameTipWidth, sourceX, cornerFlipWidth, cornerSize );

			g.drawTextureRegion( frameTexture, left + width - cornerFlipWidth,
				top + ( height - cornerSize ), frameTipWidth, sourceY + ( 46 - cornerSize ),
				cornerFlipWidth, cornerSize );

			g.setStroke( 1 );
			g.drawTextureRegion( frameTexture, left, top, frameTipWidth, sourceX, cornerFlipWidth, cornerSize );

			g.drawTextureRegion( frameTexture, left, top + ( height - cornerSize ), frameTipWidth, sourceY + ( 46 - cornerSize ), cornerFlipWidth, cornerSize );

			g.setStroke( 0 );
		}
		else
		{
			// Taller frames take all four corners from source y 41 - cornerSize, with a different
			// stroke value for each corner.
			g.setStroke( 3 );
			g.drawTextureRegion( frameTexture, left, top, frameTipWidth, 41 - cornerSize, cornerFlipWidth, cornerSize );

			g.setStroke( 1 );
			g.drawTextureRegion( frameTexture, left, top + ( height - cornerSize ), frameTipWidth, 41 - cornerSize, cornerFlipWidth, cornerSize );

			g.setStroke( 2 );
			g.drawTextureRegion( frameTexture, left + width - cornerFlipWidth, top, frameTipWidth, 41 - cornerSize, cornerFlipWidth, cornerSize );

			g.setStroke( 0 );
			g.drawTextureRegion( frameTexture, left + width - cornerFlipWidth, top + ( height - cornerSize ), frameTipWidth, 41 - cornerSize, cornerFlipWidth, cornerSize );
		}

		// 直線部分を描画する
		if ( height > 82 )
		{
			int stripeHeight = height - 82;
			g.setStroke( 1 );
			g.drawTextureTransformed( frameTexture, left, top + 41, srcFrameInnerPositionX, stripeHeight, 21, 0, srcFrameInnerPositionX, 1 );

			g.setStroke( 0 );
			g.drawTextureTransformed( frameTexture, left + width - srcFrameInnerPositionX, top + 41, srcFrameInnerPositionX, stripeHeight, 21, 0, srcFrameInnerPositionX, 1 );
		}

	}
};
