/*
 * Draws a scrolling grid of tiles from a byte map indexed as [column][row]. The constructor loads
 * the tileset once through the shared cache and derives tile and view sizes. scrollTo turns a view
 * position into the first and last visible column and row, and draw uses that range. draw walks
 * those columns and rows, skips tile 0, and moves indices past the sheet to earlier tiles with
 * flag 8192. With wrapping on, column indices repeat modulo columnCount.
 */
import javax.microedition.lcdui.Graphics;

public final class TileMapView
{
	public  ImageSet tileset;
	public  byte[][] tileData;

	public  int viewX;
	public  int viewY;
	public  int firstColumn;
	public  int firstRow;
	public  int lastColumn;
	public  int lastRow;
	public  int offsetX;
	public  int offsetY;

	public  int tileWidth;
	public  int tileHeight;
	public  int columnCount;
	public  int rowCount;
	public  int mapWidth;
	public  int mapHeight;
	public  int tileRows;
	public  int tileCols;
	public  int viewWidth;
	public  int viewHeight;
	public  int visibleCols;
	public  int visibleRows;
	public  boolean wrapping;

	/*
	 ************************************************************************
	 */

	public TileMapView(String path, byte[][] data, int x, int y, int w, int h, boolean wrap) throws Exception
	{
		this.wrapping = wrap;
		this.viewX = x;
		this.viewY = y;
		this.viewWidth = w;
		this.viewHeight = h;
		this.tileData = data;

		this.loadTileset(path);
		this.computeLayout();
	}

	/*
	 ************************************************************************
	 */

	private void loadTileset(String path) throws Exception
	{
		if(this.tileset == null)
		{
			this.tileset = Constants.imageCache.getImage(path);
			this.tileset.prepare();
		}
	}

	private void computeLayout()
	{
		// Tile size comes from frame 1. Tile 0 is never drawn.
		this.tileWidth = tileset.frameWidth(1);
		this.tileHeight = tileset.frameHeight(1);
		this.tileRows = tileData.length;
		this.tileCols = tileData[0].length;

		if(!this.wrapping)
		{
			// Without wrapping, the view is shrunk to the map's size.
			this.viewWidth = Math.min(this.tileRows * this.tileWidth, this.viewWidth);
			this.viewHeight = Math.min(this.tileCols * this.tileHeight, this.viewHeight);
		}

		int mod;

		mod = this.viewWidth % this.tileWidth;
		// Adds one spare column, or two when the width is not a whole number of tiles. Width 176
		// with 16 pixel tiles gives 11 + 1 = 12, and width 180 gives 11 + 2 = 13.
		mod = ((mod > 0) ? (2) : (1));

		this.visibleCols = (this.viewWidth / this.tileWidth + mod);

		this.visibleRows = tileData[0].length;

		this.columnCount = tileRows;
		this.rowCount = tileCols;
		this.mapWidth = (this.columnCount * this.tileWidth);
		this.mapHeight = (this.rowCount * this.tileHeight);
	}

	public final void release()
	{
		Constants.imageCache.releaseImage(tileset);

		this.tileset = null;
		this.tileData = null;
	}

	public final void setOffset(int x, int y)
	{
		this.offsetX = x;
		this.offsetY = y;
	}

	public final void scrollTo(int x, int y)
	{
		this.viewX = x;
		this.viewY = y;

		// A negative view position starts at column or row 0.
		this.firstColumn = Math.max(0, (this.viewX / this.tileWidth));
		this.firstRow = Math.max(0, (this.viewY / this.tileHeight));
		// With wrapping, lastColumn may pass the map's edge, because draw reduces the column
		// modulo columnCount.
		this.lastColumn = ((this.wrapping) ? (this.firstColumn + this.visibleCols) : Math.min(this.firstColumn + this.visibleCols, tileData.length));
		this.lastRow = Math.min(this.firstRow + this.visibleRows, tileData[0].length);
	}

	public final void draw(Graphics g)
	{
		int sheetCount;
		int column;
		int row;
		int tile;
		int mapColumn;
		int x;
		int y;
		int dx;
		int dy;
		int flags;

		sheetCount = this.tileset.spriteCount;

		// With wrapping this loops two columns past lastColumn, but stops once a column starts
		// beyond the view width. Without wrapping it stops at lastColumn, inside the data.
		for(column = this.firstColumn, x = this.viewX; column < ((this.wrapping) ? (this.lastColumn + 2) : (this.lastColumn)); column++, x += this.tileWidth)
		{
			// Equals (column - firstColumn) * tileWidth minus viewX % tileWidth. With viewX 37 and
			// 16 pixel tiles, the first tile is drawn at -5.
			dx = x - this.viewX - (this.viewX % this.tileWidth);
			// offsetX is added after the wrap, so it shifts which data column is read.
			mapColumn = ((this.wrapping) ? (column % this.columnCount) : (column)) + offsetX;

			if(dx > this.viewWidth)
			{
				break;
			}

			for(row = this.firstRow, y = this.viewY; row < this.lastRow; row++, y += this.tileHeight)
			{
				tile = this.tileData[mapColumn][row];
				// Bytes are signed, so adding 256 reads them as 0 to 255, e.g. -1 becomes 255.
				tile = ((tile < 0) ? ((tile + 256)) : (tile));

				flags = 0;

				// Indices past the sheet are mirrored copies of earlier tiles.
				if(tile >= sheetCount)
				{
					// For example, with 20 sheet frames tile 25 becomes 6, drawn with flag 8192.
					tile = tile - (sheetCount - 1);
					flags = 8192;
				}

				// Tile 0 is an empty cell and is not drawn.
				if(tile != 0)
				{
					// Same sub-tile alignment as dx, plus offsetY.
					dy = y - this.viewY - (this.viewY % this.tileHeight) + this.offsetY;
					this.tileset.draw(g, tile, dx, dy, -16777196, flags);
				}
			}
		}
	}
}
