import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The in-game battle screen: draws the map, the units and the HUD and handles the battle keys.
 */
public final class GameScreen extends Scene {

    public int phase;
    public int nextPhase;

    public MapLoader dialog2;
    public MapRenderer background;

    /** Scroll offsets of the map. */
    public short baseY, cellHeight;
    public InputCanvas input;
    public Font font;
    public int[][] screenSizes = {{80, 60},{80,120}, {80,180}, {160,60}, {160,120},{160,180},{240,60},{240,120},{240,180}};
    public static short frameDelay = 10;
    public int keyRepeat = 0;

    public boolean busy = false;
    public long elapsedTime;
    public int count;
    public Character currentUnit2, currentUnit;
    public AnimPlayer currentSprite, currentSprite2;
    public Hashtable activeSlots, pendingUnits, buildings;
    /** Draw order of the units. */
    public Vector unitOrder = new Vector();

    public Vector historyQueue = new Vector();
    public Enumeration keyEnum,bodyKeys,entryEnum;
    public Unit battleState;
    public int buildingCount;
    public AnimPlayer  lastView, buildingSprite,deathSprite,attachSprite,bossSlot;
    public Vector deathMarks = new Vector();
    public Vector damageLog = new Vector(), damageTexts = new Vector();
    public Hashtable attachments = new Hashtable();

    public SafeRandom random;

    public boolean confirmPending = false;

    public static boolean bonusActive = false;
    public static int bonusLevel;
    public byte flagByte;
    public boolean[] flags = {false, false};

    public short levelId;
    /** Tutorial hints. */
    public String hints[] =
            {
                    "\u5c06\u5149\u6807\u79fb\u52a8\u5230\u95ea\u70c1\u533a\u57df",
                    "\u6309\u4e0b\u786e\u8ba4\u952e\u53ef\u53ec\u5524\u91d1\u9497",
            };
    public int budget;
    public int  hpLeft, combo, expGain,focusIndex = -1;
    public AnimPlayer ballSprite,avatarSprite;
    public AnimPlayer[] sprites,actors;

    /** Whether the health bars are drawn. */
    public boolean soundOn = true;

    public static final short[] bannerIds = {2987, 2988, 2990};
    public static final short[] costIcons = {3080, 3083, 3086,
            3081,3082,3084,
            3085, 3087, 3088,3089};
    public static final short[] iconIds = {76,77,78,
            1309, 1310, 1311,1312,1313,1314,1315};
    public static final short[] helpIds = {2815,2816,2817,2818,2819,2820,2821,2822,2823,2824,2825,2826};
    public static final short[] codes;
    public int levelTable[] =
            {
                    7, 51, 64, 76, 88, 95,
                    98, 99, 102, 112, 105, 102, 103,145,219,0,14
            };

    public int level, actorCount, mapRow, mapCol;

    public boolean[] flagPair = { true, true }, activeFlags;
    public boolean finished;
    public byte difficulty = 1;

    public int[][] gridMap;
    public int cooldown;
    public Image backgroundImage;
    public int flashTicks;
    public static short[] spriteIds;
    public static final short[] cursorSpriteIds;

    /** Places a sprite at the centre of its map cell, relative to the scroll offsets. */
    public final void layoutSprite(AnimPlayer sprite) {
        // Cell index is row-major: column = index % columns, row = index / columns, where columns
        // is the length of the first grid row. E.g. with 10 columns and 32-pixel cells, index 23
        // gives column 3, so x = 3*32 + 16 - baseY = 112 - baseY.
        sprite.x = sprite.cellIndex % dialog2.renderer.map.grid.cells[0].length * dialog2.renderer.map.grid.cellWidth
                + dialog2.renderer.map.grid.cellWidth / 2 - baseY;
        // Same split for the row: index 23 with 10 columns is row 2, so with 24-pixel cells y =
        // 2*24 + 12 - cellHeight = 60 - cellHeight. Both results are screen coordinates, so they
        // go stale when the scroll offsets change and must be recomputed.
        sprite.y = sprite.cellIndex / dialog2.renderer.map.grid.cells[0].length * dialog2.renderer.map.grid.cellHeight
                + dialog2.renderer.map.grid.cellHeight / 2 - cellHeight;
    }

    public final int frameOf(int cell) {
        // Returns the raw link value; callers treat negative as "nothing here", 0, 1 and 2 as
        // distinct cell kinds. The index must be inside cellLinks or this throws.
        return dialog2.cellLinks[cell];
    }

