import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Scene
{

    public final void handleAction(int i)
    {
        switch(i)
        {
        default:
            break;

        case 2: // '\002'
            // Choosing this option needs the flag checked by isFlagFortyDone. Without it the error
            // screen is shown and no level starts.
            if(!isFlagFortyDone())
            {
                phase = 20;
                showError(1);
            } else
            {
                bonusActive = true;
                phase = 5;
                initDialog((byte)1);
                menuItemCount = 0;
                bgmName = "game";
                if(isMenuMode)
                {
                    playMusic(bgmName, 255, -1);
                }
                releaseImages();
            }
            break;

        case 10: // '\n'
            // A fresh start is refused while either saved slot holds progress, so existing
            // progress is never overwritten from here.
            if(readSlotOne() > 0 || readSlotFortyFive() > 0)
            {
                phase = 20;
                showError(0);
            } else
            {
                phase = 5;
                initDialog((byte)1);
                menuItemCount = 1;
                bgmName = "game";
                if(isMenuMode)
                {
                    playMusic(bgmName, 255, -1);
                }
                releaseImages();
            }
            break;

        case 1: // '\001'
            // battleTick decides whether this action resumes play directly or, when nothing is
            // running, opens the continue menu. The continue menu opens only if a save exists.
            if(battleTick == 1)
            {
                phase = 10;
                nextPhase = phase;
                bgmName = "game";
                releaseImages();
                if(isMenuMode)
                {
                    playMusic(bgmName, 255, -1);
                }
            } else
            if(battleTick == 0 && (readSlotOne() > 0 || readSlotFortyFive() > 0))
            {
                phase = 24;
                readConfig();
            }
            break;

        case 3: // '\003'
            phase = 3;
            updateText();
            if(battleTick == 1)
            {
                releaseImages();
            }
            break;

        case 4: // '\004'
            phase = 2;
            resetStage();
            if(battleTick == 1)
            {
                releaseImages();
            }
            break;

        case 5: // '\005'
            nextPhase = 1;
            phase = 6;
            prepareStage();
            break;

        case 6: // '\006'
            nextPhase = 1;
            phase = 18;
            updateText();
            break;

        case 7: // '\007'
            nextPhase = 1;
            phase = -1;
            setMode(0);
            break;

        case 8: // '\b'
            phase = 4;
            if(battleTick == 1)
            {
                releaseImages();
            }
            break;

        case 9: // '\t'
            nextPhase = 10;
            phase = -1;
            setMode(1);
            releaseImages();
            break;
        }
    }

    public final void drawIcon(Graphics g, int i, int j, int k, int l)
    {
        Object image = null;
        // icons are stacked in rows of 17 pixels on one strip
        Resource.drawRegionFrame(g, Resource.getSprite(i).getImage(), 0, j * 17, 87, 17, 0, k, l, 0);
    }

    /**
     * Resetting endingCol makes every page open scrolled to the top.
     */
    public final void updateText()
    {
        endingCol = 0;
        if(phase == 3)
        {
            text = helpText;
        } else
        if(phase == 18)
        {
            text = footerText;
        }
    }

    /**
     * endingCol is the text box scroll offset. Down moves the help text to -4 and up returns it to
     * 0, and both work only on the help page.
     */
    private void processInput()
    {
        if(GameCanvas.wasPressed(2))
        {
            if(phase == 3 && endingCol == 0)
            {
                endingCol = -4;
            }
        } else
        if(GameCanvas.wasPressed(1) && phase == 3 && endingCol == -4)
        {
            endingCol = 0;
        }
        // Going back returns to nextPhase. The title images are reloaded first, because
        // releaseImages may have dropped them.
        if(GameCanvas.wasPressed(0x40000))
        {
            phase = nextPhase;
            preloadTitle();
            if(phase == 10)
            {
                bgmName = "game";
                releaseImages();
                if(isMenuMode)
                {
                    playMusic(bgmName, 255, -1);
                }
            }
        }
        // Keys are cleared every tick so that a single press is never handled twice.
        GameCanvas.resetKeys();
    }

    private void drawTitle(Graphics g)
    {
        Resource.drawResource(g, 3099, (ScreenSize.width - Resource.getSprite(3099).getWidth()) / 2, (ScreenSize.height - Resource.getSprite(3099).getHeight()) / 2, 0);
        drawFramed(g, 10, 11, -5, Resource.getSprite(iconIds[5]).getHeight(), 1, 0);
        if(phase == 3)
        {
            Resource.drawResource(g, selectSpriteId, (ScreenSize.width - Resource.getSprite(selectSpriteId).getWidth()) / 2, 10, 0);
            if(endingCol == 0)
            {
                Resource.drawResource(g, 1355, (ScreenSize.width - Resource.getSprite(1355).getWidth()) / 2, ScreenSize.height - Resource.getSprite(1355).getHeight(), 0);
            } else
            {
                Resource.drawResource(g, 1354, (ScreenSize.width - Resource.getSprite(1354).getWidth()) / 2, ScreenSize.height - Resource.getSprite(1354).getHeight(), 0);
            }
        } else
        if(phase == 18)
        {
            Resource.drawResource(g, cancelSpriteId, (ScreenSize.width - Resource.getSprite(selectSpriteId).getWidth()) / 2, 10, 0);
        }
        g.setColor(255, 255, 255);
        drawTextBox(g, text, 10, 50, ScreenSize.width - 20, ScreenSize.height - Resource.getSprite(51).getHeight() - 50, endingCol, 0);
        Resource.drawResource(g, 51, ScreenSize.width - Resource.getSprite(51).getWidth(), ScreenSize.height - Resource.getSprite(51).getHeight(), 0);
    }

    private void preloadTitle()
    {
        ResourceCache.reloadImage(46);
        ResourceCache.reloadImage(3099);
        ResourceCache.reloadImage(bannerSpriteIds[0]);
        ResourceCache.reloadImage(bannerSpriteIds[1]);
    }

    /**
     * Both confirm keys leave this screen. Music restarts only in menu mode.
     */
    private void preloadLevel()
    {
        if(GameCanvas.wasPressed(0x20000) || GameCanvas.wasPressed(0x40000))
        {
            phase = nextPhase;
            preloadMenu();
            if(phase == 10)
            {
                bgmName = "game";
                releaseImages();
            }
            if(isMenuMode)
            {
                playMusic(bgmName, 255, -1);
            }
        }
        GameCanvas.resetKeys();
    }

    private void drawMenu2(Graphics g)
    {
        Resource.drawResource(g, 3099, 0, 0, 0);
        Resource.drawResource(g, 64, (ScreenSize.width - Resource.getSprite(64).getWidth()) / 2, 15, 0);
        drawFramed(g, 9, 11, -5, 15 + Resource.getSprite(iconIds[5]).getHeight(), 1, 0);
        int i = Resource.getSprite(menuLabels[0]).getWidth();
        // Labels are spaced by the width of the first label plus 75 pixels, starting at x=32.
        for(int j = 0; j < menuLabels.length; j++)
        {
            Resource.drawResource(g, menuLabels[j], 32 + j * (i + 75), Resource.getSprite(iconIds[5]).getHeight() * 2, 0);
        }

        for(int k = 1; k < 7; k++)
        {
            drawStatItem(k, g, ScreenSize.width / 8, (7 + Resource.getSprite(iconIds[5]).getHeight() * 2) + k * 22, 0, 0);
        }

        Resource.drawResource(g, 51, ScreenSize.width - Resource.getSprite(51).getWidth(), ScreenSize.height - Resource.getSprite(51).getHeight(), 0);
        g.setColor(0);
        // The stat rows are 22 pixels apart. Each shows one of the first six playerScores, right
        // of centre.
        for(int l = 0; l < 6; l++)
        {
            g.drawString(labels2[l], (ScreenSize.width * 3) / 7 - 10, (25 + Resource.getSprite(iconIds[5]).getHeight() * 2) + l * 22, 0);
            drawStatItem(playerScores[l], g, (ScreenSize.width * 7) / 8, (27 + Resource.getSprite(iconIds[5]).getHeight() * 2) + l * 22, 0, 1);
        }

    }

    private void preloadMenu()
    {
        ResourceCache.reloadImage(codes[0]);
        ResourceCache.reloadImage(65);
        ResourceCache.reloadImage(3099);
        ResourceCache.reloadImage(64);
    }

    public final void loadLevel()
    {
        // An existing dialog2 is reused as it is. A new MapLoader is built only when none is held,
        // using menuItemCount as the source (0, 1, saved slot one, gateCount, or slot forty-five).
        if(dialog2 == null)
        {
            switch(menuItemCount)
            {
            default:
                break;

            case 0: // '\0'
                dialog2 = new MapLoader(4);
                menuItemCount = -1;
                break;

            case 1: // '\001'
                dialog2 = new MapLoader(0);
                menuItemCount = -1;
                break;

            case 2: // '\002'
                int j = readSlotOne();
                dialog2 = new MapLoader(j);
                menuItemCount = -1;
                break;

            case 3: // '\003'
                dialog2 = new MapLoader(gateCount);
                if(gateCount == 4)
                {
                    bonusActive = true;
                }
                menuItemCount = -1;
                break;

            case 4: // '\004'
                int i = readSlotFortyFive();
                dialog2 = new MapLoader(i);
                break;
            }
        }
        // Every item that the map references is fetched up front, so that drawing later does not
        // have to load it.
        for(int k = 0; k < dialog2.extraIds.length; k++)
        {
            Resource.getResource(itemIds[dialog2.extraIds[k]]);
        }

        // hpLeft indexes levelTable. offsetX 0 maps to the last entry (16), offsetX 6 maps to
        // entry 15, and any other value uses three stages per offsetX. For example, offsetX 2 with
        // stageType 3 gives (2-1)*3+3-1 = 5, so level = 95.
        if(dialog2.offsetX == 0)
        {
            hpLeft = levelTable.length - 1;
        } else
        if(dialog2.offsetX == 6)
        {
            hpLeft = 15;
        } else
        {
            hpLeft = (dialog2.offsetX - 1) * 3 + dialog2.stageType - 1;
        }
        level = levelTable[hpLeft];
        // combo and expGain are cleared for each new level, because setSubState builds the rank
        // from them.
        combo = expGain = 0;
    }

    private void initDialog(byte byte0)
    {
        rewardSpriteId = (short)random.nextBounded(storyLines.length - 1);
        menuKind = byte0;
        dialogBox = new AnimPlayer(Resource.getAnimation(1330), 0, 0);
        // dialogBox is centred on the screen: it sits slightly left of the horizontal middle and
        // is centred vertically using the height of sprite 1321.
        dialogBox.x = ScreenSize.width / 2 - 6;
        dialogBox.y = (ScreenSize.height - Resource.getSprite(1321).getHeight()) / 2;
        dialogBox.play(0, -1);
        menuIndex = 0;
        animStep = -1;
        confirmButtons = null;
        // The two buttons start by playing animation 3 with no looping. updateDialog waits for
        // buttons[0] to finish before it creates confirmButtons.
        buttons = new AnimPlayer[2];
        buttons[0] = new AnimPlayer(Resource.getAnimation(44), 0, 0);
        buttons[0].x = ScreenSize.width / 8;
        buttons[0].y = (2 * ScreenSize.height) / 3 + 24;
        buttons[1] = new AnimPlayer(Resource.getAnimation(44), 0, 0);
        buttons[1].x = (6 * ScreenSize.width) / 7;
        buttons[1].y = (2 * ScreenSize.height) / 3 + 24;
        buttons[0].play(3, 0);
        buttons[1].play(3, 0);
    }

    private void updateDialog()
    {
        if(dialogBox != null)
        {
            dialogBox.updateAll();
        }
        
        if(buttons != null)
        {
            buttons[0].updateAll();
            buttons[1].updateAll();
            // confirmButtons is built only once per dialog. Setting animStep to 0 here makes the
            // next branch load the level on this same tick.
            if(!buttons[0].playing && confirmButtons == null)
            {
                confirmButtons = new AnimPlayer[2];
                confirmButtons[0] = new AnimPlayer(Resource.getAnimation(2651), 0, 0);
                confirmButtons[0].y = (2 * ScreenSize.height) / 3 + 20;
                confirmButtons[1] = new AnimPlayer(Resource.getAnimation(2651), 0, 0);
                confirmButtons[1].y = (2 * ScreenSize.height) / 3 + 20;
                confirmButtons[0].play(3, -1);
                confirmButtons[1].play(3, -1);
                animStep = 0;
            }
        }
        if(confirmButtons != null)
        {
            // menuIndex is read as a percentage from 0 to 100. On a 240-pixel-wide screen the left
            // sprite moves from x=8 to x=68. The right sprite moves from x=154 to x=114, so the
            // two close in on each other as loading advances.
            confirmButtons[0].x = ((ScreenSize.width / 4) * menuIndex) / 100 + 8;
            confirmButtons[1].x = ((3 * ScreenSize.width) / 5 + 10) - ((ScreenSize.width / 6) * menuIndex) / 100;
            confirmButtons[0].updateAll();
            confirmButtons[1].updateAll();
        }
        // animStep steps through three states: -1 while the intro plays, 0 to load the level once,
        // and 1 to run the progress bar up to 100.
        if(animStep == 0)
        {
            try
            {
                loadLevel();
                animStep = 1;
                // The progress bar starts somewhere between 30 and 39. It then grows by 0 to 9
                // each tick, so how long it takes to fill varies from run to run.
                menuIndex = (int)(System.currentTimeMillis() % 10L) + 30;
            }
            catch(Exception exception)
            {
                // If loading fails, the bar still advances so the screen does not stall. dialog2
                // may then be left null, which later steps dereference.
                animStep = 1;
                exception.printStackTrace();
                System.out.print("GameMapInfo err!");
            }
        } else
        if(animStep == 1)
        {
            if(menuIndex == 100)
            {
                if(animStep == 1)
                {
                    if(menuKind == 1)
                    {
                        startLevel();
                    }
                    if(dialog2.offsetX == 1 && dialog2.offsetY == 1)
                    {
                        phase = 7;
                        startStarfield(0);
                    } else
                    {
                        phase = 19;
                        updateBudget();
                    }
                } else
                {
                    phase = 1;
                }
                // freeDialog dereferences buttons, confirmButtons and dialogBox. It may run only
                // after confirmButtons has been created, and it must come after the phase has been
                // chosen.
                freeDialog();
            }
            // If this adds 0 on every tick, the bar stalls. The clamp at 100 makes sure the
            // finishing branch sees an exact 100.
            menuIndex += (int)(System.currentTimeMillis() % 10L);
            if(menuIndex >= 100)
            {
                menuIndex = 100;
            }
        }
    }

    private void clearInput()
    {
        GameCanvas.resetKeys();
    }

    private void drawMessage(Graphics g)
    {
        Resource.drawResource(g, 3099, 0, 0, 0);
        dialogBox.draw(g, 0);
        int i = font.stringWidth("\u63D0\u793A");
        g.setColor(255, 255, 255);
        g.drawString("\u63D0\u793A", (ScreenSize.width - i) / 2, 5, 0);
        drawTextBox(g, storyLines[rewardSpriteId], 30, 20, ScreenSize.width - 60, ScreenSize.height / 4, 3, 1);
        // The band drawn in three layers starts at three quarters of the screen height and is 20
        // pixels tall. The 16-pixel and 5-pixel strips are painted over it.
        g.setColor(3278168);
        g.fillRect(0, (3 * ScreenSize.height) / 4, ScreenSize.width, 20);
        g.setColor(11212507);
        g.fillRect(0, 2 + (3 * ScreenSize.height) / 4, ScreenSize.width, 16);
        g.setColor(14646779);
        g.fillRect(0, 13 + (3 * ScreenSize.height) / 4, ScreenSize.width, 5);
        if(buttons != null)
        {
            buttons[0].draw(g, 0);
            buttons[1].draw(g, 2);
        }
        if(confirmButtons != null)
        {
            confirmButtons[0].draw(g, 0);
            confirmButtons[1].draw(g, 2);
        }
    }

    /**
     * Only the current animation frames are updated before the references are dropped, so the
     * players can be garbage collected.
     */
    private void freeDialog()
    {
        ResourceCache.reloadImage(3099);
        buttons[0].animation.updateAll();
        confirmButtons[0].animation.updateAll();
        dialogBox.animation.updateAll();
        buttons = null;
        confirmButtons = null;
        dialogBox = null;
    }

    private void updateItems()
    {
        // An endingKind of 1 means the result screen's second page. When no unit is listed to
        // show, a confirm press is injected so that handleConfirm moves past the page on its own.
        if(endingKind == 1 && storyKind != 0)
        {
            if(dialog2.activeIds.length == 0)
            {
                GameCanvas.pressedKeys |= 0x10000;
            } else
            if(dialog2.activeIds[0] >= 0)
            {
                currentUnit2 = (Unit)dialog2.entriesById.get(new Short(dialog2.activeIds[0]));
            }
        }
        if(storyKind == 0 && !activeSlots.isEmpty())
        {
            for(elementEnum = activeSlots.keys(); elementEnum.hasMoreElements();)
            {
                currentUnit2 = (Unit)activeSlots.get(elementEnum.nextElement());
                if(currentUnit2 != null)
                {
                    currentUnit2.getPlayers()[0].updateAll();
                }
            }

        }
    }

    /**
     * The first press only moves endingKind from 0 to 1, which shows the summary page. The press
     * after that runs the branch matching storyKind and endingKind.
     */
    private void handleConfirm()
    {
        if(GameCanvas.wasPressed(0x10000) || GameCanvas.wasPressed(0x20000))
        {
            if(storyKind == 0)
            {
                if(readSlotTwo() == 0)
                {
                    markSlotTwo();
                }
                phase = 10;
                elapsedTime = System.currentTimeMillis();
                preloadResult();
                dialog2.reload();
            } else
            if(storyKind == 1 && bonusActive)
            {
                if(dialog2.version == 82)
                {
                    bonusLevel++;
                }
                ResourceCache.reloadAll();
                System.gc();
                phase = 10;
                dialog2.reload();
                hpLeft = 15;
                elapsedTime = System.currentTimeMillis();
            } else
            if(storyKind == 2 && endingKind == 1)
            {
                budget = 0;
                activeSlots.clear();
                if(readSlotTwo() == 0)
                {
                    markSlotTwo();
                }
                phase = 5;
                initDialog((byte)1);
                preloadAll();
                // Slot one only ever grows. A map that is replayed or lower does not roll saved
                // progress back, and a version of 63 never writes it.
                if(dialog2.mapId > 0 && dialog2.version != 63)
                {
                    if(dialog2.mapId > readSlotOne())
                    {
                        setSlotOne(dialog2.mapId);
                        setSlotFortyFive(dialog2.mapId);
                        writeRecordFortySeven((byte)(dialog2.offsetX + 1), (byte)1);
                    }
                }
                if(dialog2.mapId > 0 && dialog2.version != 63)
                {
                    gateCount = dialog2.mapId;
                }
            }
            // When the version is not 63 the map data is reloaded. Otherwise the run ends, the
            // game is reset, and the high score flow starts if comboCount beats playerScores[8].
            if(endingKind > 0)
            {
                if(dialog2.version != 63)
                {
                    dialog2.reload();
                    if(storyKind == 1)
                    {
                        saveRecordList();
                        setSlotFortyFour(budget);
                        setSlotFortyFive(dialog2.version);
                        writeRecordFortySeven((byte)dialog2.offsetX, (byte)dialog2.stageType);
                        preloadResult();
                        phase = 19;
                        updateBudget();
                        if(dialog2.offsetX == 0)
                        {
                            hpLeft = levelTable.length - 1;
                        } else
                        {
                            hpLeft = (dialog2.offsetX - 1) * 3 + dialog2.stageType - 1;
                        }
                        level = levelTable[hpLeft];
                    }
                } else
                {
                    resetGame();
                    nextPhase = 7;
                    phase = 7;
                    startStarfield(1);
                    markFlagForty();
                    GameCanvas.resetKeys();
                    if(comboCount > playerScores[8])
                    {
                        // Input is paused before handing over to the midlet so that the game loop
                        // ignores keys while the high score entry is open.
                        input.paused = true;
                        confirmPending = false;
                        input.midlet.onHighScore();
                    }
                }
            } else
            {
                endingKind++;
            }
        }
        GameCanvas.resetKeys();
    }

    private void setSubState(int i)
    {
        currentUnit2 = null;
        allCleared = false;
        endingKind = 0;
        storyKind = (byte)i;
        // Example: combo 250, budget 3 and expGain 2 give 25 + 30 + 300 = 355. An expGain of 5 or
        // more adds no bonus. rank accumulates into comboCount across levels.
        if(storyKind == 2 || (storyKind == 1 && bonusActive))
        {
            // score: combo tenths, ten per budget point and a bonus for fewer than five hits taken
            rank = combo / 10 + budget * 10 + (expGain >= 5 ? 0 : (5 - expGain) * 100);
            comboCount += rank;
        }
    }

    private void drawResult(Graphics g)
    {
        if(storyKind != 0 && (storyKind != 1 || endingKind != 0 || bonusActive))
        {
            int i = 0;
            paintScene(g);
            Resource.drawResource(g, 54, 0, ScreenSize.height - Resource.getSprite(54).getHeight(), 0);
            switch(endingKind)
            {
            case 0: // '\0'
                Resource.drawResource(g, 1317, (ScreenSize.width - Resource.getSprite(1317).getWidth()) / 2, (Resource.getSprite(1317).getHeight()) / 2, 0);
                i = 0;
                drawFramed(g, 3, 10, 5, Resource.getSprite(iconIds[5]).getHeight(), 1, 0);
                i = 0;
                Resource.drawResource(g, labelImgs[1], (15 + Resource.getSprite(iconIds[5]).getWidth()), (3 * Resource.getSprite(iconIds[5]).getHeight()) / 2, 0);
                drawStatItem(combo, g, (15 + Resource.getSprite(iconIds[5]).getWidth() + Resource.getSprite(labelImgs[1]).getWidth()), (3 * Resource.getSprite(iconIds[5]).getHeight()) / 2, 1, 0);
                Resource.drawResource(g, labelImgs[2], (15 + Resource.getSprite(iconIds[5]).getWidth()), (4 * Resource.getSprite(iconIds[5]).getHeight()) / 2, 0);
                drawStatItem(budget, g, (15 + Resource.getSprite(iconIds[5]).getWidth() + Resource.getSprite(labelImgs[1]).getWidth()), (4 * Resource.getSprite(iconIds[5]).getHeight()) / 2, 1, 0);
                Resource.drawResource(g, labelImgs[3], (15 + Resource.getSprite(iconIds[5]).getWidth()), (5 * Resource.getSprite(iconIds[5]).getHeight()) / 2, 0);
                drawStatItem(expGain, g, (15 + Resource.getSprite(iconIds[5]).getWidth() + Resource.getSprite(labelImgs[1]).getWidth()), (5 * Resource.getSprite(iconIds[5]).getHeight()) / 2, 1, 0);
                if(dialog2.version == 63)
                {
                    drawFramed(g, 4, 7, (ScreenSize.width - 210) / 2, ScreenSize.height / 2, 1, 0);
                    Resource.drawResource(g, 3097, (ScreenSize.width - Resource.getSprite(3097).getWidth()) / 2, ScreenSize.height / 2 + 85, 0);
                } else
                {
                    drawFramed(g, 3, 4, (ScreenSize.width - 120) / 2, ScreenSize.height / 2, 1, 0);
                }
                Resource.drawResource(g, labelImgs[0], (ScreenSize.width - Resource.getSprite(labelImgs[0]).getWidth()) / 2, ScreenSize.height / 2 + 15, 0);
                // The rank digits are centred on the assumption that each glyph is 16 pixels wide.
                drawStatItem(rank, g, (ScreenSize.width - String.valueOf(rank).length() * 16) / 2, ScreenSize.height / 2 + 45, 1, 0);
                break;

            case 1: // '\001'
                // This returns early while updateItems has injected its synthetic confirm press,
                // so the page is not drawn on the tick it is being skipped.
                if((GameCanvas.pressedKeys & 0x10000) > 0)
                {
                    return;
                }
                if(dialog2.activeIds.length == 0)
                {
                    return;
                }
                if(dialog2.activeIds[0] > 0)
                {
                    currentUnit2 = (Unit)dialog2.entriesById.get(new Short(dialog2.activeIds[0]));
                }
                Resource.drawResource(g, 2776, (ScreenSize.width - Resource.getSprite(2776).getWidth()) / 2, 5, 0);
                drawFramed(g, 3, 3, (ScreenSize.width - 84) / 2, ScreenSize.height / 5, 1, 0);
                if(currentUnit2 != null)
                {
                    currentSprite2 = currentUnit2.getPlayers()[0];
                    drawAt(g, 0, 0, (ScreenSize.height * 3) / 5 - Resource.getSprite(22).getHeight());
                    Resource.drawResource(g, helpIds[currentUnit2.typeId], 3, ((3 + (ScreenSize.height * 3) / 5) - Resource.getSprite(22).getHeight()), 0);
                    drawFramed(g, 4, 11, -5, (ScreenSize.height * 3) / 5, 1, 0);
                    currentSprite2.x = ScreenSize.width / 2;
                    currentSprite2.y = (ScreenSize.height / 5 + Resource.getSprite(bonusIds[3]).getWidth()) + 50;
                    currentSprite2.updateAll();
                    currentSprite2.draw(g, 0);
                    g.setColor(0xffffff);
                    drawTextBox(g, currentUnit2.description, 10, (ScreenSize.height * 3) / 5 + 15, ScreenSize.width - 20, 4 * font.getHeight() + 4, 0, 0);
                }
                break;
            }
        } else
        {
            g.fillRect(0, 0, ScreenSize.width, ScreenSize.height);
            paintScene(g);
            Resource.drawResource(g, 2839, (ScreenSize.width - Resource.getSprite(2839).getWidth()) / 2, (ScreenSize.height - Resource.getSprite(2839).getHeight()) / 2, 0);
            Resource.drawResource(g, 54, 0, ScreenSize.height - Resource.getSprite(54).getHeight(), 0);
        }
    }

    private void preloadResult()
    {
        ResourceCache.reloadImage(2839);
    }

    /**
     * The three resources are removed before the whole cache is reloaded and cleared. System.gc
     * then gets back the freed memory before the next level loads.
     */
    private void preloadAll()
    {
        ResourceCache.removeResource(37);
        ResourceCache.removeResource(163);
        ResourceCache.removeResource(168);
        ResourceCache.reloadAll();
        ResourceCache.clearCache();
        System.gc();
    }

    /**
     * The record must hold at least two bytes. Byte 0 disables menu row 0, and byte 1 disables
     * menu row 1.
     */
    private void readConfig()
    {
        cursor = 0;
        byte abyte0[] = readRecordFortySeven();
        cursorFlag = abyte0[0];
        flagB = abyte0[1];
        if(cursorFlag == 1)
        {
            cursor = 1;
        }
    }

    /**
     * cursor ranges over 0 to 2. Moving up or down skips row 0 when cursorFlag is 1 and skips row
     * 1 when flagB is 1, and it wraps at both ends.
     */
    private void updateMenuCursor()
    {
        if(GameCanvas.wasPressed(0x10000) || GameCanvas.wasPressed(0x20000))
        {
            switch(cursor)
            {
            case 0: // '\0'
                if(cursorFlag != 1)
                {
                    phase = 5;
                    initDialog((byte)1);
                    menuItemCount = 2;
                    releaseImages();
                    bgmName = "game";
                    if(isMenuMode)
                    {
                        playMusic(bgmName, 255, -1);
                    }
                }
                break;

            case 1: // '\001'
                phase = 5;
                initDialog((byte)1);
                // When flagB is 1, row 1 loads from slot one just as row 0 does. Otherwise it
                // loads from slot forty-five.
                if(flagB == 1)
                {
                    menuItemCount = 2;
                } else
                {
                    menuItemCount = 4;
                }
                releaseImages();
                bgmName = "game";
                if(isMenuMode)
                {
                    playMusic(bgmName, 255, -1);
                }
                break;

            case 2: // '\002'
                phase = 1;
                break;
            }
        } else
        if(GameCanvas.wasPressed(0x40000))
        {
            phase = 1;
        } else
        if(GameCanvas.wasPressed(2) || GameCanvas.wasPressed(8))
        {
            if(cursor < 2)
            {
                cursor++;
                if(cursor == 1 && flagB == 1)
                {
                    cursor++;
                }
            } else
            {
                cursor = 0;
                if(cursorFlag == 1)
                {
                    cursor++;
                }
            }
        } else
        if(GameCanvas.wasPressed(1) || GameCanvas.wasPressed(4))
        {
            if(cursor > 0)
            {
                cursor--;
                if(cursor == 1 && flagB == 1)
                {
                    cursor--;
                }
                if(cursorFlag == 1 && cursor == 0)
                {
                    cursor = 2;
                }
            } else
            {
                cursor = 2;
            }
        }
        unloadMenuAssets();
        GameCanvas.resetKeys();
    }

    public static short defaultState = 10;
    public static final short iconIds[] = {
        76, 77, 78, 1309, 1310, 1311, 1312, 1313, 1314, 1315
    };
    public static final short costIcons[] = {
        3080, 3083, 3086, 3081, 3082, 3084, 3085, 3087, 3088, 3089
    };
    public static final short helpIds[] = {
        2815, 2816, 2817, 2818, 2819, 2820, 2821, 2822, 2823, 2824, 
        2825, 2826
    };
    public static final short bonusIds[] = {
        1354, 1355, 1356, 1357
    };
    public static final short codes[];
    public int phase;
    public int nextPhase;
    public AdScreen dialog;
    public MapLoader dialog2;
    public short viewX;
    public short viewY;
    public Font font;
    public AnimPlayer animPlayers[];
    public Enumeration keyEnum;
    public Enumeration valueEnum;
    public Enumeration listEnum;
    public Enumeration elementEnum;
    public Hashtable activeSlots;
    public Unit currentUnit2;
    public AnimPlayer currentSprite2;
    public Unit currentUnit;
    public Vector deathMarks = new Vector();
    public Hashtable attachments = new Hashtable();
    public SafeRandom random;
    public boolean confirmPending = false;
    public static boolean bonusActive;
    public static int bonusLevel;
    public boolean isMenuMode = true;
    public String bgmName = "";
    public static short panelSpriteIds[];
    public byte subMode;
    public String footerText = "Example Studio \n\u5ba2\u670d\u7535\u8bdd\uff1a000-0000000 \n\u5ba2\u670d\u90ae\u7bb1\uff1asupport@mail.example \n";
    public int focusIndex = -1;
    public GameCanvas input;
    public MapRenderer background;
    public boolean flagPair[] = {
        true, true
    };
    public int flashTicks;
    public Overlay overlay;
    public String statusText;
    public int budget;
    public int level;
    public int levelTable[] = {
        7, 51, 64, 76, 88, 95, 98, 99, 102, 112, 
        105, 102, 103, 145, 219, 0, 14
    };
    public int hpLeft;
    public int combo;
    public int expGain;
    public int comboCount = 0;
    public int rank = 0;
    public boolean busy = false;
    public long startTime = 0L;
    public long elapsedTime;
    public boolean allCleared = false;
    public AnimPlayer sprites[];
    public boolean activeFlags[];
    public boolean loaded = false;
    public static short bannerSpriteIds[];
    public int battleTick;
    public static short selectSpriteId;
    public static short cancelSpriteId;
    public String text;
    public static final short menuLabels[];
    public int menuItemCount;
    public int menuIndex;
    public int textIndex;
    public short animStep;
    public AnimPlayer dialogBox;
    public AnimPlayer buttons[];
    public AnimPlayer confirmButtons[];
    public byte menuKind;
    public short rewardSpriteId;
    public short itemIds[] = {
        488, 2634, 44, 2607, 2608, 2632, 2633, 571, 2636, 2635, 
        1772, 2609
    };
    public byte storyKind;
    public short labelImgs[] = {
        2834, 2835, 2836, 2837
    };
    public byte endingKind;
    public byte cursorFlag;
    public byte flagB;
    public int gateCount = 0;
    public byte cursor = -1;
    public int endingCol;
    public String labels2[];
    public int playerScores[];
}
