import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen
extends Scene {
    public int phase;
    public int nextPhase;
    public MapLoader mapLoader;
    public short viewX;
    public short viewY;
    public GameCanvas input;
    public Font font;
    public static short frameDelay = 10;
    public static short defaultState = 10;
    public AnimPlayer[] sprites;
    public static final short[] iconIds = new short[]{76, 77, 78, 1309, 1310, 1311, 1312, 1313, 1314, 1315};
    public static final short[] costIcons = new short[]{3080, 3083, 3086, 3081, 3082, 3084, 3085, 3087, 3088, 3089};
    public static final short[] helpIds = new short[]{2815, 2816, 2817, 2818, 2819, 2820, 2821, 2822, 2823, 2824, 2825, 2826};
    public static final short[] codes;
    public Enumeration keyEnum;
    public Enumeration bodyKeys;
    public Character selectedUnit;
    public AnimPlayer selectedSprite;
    public Hashtable pendingUnits;
    public Vector unitOrder = new Vector();
    public int pendingCount;
    public Character currentUnit;
    public AnimPlayer currentSprite;
    public Hashtable buildings;
    public int buildingCount;
    public Unit battleState;
    public AnimPlayer buildingSprite;
    public ResourceHeader effectView;
    public Vector activeEffects = new Vector();
    public RecordInfo currentSkill;
    public boolean confirmPending = false;
    public SoundPlayer musicPlayer;
    public boolean isMenuMode = true;
    public String bgmName = "";
    public static short[] fontSpriteIds;
    public byte mode;
    public String footerText = "\u793a\u4f8b\u5de5\u4f5c\u5ba4 \n\u5ba2\u670d\u7535\u8bdd\uff1a000-0000000 \n\u5ba2\u670d\u90ae\u7bb1\uff1asupport@mail.example \n";
    public AdScreen dialog;
    public short startSpriteId = 2831;
    public String[] hints = new String[]{"\u5c06\u5149\u6807\u79fb\u52a8\u5230\u95ea\u70c1\u533a\u57df", "\u6309\u4e0b\u786e\u8ba4\u952e\u53ef\u53ec\u5524\u91d1\u9497"};
    public int focusIndex = -1;
    public boolean[] flagPair = new boolean[]{true, true};
    public Image backgroundImage;
    public int flashTicks;
    public SmsSender smsSender;
    public int smsState;
    public String errorText;
    public int itemIndex;
    public int coinValue;
    public boolean paused = false;
    public static short[] spriteIds;
    public boolean scrollingBack;
    public boolean scrollingForward;
    public int turnCounter;
    public int budget;
    public AnimPlayer avatarSprite;
    public AnimPlayer lastView;
    public boolean soundOn = true;
    public int keyRepeat = 0;
    public long elapsedTime;
    public boolean[] flags = new boolean[]{false, false};
    public byte difficulty = 1;
    public short levelId;
    public static short[] bannerSpriteIds;
    public int menuItemCount;
    public int endingCount;
    public int endingRow;
    public int endingCol;
    public String channelCode;
    public static boolean hasFreeSms;
    public static byte sendCount;
    public static byte freeCount;
    public static byte sentCount;
    public static String freeCode;
    public static String freePort;
    public static String paidCode;
    public static String paidPort;

    private void drawBackdrop(Graphics g) {
        Resource.drawResource(g, 3099, (ScreenSize.width - Resource.getSprite(3099).getWidth()) / 2, ScreenSize.height - Resource.getSprite(3099).getHeight(), 0);
        Resource.drawResource(g, 80, (ScreenSize.width - Resource.getSprite(80).getWidth()) / 2 + 6, (ScreenSize.height - Resource.getSprite(80).getHeight()) / 2 + 3, 0);
        this.sprites[0].draw(g, 0);
        this.sprites[1].draw(g, 0);
    }

    private void createSoftKeys() {
        this.sprites = new AnimPlayer[2];
        this.sprites[0] = new AnimPlayer(Resource.getAnimation(84), Resource.getSprite(55).getWidth(), ScreenSize.height - Resource.getSprite(55).getHeight(), 0);
        this.sprites[1] = new AnimPlayer(Resource.getAnimation(84), ScreenSize.width - Resource.getSprite(55).getWidth(), ScreenSize.height - Resource.getSprite(55).getHeight(), 0);
        this.sprites[0].play(0, -1);
        this.sprites[1].play(1, -1);
    }

    /**
     * The soft-key animations are updated before their references are dropped. The backdrop and
     * banner images are reloaded afterwards so the cache refills them.
     */
    private void releaseSoftKeys() {
        this.sprites[0].animation.updateAll();
        this.sprites[1].animation.updateAll();
        this.sprites = null;
        ResourceCache.reloadImage(3099);
        ResourceCache.reloadImage(80);
        ResourceCache.reloadImage(bannerSpriteIds[0]);
        ResourceCache.reloadImage(bannerSpriteIds[1]);
    }

    public final void playBgm(String soundName, int intensity, int loopIndex) {
        if (musicPlayer == null) {
            musicPlayer = new SoundPlayer();
        }
        bgmName = soundName;
        musicPlayer.stop();
        musicPlayer.load(0, soundName, loopIndex);
        musicPlayer.play();
    }

    private void setModeCode(int bit) {
        mode = (byte)bit;
    }

    /**
     * On the main screen, the confirm key starts a new game only in mode 0. Records are reset
     * before the music starts and images are swapped. The back key opens menu 0 instead. Keys are
     * cleared after every call so a press is handled once.
     */
    private void handleMainInput() {
        if (GameCanvas.wasPressed(131072)) {
            if (mode == 0) {
                phase = 5;
                initDialog((byte)1);
                menuItemCount = 1;
                bgmName = "game";
                setState(0);
                resetRecords();
                if (isMenuMode) {
                    playBgm(bgmName, 255, -1);
                }
                releaseImages();
                reloadImages();
            }
        } else if (GameCanvas.wasPressed(262144)) {
            phase = 1;
            enterMenu(0);
            reloadImages();
        }
        GameCanvas.resetKeys();
    }

    private void drawMainScreen(Graphics g) {
        for (int y = 0; y < defaultState; ++y) {
            for (int x = 0; x < frameDelay; ++x) {
                Resource.drawResource(g, 1322, x * 32, y * 32, 0);
            }
        }
        if (mode == 0) {
            Resource.drawResource(g, fontSpriteIds[0], (ScreenSize.width - Resource.getSprite(fontSpriteIds[0]).getWidth()) / 2, ScreenSize.height / 2 - Resource.getSprite(fontSpriteIds[0]).getHeight(), 0);
            Resource.drawResource(g, fontSpriteIds[1], (ScreenSize.width - Resource.getSprite(fontSpriteIds[1]).getWidth()) / 2, ScreenSize.height / 2, 0);
            Resource.drawResource(g, 3095, 0, ScreenSize.height - Resource.getSprite(3095).getHeight(), 0);
            Resource.drawResource(g, 3096, ScreenSize.width - Resource.getSprite(3096).getWidth(), ScreenSize.height - Resource.getSprite(3096).getHeight(), 0);
        } else {
            Resource.drawResource(g, 3102, (ScreenSize.width - Resource.getSprite(3102).getWidth()) / 2, (ScreenSize.height - Resource.getSprite(3102).getHeight()) / 2, 0);
            Resource.drawResource(g, 51, ScreenSize.width - Resource.getSprite(51).getWidth(), ScreenSize.height - Resource.getSprite(51).getHeight(), 0);
        }
    }

    private void reloadImages() {
        ResourceCache.reloadImage(3091);
        ResourceCache.reloadImage(3094);
        ResourceCache.reloadImage(1322);
    }

    /**
     * Any of the listed keys leaves the pause screen for phase 10.
     */
    private void handleAnyKey() {
        if (GameCanvas.wasPressed(65536) || GameCanvas.wasPressed(131072) || GameCanvas.wasPressed(262144) || GameCanvas.wasPressed(1) || GameCanvas.wasPressed(2) || GameCanvas.wasPressed(4) || GameCanvas.wasPressed(8)) {
            phase = 10;
        }
        GameCanvas.resetKeys();
    }

    private void drawPauseScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, ScreenSize.width, ScreenSize.height);
        g.setColor(0xFFFFFF);
        g.drawString("\u6682\u505c\u4e2d...", (ScreenSize.width - this.font.stringWidth("\u6682\u505c\u4e2d...")) / 2, ScreenSize.height / 2 - this.font.getHeight(), 0);
        g.drawString("\u6309\u4efb\u610f\u952e\u8fd4\u56de", (ScreenSize.width - this.font.stringWidth("\u6309\u4efb\u610f\u952e\u8fd4\u56de")) / 2, ScreenSize.height / 2, 0);
    }

    public final void clearConfirmPending() {
        if (confirmPending) {
            confirmPending = false;
        }
    }

    public final void handleBackKey() {
        if (GameCanvas.wasPressed(262144)) {
            input.pause();
        }
        GameCanvas.resetKeys();
    }

    public final void drawNameInput(Graphics g) {
        g.setColor(0);
        g.drawString("\u8f93\u5165\u540d\u5b57", ScreenSize.width / 2, ScreenSize.height / 2, 0);
    }

    /**
     * Phase 6 builds the ad dialog. The boolean passed in is true only when that screen returns to
     * phase 1. Any other phase only resets the text scroll.
     */
    private void openAdScreen() {
        if (this.phase == 6) {
            if (nextPhase == 1) {
                dialog = new AdScreen(this.input.midlet, this.font, true);
            } else {
                dialog = new AdScreen(this.input.midlet, this.font, false);
            }
        } else {
            endingCol = 0;
        }
    }

    private void updateAdScreen() {
        if (dialog != null) {
            dialog.handleKey(GameCanvas.pressedKeys);
        }
        if (GameCanvas.wasPressed(262144)) {
            phase = nextPhase;
            closeAdScreen();
        }
        if (!GameCanvas.wasPressed(2)) {
            GameCanvas.wasPressed(1);
        }
        GameCanvas.resetKeys();
    }

    private void drawAdScreen(Graphics g) {
        if (this.phase == 18) {
            Resource.drawResource(g, 3099, 0, 0, 0);
            Resource.drawResource(g, startSpriteId, (ScreenSize.width - Resource.getSprite(startSpriteId).getWidth()) / 2, 5, 0);
            this.drawPanel(g, 10, 8, 0, Resource.getSprite(iconIds[5]).getHeight(), 1, 0);
            g.setColor(255, 255, 255);
            this.drawText(g, footerText, 10, 50, ScreenSize.width - 10, ScreenSize.height - Resource.getSprite(51).getHeight() - 50, endingCol, 0);
            Resource.drawResource(g, 51, ScreenSize.width - Resource.getSprite(51).getWidth(), ScreenSize.height - Resource.getSprite(51).getHeight(), 0);
        } else {
            dialog.draw(g, ScreenSize.width, ScreenSize.height);
        }
    }

    private void closeAdScreen() {
        ResourceCache.reloadImage(3099);
        dialog = null;
    }

    public final void selectOption(int index) {
        endingRow = font.getHeight();
        focusIndex = index;
        flashTicks = 0;
        // The option's flag is cleared so this hint is shown only once. focusIndex has to be 0 or
        // 1 to index flagPair and hints.
        flagPair[focusIndex] = false;
        if (focusIndex == 0) {
            lastView = new AnimPlayer(Resource.getAnimation(3064), 0, 0, -1);
            // The hint animation is placed on the cell at row 5, column 3, counting row-major
            // across the map's column count.
            lastView.speed = (byte)(5 * AnimPlayer.world.map.grid.cells[0].length + 3);
            lastView.play(0, -1);
        }
        phase = 10;
        endingRow = font.getHeight();
    }

    public final void handleCancelKey() {
        if (GameCanvas.wasPressed(65536)) {
            phase = 10;
            endingRow = font.getHeight();
        }
        GameCanvas.resetKeys();
    }

    public final void drawHint(Graphics g) {
        paintScene(g);
        drawPanel(g, 2, 7, 15, ScreenSize.height * 6 / 7 - 10, 2, 0);
        g.setColor(0xFFFFFF);
        this.drawText(g, hints[focusIndex], 25, ScreenSize.height * 6 / 7 + 10, ScreenSize.width - 50, 3 * this.font.getHeight(), 0, 1);
    }

    private void clearBackgroundImage() {
        this.backgroundImage = null;
    }

    /**
     * Polls the sender once the send has finished. Result 0 counts as a success. Results 1 and 2
     * drop the sender and go back to the prompt. Any other result, or a send still running, leaves
     * the state unchanged, so the next poll tries again.
     */
    private void processSmsResult() {
        switch (smsState) {
            case 1: {
                if (smsSender == null || smsSender.sending) break;
                if (smsSender.result == 0) {
                    // the first message on the free channel completes the purchase at once
                    if (hasFreeSms && freeCount == 0) {
                        freeCount = 1;
                        saveSmsRecord(channelCode, itemIndex);
                        errorText = buildPurchaseText(this.skillNames[itemIndex], (short)itemIndex, coinValue);
                    } else {
                        // On the paid channel a purchase needs sendCount successful messages. When
                        // the last one arrives, paused is set and the per-item record is removed.
                        // Until then the record is kept so partial progress survives.
                        ++sentCount;
                        if (sentCount >= sendCount) {
                            paused = true;
                            deleteSmsRecord(channelCode, itemIndex);
                        } else {
                            saveSmsRecord(channelCode, itemIndex);
                            errorText = buildPurchaseText(this.skillNames[itemIndex], (short)itemIndex, coinValue);
                        }
                    }
                    smsState = 2;
                    break;
                }
                if (smsSender.result != 1 && smsSender.result != 2) break;
                smsState = 0;
                smsSender = null;
            }
        }
    }

    /**
     * Confirm keys start a send from state 0, or leave the result screen from state 2. The grant
     * runs only when paused shows every message needed has been sent. Otherwise state 2 goes back
     * to the prompt to send again.
     */
    private void handleSmsKeys() {
        if (GameCanvas.wasPressed(131072) || GameCanvas.wasPressed(65536)) {
            switch (smsState) {
                case 0: {
                    if (hasFreeSms && freeCount == 0) {
                        smsSender = new SmsSender(freePort, freeCode, 1);
                    } else {
                        smsSender = new SmsSender(paidPort, paidCode, 1);
                    }
                    smsSender.send();
                    smsState = 1;
                    break;
                }
                case 2: {
                    if (!paused) {
                        smsState = 0;
                        break;
                    }
                    phase = nextPhase;
                    // Each item index maps to its own reward. Indices above 3 mark slot index+5.
                    // Indices 1 and 3 bump record 36+index. Index 2 adds budgetStep only if the
                    // counter could be raised. Index 0 starts the game the same way the
                    // main-screen confirm does.
                    if (itemIndex > 3) {
                        markSlotUsed(itemIndex + 5);
                    } else if (itemIndex == 1 || itemIndex == 3) {
                        bumpRecord(36 + itemIndex);
                    } else if (itemIndex == 2) {
                        if (incrementCounter()) {
                            budget += AnimPlayer.budgetStep;
                        }
                    } else if (itemIndex == 0) {
                        markFlagFortyOne();
                        phase = 5;
                        initDialog((byte)1);
                        menuItemCount = 1;
                        bgmName = "game";
                        if (isMenuMode) {
                            playBgm(bgmName, 255, -1);
                        }
                        releaseImages();
                    }
                    ResourceCache.reloadImage(1322);
                }
            }
            endingCol = 0;
            endingCount = ScreenSize.height;
        } else if (GameCanvas.wasPressed(262144)) {
            switch (smsState) {
                case 0: {
                    phase = nextPhase;
                }
            }
            ResourceCache.reloadImage(1322);
        } else if (GameCanvas.wasPressed(2)) {
            // endingCol is the text scroll offset. It is 0 at the top and goes more negative, 3
            // pixels per key press, as the text scrolls down. Scrolling up stops at 0.
            if (endingCount > ScreenSize.height * 3 / 4) {
                endingCol -= 3;
            }
        } else if (GameCanvas.wasPressed(1) && endingCol < 0) {
            endingCol += 3;
        }
        GameCanvas.resetKeys();
    }

    private void drawSmsScreen(Graphics g) {
        for (int y = 0; y < defaultState; ++y) {
            for (int x = 0; x < frameDelay; ++x) {
                Resource.drawResource(g, 1322, x * Resource.getSprite(1322).getWidth(), y * Resource.getSprite(1322).getHeight(), 0);
            }
        }
        g.setColor(0xFFFFFF);
        switch (smsState) {
            case 0: {
                this.drawText(g, errorText, 20, 20, ScreenSize.width - 40, ScreenSize.height - 20 - Resource.getSprite(54).getHeight(), endingCol, 0);
                Resource.drawResource(g, 54, 0, ScreenSize.height - Resource.getSprite(54).getHeight(), 0);
                Resource.drawResource(g, 51, ScreenSize.width - Resource.getSprite(51).getWidth(), ScreenSize.height - Resource.getSprite(51).getHeight(), 0);
                break;
            }
            case 1: {
                g.drawString("\u53d1\u9001\u4e2d\u3002\u3002\u3002\u3002", (ScreenSize.width - this.font.stringWidth("\u53d1\u9001\u4e2d\u3002\u3002\u3002\u3002")) / 2, ScreenSize.height / 2, 0);
                break;
            }
            case 2: {
                this.drawText(g, thanksText, 20, 20, ScreenSize.width - 40, ScreenSize.height - 20 - Resource.getSprite(54).getHeight(), endingCol, 0);
                Resource.drawResource(g, 54, 0, ScreenSize.height - Resource.getSprite(54).getHeight(), 0);
            }
        }
    }

    /**
     * Starts the preview pan at 12 pixels a frame, or 8 on stage index 0, which is slower. It also
     * puts the avatar's cell index on row 3, column 3, the same cell updateAvatar uses.
     */
    private void startScroll() {
        scrollingBack = false;
        scrollingForward = true;
        avatarSprite.speed = (byte)(3 * AnimPlayer.world.map.grid.cells[0].length + 3);
        turnCounter = 12;
        if (AnimPlayer.stageIndex == 0) {
            turnCounter = 8;
        }
    }

    /**
     * Pans the map right by turnCounter pixels a frame until the right screen edge reaches the
     * world width, then pans left at 12 pixels a frame. Reaching viewX <= 0 on the way back
     * injects key bit 0x10000 into pressedKeys, so resetScroll ends the pan exactly as if that key
     * had been pressed.
     */
    private void updateScrolling() {
        // pan to the right edge of the map, then back to the start
        if (scrollingForward) {
            // viewX is a short, so this sum wraps if the world is wider than 32767 pixels; the
            // edge test below stops the pan first on any smaller map.
            viewX = (short)(viewX + turnCounter);
            if (viewX + ScreenSize.width >= AnimPlayer.world.getWidth()) {
                scrollingForward = false;
                scrollingBack = true;
                turnCounter = 12;
            }
        }
        if (scrollingBack) {
            // viewX may go below zero by up to turnCounter - 1 on the last step; resetScroll puts
            // it back to 0.
            viewX = (short)(viewX - turnCounter);
            if (viewX <= 0) {
                GameCanvas.pressedKeys |= 0x10000;
            }
        }
        refreshView();
    }

    private void resetScroll() {
        if (GameCanvas.wasPressed(262144) || GameCanvas.wasPressed(65536)) {
            scrollingForward = false;
            scrollingBack = false;
            viewX = 0;
            phase = 10;
            elapsedTime = System.currentTimeMillis();
        }
        GameCanvas.resetKeys();
    }

    private void drawScrollScreen(Graphics g) {
        paintScene(g);
        // On stage index 0 the overlay sprite appears only once the pan has passed a quarter of
        // the world width. For example, on a 1024-pixel world it shows from viewX 257 on.
        if (AnimPlayer.stageIndex == 0 && viewX > AnimPlayer.world.getWidth() / 4) {
            Resource.drawResource(g, spriteIds[0], (ScreenSize.width - Resource.getSprite(spriteIds[0]).getWidth()) / 2, (ScreenSize.height - Resource.getSprite(spriteIds[0]).getHeight()) / 2, 0);
        }
    }

    /**
     * avatarSprite.speed holds the avatar's cell index in row-major order, not a speed: row *
     * columns + column. The cell at row 3, column 3 is chosen. For example, with 20 columns and
     * 16x16 cells the index is 63, giving x = 3*16+8 = 56 and y = 3*16+8 = 56, the cell centre.
     */
    public final void updateAvatar() {
        if (avatarSprite == null) {
            avatarSprite = new AnimPlayer(Resource.getAnimation(95), 0, 0, -1);
        }
        avatarSprite.speed = (byte)(3 * AnimPlayer.world.map.grid.cells[0].length + 3);
        avatarSprite.x = avatarSprite.speed % AnimPlayer.world.map.grid.cells[0].length * AnimPlayer.world.map.grid.cellWidth + AnimPlayer.world.map.grid.cellWidth / 2;
        avatarSprite.y = avatarSprite.speed / AnimPlayer.world.map.grid.cells[0].length * AnimPlayer.world.map.grid.cellHeight + AnimPlayer.world.map.grid.cellHeight / 2;
        // The budget grows with the stored counter: budgetStep * (counter + 1). When menuItemCount
        // is 4 the value is replaced by the saved slot, and menuItemCount is set to -1 so this
        // load happens only once.
        budget = AnimPlayer.budgetStep * (readCounter() + 1);
        if (menuItemCount == 4) {
            loadRecordList();
            budget = readSlotFortyFour();
            menuItemCount = -1;
        }
    }

    /**
     * dirs is a bitmask: 1 is up, 2 is down, 4 is left, 8 is right. Each step moves by one cell.
     * The view scrolls when the avatar is past the middle of the screen and the map has room left;
     * otherwise the avatar sprite moves on screen. The cell index in speed changes by one row (the
     * column count) or by one column to match. The clamp branches pull the view to the map edge
     * and shift the sprite by the same amount, so the avatar's world position stays put.
     */
    public final void moveAvatar(int dirs) {
        int stepX = AnimPlayer.world.map.grid.cellWidth;
        int stepY = AnimPlayer.world.map.grid.cellHeight;
        if ((dirs & 2) > 0) {
            if (avatarSprite.y + stepY <= ScreenSize.height) {
                if (viewY + ScreenSize.height < AnimPlayer.world.getHeight() - stepY && avatarSprite.y >= ScreenSize.height / 2) {
                    viewY += stepY;
                    avatarSprite.speed += AnimPlayer.world.map.grid.cells[0].length;
                } else {
                    avatarSprite.y += stepY;
                    avatarSprite.speed += AnimPlayer.world.map.grid.cells[0].length;
                }
            } else {
                // The sprite would go below the screen, so the view snaps to the bottom of the
                // world. The sprite is moved by the same pixel amount, which keeps its world y the
                // same. The cell index is not changed here.
                avatarSprite.y -= (short)(AnimPlayer.world.getHeight() - ScreenSize.height - viewY);
                viewY = (short)(AnimPlayer.world.getHeight() - ScreenSize.height);
            }
        }
        if ((dirs & 1) > 0) {
            // Moving up is allowed only while the world y after the step stays more than two cells
            // below the top edge.
            if (avatarSprite.y + viewY - stepY > 2 * stepY) {
                if (viewY >= stepY && avatarSprite.y <= ScreenSize.height / 2) {
                    viewY -= stepY;
                    avatarSprite.speed -= AnimPlayer.world.map.grid.cells[0].length;
                } else {
                    avatarSprite.y -= stepY;
                    avatarSprite.speed -= AnimPlayer.world.map.grid.cells[0].length;
                }
            } else {
                avatarSprite.y += viewY;
                viewY = 0;
            }
        }
        if ((dirs & 4) > 0) {
            if (avatarSprite.x + viewX - stepX >= stepX) {
                if (viewX >= stepX && avatarSprite.x < ScreenSize.width / 2) {
                    viewX -= stepX;
                    --avatarSprite.speed;
                } else {
                    avatarSprite.x -= stepX;
                    --avatarSprite.speed;
                }
            } else if (viewX <= stepX) {
                avatarSprite.x += viewX;
                viewX = 0;
            }
        }
        if ((dirs & 8) > 0) {
            if (avatarSprite.x + viewX + stepX <= AnimPlayer.world.map.pixelWidth) {
                if (viewX + ScreenSize.width + stepX <= AnimPlayer.world.getWidth() && avatarSprite.x > ScreenSize.width / 2) {
                    viewX += stepX;
                    ++avatarSprite.speed;
                } else {
                    avatarSprite.x += stepX;
                    ++avatarSprite.speed;
                }
            } else if (viewX + ScreenSize.width >= AnimPlayer.world.getWidth() - stepX) {
                // The view snaps to the right edge of the world. The sprite is moved back by the
                // distance the view moved, so its world x does not change.
                avatarSprite.x -= AnimPlayer.world.getWidth() - (viewX + ScreenSize.width);
                viewX = (short)(AnimPlayer.world.getWidth() - ScreenSize.width);
            }
        }
    }
}
