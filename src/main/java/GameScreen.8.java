import java.util.Enumeration;
import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;

// Menu, intro and starfield screens: drawing and per-frame updates.
public final class GameScreen extends Scene {
    public int phase;
    public int nextPhase;
    public MapLoader dialog2;
    public MapRenderer background;
    public short animTimer;
    public GameCanvas input;
    public static short tileColumns = 10;
    public static short tileRows = 10;
    public AnimPlayer[] sprites;
    public static final short[] bonusIds = new short[]{1354, 1355, 1356, 1357};
    public static final short[] codes;
    public Enumeration entryEnum;
    public Hashtable activeSlots;
    public int itemCount;
    public Actor currentActor;
    public Unit battleState;
    public Hashtable attachments = new Hashtable();
    public SafeRandom random;
    public boolean confirmPending = false;
    public static boolean bonusActive;
    public boolean musicEnabled = true;
    public String bgmName = "";
    public String errorText;
    public int levelValue;
    public int coinValue;
    public boolean paused = false;
    public static short[] spriteIds;
    public boolean saveDirty;
    public boolean loadedFlag;
    public int combo;
    public int rank = 0;
    public int comboCount = 0;
    public int menuItemCount;
    public static short[] gateSpriteIds;
    public static short[] gateAltSpriteIds;
    public byte cursorFlag;
    public byte flagB;
    public int gateCount = 0;
    public byte cursor = -1;
    public static short[] doorSpriteIds;
    public static short[] doorAltSpriteIds;
    public AnimPlayer[] doorViews;
    public int activeSpriteIndex;
    public short[] hudSpriteIds = new short[]{2673, 1426, 876, 1027, 1428};
    public short[] hudAltSpriteIds = new short[]{488, 2632, 2609, 1772};
    public AnimPlayer[] hudViews;
    public AnimPlayer[] finalSprites;
    public AnimPlayer[] hudAltViews;
    public AnimPlayer centerSprite;
    public int hudX;
    public int hudY;
    public int hudFrame = 0;
    public int hudSlot;
    public AnimPlayer hudTarget;
    public int[][] hudGrid;
    public int endingCount;
    public long endingTime;
    public boolean endingDone;
    public int endingStep;
    public int[] playerScores;

    /**
     * Draws the gate-choice menu over a 32-pixel tiled backdrop. Row 2 is always centred; rows 0
     * and 1 are right-aligned to mid-screen and hidden when cursorFlag or flagB equals 1.
     */
    private void drawMenuPanel(Graphics g) {
        for (int i = 0; i < tileRows; i++) {
            for (int j = 0; j < tileColumns; j++) {
                Resource.drawResource(g, 1322, j * 32, i * 32, 0);
            }
        }
        short[] sIds = null;
        for (int i2 = 0; i2 < 3; i2++) {
            // The row under the cursor uses the alternate sprite set, which is how the selection
            // is highlighted.
            sIds = this.cursor == i2 ? gateAltSpriteIds : gateSpriteIds;
            if (i2 == 2) {
                Resource.drawResource(g, sIds[i2], (ScreenSize.width - Resource.getSprite(sIds[i2]).getWidth()) / 2, (ScreenSize.height / 2) + (i2 + 1) * (Resource.getSprite(sIds[i2]).getHeight() + 6), 0);
            } else if (i2 == 0 && this.cursorFlag != 1 || i2 == 1 && this.flagB != 1) {
                Resource.drawResource(g, sIds[i2], (ScreenSize.width / 2) - Resource.getSprite(sIds[i2]).getWidth(), (ScreenSize.height / 2) + (i2 + 1) * (Resource.getSprite(sIds[i2]).getHeight() + 4), 0);
            }
        }
        // Each visible row shows a two-digit "n / m" readout: left counter, the 8x10 slice at x=80
        // of sprite 6 as the separator, then the right counter.
        if (this.cursorFlag != 1) {
            drawCounter(this.cursorFlag, g, ScreenSize.width / 2, (ScreenSize.height / 2) + Resource.getSprite(gateSpriteIds[0]).getHeight() + 5, 2, 1);
            Resource.drawRegion(g, Resource.getSprite(6).getImage(), 80, 0, 8, 10, 0, (ScreenSize.width / 2) + 8, (ScreenSize.height / 2) + Resource.getSprite(gateSpriteIds[0]).getHeight() + 4, 0);
            drawCounter(1, g, (ScreenSize.width / 2) + 16, (ScreenSize.height / 2) + Resource.getSprite(gateSpriteIds[0]).getHeight() + 5, 2, 1);
        }
        if (this.flagB != 1) {
            // This row's left counter shows cursorFlag, not flagB. Only the right-hand value comes
            // from flagB.
            drawCounter(this.cursorFlag, g, ScreenSize.width / 2, (ScreenSize.height / 2) + 2 * (Resource.getSprite(gateSpriteIds[0]).getHeight() + 5), 2, 1);
            Resource.drawRegion(g, Resource.getSprite(6).getImage(), 80, 0, 8, 10, 0, (ScreenSize.width / 2) + 8, (ScreenSize.height / 2) + 2 * (Resource.getSprite(gateSpriteIds[0]).getHeight() + 5), 0);
            drawCounter(this.flagB, g, (ScreenSize.width / 2) + 16, (ScreenSize.height / 2) + 2 * (Resource.getSprite(gateSpriteIds[0]).getHeight() + 5), 2, 1);
        }
        // The pointer is placed using the door sprite sizes, not the gate sprites. It lines up
        // with the rows only while both sets share a height.
        Resource.drawResource(g, bonusIds[3], (ScreenSize.width / 2) - Resource.getSprite(doorSpriteIds[0]).getWidth() - Resource.getSprite(bonusIds[3]).getWidth(), (ScreenSize.height / 2) + (this.cursor + 1) * (Resource.getSprite(doorSpriteIds[0]).getHeight() + 4), 0);
        Resource.drawResource(g, 54, 0, ScreenSize.height - Resource.getSprite(54).getHeight(), 0);
    }

