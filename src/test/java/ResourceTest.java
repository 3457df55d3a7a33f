import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.*;
import java.nio.ByteBuffer;
import java.util.*;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Resource.readResource on each record type, from records built in memory. */
public class ResourceTest {
	static ByteArrayOutputStream b;
	static DataOutputStream o;

	@BeforeClass
	public static void host() throws Exception {
		Host.init();
	}

	/** Starts a record and writes values: b byte, s short, i int. */
	static void rec(String f, int... v) throws IOException {
		b = new ByteArrayOutputStream();
		o = new DataOutputStream(b);
		w(f, v);
	}

	static void w(String f, int... v) throws IOException {
		for (int i = 0; i < v.length; i++)
			if (f.charAt(i) == 'b') o.writeByte(v[i]);
			else if (f.charAt(i) == 's') o.writeShort(v[i]);
			else o.writeInt(v[i]);
	}

	/** Writes each array with its int length first. */
	static void w(byte[]... a) throws IOException {
		for (byte[] x : a) {
			o.writeInt(x.length);
			o.write(x);
		}
	}

	/** When set, read hands the record out at most 5 bytes a read, as a slow stream does. */
	static boolean slow;

	static Resource read() throws IOException {
		InputStream in = new ByteArrayInputStream(b.toByteArray());
		if (slow) in = new FilterInputStream(in) {
			public int read(byte[] a, int off, int n) throws IOException {
				// Caps each bulk read at 5 bytes, so a reader that expects one read to fill its
				// buffer fails.
				return super.read(a, off, Math.min(n, 5));
			}
		};
		return Resource.readResource(new DataInputStream(in));
	}

	/** Reads the record and puts it in ResourceCache, where other records look it up by id. */
	static Resource cached() throws IOException {
		Resource r = read();
		// The id is cast to int so that the key boxes to an Integer.
		ResourceCache.cache.put((int) r.resId, r);
		return r;
	}