    /** Prepares the tables and sprites for a new level. */
    private void startLevel() {

        // The ball animation is built once and reused across levels; resetGame nulls it, so the
        // next startLevel rebuilds it.
        if (ballSprite == null) {
            ballSprite = new AnimPlayer(Resource.getAnimation(61), 0, 0, 0);
        }
        activeSlots = new Hashtable();
        pendingUnits = new Hashtable();
        buildings = new Hashtable();
        buildingCount = 0;
        count = 0 ;
        // Restarts the ball animation for the new level; it is drawn every frame by paintScene, so
        // it must be non-null before the first paint.
        ballSprite.play(0, -1);
        initFlags();
        baseY = 0;
        cellHeight = 0;
        keyRepeat = 3;
        busy = false;
        // Start time of the level; the 2-second intro flash, the wave start and the 33-second
        // bonus countdown are all measured from this value.
        elapsedTime = System.currentTimeMillis();
        initScene();

        flags[0] = false;
        // Only for version 0 maps: reads the stored tutorial state into difficulty and builds the
        // flashing highlight image, sized two pixels smaller than a cell in each direction.
        if (dialog2.version == 0) {
            difficulty = (byte) readSlotTwo();
            backgroundImage = createBackground(dialog2.renderer.map.grid.cellWidth - 2, dialog2.renderer.map.grid.cellHeight - 2, 1);
            // Turns on the intro flash; paintScene clears it after 2 seconds and sets flags[1],
            // which starts the wave.
            flags[0] = true;
        }

    }

