/*
 * Loads a grid of byte color codes whose rows arrive run-length encoded, then paints each nonzero
 * cell as a filled cellWidth by cellHeight rectangle. load must run before draw, because draw
 * walks the cells array that load allocates.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

// Grid of colored cells, each row stored run-length encoded
public final class ColorGrid extends Resource {
    public int cellWidth = 8, cellHeight = 8;
    public byte[][] cells;

    public ColorGrid() {
    }

    public final void load(DataInputStream in) throws IOException {
        cellWidth = in.readShort();
        cellHeight = in.readShort();
        int rows = in.readShort();
        // The column count is read inline. A row whose runs add up to more than this count throws
        // ArrayIndexOutOfBoundsException.
        cells = new byte[rows][in.readShort()];
        int index, runLength;
        byte runColor;
        for (int i = 0; i < rows; i++) {
            byte pairCount = in.readByte();
            index = 0;
            // pairCount counts bytes, so j steps by two. A count of 4 yields two runs, such as 3
            // cells of color 2 followed by 5 cells of color 1.
            for (int j = 0; j < pairCount; j += 2) {
                // 2个字节一组
                runLength = in.readByte();
                runColor = in.readByte();
                for (int k = 0; k < runLength; k++) {
                    cells[i][index++] = runColor;
                }
            }
        }
    }

    public final void draw(Graphics g, int x, int y, int modifyFlags) {
        for (int i = 0; i < cells.length; i++) {
            for (int j = 0; j < cells[i].length; j++) {
                switch (cells[i][j]) {
                    case 1: g.setColor(255, 0, 0); break;
                    case 2: g.setColor(0, 0, 255); break;
                    case 3: g.setColor(0, 255, 255); break;
                    case 4: g.setColor(128, 128, 128); break;
                    case 5: g.setColor(128, 0, 0); break;
                    case 6: g.setColor(255, 255, 255); break;
                }
                // Code 0 leaves the cell unpainted, and codes outside 1 to 6 reuse the color set
                // last. Row 2, column 3 with 8-pixel cells is drawn at x+24, y+16.
                if (cells[i][j] != 0) {
                    g.fillRect(x + j * cellWidth, y + i * cellHeight, cellWidth, cellHeight);
                }
            }
        }
    }
}