	/** The chunks (body and CRC) of a 3x2 indexed PNG whose pixels are all colour rgb. */
	static Map<String, byte[]> chunks(int rgb) throws IOException {
		// Palette entry 0 is rgb and entry 1 is black; a new binary image has every pixel at 0.
		byte[] r = { (byte) (rgb >> 16), 0 }, g = { (byte) (rgb >> 8), 0 }, b = { (byte) rgb, 0 };
		ByteArrayOutputStream p = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_BYTE_BINARY, new IndexColorModel(1, 2, r, g, b)), "png", p);
		// Skips the 8-byte signature; each chunk is then its length, its type, and its data
		// followed by a 4-byte CRC.
		ByteBuffer in = ByteBuffer.wrap(p.toByteArray(), 8, p.size() - 8);
		Map<String, byte[]> m = new HashMap<>();
		while (in.hasRemaining()) {
			byte[] t = new byte[4], d = new byte[in.getInt() + 4];
			in.get(t).get(d);
			m.put(new String(t, "ISO-8859-1"), d);
		}
		return m;
	}

	/** Type 1, 8191: 3x2, one region (-1, 1, 9, 9) that is clipped to the image. */
	static PngImage image() throws IOException {
		ByteArrayOutputStream p = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", p);
		rec("sbssbssssb", 8191, 1, 3, 2, 1, -1, 1, 9, 9, 0);
		// The PNG without its 8-byte signature or its 12-byte IEND chunk, with its int length
		// first.
		w(Arrays.copyOfRange(p.toByteArray(), 8, p.size() - 12));
		return (PngImage) cached();
	}

	@Test
	public void pngAndUnknownType() throws Exception {
		PngImage p = image();
		// Clipped to the 3x2 image: x -1 becomes 0, y stays 1, and width 9 and height 9 shrink to
		// 3 and 1.
		assertArrayEquals(new short[] { 0, 1, 3, 1 }, p.regions[0]);
		Image i = p.getImage();
		assertEquals(3, i.getWidth());
		assertEquals(2, i.getHeight());
		rec("sb", 1, 99);
		assertNull(read());
	}

	@Test
	public void fewBytesAtATime() throws Exception {
		slow = true;
		try {
			pngAndUnknownType();
			framesAndReferences();
		} finally {
			slow = false;
		}
	}

	static int rgb(Image i) {
		int[] c = new int[1];
		i.getRGB(c, 0, 1, 0, 0, 1, 1);
		return c[0] & 0xFFFFFF;
	}

	@Test
	public void framesAndReferences() throws Exception {
		// Type 13: shared chunks (slot 0, IHDR, IDAT), then PLTE and tRNS per frame; an odd fifth is unused
		Map<String, byte[]> red = chunks(0xFF0000), green = chunks(0x00FF00);
		byte[] none = {};
		rec("sbssbbb", 8190, 13, 3, 2, 0, 0, 3);
		w(none, red.get("IHDR"), red.get("IDAT"));
		// Five palette chunks for two frames: two (PLTE, tRNS) pairs and one left over.
		w("b", 5);
		w(red.get("PLTE"), none, green.get("PLTE"), none, none);
		PngImage f = (PngImage) cached();
		assertEquals(2, f.frameCount);
		assertEquals(0xFF0000, rgb(f.getImage()));
		assertEquals(0x00FF00, rgb(f.getFrame(1)));
		// type 5: frame 1 of 8190, no region; type 6: region 0 of 8191
		rec("sbsbb", 30100, 5, 8190, 1, -1);
		PngImage r = (PngImage) read();
		assertSame(f.getFrame(1), r.getImage());
		PngImage p = image();
		rec("sbsb", 30101, 6, 8191, 0);
		r = (PngImage) read();
		assertSame(p.getImage(), r.getImage());
		// The height of region 0, one row, not the image's two.
		assertEquals(1, r.getHeight());
	}

	/** Type 3, 30102: one group (10x12, offset 4,5) of two frames, each showing sprite 8191. */
	static AnimationSet anim() throws IOException {
		// Id, type 3, frame time 7, one group of two frames, then width, height and offsets.
		rec("sbsbbssss", 30102, 3, 7, 1, 2, 10, 12, 4, 5);
		w("sbsss", 0, 1, 8191, 0, 0);
		w("sbsss", 0, 1, 8191, 0, 0);
		return (AnimationSet) cached();
	}

	@Test
	public void animation() throws Exception {
		PngImage p = image();
		AnimationSet a = anim();
		assertEquals("10 12 4 5", a.width[0] + " " + a.height[0] + " " + a.offsetX[0] + " " + a.offsetY[0]);
		Vector<?> g = (Vector<?>) a.groups.elementAt(0);
		assertEquals(2, g.size());
		assertSame(p, ((AnimationFrame) g.elementAt(1)).sprites[0]);
		// played twice more, then once: the second play stops after its two frames
		AnimPlayer pl = new AnimPlayer(a, 0, 0);
		pl.play(0, 2);
		pl.play(0, 0);
		int n = 0;
		for (; pl.playing; n++) {
			pl.lastFrameTime = 0;
			pl.updateAll();
		}
		assertEquals(2, n);
	}

	@Test
	public void layer() throws Exception {
		PngImage p = image();
		AnimationSet a = anim();
		rec("sbssb", 30103, 4, 3, 4, 3);
		w("bsbssssb", 1, 8191, 0, 2, 3, 16, 8, 0);
		o.write(new byte[] { 0, 1, 2, 3, 4, 5 });
		// An object layer with two children; each is a resource id, two bytes, x, y and a byte.
		w("bsss", 2, 0, 0, 2);
		w("sbbssb", 8191, 0, 0, 10, 20, 0);
		w("sbbssb", 30102, 0, 0, 30, 40, 0);
		w("bssss", 3, 8, 8, 2, 3);
		// A 2x3 marker; each row is its byte count followed by count and value pairs: 4 then (2,1)
		// (1,5) gives 1,1,5, and 2 then (3,6) gives 6,6,6.
		w("bbbbbbbb", 4, 2, 1, 1, 5, 2, 3, 6);
		Layer l = (Layer) read();
		assertEquals(4, l.height);
		TileLayer t = (TileLayer) l.children.elementAt(0);
		assertSame(p, t.tileset);
		assertEquals(5, t.tiles[1][2]);
		assertEquals(8, t.tileHeight);
		ObjectLayer ol = (ObjectLayer) l.children.elementAt(1);
		assertSame(a, ol.children[1]);
		assertEquals(40, ol.childData[1][3]);
		assertNull(ol.childStates[0]);
		assertSame(a, ol.childStates[1].animation);
		assertSame(l.marker, l.children.elementAt(2));
		assertArrayEquals(new byte[][] { { 1, 1, 5 }, { 6, 6, 6 } }, l.marker.cells);
		// after the tiles, the whole image can be drawn on again
		Image i = Image.createImage(60, 60);
		Graphics gr = i.getGraphics();
		t.draw(gr, 0, 0, 0);
		gr.setColor(0xFF0000);
		gr.fillRect(0, 0, 60, 60);
		assertEquals(0xFF0000, rgb(i));
		// an animation first found at draw time gets a player, placed relative to the view (5, 6)
		ol.children[1] = null;
		ol.childStates[1] = null;
		ol.draw(gr, 5, 6, 0);
		// 30 - 5 and 40 - 6: the child's x and y less the view's.
		assertEquals("25 34", ol.childStates[1].x + " " + ol.childStates[1].y);
		// a row of three set cells packs into 111
		rec("sbssb", 30104, 4, 24, 8, 1);
		w("bssssbbb", 3, 8, 8, 1, 3, 2, 3, 1);
		assertEquals(7, new MapRenderer((Layer) read()).packedCells[0]);
	}

	@Test
	public void cacheBudget() throws Exception {
		// two 16x16 images fill a budget of 512; one removed and read again leaves room for both
		int budget = ResourceCache.pixelBudget;
		ResourceCache.clearCache();
		ResourceCache.pixelBudget = 512;
		ResourceCache.getResource(66, true);
		ResourceCache.getResource(67, true);
		ResourceCache.removeResource(66);
		ResourceCache.getResource(66, true);
		Object kept = ResourceCache.cache.get(67);
		ResourceCache.pixelBudget = budget;
		assertNotNull(kept);
		// look-ups while another thread clears the cache
		Thread t = new Thread(() -> {
			for (int k = 0; k < 20; k++) ResourceCache.clearCache();
		});
		t.start();
		while (t.isAlive()) ResourceCache.getResource(66, false);
	}
}
