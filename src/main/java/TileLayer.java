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
  public byte transform;
  public byte loadMode = 0;
  
  /**
   * The stream must hold tileset id, transform, rows, columns, tile width, tile height, load mode
   * and then one byte per tile in row order.
   */
  public final void readFrom(DataInputStream paramDataInputStream)
    throws IOException
  {
	this.tilesetId=paramDataInputStream.readShort();
	this.transform=paramDataInputStream.readByte();
	// A negative tileset id leaves the image null so that it is fetched later at draw time.
	if (this.tilesetId >= 0){
		this.tileset = Resource.getSprite(this.tilesetId);
	}
	else{
		this.tileset = null;
	}
	
	
    int i = 0;
    int j = 0;
    int k = 0;
    i = paramDataInputStream.readShort();
    j = paramDataInputStream.readShort();
    k = paramDataInputStream.readShort();
    this.tileWidth = k;
    k = paramDataInputStream.readShort();
    this.tileHeight = k;
    this.loadMode = paramDataInputStream.readByte();
    // Load mode 1 stops before the grid, so tiles stays null and the draw methods must not be
    // called.
    if (this.loadMode == 1) {
      return;
    }
    this.tiles = new byte[i][j];
    for (int m = 0; m < i; m++) {
      for (k = 0; k < j; k++) {
        this.tiles[m][k] = ((byte)paramDataInputStream.read());
      }
    }
  }
  
  public final void drawTilesInRect(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6)
  {
	if(tileset==null)
	{
		tileset = ResourceCache.getImage(this.tilesetId, false);
		if(tileset==null)
		{
			return;
		}
	}
	
    // Number of tile columns in the tileset image, rounded up; a 50 pixel wide sheet with 16 pixel
    // tiles gives 4.
    int i = this.tileset.getWidth() / this.tileWidth + (this.tileset.getWidth() % this.tileWidth == 0 ? 0 : 1);
    int j = paramInt1;
    int k = paramInt2;
    int m = 0;
    int n = 0;
    // The first visible tile column and row come from the scroll offset; the last ones are clamped
    // to the grid below.
    int i1 = paramInt3 / this.tileWidth;
    int i2 = paramInt4 / this.tileHeight;
    int i3 = i1 + GameUtil.ceilDiv(paramInt5, this.tileWidth);
    int i4 = i2 + GameUtil.ceilDiv(paramInt6, this.tileHeight);
    if (i1 < 0) {
      i1 = 0;
    }
    if (i2 < 0) {
      i2 = 0;
    }
    if (i3 >= this.tiles[0].length) {
      i3 = this.tiles[0].length - 1;
    }
    if (i4 >= this.tiles.length) {
      i4 = this.tiles.length - 1;
    }
    for (int i5 = i2; i5 <= i4; i5++) {
      for (int i6 = i1; i6 <= i3; i6++)
      {
        // Subtracting the offset remainder shifts partly visible edge tiles so the viewport starts
        // mid tile.
        m = j + (i6 - i1) * this.tileWidth - paramInt3 % this.tileWidth;
        n = k + (i5 - i2) * this.tileHeight - paramInt4 % this.tileHeight;
        int i7 = m > j ? m : j;
        int i8 = n > k ? n : k;
        // The clip is cut down to the part of the tile that falls inside the destination
        // rectangle.
        int i9 = m + this.tileWidth < j + paramInt5 ? 
          this.tileWidth - (i7 - m) : j + paramInt5 - i7;
        int i10 = n + this.tileHeight < k + paramInt6 ? 
          this.tileHeight - (i8 - n) : k + paramInt6 - i8;
        paramGraphics.setClip(i7, i8, i9, i10);
        // Tiles are bytes, so indices above 127 come out negative and give negative source
        // offsets.
        int i11 = this.tiles[i5][i6] % i * this.tileWidth;
        int i12 = this.tiles[i5][i6] / i * this.tileHeight;
        this.tileset.drawRegion(paramGraphics, m - i11, n - i12, 
          this.transform, -1, 0);
      }
    }
    // Resets the clip so later drawing is not limited to the last tile.
    paramGraphics.setClip(0, 0, 32767, 32767);
  }
  
  /**
   * Draws every tile that intersects the view at the given offset, one clipped tile at a time.
   */
  public final void draw(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3)
  {
	if(tileset==null)
	{
		tileset = ResourceCache.getImage(this.tilesetId, false);
		if(tileset==null)
		{
			return;
		}
	}
    int i = this.tileset.getWidth() / this.tileWidth + (this.tileset.getWidth() % this.tileWidth == 0 ? 0 : 1);
    for (int j = 0; j < this.tiles.length; j++) {
      for (int k = 0; k < this.tiles[j].length; k++) {
        if (Resource.intersects(paramInt1, paramInt2, 
          k * this.tileWidth, j * this.tileHeight, this.tileWidth, this.tileHeight))
        {
          paramGraphics.setClip(k * this.tileWidth - paramInt1, j * 
            this.tileHeight - paramInt2, this.tileWidth, 
            this.tileHeight);
          int m = this.tiles[j][k] % i * this.tileWidth;
          int n = this.tiles[j][k] / i * this.tileHeight;
          this.tileset.drawRegion(paramGraphics, k * 
            this.tileWidth - m - paramInt1, j * 
            this.tileHeight - n - paramInt2, this.transform, -1, 0);
        }
      }
    }
    // Resets the clip so later drawing is not limited to the last tile.
    paramGraphics.setClip(0, 0, 32767, 32767);
  }
}
