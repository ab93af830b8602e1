/*
 * Runs one animated dancer character. setFrame stores a logical pose index and starts the
 * animation row that frameOrder maps it to. nextFrameIndex, previousFrameIndex and updatePose
 * branch on that stored index. draw paints a filled ellipse under the dancer in fillColor and then
 * the inherited animation frame over it.
 */
import javax.microedition.lcdui.Graphics;

public final class Dancer extends AnimatedText
{
	/**
	 * Maps a logical pose index to an animation row, e.g. index 0 gives row 22 and index 5 gives
	 * row 0. There are 42 entries, so valid indices are 0 to 41.
	 */
	public final int[] frameOrder = {22, 21, 20, 23, 24, 0, 26, 1, 2, 3, 4, 5, 35, 36, 37, 38, 6, 7, 8, 9, 10, 11, 12, 13, 15, 12, 14, 15, 16, 17, 25, 18, 19, 25, 27, 28, 29, 30, 31, 32, 33, 34};
	public int[][] palettes;

	private int fillColor;
	/**
	 * Logical index last passed to setFrame, before it is mapped through frameOrder.
	 */
	public int frameIndex2;

	private DanceGame game;

	static
	{
		// Palette table that is built here but not kept.

		int[][] defaultPalettes = {
		{ -19709, -2008575, -7122363, -9555926, -1, -11645362, -14013910, -15461356, 0, -15329770 },
		{ -14900255, -16092509, -541561, -1339587, -1, -11912, -4484864, -2315520, 0, -15329770 },
		{ -10258177, -15282467, -15560170, -16106741, -56388, -1387597, -6930417, -1340281, -1, 0, -15329770 },
		{ -11179805, -15329770, -903458, -4125266, -10870270, -2588107, -6930417, -6861041, -1, 0, -15329770 },
		};
	}

	/**
	 * game is read only by updatePose. DancerScene passes null for game and pal.
	 */
	public Dancer(DanceGame game, ImageCache loader, String name, int[][] pal, int[] matrix, String[] lines, int color, int[] frameDurations, boolean state) throws Exception
	{
		super(name, loader, lines, frameDurations, state);

		this.game = game;
		this.palettes = pal;
		this.fillColor = color;
	}

	/**
	 * Records the logical frame index that nextFrameIndex, previousFrameIndex and
	 * updatePose switch on, then starts the mapped animation row.
	 */
	public final void setFrame(int index, boolean flip) throws Exception
	{
		this.frameIndex2 = index;

		// An index outside 0 to 41 throws ArrayIndexOutOfBoundsException here, before start runs.
		this.start(frameOrder[frameIndex2], flip);
	}

	public final void showFrame(int index) throws Exception
	{
		setFrame(index, true);
	}

	public static int pickRandomEntry() throws Exception
	{
		int n = GameSession.itemSlots[GameSession.roundIndex][Clock.randomBetween(0, GameSession.itemSlots[GameSession.roundIndex].length - 1)];

		return n;
	}

	public final int nextFrameIndex() throws Exception
	{
		// Only indices 16, 19, 22, 25, 28 and 31 have a result, each one higher (16 gives 17). Any
		// other index gives -1.
		switch(frameIndex2)
		{
		case 16:
			return 17;
		case 19:
			return 20;
		case 22:
			return 23;
		case 25:
			return 26;
		case 28:
			return 29;
		case 31:
			return 32;
		}

		return -1;
	}

	public final int previousFrameIndex() throws Exception
	{
		// Returns one more than 17, 20, 23, 26, 29 or 32 (17 gives 18), and -1 for anything else.
		switch(frameIndex2)
		{
		case 17:
			return 18;
		case 20:
			return 21;
		case 23:
			return 24;
		case 26:
			return 27;
		case 29:
			return 30;
		case 32:
			return 33;
		}

		return -1;
	}

	public final void updatePose() throws Exception
	{
		// Pose 1 lifts the dancer one pixel above the game's line. Both branches dereference game,
		// so a dancer built with a null game throws here.
		if (frameIndex2 == 1)
		{
			this.posY = game.leftDancerY - 1;
		}
		else
		{
			this.posY = game.leftDancerY;
		}

		// Once pose 2 has played out, the dancer moves on to pose 5 or 6, chosen by randomDelay.
		if (frameIndex2 == 2 && finished) 
		{
			showFrame(randomDelay());
		}
	}

	public static int randomDelay()
	{
		return Clock.randomBetween(5, 6);
	}

	private void drawHighlight(Graphics g, int color) throws Exception
	{
		int sheetIndex;
		int artWidth;
		int artHalfWidth;
		int artHeight;
		int artHalfHeight;
		int xoffset;

		// The cell value is stored one-based and may be negative (mirrored), so it is made
		// non-negative and then shifted before use as a sheet index.
		sheetIndex = Math.abs(this.content.spriteIndices[frameIndex][frame][0]) - 1;
		// The ellipse is as wide as the sprite frame and a tenth as tall. For a 40 by 120 frame it
		// is 40 by 12, with half sizes 20 and 6.
		artHalfWidth = (artWidth = content.sprites[0].frameWidth(sheetIndex)) / 2;
		artHalfHeight = (artHeight = content.sprites[0].frameHeight(sheetIndex) / 10) / 2;
		// The offset's sign follows style 8192, so the ellipse stays under the art whichever way
		// it faces.
		xoffset = (this.style == 8192) ? (content.getXOffset(frameIndex, frame, 0)) : -(content.getXOffset(frameIndex, frame, 0));

		// Flat ellipse under the dancer's feet.

		g.setColor(color);
		// The top sits two half heights above posY, so the ellipse's bottom edge is at posY. With
		// a height of 12 the top is posY - 12.
		g.fillArc(posX - artHalfWidth - xoffset, posY - artHalfHeight - artHalfHeight, artWidth, artHeight, 0, 360);
	}

	public final void draw(Graphics g) throws Exception
	{
		// The highlight is painted first so the sprite covers it.
		drawHighlight(g, fillColor);

		super.drawContent(g, frameIndex, frame, posX, posY, (style == 8192));
	}
}
