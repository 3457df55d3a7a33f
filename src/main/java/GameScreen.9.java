import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game screen: ending sequence, text and number drawing, framed boxes and
 * screen transitions.
 */
public final class GameScreen
extends Scene {
    public int phase;
    public Dialog dialog2;
    public GameLogic logic;
    public short markerX;
    public short markerY;
    public Font font;
    public static short frameDelay = 10;
    public static short defaultState = 10;
    public static final short[] iconIds = {76, 77, 78, 1309, 1310, 1311, 1312, 1313, 1314, 1315};
    public static final short[] costIcons = {3080, 3083, 3086, 3081, 3082, 3084, 3085, 3087, 3088, 3089};
    public static final short[] codes;
    public Enumeration keyEnumeration;
    public AnimPlayer activeSprite;
    public Hashtable lookupTable;
    public Vector pendingItems = new Vector<>();
    public Panel panel;
    public int auxState;
    public static final short[] extraIds;
    public int auxIndex;
    public AnimPlayer primarySprite;
    public AnimPlayer secondarySprite;
    public int auxCount;
    public int[] valueTable = {7, 51, 64, 76, 88, 95, 98, 99, 102, 112, 105, 102, 103, 145, 219, 0, 14};
    public long elapsedTime;
    public int modeIndex;
    public int hudSlot;
    public AnimPlayer hudTarget;
    public int[][] hudGrid;
    public int[] hudIds = {2759, 2760, 2761, 2762, 2763};
    public int endingStep;
    public long endingTime;
    public int endingCount;
    public AnimPlayer[] endingViews;
    public AnimPlayer endingFocus;
    public String[] endingNames;
    public int endingY;
    public int endingX;
    public short[] endingSpriteIds;
    public long endingStamp;
    public int endingRow;
    public static byte recordKind;
    public static long playTime;
    public static long lastSaveTime;
    public static short[] saveSpriteIds;
    public static boolean saveLoaded;
    public static int saveVersion;

    private void handleStartInput() {
        // Only key 262144 chooses the next step; other keys are consumed and discarded by
        // resetKeys.
        if (GameCanvas.wasPressed(262144)) {
            // hudSlot 0 leads into the ending sequence. Any other slot returns to phase 1 in mode
            // 3.
            if (this.hudSlot == 0) {
                this.phase = 19;
                // clearHud must run first, because it frees the title resources and nulls
                // hudTarget, which paintTitle uses.
                this.clearHud();
                this.startEnding();
            } else {
                this.phase = 1;
                this.clearHud();
                this.setMode3(0);
                this.modeIndex = 2;
            }
        }
        GameCanvas.resetKeys();
    }

    private void paintTitle(Graphics graphics) {
        for (int i = 0; i < defaultState; ++i) {
            for (int j = 0; j < frameDelay; ++j) {
                Resource.drawResource(graphics, 1322, j * 32, i * 32, 0);
            }
        }
        graphics.setColor(0xFFFFFF);
        if (this.hudSlot == 0) {
            this.drawWrappedText(graphics, this.prologueText, 15, ScreenSize.height / 2, ScreenSize.width - 30, ScreenSize.height / 2 - Resource.getSprite(51).getHeight(), this.endingStep, 1);
        } else {
            this.drawWrappedText(graphics, this.epilogueText, 15, ScreenSize.height / 2, ScreenSize.width - 30, ScreenSize.height / 2 - Resource.getSprite(51).getHeight(), this.endingStep, 1);
        }
        graphics.setColor(0);
        Resource.drawResource(graphics, 3026, ScreenSize.width - Resource.getSprite(3026).getWidth(), ScreenSize.height - Resource.getSprite(3026).getHeight(), 0);
        graphics.setColor(0);
        graphics.fillRect(0, 0, ScreenSize.width, ScreenSize.height / 2 - 10);
        // The caller's clip is saved so that the narrower clip set for the HUD picture can be
        // undone at the end.
        int[] nArray = new int[]{graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight()};
        graphics.setClip(40, 5, ScreenSize.width - 80, ScreenSize.height / 2 - 20);
        this.hudTarget.draw(graphics, 0);
        // Index ranges choose the tile: 0-9 use hudIds[4], 10-19 use hudIds[0], 20-28 use
        // hudIds[1] and 30-38 use hudIds[2]. Index 29, index 39 and everything above use
        // hudIds[3].
        for (int i = 0; i < this.hudGrid.length; ++i) {
            if (i < 10) {
                Resource.drawResource(graphics, this.hudIds[4], this.hudGrid[i][0], this.hudGrid[i][1], 0);
                continue;
            }
            if (i >= 10 && i < 20) {
                Resource.drawResource(graphics, this.hudIds[0], this.hudGrid[i][0], this.hudGrid[i][1], 0);
                continue;
            }
            if (i >= 20 && i < 29) {
                Resource.drawResource(graphics, this.hudIds[1], this.hudGrid[i][0], this.hudGrid[i][1], 0);
                continue;
            }
            if (i >= 30 && i < 39) {
                Resource.drawResource(graphics, this.hudIds[2], this.hudGrid[i][0], this.hudGrid[i][1], 0);
                continue;
            }
            Resource.drawResource(graphics, this.hudIds[3], this.hudGrid[i][0], this.hudGrid[i][1], 0);
        }
        graphics.setClip(nArray[0], nArray[1], nArray[2], nArray[3]);
    }

    private void clearHud() {
        if (this.hudTarget != null) {
            this.hudTarget.animation.updateAll();
        }
        // These are the title resources drawn by paintTitle; they are evicted here so the cache
        // does not keep them after the title screen.
        ResourceCache.removeResource(2751);
        ResourceCache.removeResource(2764);
        ResourceCache.removeResource(3026);
        ResourceCache.removeResource(1322);
        this.endingTime = 0L;
        this.hudGrid = null;
        this.hudTarget = null;
    }

    private void startEnding() {
        this.endingRow = 0;
        // With no active entries, the ending screen is skipped and play goes straight to phase 13.
        if (this.dialog2.activeIds.length != 0) {
            this.endingViews = new AnimPlayer[this.dialog2.activeIds.length];
            for (int i = 0; i < this.endingViews.length; ++i) {
                short s = ((SpriteEntry) this.dialog2.spriteTable.entries.get(new Short(this.dialog2.activeIds[i]))).resId;
                this.endingViews[i] = new AnimPlayer(Resource.getAnimation(s), 0, 0, -1);
                this.endingViews[i].play(2, -1);
                this.endingViews[i].x = ScreenSize.width / 2;
                // Entries are stacked 55 pixels apart, starting 50 pixels below one fifth of the
                // screen height.
                this.endingViews[i].y = ScreenSize.height / 5 + i * 55 + 50 + this.endingRow;
                // Only an entry at stage 1 gets the highlight animation; if several entries
                // qualify, the last one wins.
                if (((SpriteEntry) this.dialog2.spriteTable.entries.get(new Short(this.dialog2.activeIds[i]))).stage != 1) continue;
                this.endingFocus = new AnimPlayer(Resource.getAnimation(1429), 0, 0);
                this.endingFocus.x = this.endingViews[i].x;
                this.endingFocus.y = this.endingViews[i].y;
                this.endingFocus.play(1, -1);
            }
        } else {
            this.phase = 13;
            this.resetTurn();
            this.clearEnding();
            this.elapsedTime = System.currentTimeMillis();
        }
    }

    private void updateEndingSprites() {
        for (int i = 0; i < this.endingViews.length; ++i) {
            this.endingViews[i].updateAll();
        }
        if (this.endingFocus != null) {
            this.endingFocus.updateAll();
        }
    }

    private void handleEndingInput() {
        if (GameCanvas.wasPressed(65536) || GameCanvas.wasPressed(131072)) {
            this.phase = 13;
            this.resetTurn();
            this.clearEnding();
            this.elapsedTime = System.currentTimeMillis();
        }
        // These reads seem only to clear pending presses of keys 2 and 1, so they cannot fire
        // later.
        GameCanvas.wasPressed(2);
        GameCanvas.wasPressed(1);
        GameCanvas.resetKeys();
    }

    private void paintEndingScreen(Graphics graphics) {
        this.paintScene(graphics);
        GameScreen.drawBorderFrame(graphics, 7, 7, (ScreenSize.width - 210) / 2, ScreenSize.height / 15, 1, 0);
        Resource.drawResource(graphics, 54, 0, ScreenSize.height - Resource.getSprite(54).getHeight(), 0);
        graphics.setColor(0xFFFFFF);
        if (this.endingFocus != null) {
            this.endingFocus.draw(graphics, 0);
        }
        if (this.endingViews != null) {
            // Only the first entry and its description are drawn, even when several views were
            // created.
            this.endingViews[0].draw(graphics, 0);
            if (((SpriteEntry) this.dialog2.spriteTable.entries.get(new Short(this.dialog2.activeIds[0]))).description != null) {
                this.drawWrappedText(graphics, ((SpriteEntry) this.dialog2.spriteTable.entries.get(new Short(this.dialog2.activeIds[0]))).description, 70, ScreenSize.height / 5 + 60 + 10 + this.endingRow, ScreenSize.width - 140, 4 * this.font.getHeight() + 10, 0, 1);
            }
        }
    }

    private void clearEnding() {
        // The animation is released before the references are nulled; after this,
        // paintEndingScreen draws nothing more from the ending.
        if (this.endingViews != null && this.endingViews[0] != null) {
            this.endingViews[0].animation.updateAll();
        }
        if (this.endingFocus != null) {
            this.endingFocus.animation.updateAll();
        }
        this.endingViews = null;
        this.endingFocus = null;
    }

    private void handleEndingPage() {
        if (GameCanvas.wasPressed(65536)) {
            // Key 65536 moves to the next name and acts on leaving only after the last one; key
            // 262144 skips straight to the exit below.
            if (this.endingX < this.endingNames.length - 1) {
                this.endingX++;
            } else if (this.endingY == 0) {
                // A non-zero dialog2.offsetX leads into the ending sequence; otherwise the turn is
                // reset and play goes to phase 13.
                if (this.dialog2.offsetX != 0) {
                    this.phase = 19;
                    this.startEnding();
                } else {
                    this.resetTurn();
                    this.phase = 13;
                }
            } else {
                this.phase = 8;
            }
        }
        if (GameCanvas.wasPressed(262144)) {
            if (this.endingY == 0) {
                if (this.dialog2.offsetX != 0) {
                    this.phase = 19;
                    this.startEnding();
                } else {
                    this.resetTurn();
                    this.phase = 13;
                }
            } else {
                this.phase = 8;
            }
        }
        GameCanvas.resetKeys();
    }

    private void paintEndingList(Graphics graphics) {
        this.paintScene(graphics);
        if (((SpriteEntry) this.dialog2.spriteTable.entries.get(new Short(this.endingSpriteIds[this.endingX]))).iconId >= 0) {
            Resource.drawResource(graphics, ((SpriteEntry) this.dialog2.spriteTable.entries.get(new Short(this.endingSpriteIds[this.endingX]))).iconId, 0, 75, 0);
        }
        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < frameDelay; ++j) {
                // The corner tiles of the first and last columns are placed on a 30-pixel spacing,
                // and the others on 31 pixels; transform 2 mirrors the right-hand corner.
                if (i == 0 && (j == 0 || j == frameDelay - 1)) {
                    Resource.drawResource(graphics, iconIds[0], j * 30, 4 * ScreenSize.height / 5 - 18 + i * 31, j == 0 ? 0 : 2);
                    continue;
                }
                if (i == 0) {
                    Resource.drawResource(graphics, iconIds[1], j * 31, 4 * ScreenSize.height / 5 - 18 + i * 31, 0);
                    continue;
                }
                if (j == 0 || j == frameDelay - 1) {
                    if (i != 2) {
                        Resource.drawResource(graphics, iconIds[3], j * 31, 4 * ScreenSize.height / 5 - 18 + i * 31, j == 0 ? 0 : 2);
                        continue;
                    }
                    Resource.drawResource(graphics, iconIds[4], j * 30, 4 * ScreenSize.height / 5 - 18 + i * 31, j == 0 ? 0 : 2);
                    continue;
                }
                if (i == 2) {
                    Resource.drawResource(graphics, iconIds[6], j * 31, 4 * ScreenSize.height / 5 - 18 + i * 31, 0);
                    continue;
                }
                Resource.drawResource(graphics, iconIds[5], j * 31, 4 * ScreenSize.height / 5 - 18 + i * 31, 0);
            }
        }
        graphics.setColor(0xFFFFFF);
        this.drawWrappedText(graphics, ((SpriteEntry) this.dialog2.spriteTable.entries.get(new Short(this.endingSpriteIds[this.endingX]))).name + ":  " + this.endingNames[this.endingX], 20, 4 * ScreenSize.height / 5 - 13, ScreenSize.width - 40, 5 * this.font.getHeight(), 0, 1);
    }

    public final void setEndingStamp() {
        // This is set only once: later calls keep the first deadline, three minutes (180000 ms)
        // after the first call.
        if (this.endingStamp == 0L) {
            this.endingStamp = System.currentTimeMillis();
            this.endingStamp += 180000L;
        }
    }

    public final void drawWrappedText(Graphics graphics, String string, int n, int n2, int n3, int n4, int n5, int n6) {
        int n7 = n;
        int n8 = n2;
        int[] nArray = new int[]{graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight()};
        // The clip height is box height minus 2, so nothing is drawn in the bottom 2 pixels of the
        // box; the caller's clip is saved beforehand and restored at the end.
        graphics.setClip(n, n2, n3, n4 - 2);
        graphics.setFont(this.font);
        // Mode 0 treats the start offset as a number of text lines and mode 1 treats it as pixels,
        // so a caller can scroll either by line or by pixel.
        if (n6 == 0) {
            n8 += n5 * this.font.getHeight();
        } else if (n6 == 1) {
            n8 += n5;
        }
        char[] cArray = string.toCharArray();
        for (int i = 0; i < cArray.length; ++i) {
            // An explicit newline adds 2 pixels of extra spacing; an automatic wrap adds only the
            // font height.
            if (cArray[i] == '\n') {
                n7 = n;
                n8 += this.font.getHeight() + 2;
                continue;
            }
            // Text wraps by character rather than by word; a character that would cross the right
            // edge of the box starts a new line.
            if (n7 + this.font.charWidth(cArray[i]) - n > n3) {
                n7 = n;
                n8 += this.font.getHeight();
            }
            graphics.drawChar(cArray[i], n7, n8, 20);
            n7 += this.font.charWidth(cArray[i]);
        }
        // The y of the last line is stored in endingCount so callers can tell how far the text
        // reached.
        this.endingCount = n8;
        graphics.setClip(nArray[0], nArray[1], nArray[2], nArray[3]);
    }

    public static final int drawNumber(int n, Graphics graphics, int n2, int n3, int n4, int n5) {
        int n6 = 0;
        int n7 = 13;
        int n8 = 17;
        Image image = null;
        // A minus sign is skipped by the digit loops below, so a negative value is drawn without
        // its sign.
        char[] cArray = String.valueOf(n).toCharArray();
        if (n4 == 0) {
            n7 = 10;
            n8 = 10;
            image = Resource.getSprite(codes[0]).getImage();
        } else if (n4 == 1) {
            n7 = 16;
            n8 = 15;
            image = Resource.getSprite(codes[1]).getImage();
        }
        if (n4 == 2) {
            n7 = 8;
            n8 = 10;
            image = Resource.getSprite(codes[2]).getImage();
        }
        if (n4 == 3) {
            n7 = 8;
            n8 = 12;
            image = Resource.getSprite(codes[3]).getImage();
        }
        if (n4 == 4) {
            n7 = 7;
            n8 = 10;
            image = Resource.getSprite(codes[4]).getImage();
        }
        // Mode 0 draws digits from left to right starting at x; any other mode draws them from the
        // last digit leftwards, so x becomes the right edge of the number.
        if (n5 == 0) {
            for (int i = 0; i < cArray.length; ++i) {
                int n9 = cArray[i] - 48;
                if (n9 < 0 || n9 > 9) continue;
                // Each digit is cut from a strip image: digit d is the cell at d times the glyph
                // width, so a 7 in style 0 starts at pixel 70.
                Resource.drawRegionFrame(graphics, image, n9 * n7, 0, n7, n8, 0, n2 + n6, n3, 0);
                n6 += n7;
            }
        } else {
            for (int i = cArray.length - 1; i >= 0; --i) {
                int n10 = cArray[i] - 48;
                if (n10 < 0 || n10 > 9) continue;
                Resource.drawRegionFrame(graphics, image, n10 * n7, 0, n7, n8, 0, n2 + n6, n3, 0);
                n6 -= n7;
            }
        }
        // The width returned is always 13 per character, whatever the actual glyph width of the
        // chosen style.
        return cArray.length * 13;
    }

    public static final void drawColorBox(Graphics graphics, int n, int n2, int n3, int n4, int n5) {
        // Boxes with zero or negative size draw nothing, because createRGBImage needs positive
        // dimensions.
        if (n > 0 && n2 > 0) {
            int[] nArray = new int[n * n2];
            for (int i = 0; i < nArray.length; ++i) {
                if (n5 == 0) {
                    // 0x50 alpha gives a translucent tint; style 0 is white and style 1 is red,
                    // and any other style leaves the pixels fully transparent.
                    nArray[i] = 0x50FFFFFF;
                    continue;
                }
                if (n5 != 1) continue;
                nArray[i] = 0x50FF0000;
            }
            graphics.drawImage(Image.createRGBImage(nArray, n, n2, true), n3, n4, 0);
        }
    }

    public static final Image createColorImage(int n, int n2, int n3) {
        if (n > 0 && n2 > 0) {
            int[] nArray = new int[n * n2];
            for (int i = 0; i < nArray.length; ++i) {
                if (n3 == 0) {
                    nArray[i] = 0x50FFFFFF;
                    continue;
                }
                if (n3 != 1) continue;
                nArray[i] = 0x50FF0000;
            }
            return Image.createRGBImage(nArray, n, n2, true);
        }
        // null is returned for a zero or negative size, so callers must check for it.
        return null;
    }

    public static final void drawGauge(Graphics graphics, int n, int n2, int n3) {
        Image image = null;
        if (n > 0) {
            image = Resource.getSprite(22).getImage();
            for (int i = 0; i < n; ++i) {
                Resource.drawRegionFrame(graphics, image, 0, 5, Resource.getSprite(22).getHeight(), 20, 0, n2 + Resource.getSprite(22).getWidth() + i * 15, n3, 0);
            }
        }
        Resource.drawResource(graphics, 22, n2, n3, 0);
        // A negative count places the end cap at half the cap width, so the body is drawn with no
        // segments.
        if (n < 0) {
            Resource.drawResource(graphics, 22, n2 + Resource.getSprite(22).getWidth() / 2, n3, 2);
        } else {
            // The end cap goes just after the last 15-pixel segment; with 3 segments it sits 45
            // pixels past the first cap.
            Resource.drawResource(graphics, 22, n2 + Resource.getSprite(22).getWidth() + n * 15, n3, 2);
        }
    }

    /**
     * Draws a frame from 31 by 32 pixel tiles, n rows by n2 columns. Style 0 uses costIcons and
     * style 1 uses iconIds; any other style leaves the array null and fails on the first tile.
     */
    public static final void drawBorderFrame(Graphics graphics, int n, int n2, int n3, int n4, int n5, int n6) {
        short[] sArray = null;
        if (n6 == 0) {
            sArray = costIcons;
        } else if (n6 == 1) {
            sArray = iconIds;
        }
        for (int i = 0; i < n; ++i) {
            for (int j = 0; j < n2; ++j) {
                if (i == 0 && j == 0) {
                    // Variant 2 replaces the top-left corner with a mirrored right corner plus an
                    // edge piece; variant 1 does the same at the top-right corner.
                    if (n5 != 2) {
                        Resource.drawResource(graphics, sArray[0], n3, n4, 0);
                        continue;
                    }
                    Resource.drawResource(graphics, sArray[2], n3 + 1, n4, 2);
                    Resource.drawResource(graphics, sArray[1], n3 + 5, n4, 2);
                    continue;
                }
                if (i == 0 && j == n2 - 1) {
                    if (n5 != 1) {
                        Resource.drawResource(graphics, sArray[2], n3 + j * 31 - 2, n4, 0);
                        continue;
                    }
                    Resource.drawResource(graphics, sArray[0], n3 + j * 31 - 10, n4, 2);
                    continue;
                }
                if (i == 0) {
                    Resource.drawResource(graphics, sArray[1], n3 + j * 31, n4, 0);
                    continue;
                }
                if (j == 0 && i != 0 && i != n - 1) {
                    Resource.drawResource(graphics, sArray[3], n3, n4 + i * 32, 0);
                    continue;
                }
                if (j == n2 - 1 && i != 0 && i != n - 1) {
                    Resource.drawResource(graphics, sArray[7], n3 + j * 31 - 2, n4 + i * 32, 0);
                    continue;
                }
                if (i == n - 1 && j == 0) {
                    Resource.drawResource(graphics, sArray[4], n3, n4 + i * 32, 0);
                    continue;
                }
                if (i == n - 1 && j == n2 - 1) {
                    Resource.drawResource(graphics, sArray[8], n3 + j * 31 - 2, n4 + i * 32, 0);
                    // The extra ornament near the bottom-right corner needs at least 4 rows and 4
                    // columns, because it is placed two tiles inward.
                    if (n2 < 4 || n < 4) continue;
                    Resource.drawResource(graphics, sArray[9], n3 + (j - 2) * 31 - 4, n4 + (i - 2) * 32 - 1, 0);
                    continue;
                }
                if (i == n - 1) {
                    Resource.drawResource(graphics, sArray[6], n3 + j * 31, n4 + i * 32, 0);
                    continue;
                }
                Resource.drawResource(graphics, sArray[5], n3 + j * 31, n4 + i * 32, 0);
            }
        }
    }

    /**
     * Prepares a screen transition. The cell grid is stored as
     * {cell width, cell height, columns, rows}.
     */
    public static final void startTransition(byte by, boolean bl) {
        recordKind = by;
        saveLoaded = bl;
        switch (recordKind) {
            case 0: {
                if (saveSpriteIds != null) {
                    saveSpriteIds = null;
                }
                lastSaveTime = 30L;
                saveVersion = 4;
                // The column count is the width divided by 35, rounded up so a partial cell at the
                // edge is still covered; for example a width of 240 gives 6 remaining 30, so 7
                // columns.
                short s = (short)(ScreenSize.width / 35 + (ScreenSize.width % 35 != 0 ? 1 : 0));
                int n = ScreenSize.height / 35 + (ScreenSize.height % 35 != 0 ? 1 : 0);
                short[] sArray = new short[]{35, 35, s, (short)n};
                saveSpriteIds = sArray;
                break;
            }
            case 1: {
                if (saveSpriteIds != null) {
                    saveSpriteIds = null;
                }
                lastSaveTime = 50L;
                short s = ScreenSize.width;
                saveVersion = 2;
                // The stripe count is rounded up the same way; for example a height of 320 gives
                // 16 stripes, and 330 gives 17.
                int n = ScreenSize.height / 20 + (ScreenSize.height % 20 != 0 ? 1 : 0);
                short[] sArray = new short[]{s, 20, 1, (short)n};
                saveSpriteIds = sArray;
                break;
            }
            case 2: {
                if (saveSpriteIds != null) {
                    saveSpriteIds = null;
                }
                lastSaveTime = 50L;
                short s = ScreenSize.height;
                saveVersion = 2;
                int n = ScreenSize.width / 20 + (ScreenSize.width % 20 != 0 ? 1 : 0);
                short[] sArray = new short[]{20, s, (short)n, 1};
                saveSpriteIds = sArray;
            }
        }
        // The start time is stored here, and drawTransition measures its steps from it.
        playTime = System.currentTimeMillis();
    }

    /**
     * Draws the current transition frame; returns false once it has finished.
     */
    public static final boolean drawTransition(Graphics graphics) {
        // Frame step count since the transition began: each step lasts lastSaveTime ms (30 for the
        // tile wipe, 50 for the stripe wipes), so after 600 ms a tile wipe is at step 20.
        int n = (int)((System.currentTimeMillis() - playTime) / lastSaveTime);
        graphics.setColor(0);
        switch (recordKind) {
            case 0: {
                if (saveLoaded) {
                    for (int i = 0; i < saveSpriteIds[3]; ++i) {
                        for (int j = 0; j < saveSpriteIds[2]; ++j) {
                            // Cells open diagonally: cell (row i, column j) starts growing (i + j)
                            // * saveVersion steps after the top-left one, so with saveVersion 4
                            // cell (1, 2) starts at step 12.
                            int n2 = n - (i + j) * saveVersion;
                            if (n2 <= 0) continue;
                            // Once a cell starts, its filled square grows by one pixel per step,
                            // capped at the cell size, and stays centred by the half-difference
                            // offsets below.
                            int n3 = n2 > saveSpriteIds[0] ? saveSpriteIds[0] : n2;
                            int n4 = n2 > saveSpriteIds[1] ? saveSpriteIds[1] : n2;
                            int n5 = (saveSpriteIds[0] - n3) / 2;
                            int n6 = (saveSpriteIds[1] - n4) / 2;
                            graphics.fillRect(n5 + j * saveSpriteIds[0], n6 + i * saveSpriteIds[1], n3, n4);
                        }
                    }
                } else {
                    for (int i = 0; i < saveSpriteIds[3]; ++i) {
                        for (int j = 0; j < saveSpriteIds[2]; ++j) {
                            // In this direction the order is reversed: the bottom-right cell has
                            // distance 0 and the top-left cell has distance rows + columns - 2, so
                            // the wipe runs from the far corner back.
                            int n7 = saveSpriteIds[3] - i + saveSpriteIds[2] - j - 2;
                            int n8 = n - n7 * saveVersion;
                            // A cell whose turn has not come is still fully covered, so the whole
                            // cell is filled.
                            if (n8 <= 0) {
                                graphics.fillRect(j * saveSpriteIds[0], i * saveSpriteIds[1], saveSpriteIds[0], saveSpriteIds[1]);
                                continue;
                            }
                            // The covered area shrinks by one pixel per step from full size to
                            // zero, centred in the cell.
                            int n9 = saveSpriteIds[0] - (n8 > saveSpriteIds[0] ? saveSpriteIds[0] : n8);
                            int n10 = saveSpriteIds[1] - (n8 > saveSpriteIds[1] ? saveSpriteIds[1] : n8);
                            int n11 = (saveSpriteIds[0] - n9) / 2;
                            int n12 = (saveSpriteIds[1] - n10) / 2;
                            graphics.fillRect(n11 + j * saveSpriteIds[0], n12 + i * saveSpriteIds[1], n9, n10);
                        }
                    }
                }
                // The last cell starts at (rows + columns - 2) * saveVersion steps; the transition
                // ends once that cell has had enough further steps to reach its full width and
                // height.
                int n13 = saveSpriteIds[3] + saveSpriteIds[2] - 2;
                // Returning false tells the caller to stop drawing the transition.
                if (n - n13 * saveVersion >= saveSpriteIds[0] && n - n13 * saveVersion >= saveSpriteIds[1]) {
                    return false;
                }
                break;
            }
            case 1: {
                if (saveLoaded) {
                    for (int i = 0; i < saveSpriteIds[3]; ++i) {
                        for (int j = 0; j < saveSpriteIds[2]; ++j) {
                            int n14 = n - (i + j) * saveVersion;
                            if (n14 <= 0) continue;
                            int n15 = n14 > saveSpriteIds[1] ? saveSpriteIds[1] : n14;
                            // Stripes span the full width (one column), so the horizontal offset
                            // is always zero and only the height grows.
                            int n16 = (saveSpriteIds[0] - saveSpriteIds[0]) / 2;
                            int n17 = (saveSpriteIds[1] - n15) / 2;
                            graphics.fillRect(n16 + j * saveSpriteIds[0], n17 + i * saveSpriteIds[1], saveSpriteIds[0], n15);
                        }
                    }
                } else {
                    for (int i = 0; i < saveSpriteIds[3]; ++i) {
                        for (int j = 0; j < saveSpriteIds[2]; ++j) {
                            int n18 = saveSpriteIds[3] - i + saveSpriteIds[2] - j - 2;
                            int n19 = n - n18 * saveVersion;
                            if (n19 <= 0) {
                                graphics.fillRect(j * saveSpriteIds[0], i * saveSpriteIds[1], saveSpriteIds[0], saveSpriteIds[1]);
                                continue;
                            }
                            int n20 = saveSpriteIds[1] - (n19 > saveSpriteIds[1] ? saveSpriteIds[1] : n19);
                            int n21 = (saveSpriteIds[0] - saveSpriteIds[0]) / 2;
                            int n22 = (saveSpriteIds[1] - n20) / 2;
                            graphics.fillRect(n21 + j * saveSpriteIds[0], n22 + i * saveSpriteIds[1], saveSpriteIds[0], n20);
                        }
                    }
                }
                int n23 = saveSpriteIds[3] + saveSpriteIds[2] - 2;
                // Horizontal stripes only change height, so finishing depends on the cell height
                // alone.
                if (n - n23 * saveVersion >= saveSpriteIds[1]) {
                    return false;
                }
                break;
            }
            case 2: {
                if (saveLoaded) {
                    for (int i = 0; i < saveSpriteIds[3]; ++i) {
                        for (int j = 0; j < saveSpriteIds[2]; ++j) {
                            int n24 = n - (i + j) * saveVersion;
                            if (n24 <= 0) continue;
                            int n25 = n24 > saveSpriteIds[0] ? saveSpriteIds[0] : n24;
                            int n26 = (saveSpriteIds[0] - n25) / 2;
                            // Vertical stripes span the full height (one row), so the vertical
                            // offset is always zero and only the width changes.
                            int n27 = (saveSpriteIds[1] - saveSpriteIds[1]) / 2;
                            graphics.fillRect(n26 + j * saveSpriteIds[0], n27 + i * saveSpriteIds[1], n25, saveSpriteIds[1]);
                        }
                    }
                } else {
                    for (int i = 0; i < saveSpriteIds[3]; ++i) {
                        for (int j = 0; j < saveSpriteIds[2]; ++j) {
                            int n28 = saveSpriteIds[3] - i + saveSpriteIds[2] - j - 2;
                            int n29 = n - n28 * saveVersion;
                            if (n29 <= 0) {
                                graphics.fillRect(j * saveSpriteIds[0], i * saveSpriteIds[1], saveSpriteIds[0], saveSpriteIds[1]);
                                continue;
                            }
                            int n30 = saveSpriteIds[0] - (n29 > saveSpriteIds[0] ? saveSpriteIds[0] : n29);
                            int n31 = (saveSpriteIds[0] - n30) / 2;
                            int n32 = (saveSpriteIds[1] - saveSpriteIds[1]) / 2;
                            graphics.fillRect(n31 + j * saveSpriteIds[0], n32 + i * saveSpriteIds[1], n30, saveSpriteIds[1]);
                        }
                    }
                }
                int n33 = saveSpriteIds[3] + saveSpriteIds[2] - 2;
                // Vertical stripes only change width, so finishing depends on the cell width
                // alone.
                if (n - n33 * saveVersion >= saveSpriteIds[0]) {
                    return false;
                }
                break;
            }
        }
        return true;
    }

    private void saveSlot(int slot) {
        // A negative slot is ignored, so nothing is written.
        if (slot >= 0) {
            this.saveIntRecord(1, slot);
        }
    }

}
