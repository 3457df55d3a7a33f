import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Scene {

    // Game state
    public int phase;
    public int pendingPhase;
    // Core objects
    public MapLoader world;
    public MapRenderer mapRenderer;
    public short animTimer2;
    public short actorX;
    public Font font;
    public static short battleResult = 10;
    public AnimPlayer[] sprites;
    public static final short[] skillMap = {
        76, 77, 78, 1309, 1310, 1311, 1312, 1313, 1314, 1315
    };
    public static final short[] statMap = {
        3080, 3083, 3086, 3081, 3082, 3084, 3085, 3087, 3088, 3089
    };
    public static final short[] buffMap = {
        1354, 1355, 1356, 1357
    };
    public static final short[] moveMap;
    public Enumeration entryEnumeration;
    public Hashtable activeSlots;
    public int summonCount;
    public Character tempChar;
    public AnimPlayer summonPlayer;
    public Vector actions = new Vector();
    public Hashtable activeSkills;
    public int skillCounter;
    public Unit tempEquip;
    public AnimPlayer overlay;
    public Vector effects = new Vector();
    public AnimPlayer markerSprite;
    public AnimPlayer focusSprite;
    public SafeRandom rand1;
    public SafeRandom rand2;
    public int selectedIndex = -1;
    public int budget;
    public AnimPlayer warrior;
    public int tickCounter = 0;
    public short stat;
    public AnimPlayer[] bodyParts;
    public boolean[] levels;
    public boolean flash = false;
    public boolean effectActive;
    public int[] offsets = {2, -2, 0};
    public int shakeIndex;
    public short[] frameIds = {2349, 2852, 2853};
    public int[][] positions;
    public int endDelay;
    public int revealCount;
    public int partCount;
    public int menuMode;
    public String[] fields;
    public int skillIndex;
    public short[] equip;
    public short cursor;
    public static final short[] summonIds;
    public int gapX = 20;
    public short[] tempEntries;
    public short[] entries;
    public AnimPlayer[] decors;
    public int countSlots;
    public boolean lowFunds = false;
    public AnimPlayer previewSprite;

    /**
     * Advances the animation of the currently playing effect.
     */
    public final void updateLevel() {
        if (effectActive) {
            if (stat == 2335) {
                for (int x = 0; x < 20; x++) {
                    bodyParts[x].updateAll();
                }
                if (levels[0]) {
                    // Cycles the x shake through offsets {2, -2, 0}, so actorX drifts +2, 0, 0
                    // over each three-tick cycle, leaving a net +2. shakeIndex must stay within
                    // 0..2.
                    actorX += offsets[shakeIndex];
                    shakeIndex++;
                    if (shakeIndex > 2) {
                        shakeIndex = 0;
                    }
                }
                if (bodyParts[7].playing) {
                    flash = bodyParts[7].frameIndex % 3 == 0;
                    // At frame 3 of part 7, parts 0 to 4 are hidden and parts 14 to 19 start in
                    // mode 2 or 3 at random. levels must therefore hold at least 20 entries.
                    if (bodyParts[7].frameIndex == 3) {
                        for (int x = 0; x < 5; x++) {
                            levels[x] = false;
                        }
                        for (int x = 14; x < 20; x++) {
                            // nextBounded(2) is taken to give 0 or 1, so the mode is 2 or 3.
                            bodyParts[x].mode = (byte) (2 + rand1.nextBounded(2));
                            bodyParts[x].play(bodyParts[x].mode, 0);
                            levels[x] = true;
                        }
                    }
                }
                if (!bodyParts[7].playing) {
                    for (int x = 5; x < 14; x++) {
                        levels[x] = false;
                    }
                }
                if (!bodyParts[19].playing && bodyParts[19].mode > 0) {
                    if (bodyParts[19].animIndex != 5) {
                        for (int x = 14; x < 20; x++) {
                            bodyParts[x].mode = 5;
                            bodyParts[x].play(5, 0);
                        }
                    } else {
                        flash = true;
                        for (int x = 14; x < 19; x++) {
                            levels[x] = false;
                        }
                        // Finishes the effect once part 19 stops after its animation index reaches
                        // 5. Before that, a stopped part 19 restarts parts 14 to 19 in mode 5.
                        GameCanvas.pressedKeys |= 65536;
                    }
                }
            }
            if (stat == 2357) {
                for (int x = 0; x < 5; x++) {
                    bodyParts[x].updateAll();
                }
                // Assumes positions has at least 90 rows. Each particle falls one pixel per tick
                // and wraps to the top once it reaches the screen height.
                for (int i = 0; i < 90; i++) {
                    positions[i][1]++;
                    if (positions[i][1] >= ScreenSize.height) {
                        positions[i][1] = 0;
                    }
                }
                flash = bodyParts[2].frameIndex % 3 == 0;
                if (!bodyParts[4].playing) {
                    endDelay++;
                    // Waits more than 15 extra ticks after part 4 stops before signalling the end.
                    // The particles stay visible during that time.
                    if (endDelay > 15) {
                        GameCanvas.pressedKeys |= 65536;
                    }
                }
            }
            if (stat == 2385 || stat == 2393) {
                for (int j = 0; j < revealCount; j++) {
                    bodyParts[j].updateAll();
                }
                // The flash is set when revealCount is 3 or 7. Once revealCount stays at 10, it
                // stays false.
                flash = revealCount % 4 == 3;
                // Reveals one more part per tick until 10 are showing; bodyParts needs at least 10
                // entries. The clamp below never triggers, because revealCount is under 10 before
                // the increment.
                if (revealCount < 10) {
                    revealCount++;
                    if (revealCount > 10) {
                        revealCount = 10;
                    }
                    bodyParts[revealCount - 1].play(0, 0);
                }
                if (revealCount == 10 && !bodyParts[revealCount - 1].playing) {
                    GameCanvas.pressedKeys |= 65536;
                }
            }
            if (stat == 2323 || stat == 2415 || stat == 1858 || stat == 1988) {
                bodyParts[0].updateAll();
                if (!bodyParts[0].playing) {
                    GameCanvas.pressedKeys |= 65536;
                }
                if (stat == 1858) {
                    bodyParts[0].x += 7;
                    // Part 0 moves right 7 pixels per tick and ends the effect once it passes
                    // animTimer2 plus the screen width, even while still playing.
                    if (bodyParts[0].x > (animTimer2 + ScreenSize.width)) {
                        GameCanvas.pressedKeys |= 65536;
                    }
                }
            }
            if (stat == 2037 || stat == 2305 || stat == 2372 || stat == 2431) {
                for (int i = 0; i < partCount; i++) {
                    bodyParts[i].updateAll();
                }
                if (!bodyParts[0].playing) {
                    GameCanvas.pressedKeys |= 65536;
                }
                if (stat == 2037) {
                    bodyParts[0].y -= 4;
                    bodyParts[1].y += 4;
                } else if (stat == 2305) {
                    // nothing to move
                } else if (stat == 2372) {
                    // At frame 3 of part 0, parts 3 to 5 snap to fixed screen positions. With a
                    // 240x320 screen that gives x = 110, 190, 150 and y = 263, 263, 156.
                    if (bodyParts[0].frameIndex == 3) {
                        bodyParts[3].x = ScreenSize.width / 3 + 30;
                        bodyParts[4].x = ScreenSize.width * 2 / 3 + 30;
                        bodyParts[5].x = ScreenSize.width / 2 + 30;
                        bodyParts[3].y = ScreenSize.height * 2 / 3 + 50;
                        bodyParts[4].y = ScreenSize.height * 2 / 3 + 50;
                        bodyParts[5].y = ScreenSize.height / 3 + 50;
                    }
                }
            }
        }
    }

    /**
     * When the effect ends, queues its lasting result and releases it.
     */
    public final void recordEvents() {
        // Runs only on the tick the end signal is seen. Phase 14 opens a dialog instead of queuing
        // a lasting effect.
        if (GameCanvas.wasPressed(65536)) {
            if (pendingPhase != 14) {
                if (stat == 2385) {
                    // Each record is a long array of seven entries. Entry 5 holds the start time
                    // (0 for stat 2037). The meaning of the other entries depends on the code that
                    // reads effects.
                    effects.addElement(new long[]{3, 15000, 0, 0, 0, System.currentTimeMillis(), 1});
                } else if (stat == 1988) {
                    // Integer division of the slot index by the width of map row 0. This throws if
                    // row 0 has zero length.
                    effects.addElement(new long[]{2, 10000, 20,
                        0, warrior.speed / world.renderer.map.layers.rows[0].length, System.currentTimeMillis(), 1});
                } else if (stat == 2305) {
                    effects.addElement(new long[]{4, 15000, 200, 0, 0, System.currentTimeMillis(), 0});
                } else if (stat == 2431) {
                    effects.addElement(new long[]{1, 15000, 200, 0, 0, System.currentTimeMillis(), 0});
                } else if (stat == 2037) {
                    effects.addElement(new long[]{0, 0, 30, 0, 0, 0, 0});
                } else if (stat == 2372) {
                    effects.addElement(new long[]{1, 15000, 50, 0, 0, System.currentTimeMillis(), 1});
                } else if (stat == 2415) {
                    effects.addElement(new long[]{4, 15000, 50, 0, 0, System.currentTimeMillis(), 1});
                } else if (stat == 2393) {
                    effects.addElement(new long[]{4, 5000, 20, 0, 0, System.currentTimeMillis(), 3});
                } else if (stat == 2323) {
                    effects.addElement(new long[]{5, 35000, 0, 0, 50, System.currentTimeMillis(), 0});
                } else if (stat == 2357) {
                    effects.addElement(new long[]{2, 5000, 1000, 0, 120, System.currentTimeMillis(), 2});
                }
            }
            if (pendingPhase == 14) {
                openDialog((byte) 0, true);
            }
            // The phase must be switched before releaseLevel, because releaseLevel sets stat to -1
            // and the branches above depend on stat.
            phase = pendingPhase;
            releaseLevel();
        }
        // Clears all keys every tick, so a key seen here is not handled again elsewhere this
        // frame.
        GameCanvas.resetKeys();
    }

    /**
     * @param g
     */
    public final void paintLevel(Graphics g) {
        if (pendingPhase == 10) {
            paintScene(g);
        } else if (pendingPhase == 14) {
            drawIntroScreen(g);
        }
        if (effectActive) {
            if (stat == 2335) {
                if (flash) {
                    g.setColor(0xffb90f);
                    g.fillRect(0, 0, ScreenSize.width, ScreenSize.height);
                    // Clears the flash after a single filled frame; updateLevel may set it again.
                    flash = false;
                }
                for (int i = 0; i < 5; i++) {
                    if (levels[i]) {
                        bodyParts[i].draw(g, 0);
                    }
                }
                for (int i = 5; i < 20; i++) {
                    if (levels[i]) {
                        bodyParts[i].draw(g, 0);
                    }
                }
            }
            if (stat == 2357) {
                if (bodyParts[0].playing) {
                    if (flash) {
                        g.setColor(0x00ffff);
                        g.fillRect(0, 0, ScreenSize.width, ScreenSize.height);
                    }
                    for (int i = 0; i < 5; i++) {
                        bodyParts[i].draw(g, 0);
                    }
                }
                // Particles appear from frame 2 of part 4 and keep showing after part 0 stops. The
                // three groups of 30 use the three frame ids in frameIds.
                if (bodyParts[4].frameIndex >= 2 || !bodyParts[0].playing) {
                    for (int i = 0; i < 90; i++) {
                        if (i < 30) {
                            Resource.drawResource(g, frameIds[0], positions[i][0], positions[i][1], 0);
                        } else if (i >= 30 && i < 60) {
                            Resource.drawResource(g, frameIds[1], positions[i][0], positions[i][1], 0);
                        } else if (i >= 60 && i < 90) {
                            Resource.drawResource(g, frameIds[2], positions[i][0], positions[i][1], 0);
                        }
                    }
                }
            }
            if (stat == 2385 || stat == 2393) {
                if (stat == 2393 && flash) {
                    g.setColor(0xffb90f);
                    g.fillRect(0, 0, ScreenSize.width, ScreenSize.height);
                    flash = false;
                }
                for (int j = 0; j < revealCount; j++) {
                    if (bodyParts[j].playing) {
                        bodyParts[j].draw(g, 0);
                    }
                }
            }
            if (stat == 2323 || stat == 2415 || stat == 1858 || stat == 1988) {
                if (bodyParts[0].playing) {
                    bodyParts[0].draw(g, 0);
                }
            }
            if (stat == 2037 || stat == 2305 || stat == 2372 || stat == 2431) {
                for (int i = 0; i < partCount; i++) {
                    // Part 0 of stat 2037 is drawn with argument 1; all other parts use 0.
                    if (stat == 2037 && i == 0) {
                        bodyParts[i].draw(g, 1);
                    } else {
                        bodyParts[i].draw(g, 0);
                    }
                }
            }
        }
    }

    /**
     * Frees the resources of the finished effect.
     */
    private void releaseLevel() {
        // Touches part 0's animation before the references are dropped. stat is set to -1 so no
        // effect branch matches until another effect is loaded.
        if (bodyParts != null) {
            bodyParts[0].animation.updateAll();
        }
        ResourceCache.removeResource(stat);
        tempEquip = null;
        bodyParts = null;
        stat = -1;
    }

    /**
     * Tells whether the given id is among the selectable entries.
     */
    public final boolean isAllowed(int index) {
        // Linear scan; tempEntries must be set (setMode2 mode 2) before this is called.
        for (int i = 0; i < tempEntries.length; i++) {
            if (tempEntries[i] == index) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param mode menu mode to open
     */
    private void setMode2(int mode) {
        menuMode = mode;
        lowFunds = false;

        // mode 2: summon list
        if (menuMode == 2) {
            cursor = 0;
            if (getActiveSlots() != null) {
                entries = getActiveSlots();
                // Concatenates the world's entries followed by the active slot entries. For
                // example, 4 plus 2 entries gives a 6-element list.
                tempEntries = new short[world.entries.length + entries.length];
                for (int i = 0; i < tempEntries.length; i++) {
                    if (i < world.entries.length) {
                        tempEntries[i] = world.entries[i];
                    } else {
                        tempEntries[i] = entries[i - world.entries.length];
                    }
                }
            } else {
                // Shares the world's array rather than copying it.
                tempEntries = world.entries;
            }
            fields = new String[1];
            fields[0] = "\u53ec\u5524";
            equip = new short[1];
            return;
        }
        // mode 3: skills of the summoned unit in the selected slot
        if (menuMode == 3) {
            // Slots are keyed by a Byte of warrior.speed. A missing slot leaves tempChar null and
            // the next line throws.
            tempChar = (Character) activeSlots.get(new Byte(warrior.speed));
            countSlots = 0;
            for (int i = 0; i < tempChar.usedFlags.length; i++) {
                if (tempChar.usedFlags[i]) {
                    countSlots++;
                }
            }
            // One decor per used flag. countSlots is reset to 0 afterwards, so it does not keep
            // that count.
            decors = new AnimPlayer[countSlots];

            if (countSlots > 0) {
                for (int i = 0; i < countSlots; i++) {
                    decors[i] = new AnimPlayer(Resource.getAnimation(2774), 0, 0);
                    decors[i].play(0, -1);
                }
            }
            countSlots = 0;
            equip = tempChar.skillIds;
            skillIndex = 0;
            gapX = 20;
            previewSprite = new AnimPlayer(Resource.getAnimation(tempChar.resId), 0, 0);
            previewSprite.x = ScreenSize.width / 2;
            previewSprite.y = ScreenSize.height / 3 + 5;
            previewSprite.setFrame(0, 0);
            return;
        }
    }

    private void syncBattleState() {
        if (menuMode == 3 && phase == 11) {
            previewSprite.updateAll();
            if (decors.length > 0) {
                for (int i = 0; i < decors.length; i++) {
                    decors[i].updateAll();
                }
            }
        }
        // Bit 262144 closes the menu when the selected cell no longer holds a unit (cellLinks
        // value 0).
        if (menuMode == 3 && world.cellLinks[warrior.speed] == 0 && phase == 11) {
            GameCanvas.pressedKeys |= 262144;
        }
        checkLevelEnd();
    }

    private void handleInput2() {

        // Keys 65536 and 131072 both confirm; 262144 on its own backs out to phase 10.
        if (!GameCanvas.wasPressed(65536) && !GameCanvas.wasPressed(131072)) {
            if (GameCanvas.wasPressed(262144)) {
                phase = 10;
                releaseCachedData();
            }
        } else {
            // mode 2: summon the selected unit
            if (menuMode == 2) {
                tempChar = new Character();
                // summonIds is indexed by cursor, which stays within 0..11, so it needs at least
                // 12 entries.
                tempChar = ((Character) world.entriesById.get(new Short(summonIds[cursor]))).copyState(tempChar);

                // A summon needs both enough budget and an allowed type. It marks the cell as 2
                // (occupied) and gives each skill its own Unit copy.
                if (budget >= tempChar.cost && isAllowed(tempChar.typeId)) {
                    tempChar.expireTime = System.currentTimeMillis();
                    summonPlayer = tempChar.getPlayers()[0];
                    summonPlayer.speed = warrior.speed;
                    summonPlayer.play(0, -1);
                    world.cellLinks[warrior.speed] = 2;
                    tempChar.effects = new Unit[tempChar.skillIds.length];
                    for (int i = 0; i < tempChar.skillIds.length; i++) {
                        tempChar.effects[i] = new Unit();
                        tempChar.effects[i] = ((Unit) world.itemList.table.get(new Short(tempChar.skillIds[i]))).copyTo(tempChar.effects[i]);
                    }
                    // keep actions sorted by slot key
                    Integer temp4 = new Integer(summonPlayer.speed * 100);
                    if (!actions.isEmpty()) {
                        for (int i = 0; i < actions.size(); i++) {
                            if (((Integer) actions.elementAt(i)).intValue() > temp4.intValue()) {
                                actions.insertElementAt(temp4, i);
                                break;
                            }
                            if (i + 1 == actions.size()) {
                                actions.addElement(temp4);
                                break;
                            }
                        }
                    } else {
                        actions.addElement(temp4);
                    }

                    activeSlots.put(new Byte(warrior.speed), tempChar);
                    summonCount++;
                    budget -= tempChar.cost;
                    phase = 10;
                } else if (!isAllowed(tempChar.typeId) && tempChar.typeId > 8) { // locked entry can be bought
                    if (budget >= 1500) {
                        markSlotUsed(tempChar.typeId);
                        budget -= 1500;
                        phase = 10;
                    } else {
                        lowFunds = true;
                        menuMode = 4;
                    }
                } else if (budget < tempChar.cost && !lowFunds) {
                    lowFunds = true;
                    menuMode = 4;
                } else {
                    tempChar = null;
                    phase = 10;
                }
            }

            // mode 3: use a skill or dismiss the unit
            else if (menuMode == 3) {
                // The last skill position is the dismiss entry; any other index tries to use a
                // skill.
                if (skillIndex >= 0 && skillIndex != equip.length - 1) {
                    tempChar = (Character) activeSlots.get(new Byte(warrior.speed));
                    if (!tempChar.usedFlags[skillIndex]) {
                        tempEquip = new Unit();
                        tempEquip = tempChar.effects[skillIndex].copyTo(tempEquip);
                        // A skill needs enough budget and must be off cooldown: time since its
                        // timer is at least its duration. The timer is stored on the slot's copy,
                        // not on tempEquip.
                        if (budget >= tempEquip.cost && System.currentTimeMillis() - tempEquip.timer >= tempEquip.duration) {
                            tempChar.effects[skillIndex].timer = System.currentTimeMillis();
                            overlay = tempEquip.getPlayer();
                            if (tempEquip.byteValue == 1) { // active unit
                                overlay.speed = warrior.speed;
                                tempEquip.state = warrior.speed;
                                phase = 17;
                                // byteValue 1 plays a one-shot effect through phase 17 and then
                                // returns to phase 10. byteValue 0 applies at once and clears the
                                // slot's flags.
                                loadLevel(tempEquip);
                                pendingPhase = 10;
                            } else if (tempEquip.byteValue == 0) { // non active
                                overlay.speed = warrior.speed;
                                tempEquip.state = warrior.speed;
                                phase = 10;
                                tempChar.usedFlags[skillIndex] = false;
                                tempChar.readyFlags[skillIndex] = false;
                                tempEquip.done = true;
                                tempEquip.rank = (short) skillIndex;
                            }
                            // Scales by the unit's attack and adds its exp, for example value 3,
                            // attack 5, exp 2 gives 17.
                            tempEquip.value = tempEquip.value * tempChar.attack + tempChar.exp;
                            tempEquip.level = 10;
                            if (tempEquip.byteValue == 1) {
                                overlay.play(0, 0);
                            } else if (tempEquip.byteValue == 0) {
                                overlay.play(0, -1);
                            }
                            activeSkills.put(new Integer(skillCounter), tempEquip);
                            skillCounter++;
                            budget -= tempEquip.cost;
                        } else if (budget < tempEquip.cost && !lowFunds) {
                            lowFunds = true;
                            menuMode = 4;
                        }
                    } else if (tempChar.usedFlags[skillIndex]) {
                        tempChar.usedFlags[skillIndex] = false;
                        tempChar.readyFlags[skillIndex] = false;
                        phase = 10;
                    }
                } else if (skillIndex == equip.length - 1) {
                    // Dismissing frees the cell (0) and drops the slot, but leaves its key in
                    // actions.
                    world.cellLinks[warrior.speed] = 0;
                    activeSlots.remove(new Byte(warrior.speed));
                    phase = 10;
                }
            }

            // mode 4, 5: message screens
            else if (menuMode == 4 || menuMode == 5) {
                phase = 10;
                lowFunds = false;
            }

            releaseCachedData();
        }
        // up
        if (GameCanvas.wasPressed(2)) {
            if (menuMode == 2) {
                // The cursor is a 12-cell grid of 3 rows by 4. Moving up from 9 wraps to 1; moving
                // down from 1 wraps to 9.
                if (cursor + 4 <= 11) {
                    cursor += 4;
                } else {
                    cursor = (short) (cursor + 4 - 12);
                }
            }
            if (menuMode == 3) {
                // Finds the next occupied cell above the current one. Byte.parseByte throws if i
                // goes above 127.
                for (int i = warrior.speed + 1; i < world.cellLinks.length; i++) {
                    if (world.cellLinks[i] == 2) {
                        tempChar = (Character) activeSlots.get(new Byte(Byte.parseByte(i + "")));
                        warrior.speed = tempChar.getPlayers()[0].speed;

                        skillIndex = 0;
                        equip = tempChar.skillIds;
                        gapX = 20;
                        previewSprite = new AnimPlayer(Resource.getAnimation(tempChar.resId), ScreenSize.width / 3 + Resource.getSprite(buffMap[3]).getWidth() + 17, ScreenSize.height / 3 + 12);
                        previewSprite.x = ScreenSize.width / 2;
                        previewSprite.y = ScreenSize.height / 3 + 5;
                        previewSprite.play(0, 0);
                        break;
                    }
                }
            }
        }
        // down
        if (GameCanvas.wasPressed(1)) {
            if (menuMode == 2) {
                if (cursor - 4 >= 0) {
                    cursor -= 4;
                } else {
                    cursor = (short) (12 - (4 - cursor));
                }
            }
            if (menuMode == 3) {
                // Searches downward but stops above index 21, so cells 21 and below are never
                // selected.
                for (int i = warrior.speed - 1; i > 21; i--) {
                    if (world.cellLinks[i] == 2) {
                        tempChar = (Character) activeSlots.get(new Byte(Byte.parseByte(i + "")));
                        warrior.speed = tempChar.getPlayers()[0].speed;

                        skillIndex = 0;
                        equip = tempChar.skillIds;
                        gapX = 20;
                        previewSprite = new AnimPlayer(Resource.getAnimation(tempChar.resId), ScreenSize.width / 3 + Resource.getSprite(buffMap[3]).getWidth() + 17, ScreenSize.height / 3 + 12);
                        previewSprite.x = ScreenSize.width / 2;
                        previewSprite.y = ScreenSize.height / 3 + 5;
                        previewSprite.play(0, 0);
                        break;
                    }
                }
            }
        }
        // left
        if (GameCanvas.wasPressed(4)) {
            if (menuMode == 2) {
                // Left and right wrap within each row of four: 0 goes to 3, and 3 goes to 0.
                if (cursor == 0) {
                    cursor = 3;
                } else if (cursor == 4) {
                    cursor = 7;
                } else if (cursor == 8) {
                    cursor = 11;
                } else {
                    cursor--;
                }
            }
            if (menuMode == 3) {
                if (skillIndex > 0) {
                    // gapX scrolls the skill strip by the width of sprite 85 once the index passes
                    // 3. Wrapping resets it by several widths at once.
                    if (gapX < 20 && skillIndex > 3) {
                        gapX += Resource.getSprite(85).getWidth();
                    }
                    skillIndex--;
                } else {
                    skillIndex = equip.length - 1;
                    if (equip.length - 1 >= 4) {
                        gapX -= (equip.length - 3) * Resource.getSprite(85).getWidth();
                    }
                }
            }
        }
        // right
        if (GameCanvas.wasPressed(8)) {
            if (menuMode == 2) {
                if (cursor == 11) {
                    cursor = 8;
                } else if (cursor == 7) {
                    cursor = 4;
                } else if (cursor == 3) {
                    cursor = 0;
                } else {
                    cursor++;
                }
            }
            if (menuMode == 3) {
                if (skillIndex < equip.length - 1) {
                    if (skillIndex >= 3) {
                        gapX -= Resource.getSprite(85).getWidth();
                    }
                    skillIndex++;
                } else {
                    skillIndex = 0;
                    if (equip.length - 1 >= 4) {
                        gapX += (equip.length - 4) * Resource.getSprite(85).getWidth();
                    }
                }
            }
        }

        // Clears keys so one press moves the cursor only once.
        GameCanvas.resetKeys();
    }
}
