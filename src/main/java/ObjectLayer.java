/*
 * Places scene objects on a map. Each object is a shared resource drawn at its own map position,
 * using a region or animation index, a frame and a draw value from childData[4]. load reads one
 * record per object and gives each animated object its own player, started at a random frame. draw
 * and drawClipped convert map positions to screen space and draw only the objects that pass
 * Resource.intersects or GameUtil.rectRelation. An object whose resource was null at load is
 * looked up again in ResourceCache when drawn. The four arrays are parallel and indexed by object.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class ObjectLayer extends Resource {
    public Resource[] children;
    /**
     * [0]- 子图编号,[1]- 子图索引, [2]- x坐标, [3]- y坐标, [4]- 锚点。
     */
    public short[][] childData;
    /**
     * Frame number per object, passed to PngImage.drawRegion for image objects.
     */
    public byte[] childFrames;
    /**
     * One player per object, created only for AnimationSet resources and left null otherwise.
     */
    public AnimPlayer[] childStates;

    public final void load(DataInputStream in) throws IOException {
        // Two header shorts are read and discarded so the stream lines up with the object count.
        in.readShort();
        in.readShort();
        short childCount = in.readShort();
        children = new Resource[childCount];
        childData = new short[childCount][5];
        childFrames = new byte[childCount];
        childStates = new AnimPlayer[childCount];
        for (int i = 0; i < childData.length; i++) {
            // Fields are read in stream order: resource id, frame, region or animation index, x,
            // y, then the draw byte. The resource is resolved right after its id is read.
            childData[i][0] = in.readShort();
            childFrames[i] = in.readByte();
            children[i] = Resource.getResource(childData[i][0]);
            childData[i][1] = in.readByte();
            childData[i][2] = in.readShort();
            childData[i][3] = in.readShort();
            childData[i][4] = in.readByte();
            if (children[i] instanceof AnimationSet) {
                final Random random = new Random();
                final int groupSize = ((AnimationSet) children[i]).getGroupSize(childData[i][1]);
                childStates[i] = new AnimPlayer((AnimationSet) children[i], childData[i][2], childData[i][3]);
                // The unsigned shift clears the sign bit, so the start frame falls in
                // 0..groupSize-1; with groupSize 5 it is 0 to 4. A group size of 0 throws
                // ArithmeticException.
                childStates[i].setFrame(childData[i][1], (short) ((random.nextInt() >>> 1) % groupSize));
            }
        }
    }

    /**
     * 绘制动态场景物件。
     */
    public final void draw(Graphics g, int x, int y, int modifyFlags) {
        for (int i = 0; i < childData.length; i++) {
            // An object whose resource is still missing is looked up again on every draw until
            // ResourceCache returns it. Its player is built at that point, but without the random
            // start frame that load gives.
            if (children[i] == null) {
                children[i] = ResourceCache.getResource(childData[i][0], false);
                if (children[i] == null) {
                    continue;
                }
                if (children[i] instanceof AnimationSet) {
                    childStates[i] = new AnimPlayer((AnimationSet) children[i], childData[i][2], childData[i][3]);
                }
            }
            if (children[i] instanceof AnimationSet) {
                AnimationSet anim = (AnimationSet) children[i];
                // The animation box is shifted by the animation's offsets before it is tested
                // against the view origin x, y. The player is then moved to screen space by
                // subtracting that origin.
                if (Resource.intersects(x, y, childData[i][2] - anim.getOffsetX(childData[i][1]), childData[i][3] - anim.getOffsetY(childData[i][1]), anim.getWidth(childData[i][1]), anim.getHeight(childData[i][1]))) {
                    childStates[i].setPosition(childData[i][2] - x, childData[i][3] - y);
                    // play and updateAll run inside the visibility test, so an animation only
                    // advances while its object passes that test.
                    childStates[i].play(childData[i][1], -1);
                    childStates[i].updateAll();
                    childStates[i].draw(g, childData[i][4]);
                }
            } else {
                if (children[i] instanceof PngImage) {
                    // Image objects are tested with no offset: the box is the region's width and
                    // height placed at the stored x, y.
                    PngImage png = (PngImage) children[i];
                    // For PNG children, childFrames is passed as the frame number.
                    if (Resource.intersects(x, y, childData[i][2], childData[i][3], png.getRegion(childData[i][1])[2], png.getRegion(childData[i][1])[3])) {
                        ((PngImage) children[i]).drawRegion(g, childData[i][2] - x, childData[i][3] - y, childFrames[i], childData[i][1], childData[i][4]);
                    }
                }
            }
        }
    }

    public final void drawClipped(Graphics g, int x, int y, int clipOffsetX, int clipOffsetY, int clipWidth, int clipHeight) {
        // Drawing is confined to the window at x, y of size clipWidth by clipHeight, which shows
        // the map area starting at clipOffsetX, clipOffsetY.
        g.setClip(x, y, clipWidth, clipHeight);
        for (int i = 0; i < childData.length; i++) {
            if (children[i] == null) {
                children[i] = ResourceCache.getResource(childData[i][0], false);
                if (children[i] == null) {
                    continue;
                }
                if (children[i] instanceof AnimationSet) {
                    childStates[i] = new AnimPlayer((AnimationSet) children[i], childData[i][2], childData[i][3]);
                }
            }
            if (children[i] instanceof AnimationSet) {
                AnimationSet anim = (AnimationSet) children[i];
                int relation;
                if ((relation = GameUtil.rectRelation(childData[i][2] - anim.getOffsetX(childData[i][1]), childData[i][3] - anim.getOffsetY(childData[i][1]), anim.getWidth(childData[i][1]), anim.getHeight(childData[i][1]), clipOffsetX, clipOffsetY, clipWidth, clipHeight)) == 2 || relation == 4) {
                    // A map position becomes pos + x - clipOffset on screen: an object at 100,
                    // with x 10 and clipOffsetX 80, lands at 30. Only relation codes 2 and 4 draw,
                    // and updateAll is not called on this path.
                    childStates[i].setPosition(childData[i][2] + x - clipOffsetX, childData[i][3] + y - clipOffsetY);
                    childStates[i].play(childData[i][1], -1);
                    childStates[i].draw(g, childData[i][4]);
                }
            } else {
                if (children[i] instanceof PngImage) {
                    PngImage png = (PngImage) children[i];
                    int relation;
                    if ((relation = GameUtil.rectRelation(childData[i][2], childData[i][3], png.getRegion(childData[i][1])[2], png.getRegion(childData[i][1])[3], clipOffsetX, clipOffsetY, clipWidth, clipHeight)) == 2 || relation == 4) {
                        ((PngImage) children[i]).drawRegion(g, childData[i][2] + x - clipOffsetX, childData[i][3] + y - clipOffsetY, childFrames[i], childData[i][1], childData[i][4]);
                    }
                }
            }
        }
        // Resetting the clip to a 32767 square lifts it for whatever is drawn next.
        g.setClip(0, 0, 32767, 32767);
    }
}