    /**
     * Reloads the images this menu uses so later screens start from fresh copies: the backdrop
     * tiles, codes[2] and both gate sprite sets.
     */
    private void unloadMenuAssets() {
        ResourceCache.reloadImage(1320);
        ResourceCache.reloadImage(1322);
        ResourceCache.reloadImage(codes[2]);

        for (int i = 0; i < 3; i++) {
            ResourceCache.reloadImage(gateSpriteIds[i]);
            ResourceCache.reloadImage(gateAltSpriteIds[i]);
        }
    }

    /**
     * Banks whole hundreds of combo into rank. For example, combo 250 adds 2. If rank then passes
     * playerScores[8], a notice is queued for the next return to the main menu. playerScores must
     * hold at least nine entries.
     */
    private void advanceTimer() {
        this.comboCount = this.combo / 100;
        rank += comboCount;
        if (rank > this.playerScores[8]){
            confirmPending = true;
        }
        // The cursor and the banked amount are cleared, so the next menu opens on row 0.
        cursor = 0;
        comboCount = 0;
    }

    /**
     * Handles one frame of main-menu input. Key 262144 returns to the title phase. Keys 131072 and
     * 65536 confirm the cursor row. Keys 2 and 8 move down, and keys 1 and 4 move up. Both moves
     * wrap around the three rows.
     */
    private void handleMenuInput() {
        if (GameCanvas.wasPressed(262144)) {
            this.phase = 1;
            this.setMode3(0);
            this.resetGame();
            this.loadMenuAssets();
            this.gateCount = 0;
            this.bgmName = "menu";
            if (this.musicEnabled) {
                this.playBgm(this.bgmName, 255, -1);
            }

            // Keys are cleared before the notice opens, so the key press that left the menu is not
            // also read by the notice.
            GameCanvas.resetKeys();
            // A pending notice pauses the canvas and is shown once, because the flag is cleared.
            // With no notice pending, rank starts over from zero.
            if (this.confirmPending) {
                this.input.paused = true;
                this.confirmPending = false;
                this.input.midlet.showNotice();
            } else {
                this.rank = 0;
            }
        } else if (!GameCanvas.wasPressed(131072) && !GameCanvas.wasPressed(65536)) {
            if (!GameCanvas.wasPressed(2) && !GameCanvas.wasPressed(8)) {
                if (GameCanvas.wasPressed(1) || GameCanvas.wasPressed(4)) {
                    if (this.cursor > (byte)0) {
                        cursor--;
                        // Row 1 is skipped when stageType is 1, since drawMainMenu hides that row
                        // for this stage type.
                        if (cursor == 1 && dialog2.stageType == 1) {
                            cursor--;
                        }
                    } else {
                        this.cursor = 2;
                    }
                }
            } else if (this.cursor < (byte)2) {
                cursor++;
                // Moving down skips row 1 the same way, landing on row 2.
                if (cursor == 1 && dialog2.stageType == 1) {
                    cursor++;
                }
            } else {
                this.cursor = 0;
            }
        } else {
            // While the bonus is active, or both offsets equal 1, only the first choice is drawn,
            // so confirming always picks row 0.
            if (bonusActive || this.dialog2.offsetX == 1 && this.dialog2.offsetY == 1) {
                this.cursor = (byte)0;
            }
            switch(this.cursor){
                case (byte)0:
                    this.phase = 5;
                    this.initDialog((byte)1);
                    // Row 0 starts play with 2 menu items. Row 1 uses 3 or 4 depending on
                    // stageType.
                    this.menuItemCount = 2;
                    this.bgmName = "game";

                    this.loadMenuAssets();
                    if (this.musicEnabled) {
                        this.playBgm(this.bgmName, 255, -1);
                    }
                    break;
                case (byte)1:
                    this.phase = 5;
                    this.initDialog((byte)1);

                    if (dialog2.stageType == 1) {
                        this.menuItemCount = 3;
                    } else {
                        this.menuItemCount = 4;
                    }

                    this.bgmName = "game";
                    this.loadMenuAssets();
                    if (this.musicEnabled) {
                        this.playBgm(this.bgmName, 255, -1);
                    }
                    break;
                case (byte)2:
                    this.phase = 1;
                    this.setMode3(0);
                    this.loadMenuAssets();
                    this.gateCount = 0;
                    this.bgmName = "menu";
                    if (this.musicEnabled) {
                        this.playBgm(this.bgmName, 255, -1);
                    }

                    GameCanvas.resetKeys();
                    if (this.confirmPending) {
                        this.input.paused = true;
                        this.confirmPending = false;
                        this.input.midlet.showNotice();
                    } else {
                        this.rank = 0;
                    }
                    break;
                default:
                    break;
            }
            // resetGame runs after every confirm. In the row 2 branch it runs after the notice
            // check, which is a different order from the key 262144 path above.
            this.resetGame();
        }

        // Keys are cleared on every frame, so a press is acted on at most once.
        GameCanvas.resetKeys();
    }

