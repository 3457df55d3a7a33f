/*
 * A composite resource whose children are tile, object and colour-grid layers, drawn from the last
 * child to the first. It also holds parallel arrays describing referenced child resources, which
 * Resource.readResource fills.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Layer extends Resource {
	public final void draw(Graphics g, int x, int y, int transform) {
		for (int i = this.children.size() - 1; i >= 0; --i) {
			// ColorGrid children are skipped here; they stay reachable through marker.
			if (!(this.children.elementAt(i) instanceof ColorGrid)) {
				g.setClip(0, 0, 32767, 32767);
				((Resource) this.children.elementAt(i)).draw(g, x, y, 0);
			}
		}
	}
	public final void drawChildrenClipped(Graphics g, int x, int y, int px, int py, int screenWidth, int screenHeight) {
		for (int i = this.children.size() - 1; i >= 0; --i) {
			Resource child;
			if ((child = (Resource) this.children.elementAt(i)) instanceof TileLayer) {
				((TileLayer) child).drawTilesInRect(g, x, y, px, py, screenWidth, screenHeight);
			} else if (child instanceof ObjectLayer) {
				((ObjectLayer) child).drawClipped(g, x, y, px, py, screenWidth, screenHeight);
			}
			// Resets the clip to a very large rectangle after each child, so clipping set by one
			// layer does not cut off the next.
			g.setClip(0, 0, 32767, 32767);
		}
	}

	public Vector children = new Vector();
	public ColorGrid marker;
	public Resource[] childNodes;
	public short[] childIds;
	public byte[] childTypes;
	public byte[] childLayers;
	public short[] childOffsetX;
	public short[] childOffsetY;
	public byte[] childFlags;
	public int width;
	public int height;
}
