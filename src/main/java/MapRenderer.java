/*
 * Packs a layer's marker cells into one bit per cell and draws the layer through a static
 * off-screen buffer used as a wrap-around tile cache. drawScrolled fills the whole buffer on the
 * first frame, after reset, or after a jump of more than one cell. After that it redraws only the
 * buffer column or row that scrolling exposes, tracked by tileCol and tileRow. The buffer, its
 * Graphics and the first-frame flag are static, so all instances share one cache, and a reset on
 * any instance forces a full redraw for all.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapRenderer {
    public Layer map;
    public int mapWidth;
    public int mapHeight;
    public int tileWidth;
    public int tileHeight;
    /**
     * Bytes per row in packedCells, at eight columns per byte.
     */
    public int packedCols;
    public int rows;
    public byte[] packedCells;
    /**
     * Number of columns held in the last byte of each row, from 1 to 8.
     */
    private byte lastColBits = 8;
    private static boolean firstFrame = true;
    /**
     * Created once, at the size the first full redraw asks for, and reused by later calls and
     * other instances.
     */
    private static Image buffer = null;
    public static Graphics bufferGraphics = null;
    /**
     * Buffer column and row that sat at the view's left and top edges after the last draw.
     */
    public int tileCol = 0;
    public int tileRow = 0;
    /**
     * Scroll position that maps to buffer column 0 and row 0.
     */
    public int originX = 0;
    public int originY = 0;
    public static int cellWidth = 16;
    public static int cellHeight = 16;
    /**
     * Scroll remainder against the cell size, taken on the full redraw, so later cell boundaries
     * line up with that first position.
     */
    public int offsetX = 0;
    public int offsetY = 0;
    public int lastX = 0;
    public int lastY = 0;

    public MapRenderer(Layer layer) {
        this.map = layer;
        this.mapWidth = layer.width;
        this.mapHeight = layer.height;
        this.tileWidth = this.map.marker.cellWidth;
        this.tileHeight = this.map.marker.cellHeight;
        // Ceiling division twice: a 100-pixel map with 16-pixel tiles has 7 columns, which fit in
        // 1 byte.
        this.packedCols = this.mapWidth / this.tileWidth + (this.mapWidth % this.tileWidth != 0 ? 1 : 0);
        this.packedCols = this.packedCols / 8 + (this.packedCols % 8 != 0 ? 1 : 0);
        this.rows = this.mapHeight / this.tileHeight + (this.mapHeight % this.tileHeight != 0 ? 1 : 0);
        this.packedCells = new byte[this.packedCols * this.rows];

        int row;
        int col;
        for(row = 0; row < this.rows; ++row) {
            for(col = 0; col < this.packedCols; ++col) {
                this.packedCells[row * this.packedCols + col] = this.packCell(row, col);
            }
        }

        // 7 columns give 7 used bits in the last byte; 16 columns give 0, stored as 8 because that
        // byte is full.
        this.lastColBits = (byte)((this.mapWidth / this.tileWidth + (this.mapWidth % this.tileWidth != 0 ? 1 : 0)) % 8);
        this.lastColBits = this.lastColBits == 0 ? 8 : this.lastColBits;
        this.reset();
    }

    // Packs the cell flags of up to eight columns of a row into one byte.
    private byte packCell(int row, int group) {
        byte bits = 0;
        int column = group * 8;

        // The loop stops at the last column, and at most eight columns go into one byte. Bits are
        // shifted in from the left, so the first column ends up as the highest bit used.
        for(int end = (group + 1) * 8 < this.map.marker.cells[0].length ? (group + 1) * 8 : this.map.marker.cells[0].length; column < end; ++column) {
            // Each cell value is ORed into the low bit, so only values 0 and 1 stay within their
            // own column's bit.
            bits = (byte)(bits << 1 | this.map.marker.cells[row][column]);
        }

        return bits;
    }

    public final int getMapWidth() {
        return this.map.width;
    }

    public final int getMapHeight() {
        return this.map.height;
    }

    /**
     * Sets the static firstFrame flag, so the next drawScrolled call on any instance redraws the
     * whole buffer.
     */
    public final void reset() {
        firstFrame = true;
        this.tileCol = 0;
        this.tileRow = 0;
        this.originX = 0;
        this.originY = 0;
        this.offsetX = 0;
        this.offsetY = 0;
    }

    // Draws the map through a wrap-around buffer that only redraws the column or row of cells scrolled into view.
    public final void drawScrolled(Graphics graphics, int destX, int destY, int scrollX, int scrollY, int viewWidth, int viewHeight) {
        // A move of more than one cell in either axis cannot be patched by redrawing one column
        // and one row, so the buffer is rebuilt.
        if (Math.abs(scrollX - this.lastX) > cellWidth || Math.abs(scrollY - this.lastY) > cellHeight) {
            this.reset();
        }

        this.lastX = scrollX;
        this.lastY = scrollY;
        // One cell larger than the view: a 176-pixel view with 16-pixel cells gives 11 * 16 + 16 =
        // 192.
        int bufferWidth = GameUtil.ceilDiv(viewWidth, cellWidth) * cellWidth + cellWidth;
        int bufferHeight = GameUtil.ceilDiv(viewHeight, cellHeight) * cellHeight + cellHeight;
        if (firstFrame) {
            firstFrame = false;
            if (buffer == null) {
                buffer = Image.createImage(bufferWidth, bufferHeight);
            }

            bufferGraphics = buffer.getGraphics();
            this.originX = scrollX;
            this.originY = scrollY;
            this.offsetX = scrollX % cellWidth;
            this.offsetY = scrollY % cellHeight;
            this.tileCol = 0;
            this.tileRow = 0;
            this.map.drawChildrenClipped(bufferGraphics, 0, 0, scrollX, scrollY, bufferWidth, bufferHeight);
        }

        // Snaps scroll onto the cell grid shifted by offsetX: with offsetX 5, scrollX 40 gives 2 *
        // 16 + 5 = 37. The checks below step back one cell where division truncated toward zero
        // for a position below the offset.
        int alignedX = (scrollX - this.offsetX) / cellWidth * cellWidth + this.offsetX;
        int alignedY = (scrollY - this.offsetY) / cellHeight * cellHeight + this.offsetY;
        if (scrollX < this.offsetX) {
            alignedX -= cellWidth;
        }

        if (scrollY < this.offsetY) {
            alignedY -= cellHeight;
        }

        // Moving the origin back by a whole buffer width leaves the buffer column unchanged, since
        // positions are taken modulo bufferWidth.
        if (scrollX < this.originX) {
            this.originX -= bufferWidth;
        }

        if (scrollY < this.originY) {
            this.originY -= bufferHeight;
        }

        // Buffer column at the view's left edge: with origin 0 and a 192-pixel buffer, scrollX 230
        // gives 38 / 16 = 2.
        int col = (scrollX - this.originX) % bufferWidth / cellWidth;
        int row = (scrollY - this.originY) % bufferHeight / cellHeight;
        if (col < 0) {
            col += bufferWidth / cellWidth;
        }

        if (row < 0) {
            row += bufferHeight / cellHeight;
        }

        if (buffer != null) {
            if (col != this.tileCol) {
                // By default the new column goes at the far right of the view, one buffer width
                // less a cell past alignedX. Moving left by one column, or leaving column 0 by
                // more than one, redraws at the left edge instead, into column col.
                int targetX = (bufferWidth / cellWidth - 1) * cellWidth + alignedX;
                if (this.tileCol == 0 && Math.abs(col - this.tileCol) != 1 || col < this.tileCol && Math.abs(col - this.tileCol) == 1) {
                    this.tileCol = col;
                    targetX = alignedX;
                }

                // Buffer rows wrap at row, so the column is drawn in two pieces: from splitY to
                // the bottom, then the part above splitY with the map that continues below.
                int bufferX = this.tileCol * cellWidth;
                int splitY = row * cellHeight;
                int lowerHeight = buffer.getHeight() - splitY;
                this.map.drawChildrenClipped(bufferGraphics, bufferX, splitY, targetX, alignedY, cellWidth, lowerHeight);
                this.map.drawChildrenClipped(bufferGraphics, bufferX, 0, targetX, alignedY + lowerHeight, cellWidth, splitY);
                this.tileCol = col;
            }

            if (row != this.tileRow) {
                int targetY = (bufferHeight / cellHeight - 1) * cellHeight + alignedY;
                if (this.tileRow == 0 && Math.abs(row - this.tileRow) != 1 || row < this.tileRow && Math.abs(row - this.tileRow) == 1) {
                    this.tileRow = row;
                    targetY = alignedY;
                }

                // Same as the column update but across: the row is drawn from splitX to the right
                // edge, then from the left edge up to splitX.
                int bufferY = this.tileRow * cellHeight;
                int splitX = col * cellWidth;
                int rightWidth = buffer.getWidth() - splitX;
                this.map.drawChildrenClipped(bufferGraphics, splitX, bufferY, alignedX, targetY, rightWidth, cellHeight);
                this.map.drawChildrenClipped(bufferGraphics, 0, bufferY, alignedX + rightWidth, targetY, splitX, cellHeight);
                this.tileRow = row;
            }

            int scrolledX = scrollX - this.originX;
            int scrolledY = scrollY - this.originY;
            // The four regions put the wrapped buffer back in order: the part from (col, row) to
            // the end goes top-left, and the rest goes to its right and below. Each is shifted by
            // the sub-cell scroll, so motion is pixel-smooth.
            graphics.setClip(destX, destY, viewWidth, viewHeight);
            graphics.drawRegion(buffer, col * cellWidth, row * cellHeight, bufferWidth - col * cellWidth, bufferHeight - row * cellHeight, 0, destX - scrolledX % cellWidth, destY - scrolledY % cellHeight, 0);
            graphics.drawRegion(buffer, col * cellWidth, 0, bufferWidth - col * cellWidth, row * cellHeight, 0, destX - scrolledX % cellWidth, destY - scrolledY % cellHeight + (bufferHeight - row * cellHeight), 0);
            graphics.drawRegion(buffer, 0, row * cellHeight, col * cellWidth, bufferHeight - row * cellHeight, 0, destX - scrolledX % cellWidth + (bufferWidth - col * cellWidth), destY - scrolledY % cellHeight, 0);
            graphics.drawRegion(buffer, 0, 0, col * cellWidth, row * cellHeight, 0, destX - scrolledX % cellWidth + (bufferWidth - col * cellWidth), destY - scrolledY % cellHeight + (bufferHeight - row * cellHeight), 0);
        }

    }

    /**
     * Draws at the screen origin, using the full screen size from GameConfig as the view.
     */
    public final void drawMap(Graphics graphics, int scrollX, int scrollY) {
        this.drawScrolled(graphics, 0, 0, scrollX, scrollY, GameConfig.screenWidth, GameConfig.screenHeight);
    }
}