    private void drawMainMenu(Graphics g) {
        for (int i = 0; i < tileRows; i++) {
            for (int j = 0; j < tileColumns; j++) {
                Resource.drawResource(g, 1322, j * 32, i * 32, 0);
            }
        }
        g.setColor(16777215);
        Resource.drawResource(g, 3037, (ScreenSize.width - Resource.getSprite(3037).getWidth()) / 2, (ScreenSize.height / 2) - Resource.getSprite(3037).getHeight(), 0);
        short[] sIds = null;
        // Under the same bonus or offset condition as the input handler, the choice rows are
        // replaced by two fixed corner sprites. The cursor pointer and the counters are not drawn.
        if (bonusActive || (this.dialog2.offsetX == 1 && this.dialog2.offsetY == 1)) {
            Resource.drawResource(g, 51, ScreenSize.width - Resource.getSprite(51).getWidth(), ScreenSize.height - Resource.getSprite(51).getHeight(), 0);
            Resource.drawResource(g, 2991, 0, ScreenSize.height - Resource.getSprite(2991).getHeight(), 0);
        } else {
            for (int i2 = 0; i2 < 3; i2++) {
                sIds = this.cursor == i2 ? doorAltSpriteIds : doorSpriteIds;
                if (i2 == 2) {
                    Resource.drawResource(g, sIds[i2], (ScreenSize.width - Resource.getSprite(doorSpriteIds[i2]).getWidth()) / 2, (ScreenSize.height / 2) + (i2 + 1) * (Resource.getSprite(doorSpriteIds[i2]).getHeight() + 4), 0);
                } else if (i2 == 0 || i2 == 1 && this.dialog2.stageType != 1) {
                    Resource.drawResource(g, sIds[i2], (ScreenSize.width / 2) - Resource.getSprite(doorSpriteIds[i2]).getWidth(), (ScreenSize.height / 2) + (i2 + 1) * (Resource.getSprite(doorSpriteIds[i2]).getHeight() + 4), 0);
                }
            }
            drawCounter(this.dialog2.offsetX, g, ScreenSize.width / 2, (ScreenSize.height / 2) + Resource.getSprite(doorSpriteIds[0]).getHeight() + 4, 2, 1);
            Resource.drawRegion(g, Resource.getSprite(6).getImage(), 80, 0, 8, 10, 0, (ScreenSize.width / 2) + 8, (ScreenSize.height / 2) + Resource.getSprite(doorSpriteIds[0]).getHeight() + 4, 0);
            drawCounter(1, g, (ScreenSize.width / 2) + 16, (ScreenSize.height / 2) + Resource.getSprite(doorSpriteIds[0]).getHeight() + 4, 2, 1);
            if (this.dialog2.stageType != 1) {
                drawCounter(this.dialog2.offsetX, g, ScreenSize.width / 2, (ScreenSize.height / 2) + 2 * (Resource.getSprite(doorSpriteIds[0]).getHeight() + 4), 2, 1);
                Resource.drawRegion(g, Resource.getSprite(6).getImage(), 80, 0, 8, 10, 0, (ScreenSize.width / 2) + 8, (ScreenSize.height / 2) + 2 * (Resource.getSprite(doorSpriteIds[0]).getHeight() + 4), 0);
                drawCounter(this.dialog2.stageType, g, (ScreenSize.width / 2) + 16, (ScreenSize.height / 2) + 2 * (Resource.getSprite(doorSpriteIds[0]).getHeight() + 4), 2, 1);
            }
            Resource.drawResource(g, bonusIds[3], (ScreenSize.width / 2) - Resource.getSprite(doorSpriteIds[0]).getWidth() - Resource.getSprite(bonusIds[3]).getWidth(), (ScreenSize.height / 2) + (this.cursor + 1) * (Resource.getSprite(doorSpriteIds[0]).getHeight() + 4), 0);
            Resource.drawResource(g, 54, 0, ScreenSize.height - Resource.getSprite(54).getHeight(), 0);
        }
    }