    /** Per-frame update: tutorial step and the start of the wave once the flash is over. */
    private void checkLevelEnd() {
        refreshState();
        // The byte cast wraps the target cell index, so on grids wider than about 25 columns the
        // comparison is against a wrapped value rather than row 5, column 3.
        if (flagPair[1]&& difficulty == 0 && focusIndex == 0&& avatarSprite.cellIndex == (byte) (5 * dialog2.renderer.map.grid.cells[0].length + 3)) {
            phase = 16;
            enterState(1);
        }


        // Runs once when the intro flash has ended and at least one slot is active: releases every
        // pending unit, then clears the flag so it does not repeat.
        if (flags[1] && activeSlots.size() > 0) {
            flags[1] = false;
            for (keyEnum = pendingUnits.keys(); keyEnum
                    .hasMoreElements();) {
                currentUnit = (Character) pendingUnits
                        .get((Integer) keyEnum.nextElement());

                currentUnit.active = true;

            }
            // With difficulty 0 the first wave also marks the stored tutorial state and rereads
            // it, so difficulty reflects the saved value from here on.
            if (difficulty == 0 ) {
                markSlotTwo();
                difficulty = (byte) readSlotTwo();

            }

            // The intro resources are not needed after the wave starts; they are released here to
            // free memory.
            ResourceCache.reloadImage(3048);
            ResourceCache.removeResource(3048);
            ResourceCache.removeResource(3058);
        }

    }
    /** Handles the soft keys and passes any other pressed key on. */
    private void handleInput() {

        int keyCode = 0;

        // Each branch is exclusive: only the first matching soft key in a frame is handled, and
        // any other pressed key is forwarded as a raw key code.
        if (InputCanvas.wasPressed(131072)) {
            nextPhase = 10;
            phase = 12;
            buildItemList();
        } else if (InputCanvas.wasPressed(65536)
                            && (readSlotTwo() >= 1 || focusIndex ==1)) {

                if (frameOf(avatarSprite.cellIndex) >= 0) {

                    if (frameOf(avatarSprite.cellIndex) == 0) {
                        // Below 36 active slots mode 2 opens; at 36 or more mode 5 opens instead,
                        // both returning to phase 10.
                        if (activeSlots.size() < 36) {
                            setMode2(2);
                            nextPhase = 10;
                            phase = 11;
                        }else{
                            setMode2(5);
                            nextPhase = 10;
                            phase = 11;
                        }
                        // On the second tutorial hint the first use of this key also advances the
                        // stored tutorial state and clears the selection.
                        if(focusIndex == 1&& difficulty == 0) {
                            markSlotTwo();
                            difficulty = (byte) readSlotTwo();
                            clearSelection();
                        }
                    } else if (frameOf(avatarSprite.cellIndex) != 1 && frameOf(avatarSprite.cellIndex) == 2) {
                        setMode2(3);
                        nextPhase = 10;
                        phase = 11;
                    }
                }
            }else if (InputCanvas.wasPressed(262144)) {
                nextPhase = 10;
                phase = 1;
                setMode3(1);

            }
        else if (InputCanvas.wasPressed(16384)) {
                // Toggles the health bar display; the flag is read only by paintScene.
                soundOn = !soundOn;
            } else if (InputCanvas.pressedKeys != 0) {
                keyCode = InputCanvas.pressedKeys;
            }



        // Raw keys are dropped once dialog2 is null, which happens after resetGame.
        if (keyCode != 0 && dialog2 != null) {
            handleKey(keyCode);
        }
        // Keys are cleared every frame, so a press that is not handled in this frame is lost.
        InputCanvas.resetKeys();

    }
    /** Display the game. */
    private void paintScene(Graphics g) {

        // The map is drawn first; everything after it is layered on top in code order.
        dialog2.renderer.drawMap(g, baseY, cellHeight);


        if (!deathMarks.isEmpty()) {
            // Iterates from the end so the earliest entries are painted last and appear on top.
            for (int i = deathMarks.size() - 1; i >= 0; i--) {
                deathSprite = (AnimPlayer) deathMarks.elementAt(i);
                // Drawn only if the sprite overlaps the horizontal screen span, using the
                // animation's frame-0 horizontal offset as its half-width.
                if (deathSprite.x + deathSprite.animation.getOffsetX(0) > 0
                        && deathSprite.x - deathSprite.animation.getOffsetX(0) < ScreenSize.width) {
                    deathSprite.draw(g, 0);
                }
            }
        }

        if (unitOrder.size() > 0) {

            for (int i = 0; i < unitOrder.size(); i++) {
                Integer value = (Integer) unitOrder.elementAt(i);
                // unitOrder holds keys of two kinds: pending unit keys, and keys whose hundreds
                // digit names an active slot.
                if (pendingUnits.containsKey(value)) {
                    currentUnit = (Character) pendingUnits.get(value);
                    currentSprite = currentUnit.getPlayers()[0];


                    // Visibility test uses half a cell width on each side of the sprite's centre.
                    if (currentSprite.x + dialog2.renderer.map.grid.cellWidth / 2 >= 0
                            && currentSprite.x - dialog2.renderer.map.grid.cellWidth / 2 < ScreenSize.width) {

                        // The second player is drawn before the first so it sits underneath.
                        currentUnit.getPlayers()[1].draw(g, 0);
                        currentSprite.draw(g, 0);

                        if(currentUnit.tier ==1){
                            if (attachments.containsKey(new Short(currentUnit.price)) ) {
                                attachSprite = (AnimPlayer)attachments.get(new Short(currentUnit.price));
                                attachSprite.draw(g, 0);
                            }
                        }

                        if (currentUnit.stage == 1) {
                            Character unitInfo = (Character) dialog2.entriesByIndex.get(new Integer(currentUnit.slotIndex));
                            String name = unitInfo.name;
                            // The name is centred on the sprite and placed 70 pixels above it.
                            g.drawString(name, currentSprite.x - font.stringWidth(name) / 2, currentSprite.y - 70, 0);
                        }

                        if (soundOn) {
                            int typeHp = 0;
                            if((Character) dialog2.spriteTable.records.get(new Short (currentUnit.typeId) )!= null)
                                typeHp = ((Character) dialog2.spriteTable.records.get(new Short (currentUnit.typeId) )).hp;

                            // The bar is skipped for dead units, unknown types, or HP above the
                            // type's maximum, which also avoids dividing by zero.
                            if (currentUnit.hp > 0 && typeHp > 0 && currentUnit.hp <= typeHp) {

                                // Bar width scales to 24 pixels: 12 HP of 48 gives 24*12/48 = 6
                                // pixels.
                                Resource.drawRegionFrame(g, Resource.getSprite(2908).getImage(), 0, 0,
                                        24 * currentUnit.hp / typeHp, 2,
                                        0, currentSprite.x - 10, currentSprite.y - 50, 0);
                            }
                        }
                    }

                    // marker at the right edge for units still off screen
                    if (currentSprite.x > ScreenSize.width) {
                        Resource.drawResource(g, 2813, ScreenSize.width - Resource.getSprite(2813).getWidth(),
                                (currentSprite.cellIndex / dialog2.renderer.map.grid.cells[0].length)
                                        * dialog2.renderer.map.grid.cellHeight - cellHeight, 0);
                    }
                    // During the first 2 seconds after the intro ends each drawn unit is held
                    // inactive and the wave banner is shown centred.
                    if (flags[1] && System.currentTimeMillis() - elapsedTime <= 2000L) {
                        Resource.drawResource(g, spriteIds[3],
                                (ScreenSize.width - Resource.getSprite(spriteIds[3]).getWidth()) / 2,
                                (ScreenSize.height - Resource.getSprite(spriteIds[3]).getHeight()) / 2, 0);
                        currentUnit.active = false;
                    } else if (flags[1]
                            &&       System.currentTimeMillis() - elapsedTime >= 2000L) {
                        // After 2 seconds the tutorial switches to phase 16 on its first step, if
                        // that step has not been taken.
                        if(difficulty == 0 && flagPair[0] ){

                            phase = 16;
                            enterState(0);
                        }
                    }

                }
                else {
                        // Active slot keys are stored as the key divided by 100, so key 1234 maps
                        // to slot 12; the byte cast wraps results above 127.
                        byte resIndex = (byte)(value.shortValue() / 100);

                        if (activeSlots.containsKey(new Byte(resIndex))) {
                            currentUnit2 = (Character)activeSlots.get(new Byte(resIndex));
                            currentSprite2 = currentUnit2.getPlayers()[0];
                            if (currentSprite2 != null && currentSprite2.x + dialog2.renderer.map.grid.cellWidth / 2 > 0 && currentSprite2.x - dialog2.renderer.map.grid.cellWidth / 2 < ScreenSize.width) {
                                currentSprite2.draw(g, 0);
                                if (soundOn) {
                                    int typeHp = 0;
                                    if ((Character) dialog2.entriesById.get(new Short(currentUnit2.typeId)) != null) {
                                        typeHp = ((Character) dialog2.entriesById.get(new Short(currentUnit2.typeId))).hp;
                                    }

                                    if (currentUnit2.hp > 0 && typeHp > 0 && currentUnit2.hp <= typeHp) {
                                        // The bar is positioned from the cell, not the sprite: 10
                                        // pixels right of the cell's left edge and 30 pixels above
                                        // its top.
                                        Resource.drawRegionFrame(g, Resource.getSprite(2908).getImage(), 0, 0, 24 * currentUnit2.hp / typeHp, 2,
                                                0, currentSprite2.cellIndex % dialog2.renderer.map.grid.cells[0].length * dialog2.renderer.map.grid.cellWidth + 10 - baseY,
                                                currentSprite2.cellIndex / dialog2.renderer.map.grid.cells[0].length * dialog2.renderer.map.grid.cellHeight - 30 - cellHeight, 0);
                                    }
                                }
                            }
                        }
                    }

            }
        }


         if (!damageTexts.isEmpty()) {
            for (int i = damageTexts.size() - 1; i >= 0; i--) {
                bossSlot = (AnimPlayer) damageTexts.elementAt(i);
                if (bossSlot.x + bossSlot.animation.getOffsetX(0) > 0
                        && bossSlot.x - bossSlot.animation.getOffsetX(0) < ScreenSize.width) {
                    bossSlot.draw(g, 0);
                }
            }
        }

        // rising damage numbers: {cell, value, remaining ticks}
        for (int i = damageLog.size() - 1; i >= 0; i--) {
            // Each entry is {cell, value, remaining ticks}; the ticks count down once per paint,
            // so the number moves 2 pixels up each frame.
            int pos[] = (int[]) damageLog.elementAt(i);
            int va = pos[0] % dialog2.renderer.map.grid.cells[0].length;
            int ra = pos[0] / dialog2.renderer.map.grid.cells[0].length;


            if (va * dialog2.renderer.map.grid.cellWidth - baseY > 0
                    && va * dialog2.renderer.map.grid.cellWidth - baseY < ScreenSize.width) {

                Resource.drawRegionFrame(g, Resource.getSprite(codes[3]).getImage(), 80, 0, 8, 12,
                        0, va * dialog2.renderer.map.grid.cellWidth - baseY - 8,
                        (ra - 1) * dialog2.renderer.map.grid.cellHeight + pos[2] * 2 - cellHeight, 0);
                drawValue(pos[1],g,va * dialog2.renderer.map.grid.cellWidth - baseY,
                            (ra - 1) * dialog2.renderer.map.grid.cellHeight + pos[2] * 2 - cellHeight,
                        3,0);

            }


            // The tick is decremented even when the number is off screen, so it still expires.
            pos[2]--;
            if (pos[2] < 0) {
                damageLog.removeElementAt(i);
            }
        }


        entryEnum = buildings.keys();
        // At most buildingCount buildings are visited, in hashtable order, which is not insertion
        // order.
        for (int i = 0; i < buildingCount && entryEnum.hasMoreElements(); i++) {
            Integer value = (Integer) entryEnum.nextElement();
            battleState = (Unit) buildings.get(value);
            // Only buildings whose byte value is 0 are drawn.
            if(battleState.byteValue != 0){
                continue;
            }
            buildingSprite=battleState.getPlayer();
            if (buildingSprite.x + buildingSprite.animation.getOffsetX(0) > 0
                    && buildingSprite.x - buildingSprite.animation.getOffsetX(0) < ScreenSize.width) {

                // Buildings with index 1 are drawn with mode 2, except ids 19, 20, 25 and 28.
                if (battleState.index == 1 && (battleState.id != 19 && battleState.id !=20
                        && battleState.id != 28 && battleState.id != 25))
                    buildingSprite.draw(g, 2);
                else
                    buildingSprite.draw(g, 0);
            }
        }

        ballSprite.draw(g, 0);

        // HUD
        drawValue(budget, g, Resource.getSprite(47).getWidth() - Resource.getSprite(48).getWidth() / 2- 3, 3, 2, 1);

        // The HP bar needs both a positive maximum for this level and HP left; the first check
        // also prevents division by zero. E.g. 40 HP of 88 fills 40/88 of the bar image.
        if (levelTable[level] > 0 && hpLeft > 0) {
            Resource.drawResource(g, 3105, ((ScreenSize.width -
                    Resource.getSprite(3105).getWidth()) / 2)+4, 2, 0);
            Resource.drawRegionFrame(g, Resource.getSprite(5).getImage(), 0, 0,
                    Resource.getSprite(5).getWidth() * hpLeft / levelTable[level], 5, 0, (ScreenSize.width
                            - Resource.getSprite(5).getWidth()) / 2 +4, 6, 0);
        }
        Resource.drawResource(g, cursorSpriteIds[0],
                ScreenSize.width - 2*Resource.getSprite(cursorSpriteIds[0]).getWidth()-33, 2, 0);
        // When offsetX is 6 a single number is shown: offsetY plus ten per bonus level, shifted
        // further right once it reaches three digits.
        if(dialog2.offsetX ==6) {
            drawValue((dialog2.offsetY+bonusLevel*10), g,
                    ScreenSize.width - 2*Resource.getSprite(cursorSpriteIds[0]).getWidth() -33
                            + Resource.getSprite(cursorSpriteIds[0]).getWidth()+(dialog2.offsetY+bonusLevel*10 >99 ?22:17), 2, 2, 1);
        } else {
            // Otherwise the value is drawn as offsetX, a separator glyph, then stageType.
            drawValue(dialog2.offsetX, g,
                    ScreenSize.width - 2*Resource.getSprite(cursorSpriteIds[0]).getWidth() -33
                            + Resource.getSprite(cursorSpriteIds[0]).getWidth()+2, 3, 2, 1);
            Resource.drawRegionFrame(g, Resource.getSprite(6).getImage(), 80, 0, 8, 10,
                    0, ScreenSize.width - 2 * Resource.getSprite(cursorSpriteIds[0]).getWidth() - 33
                            + Resource.getSprite(cursorSpriteIds[0]).getWidth() + 13, 4, 0);
            drawValue(dialog2.stageType, g,
                    ScreenSize.width - 2 * Resource.getSprite(cursorSpriteIds[0]).getWidth() - 33
                            + Resource.getSprite(cursorSpriteIds[0]).getWidth() + 24, 3, 2, 1);
        }
        Resource.drawResource(g, cursorSpriteIds[1],ScreenSize.width
                - 2*Resource.getSprite(cursorSpriteIds[0]).getWidth()- 36
                        +Resource.getSprite(cursorSpriteIds[0]).getWidth()+35, 2, 0);


        if(phase == 10) {
            Resource.drawResource(g, 53, 5, ScreenSize.height - Resource.getSprite(53).getHeight() + 2, 0);
            // The banner and avatar pose depend on the cell link under the avatar: 2 and 0 use
            // pose 0 with their own banner, anything else uses pose 1.
            if(dialog2.cellLinks[avatarSprite.cellIndex] ==2) {
                avatarSprite.sequenceIndex = 0;
                Resource.drawResource(g, bannerIds[0],
                        (ScreenSize.width - Resource.getSprite(bannerIds[0]).getWidth()) / 2,
                        ScreenSize.height - Resource.getSprite(bannerIds[0]).getHeight(), 0);
            }
            else  if(dialog2.cellLinks[avatarSprite.cellIndex] ==0) {
                avatarSprite.sequenceIndex = 0;
                Resource.drawResource(g, bannerIds[2],
                        (ScreenSize.width - Resource.getSprite(bannerIds[2]).getWidth()) / 2,
                        ScreenSize.height - Resource.getSprite(bannerIds[2]).getHeight(), 0);
            }
            else {
                avatarSprite.sequenceIndex = 1;
                Resource.drawResource(g, bannerIds[1],
                        (ScreenSize.width - Resource.getSprite(bannerIds[1]).getWidth()) / 2,
                        ScreenSize.height - Resource.getSprite(bannerIds[1]).getHeight(), 0);
            }
            Resource.drawResource(g, 12, ScreenSize.width-Resource.getSprite(12).getWidth()-5,
                    ScreenSize.height - Resource.getSprite(12).getHeight()+2, 0);
        }
        avatarSprite.draw(g, 0);

        // bonus countdown
        if (bonusActive  && dialog2.version == 4
                && System.currentTimeMillis() - elapsedTime <= 33000L && phase == 10) {

            // Counts down from 33; for the first 3 seconds the value is above 30 and a start image
            // is shown in place of the number.
            int bonusTime = 33 - (int)(System.currentTimeMillis() - elapsedTime) / 1000;
            if(bonusTime > 30) {

                Resource.drawResource(g, 3070,
                        (ScreenSize.width - Resource.getSprite(3070).getWidth()) / 2,
                        (ScreenSize.height - Resource.getSprite(3070).getHeight()) / 2, 0);

            }   else {
                drawValue(bonusTime, g, ScreenSize.width / 2, ScreenSize.height / 2, 1, 1);

            }
        }
        if (flags[0]) {

            // The highlight flashes on one frame of every three, over five rows starting at row 2,
            // for the first 2 seconds of phase 10.
            if (System.currentTimeMillis() - elapsedTime < 2000L && phase == 10) {

                flashTicks++;
                if (flashTicks % 3 == 0) {
                    for (int w =0; w<5; w++)
                        g.drawImage(backgroundImage, dialog2.renderer.map.grid.cellWidth - baseY, (2+w) * (dialog2.renderer.map.grid.cellHeight), 0);
                }

                Resource.drawResource(g, spriteIds[1],
                        ScreenSize.width - Resource.getSprite(spriteIds[1]).getWidth() - baseY,
                        ((ScreenSize.height - Resource.getSprite(spriteIds[1]).getHeight()) / 2), 0);
            }else if (System.currentTimeMillis() - elapsedTime >= 2000L && phase == 10) {
                // Ends the flash and starts the wave: checkLevelEnd and the unit loop both react
                // to flags[1].
                flags[0] = false;
                flags[1] = true;


                // The highlight image is released once the flash is over; startLevel rebuilds it.
                backgroundImage = null;

            }

        }

        // tutorial hint panel
        if (focusIndex >= 0 && difficulty == 0
                && lastView!= null ) {
            lastView.update();
            layoutSprite(lastView);

            lastView.draw(g,0);
            // The hint panel is 210 pixels wide and centred, near the bottom of the screen.
            drawPanel(g, 2, 7, (ScreenSize.width - 210) / 2,
                    ScreenSize.height*6/7-10,
                    2, 0);
            g.setColor(0xffffff);
            drawText(g, hints[focusIndex], (ScreenSize.width - 210) / 2 + 5,
                    ScreenSize.height*6/7+10,
                    ScreenSize.width -2 * (ScreenSize.width - 210) / 2 + 10, 3*font.getHeight(),
                    0, 1);
        }

    }


