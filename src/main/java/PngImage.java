/*
 * Holds one image resource and builds displayable images from PNG data that is stored without its
 * file signature and end chunk. Type 1 keeps one PNG body, which load wraps into a full file and
 * getImage decodes on first use. Type 13 keeps shared chunks plus two chunks per frame, and
 * getFrame assembles and caches a full PNG for each frame. Types 5 and 6 refer to another PngImage
 * obtained through Resource.getSprite and borrow its images and regions. drawRegion picks a
 * clipped x, y, width, height region, fetches the matching image and passes both to
 * Resource.drawRegionFrame.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PngImage extends Resource {
    /**
     * getFrame picks a name by slot position: slot 1 is IHDR, 2 is PLTE, 3 is tRNS, and 4 or later
     * is IDAT.
     */
    public final static String[] CHUNK_NAMES = new String[]{
        "tEXt", "IHDR", "PLTE", "tRNS", "IDAT"
    };
    /**
     * The standard 8-byte PNG signature, written at the start of every assembled image.
     */
    public final static byte[] PNG_SIGNATURE = new byte[]{
        (byte) 0x89, (byte) 'P', (byte) 'N', (byte) 'G', (byte) 0x0d, (byte) 0x0a, (byte) 0x1a, (byte) 0x0a,};
    /**
     * A complete IEND chunk (zero length, type and CRC) that closes every assembled file.
     */
    public final static byte[] PNG_TRAILER = new byte[]{
        (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 'I', (byte) 'E', (byte) 'N', (byte) 'D', (byte) 0xae, (byte) 0x42, (byte) 0x60, (byte) 0x82
    };
    public byte type;
    /**
     * Each regions row is x, y, width, height. width and height must be set before the regions are
     * read, because readRegions clips against them.
     */
    public short width, height, regions[][];
    public byte[] pngData;
    /**
     * Decoded image for type 1, kept until clearCache.
     */
    public Image image;
    public byte frameCount;
    /**
     * One decoded image per frame, filled lazily by getFrame.
     */
    public Image[] frames;
    public byte[][] chunks;
    public byte[][] frameChunks;
    /**
     * Region used by draw and by getWidth and getHeight; -1 means the whole image.
     */
    public byte regionIndex = -1;
    public PngImage source;
    /**
     * Frame used by draw, and for type 5 also the source frame that getImage returns.
     */
    public int frameIndex;

    public PngImage(int type) {
        this.type = (byte) type;
    }

    public final Image getImage() {
        // 1: single PNG
        if (type == 1) {
            if (image == null) {
                try {
                    image = Image.createImage(new ByteArrayInputStream(pngData));
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
            return image;
        }
        // 6: reference to another image
        if (type == 6) {
            return source.getImage();
        }
        // 5: reference to a frame of another image
        if (type == 5) {
            return source.getFrame(frameIndex);
        }
        // 13: PNG with several frames
        if (type == 13) {
            return getFrame(0);
        }
        return null;
    }

    public final void clearCache() {
        // Only decoded images are dropped while the PNG bytes stay, so later calls rebuild the
        // images. frames is replaced by a fresh array of the same length.
        image = null;
        if (frames != null) {
            frames = new Image[frames.length];
        }
        if (source != null) {
            source.clearCache();
        }
    }

    public final int getWidth() {
        // A reference with a region reports that region's size from the source's table.
        if (source != null && regionIndex >= 0) {
            return source.regions[regionIndex][2];
        }
        return width;
    }

    public final int getHeight() {
        if (source != null && regionIndex >= 0) {
            return source.regions[regionIndex][3];
        }
        return height;
    }

    public final short[] getRegion(int index) {
        // -1 yields a new array covering the whole image. Any other index returns the stored array
        // itself, clamped to the table, so 7 on a 3-region table gives region 2.
        if (index == -1) {
            return new short[]{0, 0, width, height};
        } else {
            if (source != null) {
                return source.getRegion(index);
            } else {
                if (index > regions.length - 1) {
                    index = regions.length - 1;
                }
                if (index < 0) {
                    index = 0;
                }
                return regions[index];
            }
        }
    }

    public final void load(DataInputStream in) {
        try {
            width = in.readShort();
            height = in.readShort();
            readRegions(in);
            // One byte between the regions and the data length is read and discarded.
            in.readByte();
            int length = in.readInt();
            byte[] data = new byte[length];
            in.readFully(data);
            // The stored body lacks the signature and IEND, so both are added here. Decoding waits
            // until getImage.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(PNG_SIGNATURE);
            baos.write(data);
            baos.write(PNG_TRAILER);
            pngData = baos.toByteArray();
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    public final void loadFrames(DataInputStream in) {
        try {
            width = in.readShort();
            height = in.readShort();
            readRegions(in);
            in.readByte();
            byte chunkCount = in.readByte();
            chunks = new byte[chunkCount][];
            for (int i = 0; i < chunkCount; i++) {
                int size = in.readInt();
                byte[] data = new byte[size];
                in.readFully(data);
                chunks[i] = data;
            }
            byte frameChunkCount = in.readByte();
            // Each frame owns two chunks, so 6 frame chunks give 3 frames.
            frameCount = (byte) (frameChunkCount / 2);
            frames = new Image[frameCount];
            frameChunks = new byte[frameChunkCount][];
            for (int i = 0; i < frameChunkCount; i++) {
                int size = in.readInt();
                byte[] data = new byte[size];
                in.readFully(data);
                frameChunks[i] = data;
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    public final void loadReference(DataInputStream in) {
        try {
            short index = in.readShort();
            source = Resource.getSprite(index);
            regionIndex = in.readByte();
            // Width and height are copied from the source image rather than read from the stream.
            width = source.width;
            height = source.height;
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    public final void loadReferenceFrame(DataInputStream in) {
        try {
            short index = in.readShort();
            source = Resource.getSprite(index);
            // In the stream, the frame index comes before the region index.
            frameIndex = in.readByte();
            regionIndex = in.readByte();
            width = source.width;
            height = source.height;
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    public final Image getFrame(int index) {
        if (index < 0) {
            index = 0;
        }
        // Out-of-range frames are clamped: -2 gives 0, and 9 with 4 frames gives 3.
        if (index > frames.length - 1) {
            index = frames.length - 1;
        }
        try {
            if (frames[index] == null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                baos.write(PNG_SIGNATURE);
                // The slots are chunks[0], chunks[1], the frame's two chunks, then the remaining
                // shared chunks. With 4 shared chunks, slots 4 and 5 take chunks[2] and chunks[3].
                byte[][] slots = new byte[chunks.length + 2][];
                slots[0] = chunks[0];
                slots[1] = chunks[1];
                slots[2] = frameChunks[index * 2];
                slots[3] = frameChunks[index * 2 + 1];
                for (int i = 4; i < slots.length; i++) {
                    slots[i] = chunks[2 + i - 4];
                }
                // Writing starts at slot 1. A slot of four bytes or fewer holds nothing beyond its
                // CRC and is left out of the file.
                for (int i = 1; i < slots.length; i++) {
                    if (slots[i] != null && slots[i].length > 4) {
                        byte[] chunk = buildChunk(CHUNK_NAMES[i > 4 ? 4 : i], slots[i]);
                        baos.write(chunk);
                    }
                }
                baos.write(PNG_TRAILER);
                byte[] buf = baos.toByteArray();
                // Each frame is decoded once, and later calls return the cached image.
                frames[index] = Image.createImage(new ByteArrayInputStream(buf));
                baos.close();
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return frames[index];
    }

    /**
     * Stored chunks hold their data followed by the 4-byte CRC, so the length field is src.length
     * - 4. A 17-byte IHDR source gives length 13, and the output is that length, the 4-byte type,
     * then src.
     */
    private byte[] buildChunk(String type, byte[] src) {
        byte[] buf = new byte[src.length + 8];
        int length = src.length - 4;
        buf[0] = (byte) (length >>> 24);
        buf[1] = (byte) (length >>> 16);
        buf[2] = (byte) (length >>> 8);
        buf[3] = (byte) length;
        System.arraycopy(type.getBytes(), 0, buf, 4, 4);
        System.arraycopy(src, 0, buf, 8, src.length);
        return buf;
    }

    private void readRegions(DataInputStream in) throws IOException {
        // read returns the region count as an unsigned byte, 0 to 255.
        int len = in.read();
        regions = new short[len][4];
        for (int i = 0; i < len; i++) {
            regions[i][0] = in.readShort();
            regions[i][1] = in.readShort();
            regions[i][2] = in.readShort();
            regions[i][3] = in.readShort();
            // A negative origin moves to 0 and the size shrinks by the overhang: x -3 with width
            // 10 becomes x 0 with width 7. A right edge past the image is then cut back, so width
            // 7 on a 5-wide image becomes 5.
            if (regions[i][0] < 0) {
                regions[i][2] += regions[i][0];
                regions[i][0] = 0;
            }
            if (regions[i][1] < 0) {
                regions[i][3] += regions[i][1];
                regions[i][1] = 0;
            }
            if (regions[i][0] + regions[i][2] > width) {
                regions[i][2] = (short) (width - regions[i][0]);
            }
            if (regions[i][1] + regions[i][3] > height) {
                regions[i][3] = (short) (height - regions[i][1]);
            }
        }
    }

    /**
     * PNG图片的绘制只需要指定一个坐标，以及当前要绘制的分区。
     */
    public final void draw(Graphics g, int x, int y, int transform) {
        drawRegion(g, x, y, frameIndex, regionIndex, transform);
    }

    public final void drawRegion(Graphics g, int x, int y, int frame, int index, int transform) {
        // Index -1 draws the full image from its top-left corner.
        short regionX = 0, regionY = 0, regionW = width, regionH = height;
        if (index != -1) {
            // References index their source's region table, and out-of-range indexes clamp to the
            // first or last region.
            short[][] table = source == null ? regions : source.regions;
            if (index > table.length - 1) {
                index = table.length - 1;
            }
            if (index < 0) {
                index = 0;
            }
            regionX = table[index][0];
            regionY = table[index][1];
            regionW = table[index][2];
            regionH = table[index][3];
        }
        Image img = null;
        // Type 5 draws the requested frame of its source rather than its own frameIndex. Any type
        // other than 1, 5, 6 or 13 leaves img null, so nothing is drawn.
        if (type == 1 || type == 6) {
            img = getImage();
        } else {
            if (type == 5) {
                if (source != null) {
                    img = source.getFrame(frame);
                }
            } else {
                if (type == 13) {
                    img = getFrame(frame);
                }
            }
        }
        if (img != null) {
            Resource.drawRegionFrame(g, img, regionX, regionY, regionW, regionH, transform, x, y, 0);
        }
    }
}