    /**
     * Drops resources 37, 163 and 168, refreshes the cache, then requests garbage collection so
     * the next screen has room on memory-limited devices.
     */
    private void loadMenuAssets() {
        ResourceCache.removeResource(37);
        ResourceCache.removeResource(163);
        ResourceCache.removeResource(168);
        ResourceCache.reloadAll();
        ResourceCache.clearCache();
        System.gc();
    }

    /**
     * Builds the first intro stage. Five hud animations are created, along with one door animation
     * per hud sprite. doorViews is sized from hudSpriteIds so both arrays stay index-aligned, and
     * the later index 4 accesses depend on having five entries.
     */
    private void initIntro() {
        this.hudY = 0;
        this.background = new MapRenderer(Resource.getLayer(43));
        this.hudViews = new AnimPlayer[this.hudSpriteIds.length];
        this.doorViews = new AnimPlayer[this.hudSpriteIds.length];

        for (int i = 0; i < this.hudSpriteIds.length; i++) {
            this.hudViews[i] = new AnimPlayer(Resource.getAnimation(this.hudSpriteIds[i]), 0, 0);
            this.hudViews[i].mode = 0;
        }

        // The first door sits at mid-height; the others are stacked one map cell apart.
        for (int i = 0; i < this.hudSpriteIds.length; i++) {
            if (i == 0) {
                this.doorViews[i] = new AnimPlayer(Resource.getAnimation(1672), 0, 0);
                // Door 0 sits two map cells plus 15 pixels in from the right edge. It is centred
                // on half the width of sprite 1662.
                this.doorViews[i].x = ScreenSize.width - 2 * this.background.map.bufferGraphics.cellWidth - 15 - Resource.getSprite(1662).getWidth() / 2;
                this.doorViews[i].y = ScreenSize.height / 2;
                this.doorViews[i].updateAll();
            } else {
                this.doorViews[i] = new AnimPlayer(Resource.getAnimation(1672), 0, 0);
                this.doorViews[i].x = ScreenSize.width - this.background.map.bufferGraphics.cellWidth - Resource.getSprite(1662).getWidth() / 2;
                this.doorViews[i].y = (1 + i) * this.background.map.bufferGraphics.cellHeight;
                this.doorViews[i].updateAll();
            }
        }

        this.activeSpriteIndex = 0;
        // Only door 0 plays at first. The other doors start once hud 0 finishes its mode-2 run in
        // updateIntroSprites.
        this.doorViews[0].play(0, 0);
    }