    /** Empties the effect lists and the buildings. */
    private void  clearLists() {
        historyQueue.removeAllElements();
        damageTexts.removeAllElements();
        deathMarks.removeAllElements();
        // The unit tables and the damage log are kept; resetGame clears them too.
        buildings.clear();

    }

    /** Releases the level's data and resources. */
    private void resetGame() {

        activeSlots.clear();
        pendingUnits.clear();
        buildings.clear();
        unitOrder.removeAllElements();

        historyQueue.removeAllElements();
        damageTexts.removeAllElements();
        deathMarks.removeAllElements();
        damageLog.removeAllElements();

        // After this dialog2, avatarSprite and ballSprite are null, so paintScene and handleInput
        // must not run again until startLevel and a new map are set up.
        ballSprite = null;
        currentUnit2=null;
        currentUnit=null;
        budget = 0;

        dialog2 = null;
        battleState = null;
        avatarSprite= null;
        expGain = 0;

        if(bonusActive  )
        {
            bonusActive = false;
            bonusLevel = 0;

        }
        // The first time a level ends with the stored tutorial state still 0, it is marked, and
        // the hint state is reset.
        if(readSlotTwo() ==0) {
            markSlotTwo();
            focusIndex = -1;
            flagPair[0] = true;
            flagPair[1] = true;
            if(lastView != null){
                lastView.animation.updateAll();
                lastView =null;
            }
        }
        ResourceCache.removeResource(37);
        ResourceCache.removeResource(163);
        ResourceCache.removeResource(168);
        ResourceCache.reloadAll();
        ResourceCache.clearCache();

        // Requests collection after freeing the level's resources.
        System.gc();
    }

