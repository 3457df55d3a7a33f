/*
 * Base type for loadable, drawable resources, plus the decoder that builds them from a binary
 * stream. readResource reads an id and a type byte, then hands the rest of the stream to a
 * type-specific loader: image variants, animation sets, or layers whose sub-layers are read
 * inline. The static getters fetch through ResourceCache and cast to the expected subtype. The
 * drawing helpers map transform indexes and test overlap with the view.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Resource {
	public abstract void draw(Graphics g, int x, int y, int transform);

	public static final Resource readResource(DataInputStream in) throws IOException {
		Resource resource;
		Resource child;
		short resourceId = in.readShort();
		byte type = in.readByte();
		DebugLog.log("读取资源|| resType = " + type + "   id = " + resourceId);
		// The four image type codes build the same PngImage class; each passes its code to the
		// constructor and uses a different loader.
		switch (type) {
		case 1: {
			PngImage image;
			resource = image = new PngImage(1);
			image.load(in);
			resource.resId = resourceId;
			break;
		}
		case 5: {
			PngImage image;
			resource = image = new PngImage(5);
			image.loadReferenceFrame(in);
			resource.resId = resourceId;
			break;
		}
		case 6: {
			PngImage image;
			resource = image = new PngImage(6);
			image.loadReference(in);
			resource.resId = resourceId;
			break;
		}
		case 13: {
			PngImage image;
			resource = image = new PngImage(13);
			image.loadFrames(in);
			resource.resId = resourceId;
			break;
		}
		case 3: {
			AnimationSet animation;
			resource = animation = new AnimationSet();
			animation.readFrom(in);
			resource.resId = resourceId;
			break;
		}
		case 4: {
			Layer layer;
			resource = layer = new Layer();
			resource.resId = resourceId;
			layer.width = in.readShort();
			layer.height = in.readShort();
			// Each sub-layer starts with its own type byte. Types 1 to 3 become children, and type
			// 7 fills the reference arrays.
			byte layerCount = in.readByte();
			int i = 0;
			while (i < layerCount) {
				byte layerType = in.readByte();
				if (layerType == 1) {
					TileLayer tileLayer = new TileLayer();
					child = tileLayer;
					tileLayer.readFrom(in);
					layer.children.addElement(child);
				} else if (layerType == 2) {
					ObjectLayer objectLayer = new ObjectLayer();
					child = objectLayer;
					objectLayer.load(in);
					layer.children.addElement(child);
				} else if (layerType == 3) {
					ColorGrid colorGrid = new ColorGrid();
					child = colorGrid;
					colorGrid.load(in);
					// marker keeps the last colour grid read; it is also added to children, where
					// Layer.draw skips it.
					layer.marker = colorGrid;
					layer.children.addElement(child);
				} else if (layerType == 7) {
					// Two shorts are read and dropped before the entry count.
					in.readShort();
					in.readShort();
					short length = in.readShort();
					layer.childNodes = new Resource[length];
					layer.childIds = new short[length];
					layer.childTypes = new byte[length];
					layer.childOffsetX = new short[length];
					layer.childOffsetY = new short[length];
					layer.childFlags = new byte[length];
					layer.childLayers = new byte[length];
					int j = 0;
					while (j < layer.childIds.length) {
						// Each entry is id (short), layer (byte), type (byte), offset x and y
						// (shorts) and flags (byte), in that order. The referenced resource is
						// looked up right away through ResourceCache.
						short childResId = in.readShort();
						layer.childLayers[j] = in.readByte();
						layer.childNodes[j] = ResourceCache.getResource(childResId, false);
						layer.childIds[j] = childResId;
						layer.childTypes[j] = in.readByte();
						layer.childOffsetX[j] = in.readShort();
						layer.childOffsetY[j] = in.readShort();
						layer.childFlags[j] = in.readByte();
						++j;
					}
				}
				++i;
			}
			break;
		}
		default: {
			// An unknown type closes the whole stream and returns null, so the caller cannot keep
			// reading after it.
			in.close();
			return null;
		}
		}
		return resource;
	}

	public static final Resource getResource(int resId) {
		return ResourceCache.getResource(resId, true);
	}

	public static final PngImage getSprite(int resId) {
		Resource resource;
		if ((resource = Resource.getResource(resId)) != null) {
			// The cast throws ClassCastException if the id belongs to a resource of another type;
			// the same holds for getAnimation and getLayer.
			return (PngImage) resource;
		}
		return null;
	}

	public static final AnimationSet getAnimation(int resId) {
		Resource resource;
		if ((resource = Resource.getResource(resId)) != null) {
			return (AnimationSet) resource;
		}
		return null;
	}

	public static final Layer getLayer(int resId) {
		Resource resource;
		if ((resource = Resource.getResource(resId)) != null) {
			return (Layer) resource;
		}
		return null;
	}

	public static final void drawRegionFrame(Graphics g, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
		g.drawRegion(image, srcX, srcY, width, height, transforms[transform], x, y, anchor);
	}

	public static final boolean intersects(int viewX, int viewY, int x, int y, int width, int height) {
		// The test is inclusive, so touching edges count as visible; for example, with the view at
		// 0,0 and a screen width of 176, an object at x = 176 still passes.
		return x + width >= viewX && y + height >= viewY && x <= viewX + GameConfig.screenWidth && y <= viewY + GameConfig.screenHeight;
	}

	public short resId;
	public static final int[] transforms;
	static {
		// Maps the game's transform index to the code that Graphics.drawRegion expects; indexes 4
		// and 6 reuse the codes of 2 and 1.
		int[] table = new int[8];
		table[0] = 0;
		table[1] = 1;
		table[2] = 2;
		table[3] = 3;
		table[4] = 2;
		table[5] = 7;
		table[6] = 1;
		table[7] = 4;
		transforms = table;
	}

	public static final void drawResource(Graphics graphics, int resId, int x, int y, int transform) {
		Resource resource;
		if ((resource = Resource.getResource(resId)) == null) {
			// A missing resource is logged and nothing is drawn.
			DebugLog.log("绘制资源为空 ： " + resId);
			return;
		}
		resource.draw(graphics, x, y, transform);
	}
}