    /**
     * Drives the intro's state machine. hudY picks the stage (0, 1 or 2). activeSpriteIndex and
     * the sprites' mode values act as sub-states, and hudFrame is the fade counter for the current
     * stage.
     */
    private void updateIntroSprites() {
        int i;
        if (this.hudY == 0) {
            if (this.hudViews != null) {
                for(i = 0; i <= this.activeSpriteIndex; ++i) {
                    this.hudViews[i].updateAll();
                }

                // When hud 0 finishes its mode-2 animation while doors still exist, the remaining
                // doors start together. activeSpriteIndex jumps to the last index so every door
                // gets updated.
                if (!this.hudViews[0].playing && this.hudViews[0].mode == 2 && this.doorViews != null) {
                    this.hudViews[0].mode = 0;
                    this.activeSpriteIndex = this.hudSpriteIds.length - 1;

                    for(i = 1; i < this.hudViews.length; ++i) {
                        this.doorViews[i].play(0, 0);
                    }
                }

                // These two checks fire only after doorViews has been cleared. Each hud sprite
                // reaching frame 3 reveals the next one, up to index 4.
                if (this.doorViews == null && this.hudViews[this.activeSpriteIndex].frameIndex == 3 && this.activeSpriteIndex != 4) {
                    ++this.activeSpriteIndex;
                }

                if (this.doorViews == null && !this.hudViews[4].playing && this.activeSpriteIndex == 4) {
                    // The fade climbs in steps of 8 and clamps to 100, moving to stage 1 on the
                    // frame it would pass 100. Starting from 0 that takes 13 frames, because the
                    // counter goes 96 to 104 to 100.
                    if (this.hudFrame < 100) {
                        this.hudFrame += 8;
                    }

                    if (this.hudFrame > 100) {
                        this.hudFrame = 100;
                        // The counter is reset to 0 right after the clamp, so stage 1 opens with
                        // its fade starting from nothing.
                        this.hudY = 1;
                        this.activeSpriteIndex = 0;
                        this.hudFrame = 0;
                        this.centerSprite = new AnimPlayer(Resource.getAnimation(1882), 0, 0);
                        this.centerSprite.x = ScreenSize.width / 2;
                        this.centerSprite.y = ScreenSize.height / 2;
                        this.centerSprite.play(0, 0);
                    }
                }
            }

            if (this.doorViews != null) {
                for(i = 0; i <= this.activeSpriteIndex; ++i) {
                    this.doorViews[i].updateAll();
                }

                // Once door 0 finishes, hud 0 takes the door's position and plays its mode-2
                // animation. This check repeats every frame while the index is still 0.
                if (!this.doorViews[0].playing && this.activeSpriteIndex == 0) {
                    this.hudViews[0].play(2, 0);
                    this.hudViews[0].x = this.doorViews[0].x;
                    this.hudViews[0].y = this.doorViews[0].y;
                    this.hudViews[0].mode = 2;
                }

                // The last door finishing ends the door phase. Each hud sprite takes over its
                // door's position. Only door 3's animation is released before the array is
                // dropped, and the early return skips the rest of this frame.
                if (this.activeSpriteIndex == this.hudSpriteIds.length - 1 && !this.doorViews[3].playing) {
                    for(i = 0; i < this.hudViews.length; ++i) {
                        this.hudViews[i].x = this.doorViews[i].x;
                        this.hudViews[i].y = this.doorViews[i].y;
                        this.hudViews[i].play(2, 0);
                    }

                    this.activeSpriteIndex = 0;
                    this.doorViews[3].animation.release();
                    this.doorViews = null;
                    return;
                }
            }
        } else if (this.hudY == 1) {
            if (this.centerSprite != null) {
                this.centerSprite.updateAll();
                // Frame 5 of the centre animation spawns four sprites in a cross around the
                // centre, spaced one map cell apart horizontally and at rows 3 and 4 vertically.
                // The check runs on every update while the frame index stays 5.
                if (this.centerSprite.frameIndex == 5) {
                    this.finalSprites = new AnimPlayer[4];
                    int[][] positions = new int[][]{{ScreenSize.width / 2, 3 * this.background.map.bufferGraphics.cellHeight}, {ScreenSize.width / 2 - this.background.map.bufferGraphics.cellWidth, ScreenSize.height / 2}, {ScreenSize.width / 2, 4 * this.background.map.bufferGraphics.cellHeight}, {ScreenSize.width / 2 + this.background.map.bufferGraphics.cellWidth, ScreenSize.height / 2}};

                    for(i = 0; i < 4; ++i) {
                        this.finalSprites[i] = new AnimPlayer(Resource.getAnimation(this.hudAltSpriteIds[i]), 0, 0);
                        this.finalSprites[i].x = positions[i][0];
                        this.finalSprites[i].y = positions[i][1];
                        this.finalSprites[i].play(0, -1);
                        this.finalSprites[i].mode = 0;
                    }
                }

                // finalSprites is assumed to exist here. It is first set at frame 5, so this
                // relies on the centre animation not stopping before that frame.
                if (!this.centerSprite.playing && this.finalSprites[0].mode == 0) {
                    for(i = 0; i < 4; ++i) {
                        this.finalSprites[i].play(2, 0);
                        this.finalSprites[i].mode = 2;
                    }
                }
            }

            if (this.finalSprites != null) {
                for(i = 0; i < 4; ++i) {
                    this.finalSprites[i].updateAll();
                }

                if (!this.finalSprites[0].playing && this.finalSprites[0].mode == 2) {
                    for(i = 0; i < 4; ++i) {
                        this.finalSprites[i].play(0, 1);
                        // Only sprite 0's mode is set to 1. The others stay at 2, and every later
                        // check reads only sprite 0.
                        this.finalSprites[0].mode = 1;
                    }
                }

                if (!this.finalSprites[0].playing && this.finalSprites[0].mode == 1) {
                    if (this.hudFrame < 100) {
                        this.hudFrame += 8;
                    }

                    // Past a full fade, the scene switches to map layer 42 and stage 2. Resource
                    // 163 is reloaded and then removed so its cache entry is freed. Hud sprites
                    // 1-4 are moved to the right edge to walk in.
                    if (this.hudFrame > 100) {
                        this.hudFrame = 100;
                        this.activeSpriteIndex = 1;
                        this.centerSprite.animation.release();
                        this.centerSprite = new AnimPlayer(Resource.getAnimation(1747), 0, 0);
                        this.background = new MapRenderer(Resource.getLayer(42));
                        ResourceCache.reloadImage(163);
                        ResourceCache.removeResource(163);
                        this.activeSpriteIndex = 0;
                        this.hudY = 2;

                        for(i = 0; i < this.finalSprites.length; ++i) {
                            this.finalSprites[i].x = ScreenSize.width / 3 - 20;
                            this.finalSprites[i].y = (2 + i) * this.background.map.bufferGraphics.cellHeight;
                            this.hudViews[i + 1].x = ScreenSize.width;
                            this.finalSprites[i].play(0, -1);
                            this.hudViews[i + 1].play(1, -1);
                            this.finalSprites[i].mode = 0;
                        }

                        this.centerSprite.x = this.finalSprites[1].x + 20;
                        // The new centre sprite starts beside finalSprites[1] at hud 2's height
                        // and walks toward hud 2.
                        this.centerSprite.y = this.hudViews[2].y;
                        this.centerSprite.play(0, -1);
                    }
                }
            }
        } else if (this.hudY == 2) {
            if (this.activeSpriteIndex == 0) {
                // The fade counter counts back down from 100 in steps of 8 to reveal the new map.
                // It is clamped at 0 when the sub-state advances.
                if (this.hudFrame > 0) {
                    this.hudFrame -= 8;
                }

                if (this.hudFrame <= 0) {
                    this.hudFrame = 0;
                    this.activeSpriteIndex = 1;
                    this.hudX = 0;
                }
            } else if (this.activeSpriteIndex == 1) {
                if (this.centerSprite != null) {
                    this.centerSprite.updateAll();
                    if (this.hudViews[2] != null) {
                        // When the walker comes within 10 pixels of hud 2, it is replaced by a
                        // one-shot animation at that spot and hud 2 is removed. Later code must
                        // allow hudViews[2] to be null.
                        if (this.centerSprite.x >= this.hudViews[2].x - 10) {
                            this.centerSprite = new AnimPlayer(Resource.getAnimation(617), 0, 0);
                            this.centerSprite.x = this.hudViews[2].x;
                            this.centerSprite.y = this.hudViews[2].y;
                            this.centerSprite.play(0, 0);
                            this.hudViews[2] = null;
                        }
                    }
                }

                for(i = 0; i < this.finalSprites.length; ++i) {
                    this.finalSprites[i].updateAll();
                    if (this.hudViews[i + 1] != null) {
                        this.hudViews[i + 1].updateAll();
                        this.hudViews[i + 1].x -= 2;
                    }

                    // This sits inside the loop, so the walker moves 2 pixels for each of the four
                    // iterations, 8 per frame. The walker closes at 8 while hud 2 moves back 2, so
                    // the gap shrinks by 10 each frame.
                    if (this.centerSprite != null && this.hudViews[2] != null) {
                        this.centerSprite.x += 2;
                    }
                }

                // After hud 1 walks past four-fifths of the screen width, all four sprites switch
                // to their mode-2 animation.
                if (this.hudViews[1].x < 4 * ScreenSize.width / 5 && this.finalSprites[0].mode == 0) {
                    for(i = 0; i < this.finalSprites.length; ++i) {
                        this.finalSprites[i].play(2, 0);
                        this.finalSprites[i].mode = 2;
                    }
                }

                // Frame 8 of sprite 0's mode-2 animation loads the level and sets up three effects
                // on hud slots 1, 3 and 4. Slot 2 is skipped because it may already be null.
                if (this.finalSprites[0].mode == 2 && this.finalSprites[0].frameIndex == 8) {
                    this.phase = 17;
                    this.battleState = new Unit();
                    this.battleState.resRef = 2357;
                    this.battleState.posX = 8;
                    this.loadLevel(this.battleState);
                    this.nextPhase = 14;
                    ++this.hudX;
                    // hudX was reset to 0 when the stage began, so one pass is enough.
                    if (this.hudX >= 1) {
                        this.activeSpriteIndex = 2;
                        this.hudAltViews = new AnimPlayer[3];

                        for(i = 0; i < 3; ++i) {
                            this.hudAltViews[i] = new AnimPlayer(Resource.getAnimation(1492), 0, 0);
                            this.hudAltViews[i].play(0, 0);
                            if (i == 0) {
                                this.hudAltViews[i].x = this.hudViews[i + 1].x;
                                this.hudAltViews[i].y = this.hudViews[i + 1].y;
                            } else {
                                this.hudAltViews[i].x = this.hudViews[i + 2].x;
                                this.hudAltViews[i].y = this.hudViews[i + 2].y;
                            }
                        }
                    }
                }
            } else if (this.activeSpriteIndex == 2) {
                for(i = 0; i < 3; ++i) {
                    this.hudAltViews[i].updateAll();
                }

                // At frame 4 the effects are frozen on that frame while the counter climbs by 6 up
                // to 200. From 0 that takes 34 frames, after which the intro ends and the menu
                // music starts.
                if (this.hudAltViews[0].frameIndex == 4) {
                    for(i = 0; i < 3; ++i) {
                        this.hudAltViews[i].setFrame(0, 4);
                    }

                    this.hudFrame += 6;
                    if (this.hudFrame >= 200) {
                        this.hudFrame = 200;
                        this.phase = 1;
                        this.markFlagSix();
                        this.setMode3(0);
                        this.releaseIntroAssets();
                        this.bgmName = "menu";
                        if (this.musicEnabled) {
                            this.playBgm(this.bgmName, 255, -1);
                        }
                    }
                }
            }
        }

    }