    /** Sets up the effect sprites for the given unit's resource. */
    public final void loadLevel(Unit unit) {

        battleState = unit;
        // levelId selects which effect layout below is built; ids not listed leave actors from the
        // previous call in place.
        levelId = battleState.resRef;
        finished = true;

        if (levelId == 2335) {
            cooldown = 0;
            actors = new AnimPlayer[20];

            activeFlags = new boolean[20];
            // Effect 2335 uses 20 actors: 0 to 4 loop at the even grid points, 5 to 13 play once
            // at the nine grid points, 14 to 19 start inactive and reuse even grid points.
            for (byte b = 0; b < 20; b = (byte) (b + 1)) {
                activeFlags[b] = true;

                actors[b] = new AnimPlayer(Resource.getAnimation(2335),0, 0);
                if (b<5) {
                    actors[b].play(0, -1);
                } else if (b>=5&&b<14){
                    actors[b].play(1, 0);
                    actors[b].x=screenSizes[b-5][0];
                    actors[b].y=screenSizes[b-5][1];
                } else {
                    activeFlags[b] = false;
                }
            }
            actors[0].x = screenSizes[0][0];
            actors[0].y = screenSizes[0][1];
            actors[1].x=screenSizes[2][0];
            actors[1].y=screenSizes[2][1];
            actors[2].x=screenSizes[4][0];
            actors[2].y=screenSizes[4][1];
            actors[3].x=screenSizes[6][0];
            actors[3].y=screenSizes[6][1];
            actors[4].x=screenSizes[8][0];
            actors[4].y=screenSizes[8][1];
            actors[14].x = screenSizes[0][0];
            actors[14].y = screenSizes[0][1];
            actors[15].x = screenSizes[2][0];
            actors[15].y = screenSizes[2][1];
            actors[16].x = screenSizes[4][0];
            actors[16].y = screenSizes[4][1];
            actors[17].x = screenSizes[6][0];
            actors[17].y = screenSizes[6][1];
            actors[18].x = screenSizes[8][0];
            actors[18].y = screenSizes[8][1];
            actors[19].x = screenSizes[4][0];
            actors[19].y = screenSizes[4][1];
        }
        if (levelId == 2357) {
            mapRow = 0;
            actors = new AnimPlayer[5];
            for (byte b = 0; b < 5; b = (byte) (b + 1)) {
                actors[b] = new AnimPlayer(Resource.getAnimation(2357), 0, 0);
                actors[b].play(0,0);
            }
            actors[0].x = screenSizes[0][0]; actors[0].y = screenSizes[0][1]+20;
            actors[1].x=screenSizes[2][0]; actors[1].y=screenSizes[2][1]+20;
            actors[2].x=screenSizes[4][0]; actors[2].y=screenSizes[4][1]+20;
            actors[3].x=screenSizes[6][0]; actors[3].y=screenSizes[6][1]+20;
            actors[4].x=screenSizes[8][0]; actors[4].y=screenSizes[8][1]+20;

            // 90 random points: the second third is shifted 20 pixels down and the last third 20
            // pixels right.
            gridMap = new int[90][2];
            for (byte b = 0; b < 90; b = (byte) (b + 1)) {
                gridMap[b][1] =random.nextBounded(ScreenSize.height);
                gridMap[b][0] = random.nextBounded(ScreenSize.width);
                if(b>=30 && b<60){
                    gridMap[b][1] += 20;
                } else if(b>=60 && b<90){
                    gridMap[b][0] += 20;
                }
            }
        }
        if (levelId == 2385 || levelId == 2393) {
            mapCol =1;
            actors = new AnimPlayer[10];
            for (byte b = 0; b < 10; b = (byte) (b + 1)) {
                actors[b] = new AnimPlayer(Resource.getAnimation(levelId),0, 0);
                if (levelId == 2385){
                    // Picks y so the sprite stays fully on screen given its frame-0 vertical
                    // offset.
                    int importance = random.nextBounded((ScreenSize.height - 2 *  actors[b].animation.getOffsetY(0)));
                    actors[b].y=importance +actors[b].animation.getOffsetY(0);
                } else if(levelId == 2393){
                    int importance = random.nextBounded(3*ScreenSize.height/4);
                    actors[b].y=importance +ScreenSize.height/6;
                }
                // x takes one of 8 columns, each a tenth of the screen width, plus the frame-0
                // horizontal offset.
                int rier = random.nextBounded(8);
                actors[b].x = rier *(ScreenSize.width/10) +actors[b].animation.getOffsetX(0);
            }
            // Only actor 1 is started here; the others are left unplayed.
            actors[1].play(0,0);
        }

        if (levelId == 2323 || levelId == 2415 || levelId == 1858 || levelId == 1988) {

            actors = new AnimPlayer[1];
            actors[0] = new AnimPlayer(Resource.getAnimation(levelId),0, 0);
            if(levelId == 1858) {
                // Effects 1858 and 1988 read avatarSprite, so it must be set before loadLevel is
                // called for them.
                actors[0].x = avatarSprite.x;
                actors[0].y = avatarSprite.y;
            }else if (levelId == 1988) {
                actors[0].x = ScreenSize.width / 2;
                actors[0].y = avatarSprite.y;
            } else if(levelId == 2323 || levelId == 2415) {
                actors[0].x = ScreenSize.width / 2;
                actors[0].y = ScreenSize.height / 2;
            }


            if(levelId == 2323 || levelId == 1988) {
                actors[0].play(0, 0);
            } else if (levelId == 2415) {
                actors[0].play(2, 0);
            } else if (levelId == 1858) {
                actors[0].play(0, -1);
            }
        }

        if (levelId == 2037||levelId == 2305
                ||levelId == 2372||levelId == 2431) {
            actors = new AnimPlayer[6];
            for (byte b = 0; b < 6; b = (byte) (b + 1)) {
                actors[b] = new AnimPlayer(Resource.getAnimation(levelId), 0, 0);
                actors[b].play(0,1);
            }
            if(levelId == 2037) {
                actors[0].x = ScreenSize.width / 2;
                actors[1].x = ScreenSize.width / 2;

                actors[0].y = ScreenSize.height / 2 + 90;
                actors[1].y = ScreenSize.height / 2 + 60;
                actorCount = 2;
            } else if (levelId == 2305) {
                actors[0].x = ScreenSize.width / 4;
                actors[1].x = ScreenSize.width *3/4;
                actors[0].y = ScreenSize.height / 2 + 30;
                actors[1].y = ScreenSize.height / 2 + 30;
                actorCount = 2;
            } else if (levelId == 2372) {
                actors[0].x = ScreenSize.width / 3;
                actors[1].x = 2*ScreenSize.width /3;
                actors[2].x = ScreenSize.width / 2;
                actors[0].y = ScreenSize.height *2/3;
                actors[1].y = ScreenSize.height *2/3;
                actors[2].y = ScreenSize.height / 3;
                // actorCount tells how many actors are used; for 2372 it is 6, though only actors
                // 0 to 2 are placed and the rest stay at their start position.
                actorCount = 6;
            } else if (levelId == 2431) {
                actors[0].x = ScreenSize.width/3;
                actors[1].x = 2*ScreenSize.width /3;
                actors[0].y = ScreenSize.height / 2;
                actors[1].y = ScreenSize.height / 2;
                actorCount = 2;
            }
        }

    }

}
