/*
 * Holds a grid of tile indexes into a tileset image and draws it with one clipped blit per tile.
 * readFrom loads the grid and looks up the tileset; when that gives no image, both draw methods
 * ask ResourceCache on each call and draw nothing until it arrives. drawTilesInRect draws a
 * scrolled window of the map into a screen rectangle, while draw walks the whole grid against a
 * view position.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * 贴图层
 */
public final class TileLayer
  extends Resource
{
  public int tileWidth = 16;
  public int tileHeight = 16;
  public byte[][] tiles;
  public short tilesetId;
  public PngImage tileset;
  public byte frame;
  public byte loadMode = 0;
  
  /**
   * The stream must hold tileset id, frame, rows, columns, tile width, tile height, load mode
   * and then one byte per tile in row order.
   */
  public final void readFrom(DataInputStream in)
    throws IOException
  {
	this.tilesetId=in.readShort();
	this.frame=in.readByte();
	if (this.tilesetId >= 0){
		this.tileset = Resource.getSprite(this.tilesetId);
	}
	else{
		this.tileset = null;
	}
	
	
    int rows = in.readShort();
    int columns = in.readShort();
    this.tileWidth = in.readShort();
    this.tileHeight = in.readShort();
    this.loadMode = in.readByte();
    // With load mode 1 the grid is not read, so tiles stays unset and reading stops after the
    // header.
    if (this.loadMode == 1) {
      return;
    }
    this.tiles = new byte[rows][columns];
    for (int row = 0; row < rows; row++) {
      for (int column = 0; column < columns; column++) {
        this.tiles[row][column] = ((byte)in.read());
      }
    }
  }
  
  public final void drawTilesInRect(Graphics g, int x, int y, int scrollX, int scrollY, int width, int height)
  {
	if(tileset==null)
	{
		tileset = ResourceCache.getImage(this.tilesetId, false);
		if(tileset==null)
		{
			return;
		}
	}
	
    // Sheet columns round up: a 100-pixel-wide sheet with 16-pixel tiles gives 6 + 1 = 7.
    int sheetColumns = this.tileset.getWidth() / this.tileWidth + (this.tileset.getWidth() % this.tileWidth == 0 ? 0 : 1);
    int tileX = 0;
    int tileY = 0;
    int firstColumn = scrollX / this.tileWidth;
    int firstRow = scrollY / this.tileHeight;
    // One extra column and row cover a partly scrolled edge: scrollX 20, tile width 16 and width
    // 64 give columns 1 to 5, the first starting 4 pixels left of x.
    int lastColumn = firstColumn + GameUtil.ceilDiv(width, this.tileWidth);
    int lastRow = firstRow + GameUtil.ceilDiv(height, this.tileHeight);
    if (firstColumn < 0) {
      firstColumn = 0;
    }
    if (firstRow < 0) {
      firstRow = 0;
    }
    if (lastColumn >= this.tiles[0].length) {
      lastColumn = this.tiles[0].length - 1;
    }
    if (lastRow >= this.tiles.length) {
      lastRow = this.tiles.length - 1;
    }
    for (int row = firstRow; row <= lastRow; row++) {
      for (int column = firstColumn; column <= lastColumn; column++)
      {
        tileX = x + (column - firstColumn) * this.tileWidth - scrollX % this.tileWidth;
        tileY = y + (row - firstRow) * this.tileHeight - scrollY % this.tileHeight;
        // The clip is the tile's overlap with the target rectangle; for that first tile, 4 pixels
        // left of x, clipX is x and clipWidth is 12.
        int clipX = tileX > x ? tileX : x;
        int clipY = tileY > y ? tileY : y;
        int clipWidth = tileX + this.tileWidth < x + width ? 
          this.tileWidth - (clipX - tileX) : x + width - clipX;
        int clipHeight = tileY + this.tileHeight < y + height ? 
          this.tileHeight - (clipY - tileY) : y + height - clipY;
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        // Tile index t picks sheet cell t % sheetColumns, t / sheetColumns: index 9 with 7 columns
        // gives srcX 32 and srcY 16 for 16-pixel tiles. The sheet is drawn offset by that cell's
        // position so the cell lines up with the clip.
        int srcX = this.tiles[row][column] % sheetColumns * this.tileWidth;
        int srcY = this.tiles[row][column] / sheetColumns * this.tileHeight;
        this.tileset.drawRegion(g, tileX - srcX, tileY - srcY, 
          this.frame, -1, 0);
      }
    }
    // Resets the clip to a large area so later drawing is not cut to the last tile.
    g.setClip(0, 0, 32767, 32767);
  }
  
  public final void draw(Graphics g, int viewX, int viewY, int transform)
  {
	if(tileset==null)
	{
		tileset = ResourceCache.getImage(this.tilesetId, false);
		if(tileset==null)
		{
			return;
		}
	}
    int sheetColumns = this.tileset.getWidth() / this.tileWidth + (this.tileset.getWidth() % this.tileWidth == 0 ? 0 : 1);
    for (int row = 0; row < this.tiles.length; row++) {
      for (int column = 0; column < this.tiles[row].length; column++) {
        // Tiles are skipped when Resource.intersects rejects them for this view position; the rest
        // use the same clip-and-offset drawing in map coordinates shifted by the view.
        if (Resource.intersects(viewX, viewY, 
          column * this.tileWidth, row * this.tileHeight, this.tileWidth, this.tileHeight))
        {
          g.setClip(column * this.tileWidth - viewX, row * 
            this.tileHeight - viewY, this.tileWidth, 
            this.tileHeight);
          int srcX = this.tiles[row][column] % sheetColumns * this.tileWidth;
          int srcY = this.tiles[row][column] / sheetColumns * this.tileHeight;
          this.tileset.drawRegion(g, column * 
            this.tileWidth - srcX - viewX, row * 
            this.tileHeight - srcY - viewY, this.frame, -1, 0);
        }
      }
    }
    g.setClip(0, 0, 32767, 32767);
  }
}