    /**
     * Either key 262144 or 65536 ends the intro at once. This does the same cleanup as the natural
     * ending, and keys are cleared on every frame.
     */
    private void skipIntro() {
        if (GameCanvas.wasPressed(262144) || GameCanvas.wasPressed(65536)) {
            this.phase = 1;
            this.releaseIntroAssets();
            this.setMode3(0);
            this.markFlagSix();
            this.bgmName = "menu";
            if (this.musicEnabled) {
                this.playBgm(this.bgmName, 255, -1);
            }
        }

        GameCanvas.resetKeys();
    }

    private void drawIntroScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, ScreenSize.width, ScreenSize.height);

        int i;
        int[][] corners;
        if (this.hudY == 0) {
            // The first stage draws the map scrolled to 40 pixels from its right edge. The screen
            // is blacked out again while hud 0 plays its mode-2 animation before the doors are
            // removed.
            this.background.drawMap(g, this.background.getMapWidth() - ScreenSize.width - 40, 40);
            if (this.hudViews != null) {
                if (this.hudViews[0].playing && this.hudViews[0].mode == 2 && this.doorViews != null) {
                    g.setColor(0);
                    g.fillRect(0, 0, ScreenSize.width, ScreenSize.height);
                }

                for(i = 0; i < this.hudViews.length; ++i) {
                    this.hudViews[i].draw(g, 0);
                }
            }

            if (this.doorViews != null) {
                for(i = 0; i <= this.activeSpriteIndex; ++i) {
                    this.doorViews[i].draw(g, 0);
                }
            }

            // Six vertical blinds that widen with the fade counter.
            for(i = 0; i < 6; ++i) {
                // Each blind is width*hudFrame/600 pixels wide, so at 100 the six blinds cover the
                // whole width exactly.
                g.fillRect(i * ScreenSize.width / 6, 0, ScreenSize.width * this.hudFrame / 600, ScreenSize.height);
            }
        } else if (this.hudY == 1) {
            g.setColor(0);
            g.fillRect(0, 0, ScreenSize.width, ScreenSize.height);
            if (this.finalSprites != null) {
                for(i = 0; i < 4; ++i) {
                    this.finalSprites[i].draw(g, 0);
                }
            }

            if (this.centerSprite != null) {
                this.centerSprite.draw(g, 0);
            }

            // Eight triangles fan out from the screen centre. Their far edges sweep along the
            // border in proportion to hudFrame, and together they cover the screen at 100.
            if (this.hudFrame < 100) {
                corners = new int[][]{{0, 0}, {0, ScreenSize.height / 2}, {0, ScreenSize.height}, {ScreenSize.width / 2, ScreenSize.height}, {ScreenSize.width, ScreenSize.height}, {ScreenSize.width, ScreenSize.height / 2}, {ScreenSize.width, 0}, {ScreenSize.width / 2, 0}};

                for(i = 0; i < 8; ++i) {
                    if (i < 2) {
                        g.fillTriangle(ScreenSize.width / 2, ScreenSize.height / 2, corners[i][0], corners[i][1], 0, corners[i][1] + ScreenSize.height / 2 * this.hudFrame / 100);
                    } else if (i == 2 || i == 3) {
                        g.fillTriangle(ScreenSize.width / 2, ScreenSize.height / 2, corners[i][0], corners[i][1], corners[i][0] + ScreenSize.width / 2 * this.hudFrame / 100, ScreenSize.height);
                    } else if (i == 4 || i == 5) {
                        g.fillTriangle(ScreenSize.width / 2, ScreenSize.height / 2, corners[i][0], corners[i][1], ScreenSize.width, corners[i][1] - ScreenSize.height / 2 * this.hudFrame / 100);
                    } else if (i == 6 || i == 7) {
                        g.fillTriangle(ScreenSize.width / 2, ScreenSize.height / 2, corners[i][0], corners[i][1], corners[i][0] - ScreenSize.width / 2 * this.hudFrame / 100, 0);
                    }
                }
            }
        } else if (this.hudY == 2) {
            if (this.activeSpriteIndex == 0) {
                this.background.drawMap(g, 100, 40);

                for(i = 0; i < 4; ++i) {
                    this.finalSprites[i].draw(g, 0);
                    this.hudViews[i + 1].draw(g, 0);
                }

                g.setColor(0);

                // Stage 2 closes with alternating bars: even rows grow from the left and odd rows
                // from the right, each width*hudFrame/100 wide.
                for(i = 0; i < 8; ++i) {
                    if (i % 2 == 0) {
                        g.fillRect(0, ScreenSize.height * i / 8, ScreenSize.width * this.hudFrame / 100, ScreenSize.height / 8);
                    } else {
                        g.fillRect(ScreenSize.width - ScreenSize.width * this.hudFrame / 100, ScreenSize.height * i / 8, ScreenSize.width * this.hudFrame / 100, ScreenSize.height / 8);
                    }
                }
            } else {
                this.background.drawMap(g, 100, 40);

                for(i = 0; i < 4; ++i) {
                    this.finalSprites[i].draw(g, 0);
                    if (this.hudViews[i + 1] != null) {
                        this.hudViews[i + 1].draw(g, 0);
                    }
                }

                if (this.centerSprite != null) {
                    this.centerSprite.draw(g, 0);
                }

                // The overlay shows only after the level load has moved phase to 14.
                if (this.activeSpriteIndex == 2 && this.phase == 14) {
                    for(i = 0; i < 3; ++i) {
                        this.hudAltViews[i].draw(g, 0);
                    }

                    drawOverlay(g);
                }
            }
        }

        Resource.drawResource(g, 3026, ScreenSize.width - Resource.getSprite(3026).getWidth(), ScreenSize.height - Resource.getSprite(3026).getHeight(), 0);
    }

    /**
     * Drops every intro object before clearing the cache. Any reference still held would keep its
     * images in memory through the reload.
     */
    private void releaseIntroAssets() {
        this.background = null;
        this.hudViews = null;
        this.doorViews = null;
        this.finalSprites = null;
        this.hudAltViews = null;
        this.centerSprite = null;
        this.battleState = null;
        ResourceCache.clearCache();
        ResourceCache.reloadAll();
        System.gc();
    }

    /**
     * Sets up the starfield for one slot. Stars start at x in [0, 1.5*width) so they can drift
     * left onto the screen. Their y starts between about half the height above the top and 0,
     * because the fresh array holds zeros.
     */
    private void startStarfield(int slot) {
        this.hudSlot = slot;
        this.endingCount = ScreenSize.height / 2;
        this.hudTarget = new AnimPlayer(Resource.getAnimation(2764), 0, 0);
        this.hudTarget.x = 40;
        this.hudTarget.y = 0;
        this.hudTarget.play(0, 0);
        this.hudGrid = new int[50][2];

        // Stars start at random columns, above the visible area.
        for(int i = 0; i < this.hudGrid.length; ++i) {
            this.hudGrid[i][0] = this.random.nextBounded(ScreenSize.width * 3 / 2);
            this.hudGrid[i][1] -= this.random.nextBounded(ScreenSize.height / 2);
        }

        this.endingTime = System.currentTimeMillis();
        // The timer starts running here. endingStep starts at full height, and only a step at or
        // below four-fifths of the height stops the countdown.
        this.endingDone = true;
        this.endingStep = ScreenSize.height;
    }

    private void updateStarfield() {
        this.hudTarget.updateAll();

        int i;
        for(i = 0; i < this.hudGrid.length; ++i) {
            // Stars drift 2 down and 1 left each frame. Past mid-height they return to row 0 at a
            // new random column.
            this.hudGrid[i][1] += 2;
            this.hudGrid[i][0]--;
            if (this.hudGrid[i][1] >= ScreenSize.height / 2) {
                this.hudGrid[i][1] = 0;
                this.hudGrid[i][0] = this.random.nextBounded(ScreenSize.width * 3 / 2);
            }
        }

        if (!this.hudTarget.playing) {
            this.hudTarget.play(1, -1);
        }

        // Two seconds after the last timer tick, this sets bit 0x40000 (262144) in keyStates, the
        // same bit the menus check, to press that key automatically.
        if (this.endingStep <= ScreenSize.height * 4 / 5) {
            this.endingDone = false;
            if (System.currentTimeMillis() - this.endingTime >= 2000L) {
                GameCanvas.keyStates |= 0x40000;
            }
        }

        // While active, endingCount drops by 3 at most once every 60 ms, so roughly 50 per second.
        if (System.currentTimeMillis() - this.endingTime >= 60L && this.endingDone) {
            this.endingTime = System.currentTimeMillis();
            this.endingCount -= 3;
        }

    }
}
