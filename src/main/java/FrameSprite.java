/*
 * Draws animation frames from an ImageSet. frameMap[row][frame] gives the sheet index for each
 * animation position. setFrameMap must run before any size or paint call, since it stores the map
 * and rebuilds the inherited frameCounts from the row lengths. A negative map entry has zero width
 * and height but is painted with sheet index 0.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A sprite whose frames are drawn from a sprite sheet through a frame map.
 */
public class FrameSprite extends Animator
{
	public ImageSet tiles;
	/**
	 * Indexed by the inherited frameIndex and frame. A negative entry marks an empty cell.
	 */
	public int[][] frameMap;

	public FrameSprite(String name, ImageCache loader) throws Exception
	{
		super.reset();

		this.tiles = loader.getImage(name);
	}

	public FrameSprite(ImageSet srcTM) throws Exception
	{
		super.reset();

		this.tiles = srcTM;
	}

	public final void releaseFrames()
	{
		super.releaseFrames();

		this.tiles = null;
		// Both are nulled, so any later size or paint call throws NullPointerException until tiles
		// and map are set again.
		this.frameMap = null;
	}

	public final void setFrameMap(int[][] map)
	{
		this.frameMap = map;

		updateSizes();
	}

	public final int getFrameWidth()
	{
		int n;

		// An empty cell reports zero width, while the paint methods still draw sheet 0 for it.
		if((n = this.frameMap[frameIndex][frame]) >= 0)
		{
			return this.tiles.frameWidth(n);
		}

		else
		{
			return 0;
		}
	}

	public final int getFrameHeight()
	{
		int n;

		if((n = this.frameMap[frameIndex][frame]) >= 0)
		{
			return this.tiles.frameHeight(n);
		}

		else
		{
			return 0;
		}
	}

	public final void paintFrame(Graphics g, int x, int y, int anchor, int flags) throws Exception
	{
		int sheetIndex;

		sheetIndex = this.frameMap[frameIndex][frame];
		sheetIndex = ((sheetIndex >= 0) ? sheetIndex : 0);

		tiles.draw(g, sheetIndex, x, y, anchor, flags);
	}

	public final void paintAt(Graphics g, int x, int y) throws Exception
	{
		int sheetIndex;

		sheetIndex = this.frameMap[frameIndex][frame];
		sheetIndex = ((sheetIndex >= 0) ? sheetIndex : 0);

		// Draws at the given point but with the sprite's own anchor and style.
		tiles.draw(g, sheetIndex, x, y, anchor, style);
	}

	public void paint(Graphics g) throws Exception
	{
		int sheetIndex;

		sheetIndex = this.frameMap[frameIndex][frame];
		sheetIndex = ((sheetIndex >= 0) ? sheetIndex : 0);

		tiles.draw(g, sheetIndex, posX, posY, this.anchor, this.style);
	}

	public final void refresh() throws Exception
	{
		super.advance();
	}

	public final void updateSizes()
	{
		int rows;
		int frameTable[];

		rows = frameMap.length;
		// One count per map row. For example {{3, 4, -1}, {5}} gives {3, 1}, since negative cells
		// still count as frames.
		frameTable = new int [rows];

		for(int i = 0; i < rows; i++)
		{
			frameTable[i] = this.frameMap[i].length;
		}

		this.frameCounts = frameTable;
	}
}
