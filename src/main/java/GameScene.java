/*
 * Runs the title and main-menu sequence. doRun loads fonts and assets, then shows a white caption
 * screen, a loading screen and a sound question. After that it loops until state reaches 9: each
 * pass marks a frame, handles queued keys, advances the scroll animation and repaints. The static
 * int state decides both what paint draws and how keys act: 7 is the sound prompt, 4 the title
 * view sliding toward topY, 6 the level menu sliding toward bottomY, and 10 the score screen. A
 * menu choice opens a dialog, plays a GameSession (assets are freed before and reloaded after) or
 * opens a configured URL.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class GameScene
extends GameScreen
{

    /**
     * paint dereferences Constants.loadingBar in state 2, so this must run before doRun releases
     * that bar; it fades in from white, flushes one frame, holds two seconds and fades out again.
     */
    private final void showLoading(int progress)
    {
        state = 2;
        loadingStep = progress;
        ScreenTransition.fadeIn(this, 0xffffff);
        tick();
        Clock.sleep(2000L);
        ScreenTransition.fadeOut(this, 0xffffff);
    }

    /**
     * The highlighted row's id comes from levelIds, which loadLevels built: ids below 100 are the
     * base entries and ids from 100 up are configured link entries. Ids matching no case and not
     * reaching 100 leave state unchanged.
     */
    private final void handleMenuChoice() throws Exception
    {
        KeyEventTable.clearKeys();
        GameText.setFont(Constants.fonts[0]);
        int choice = levelIds[levelMenu.selectedIndex];
        switch(choice)
        {
        case -1: 
            // Answer 0 ends the main loop by setting state 9; any other answer goes back to the
            // menu.
            if(ChoiceMenu.showIndexedLimited(GameText.getText(0, 2), Constants.confirmOptions, startX, startY, maxX, maxY, boxAnchor, textAlign, 0, -1, 3) == 0)
            {
                state = 9;
            } else
            {
                state = 6;
            }
            break;

        case 3:
            // Constants.soundOn becomes true when the first option is picked. The setting is saved
            // before the sound call.
            Constants.soundOn = ChoiceMenu.showIndexedLimited(GameText.getText(0, 1), Constants.confirmOptions, startX, startY, maxX, maxY, boxAnchor, textAlign, 0, -1, 3) == 0;
            Clock.setSoundEnabled(Constants.soundOn);
            Clock.setFrozen(Constants.soundOn);
            Clock.playMusic(Constants.musicTracks[0], true);
            state = 6;
            break;

        // playLevel frees the title assets and returns the session's stage. The assets are then
        // reloaded while the background task runs with busy cleared, and resetPosition puts the
        // view at bottomY so the menu reappears already slid in.
        case 0: // '\0'
            GameText.resetText();
            int stage = playLevel();
            busy = false;
            ListUtil.runInBackground(Constants.backgroundTask);
            loadAssets();
            resetPosition();
            ListUtil.stopBackground(Constants.backgroundTask);
            busy = true;
            // Stage 2 with a score URL goes through state 10, which paint draws as the backdrop
            // plus a busy message while PointsStore.runMenu works on this scene.
            if(stage == 2 && MenuConfig.hasScoreUrl())
            {
                state = 10;
                tileMap.scrollTo(scrollY, 0);
                ScreenTransition.fadeIn(this, 0);
                PointsStore.runMenu(this);
                state = 6;
            } else
            {
                state = 6;
                tileMap.scrollTo(scrollY, 0);
                ScreenTransition.fadeIn(this, 0);
            }
            break;

        case 4: // '\004'
            GameText.setFont(Constants.fonts[0]);
            // The version comes from the MIDlet-Version attribute of the application descriptor,
            // read through MIDlet.getAppProperty.
            String details = (new StringBuffer()).append("V.").append(AppLink.midlet.getAppProperty("MIDlet-Version")).append("~").append(GameText.getText(0, 10)).toString();
            DialogScreen.showPrompt(GameText.getText(0, 8), details, startX, startY, maxX, maxY, boxAnchor, textAlign);
            state = 6;
            break;

        case 6: // '\006'
            state = 6;
            break;
        }
        // loadLevels gave configured slot n the id 100 + n, so subtracting 100 recovers the slot;
        // for example, id 101 reads the message and URL of slot 1. If the user declines, state
        // stays as it was.
        if(choice >= 100)
        {
            int entry = choice - 100;
            GameText.setFont(Constants.fonts[0]);
            if(ChoiceMenu.showIndexedLimited(MenuConfig.getMessage(entry), Constants.confirmOptions, startX, startY, maxX, maxY, boxAnchor, textAlign, 0, -1, 3) == 0)
            {
                // A successful openUrl quits the main loop; a failed one returns to the menu.
                if(Clock.openUrl(MenuConfig.getUrl(entry)))
                {
                    state = 9;
                } else
                {
                    state = 6;
                }
            }
        }
    }

    /**
     * The left key steps back: menu to title, title to quit. On the sound prompt it switches sound
     * off and fades to the title, running updateFrame between the fades so the first title frame
     * is already computed.
     */
    private final void onKeyLeft() throws Exception
    {
        if(state == 6)
        {
            state = 4;
            KeyEventTable.clearKeys();
        } else
        if(state == 4)
        {
            state = 9;
            KeyEventTable.clearKeys();
        } else
        if(state == 7)
        {
            Constants.soundOn = false;
            Clock.setSoundEnabled(Constants.soundOn);
            Clock.setFrozen(Constants.soundOn);
            ScreenTransition.fadeOut(this, 0xffffff);
            state = 4;
            updateFrame();
            ScreenTransition.fadeIn(this, 0xffffff);
        }
    }

    /**
     * True only once the menu slide has fully reached bottomY; activation and fresh up/down
     * presses wait for it, so input during the slide is ignored.
     */
    private final boolean isAtTarget()
    {
        if(scrollY == bottomY)
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * The right key and the fire keys (5, 53 and 7 all route here) move from title to menu,
     * activate the highlighted entry once the slide has settled, or on the sound prompt switch
     * sound on and start track 0.
     */
    private final void onKeyRight() throws Exception
    {
        if(state == 4)
        {
            state = 6;
            KeyEventTable.clearKeys();
        } else
        if(state == 6)
        {
            if(isAtTarget())
            {
                handleMenuChoice();
            }
        } else
        if(state == 7)
        {
            Constants.soundOn = true;
            Clock.setSoundEnabled(Constants.soundOn);
            Clock.setFrozen(Constants.soundOn);
            Clock.playMusic(Constants.musicTracks[0], true);
            ScreenTransition.fadeOut(this, 0xffffff);
            state = 4;
            updateFrame();
            ScreenTransition.fadeIn(this, 0xffffff);
        }
    }

    /**
     * Each row of KeyEventTable.keyEvents holds the key code in column 0, a value tested against
     * -1002 and -1003 in column 1, and a counter in column 2 that this method increments. Rows are
     * pruned only after the whole pass.
     */
    private final void processInput()
        throws Exception
    {
        for(int i = 0; i < KeyEventTable.keyEvents.length; i++)
        {
            int keyCode = KeyEventTable.keyEvents[i][0];
            // The else branch runs only for a row whose column 1 is -1002 or -1003 and whose
            // counter is still 0. It acts once and bumps the counter, so the row never takes that
            // branch again. A row at -1003 with a nonzero counter, or with any other column-1
            // value, is skipped and its counter is left alone.
            if(KeyEventTable.keyEvents[i][1] != -1002 && KeyEventTable.keyEvents[i][1] != -1003 || KeyEventTable.keyEvents[i][2] != 0)
            {
                // held key: repeat the scrolling every fifth tick
                if(KeyEventTable.keyEvents[i][1] == -1002)
                {
                    // Counts 1 to 4 are skipped, so a row that stays at -1002 repeats at counts 5,
                    // 10, 15 and so on. Unlike the first press, these repeats do not wait for
                    // isAtTarget.
                    if(KeyEventTable.keyEvents[i][2] % 5 == 0)
                    {
                        switch(keyCode)
                        {
                        default:
                            break;

                        case 50: // '2'
                        case 12288: 
                            if(state == 6)
                            {
                                levelMenu.select(levelMenu.selectedIndex - 1);
                            }
                            break;

                        case 56: // '8'
                        case 16384: 
                            if(state == 6)
                            {
                                levelMenu.select(levelMenu.selectedIndex + 1);
                            }
                            break;
                        }
                    }
                    KeyEventTable.keyEvents[i][2]++;
                }
            } else
            {
                switch(keyCode)
                {
                case 5: // '\005'
                case 53: // '5'
                    onKeyRight();
                    break;

                case 6: // '\006'
                    onKeyLeft();
                    break;

                case 7: // '\007'
                    onKeyRight();
                    break;

                case 50: // '2'
                case 12288: 
                    if(state == 6 && isAtTarget())
                    {
                        levelMenu.select(levelMenu.selectedIndex - 1);
                    }
                    break;

                case 56: // '8'
                case 16384: 
                    if(state == 6 && isAtTarget())
                    {
                        levelMenu.select(levelMenu.selectedIndex + 1);
                    }
                    break;

                default:
                    break;
                }
                KeyEventTable.keyEvents[i][2]++;
            }
        }

        KeyEventTable.removeReleasedKeys();
    }

    /**
     * The title assets are dropped and collected before the GameSession is created, so they do not
     * occupy memory during play. The session's stage is read once play returns.
     */
    private final int playLevel() throws Exception
    {
        Clock.stopMusic();
        busy = false;
        freeAssets();
        System.gc();
        Clock.stopMusic();
        GameSession session = new GameSession();
        session.play();
        int stage = session.stage;
        KeyEventTable.clearKeys();
        System.gc();
        // State 3 paints plain white until the caller reloads assets and picks the next state.
        state = 3;
        return stage;
    }

    /**
     * In states 4 and 10 scrollY moves toward topY, and in state 6 toward bottomY. Velocity grows
     * by scrollAccel every frame and is reset to scrollSpeed on arrival. With gameWidth 176, speed
     * 10 and accel 1, the steps are 11, 12 and so on up to 21, which sum to exactly 176, so a full
     * slide takes 11 frames.
     */
    private final void updateFrame()
        throws Exception
    {
        switch(state)
        {
        case 3: // '\003'
        case 5: // '\005'
        case 7: // '\007'
        case 8: // '\b'
        case 9: // '\t'
        default:
            break;

        case 4: // '\004'
        case 10: // '\n'
            if(scrollY != topY)
            {
                scrollVelocity += scrollAccel;
                scrollY -= scrollVelocity;
                // An overshoot is clamped to the target, and velocity returns to scrollSpeed so
                // the next slide starts slow again.
                if(scrollY < topY)
                {
                    scrollY = topY;
                    scrollVelocity = scrollSpeed;
                }
            }
            // Only in states 4 and 10 does the prompt text toggle visibility, once every
            // blinkPeriod frames (5 after resetState).
            if(++blinkCounter % blinkPeriod == 0)
            {
                blinking = !blinking;
                blinkCounter = 0;
            }
            tileMap.scrollTo(scrollY, 0);
            break;

        case 6: // '\006'
            if(scrollY != bottomY)
            {
                scrollVelocity += scrollAccel;
                scrollY += scrollVelocity;
                if(scrollY > bottomY)
                {
                    scrollY = bottomY;
                    scrollVelocity = scrollSpeed;
                }
            }
            tileMap.scrollTo(scrollY, 0);
            break;
        }
    }

    /**
     * DataInputStream reads big-endian ints: an ignored first int, the column count, the row
     * count, then one byte per cell. The bytes are row by row, but the result is indexed
     * [column][row]. With 3 columns, the first four bytes land in [0][0], [1][0], [2][0], [0][1].
     */
    private static final byte[][] loadGrid(String filename)
        throws Exception
    {
        DataInputStream stream = Clock.openResource(filename);
        stream.readInt();
        int cols = stream.readInt();
        int rows = stream.readInt();
        byte cells[][] = new byte[cols][rows];
        for(int y = 0; y < rows; y++)
        {
            for(int x = 0; x < cols; x++)
            {
                byte value = stream.readByte();
                cells[x][y] = value;
            }

        }

        stream.close();
        System.gc();
        return cells;
    }

    /**
     * resetState runs before the captions are wrapped because it sets maxX. The loading bar is
     * released right after its only use. Any exception is printed and shown as a message for ten
     * seconds, and the method then returns normally, so GameScreen.run still pops the scene.
     */
    public final void doRun() throws Exception
    {
        try
        {
            Constants.soundOn = true;
            Clock.setSoundEnabled(Constants.soundOn);
            Clock.setFrozen(Constants.soundOn);
            // Constants.init runs under state 3 (white), and loading then runs under state 0
            // (black).
            state = 3;
            Constants.init();
            state = 0;
            ListUtil.runInBackground(Constants.backgroundTask);
            initResources();
            resetState();
            ListUtil.stopBackground(Constants.backgroundTask);
            busy = true;
            ScreenTransition.fadeOut(this, 0xffffff);
            Clock.markFrame();
            showLoading(0);
            Constants.imageCache.releaseImage(Constants.loadingBar);
            Constants.loadingBar = null;
            Clock.markFrame();
            state = 1;
            GameText.setFont(Constants.fonts[0]);
            caption = GameText.wrapText(GameText.getText(0, 0), maxX);
            ScreenTransition.fadeIn(this, 0xffffff);
            tick();
            Clock.sleep(2000L);
            ScreenTransition.fadeOut(this, 0xffffff);
            state = 7;
            // The sound prompt caption is wrapped to half the game width so it fits between the
            // two soft-key icons paint draws in state 7.
            caption = GameText.wrapText(GameText.getText(0, 1), Layout.gameWidth / 2);
            GameText.setFont(Constants.fonts[0]);
            KeyEventTable.clearKeys();
            
            Clock.setSoundEnabled(Constants.soundOn);
            Clock.setFrozen(Constants.soundOn);
            KeyEventTable.clearKeys();
            GameText.setFont(Constants.fonts[1]);
            ScreenTransition.fadeIn(this, 0xffffff);
            do
            {
                Clock.markFrame();
                processInput();
                updateFrame();
                tick();
                Clock.waitFrame(100);
            } while(state != 9);
            // One last frame is painted in state 9 (solid black) before exit frees the scene's
            // images and the shared cache.
            Clock.markFrame();
            tick();
            exit();
            System.gc();
            Clock.stopMusic();
            busy = false;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            ScreenTransition.showMessage(exception.toString(), "Game run");
            busy = true;
            Layout.flushDisplay();
            Clock.sleep(10000L);
        }
    }

    /**
     * Every font is prepared and made current once. spriteLoader must exist before loadAssets,
     * which reads title, life and sky images from it.
     */
    private final void initResources()
        throws Exception
    {
        busy = false;
        for(int i = 0; i < Constants.fonts.length; i++)
        {
            GameText.prepare(Constants.fonts[i]);
            GameText.setFont(Constants.fonts[i]);
            GameText.resetText();
        }

        spriteLoader = new ImageCache();
        loadAssets();
        busy = true;
    }

    /**
     * tileMap is built before levelMenu because the menu's height comes from the map's mapHeight
     * and tileHeight, and loadLevels must fill levelNames and levelIds first. The map is offset so
     * its bottom edge meets the bottom of the screen.
     */
    private final void loadAssets()
        throws Exception
    {
        Constants.gangTiles = Constants.imageCache.getImage("gang.is");
        titleSprites = spriteLoader.getImage("title.si");
        lifeSprites = spriteLoader.getImage("lifes.si");
        tileMap = new TileMapView("coverTiles.is", loadGrid("coverMap.bin"), 0, 0, Layout.gameWidth, Layout.gameHeight, true);
        tileMap.setOffset(0, Layout.gameHeight - tileMap.mapHeight);
        skySprites = spriteLoader.getImage("coverSky.is");
        loadLevels();
        levelMenu = new OptionList(levelNames, levelIds, Layout.gameWidth - 2, tileMap.mapHeight - 2 * tileMap.tileHeight, lifeSprites);
    }

    /**
     * With halfGameHeight 104, dialogs get startY 52 and maxY 154. bottomY equals the game width,
     * so the menu origin sits one screen width right of the title centre, which is where the slide
     * ends.
     */
    private final void resetState()
        throws Exception
    {
        startX = Layout.halfGameWidth;
        startY = Layout.halfGameHeight / 2;
        maxX = Layout.gameWidth - 4;
        maxY = 3 * (Layout.halfGameHeight / 2) - 2;
        boxAnchor = 0;
        textAlign = 3;
        blinking = true;
        blinkCounter = 0;
        blinkPeriod = 5;
        tileMap.setOffset(0, Layout.gameHeight - tileMap.mapHeight);
        scrollY = 0;
        leftX = Layout.halfGameWidth;
        baseY = Layout.gameHeight - tileMap.tileHeight;
        labelX = Layout.halfGameWidth;
        labelY = (Layout.gameHeight - tileMap.mapHeight) + tileMap.tileHeight;
        // A map taller than the screen would push the title above the top, so its y is kept at
        // least 2.
        if(labelY < 2)
        {
            labelY = 2;
        }
        horizonY = (Layout.gameHeight - tileMap.mapHeight) + tileMap.tileHeight;
        topY = 0;
        bottomY = Layout.gameWidth;
        scrollSpeed = 10;
        scrollVelocity = scrollSpeed;
        scrollAccel = 1;
        levelMenu.setOrigin(bottomY + Layout.halfGameWidth, (Layout.gameHeight - tileMap.mapHeight / 2) - levelMenu.totalHeight / 2);
    }

    /**
     * Same map offset and menu origin as resetState, but the view starts at bottomY with the menu
     * showing, and the other layout values are kept.
     */
    private final void resetPosition()
        throws Exception
    {
        tileMap.setOffset(0, Layout.gameHeight - tileMap.mapHeight);
        scrollY = bottomY;
        scrollSpeed = 10;
        scrollVelocity = scrollSpeed;
        levelMenu.setOrigin(bottomY + Layout.halfGameWidth, (Layout.gameHeight - tileMap.mapHeight / 2) - levelMenu.totalHeight / 2);
    }

    /**
     * lifeSprites and Constants.gangTiles are kept; only the listed references are dropped.
     */
    private final void freeAssets()
    {
        tileMap.release();
        levelMenu.detach();
        titleSprites = null;
        levelMenu = null;
        tileMap = null;
        skySprites = null;
        spriteLoader.clear();
    }

    private final void exit()
    {
        freeAssets();
        Constants.imageCache.clear();
    }

    /**
     * In landscape only the loading screen is drawn. A pending message replaces every state, and
     * each state otherwise chooses its own layers, with the transition overlay drawn last.
     */
    public final void paint(Graphics g)
        throws Exception
    {
        g.setClip(0, 0, Layout.gameWidth, Layout.gameHeight);
        if(Constants.isLandscape)
        {
            GameText.setFont(Constants.fonts[0]);
            ScreenTransition.drawLoading(g);
        } else
        {
            if(ScreenTransition.messageShown)
            {
                ScreenTransition.drawMessage(g);
                return;
            }
            switch(state)
            {
            case 0: // '\0'
                ScreenTransition.fillScreen(g, 0);
                break;

            case 1: // '\001'
                ScreenTransition.fillScreen(g, 0xffffff);
                GameText.drawText(g, Layout.halfGameWidth, Layout.halfGameHeight, -16777213, caption);
                break;

            case 2: // '\002'
                ScreenTransition.fillScreen(g, 0xffffff);
                Constants.loadingBar.draw(g, loadingStep, Layout.halfGameWidth, Layout.halfGameHeight, -16777213, 0);
                break;

            case 3: // '\003'
                ScreenTransition.fillScreen(g, 0xffffff);
                break;

            case 4: // '\004'
                ScreenTransition.fillScreen(g, 0);
                drawBackground(g);
                tileMap.draw(g);
                // The title and icons are shifted left by scrollY, so they slide out as the menu
                // slides in.
                titleSprites.draw(g, 0, labelX - scrollY, labelY, -16777199, 0);
                drawIcons(g);
                // The menu is drawn only once the view has left topY, so a title at rest shows no
                // menu.
                if(scrollY != topY)
                {
                    levelMenu.paint(g, scrollY);
                }
                if(blinking)
                {
                    GameText.resetText();
                    GameText.setFont(Constants.fonts[1]);
                    GameText.drawText(g, Layout.halfGameWidth, Layout.gameHeight - 3, -16777183, GameText.getText(0, 12));
                }
                Screen.systemButtons.draw(g, 0, 1, Layout.gameHeight - 1, -16777180, 0);
                break;

            case 6: // '\006'
                ScreenTransition.fillScreen(g, 0);
                drawBackground(g);
                tileMap.draw(g);
                // In state 6 the title layers are drawn only while the slide is under way; once at
                // bottomY only the menu remains.
                if(scrollY != bottomY)
                {
                    titleSprites.draw(g, 0, labelX - scrollY, labelY, -16777199, 0);
                    drawIcons(g);
                }
                levelMenu.paint(g, scrollY);
                Screen.systemButtons.draw(g, 0, 1, Layout.gameHeight - 1, -16777180, 0);
                break;

            case 7: // '\007'
                ScreenTransition.fillScreen(g, 0xffffff);
                GameText.setFont(Constants.fonts[1]);
                GameText.drawText(g, Layout.halfGameWidth, Layout.halfGameHeight, -16777213, caption);
                Screen.systemButtons.draw(g, 1, 1, Layout.gameHeight - 1, -16777180, 0);
                Screen.systemButtons.draw(g, 3, Layout.gameWidth - 1, Layout.gameHeight - 1, -16777176, 0);
                break;

            case 5: // '\005'
            case 8: // '\b'
            default:
                break;

            case 9: // '\t'
                g.setColor(0);
                g.fillRect(0, 0, Layout.gameWidth, Layout.gameHeight);
                break;

            case 10: // '\n'
                ScreenTransition.fillScreen(g, 0);
                drawBackground(g);
                tileMap.draw(g);
                GameText.setFont(Constants.fonts[1]);
                if(PointsStore.isBusy())
                {
                    GameText.drawText(g, Layout.halfGameWidth, Layout.halfGameHeight, -16777213, GameText.getText(0, 26));
                }
                break;
            }
            ScreenTransition.drawTransition(g);
        }
    }

    /**
     * Fills a vertical gradient from the top down to horizonY, then tiles sky frames along the
     * horizon. Frame 0 is used at positions 2 and 4, frame 1 elsewhere.
     */
    private final void drawBackground(Graphics g)
    {
        ScreenTransition.fillGradient(g, 0, 0, Layout.gameWidth, horizonY, 50, 0x3ca8d0, 0xceeaf4);
        // Three tiles beyond the map width keep the strip covered after the parallax shift.
        int cols = 3 + tileMap.mapWidth / skySprites.frameWidth(0);
        // A 16.16 fixed-point product gives scrollY two tenths, truncated: scrollY 176 becomes
        // 2306867 >> 16 = 35, so the sky moves slower than the map.
        int scrollPos = (((scrollY << 16) * 2) / 10) >> 16;
        for(int i = 0; i < cols; i++)
        {
            int tileX = i * skySprites.frameWidth(0) - scrollPos;
            skySprites.draw(g, i != 2 && i != 4 ? 1 : 0, tileX, horizonY, -16777183, 0);
        }

    }

    /**
     * Five gang frames sit along the bottom, spaced by a sixth of the width and raised by sixths
     * of a tile. The two back ones move at 1.5 times scrollY, the middle two at 1.7 and the front
     * one at 1.9; scrollY 100 shifts them by 150, 170 and 190.
     */
    private final void drawIcons(Graphics g)
    {
        int yBase = tileMap.tileHeight / 6;
        int xBase = Layout.gameWidth / 6;

        // each sprite moves at its own rate with the scroll position
        int parallax = (((scrollY << 16) * 15) / 10) >> 16;
        Constants.gangTiles.draw(g, 2, leftX + xBase * 2 - parallax, baseY - yBase * 2, -16777183, 8192);
        
        parallax = (((scrollY << 16) * 17) / 10) >> 16;
        Constants.gangTiles.draw(g, 1, leftX + xBase - parallax, baseY - yBase, -16777183, 0);
        
        parallax = (((scrollY << 16) * 15) / 10) >> 16;
        Constants.gangTiles.draw(g, 4, leftX - xBase * 2 - parallax, baseY - yBase * 2, -16777183, 8192);
        
        parallax = (((scrollY << 16) * 17) / 10) >> 16;
        Constants.gangTiles.draw(g, 0, leftX - xBase - parallax, baseY - yBase, -16777183, 0);
        
        parallax = (((scrollY << 16) * 19) / 10) >> 16;
        Constants.gangTiles.draw(g, 3, leftX - parallax, baseY, -16777183, 0);
    }

    /**
     * Key callbacks only queue into KeyEventTable; processInput acts on them during the main loop.
     */
    public final void keyPressed(int keyCode)
    {
        KeyEventTable.pressKey(keyCode);
    }

    public final void keyReleased(int keyCode)
    {
        KeyEventTable.releaseKey(keyCode);
    }

    /**
     * Configured entries go in from index 3, so they keep their configured order and push the
     * later base entries down. With two entries, rows 3 and 4 get ids 100 and 101.
     */
    private static final void loadLevels()
        throws Exception
    {
        levelNames = ListUtil.formatAll(Constants.levelTitles, 0);
        levelIds = Constants.baseIds;
        levelIds = Constants.baseIds;
        if(MenuConfig.getEntryCount() > 0)
        {
            for(int slot = 0; slot < MenuConfig.getEntryCount(); slot++)
            {
                levelNames = ListUtil.insertItem(levelNames, 3 + slot, MenuConfig.getMenuName(slot));
                levelIds = ListUtil.insertInt(levelIds, 3 + slot, 100 + slot);
            }
        }
    }

    public final void onResume()
    {
    }

    public final void onPause()
    {
        Clock.stopMusic();
    }

    public final void onLoad()
    {
        ListUtil.updateOrientation();
    }

    private int topY;
    private int bottomY;
    private int leftX;
    private int baseY;
    private int labelX;
    private int labelY;
    private int horizonY;
    private TileMapView tileMap;
    /**
     * Horizontal view offset, running between topY (title) and bottomY (menu).
     */
    private int scrollY;
    private String caption;
    private int loadingStep;
    private OptionList levelMenu;
    private ImageSet titleSprites;
    private ImageSet skySprites;
    private ImageSet lifeSprites;
    private ImageCache spriteLoader;
    private boolean blinking;
    private int blinkPeriod;
    private int blinkCounter;
    private int scrollSpeed;
    private int scrollVelocity;
    private int scrollAccel;
    private static String levelNames[];
    private static int levelIds[];
    /**
     * Static, so the key handlers, updateFrame and paint all read the same phase value; the main
     * loop ends when it becomes 9.
     */
    private static int state;
    /**
     * Bounds and alignment handed to every dialog and choice box this scene opens.
     */
    public static int startX;
    public static int startY;
    public static int maxX;
    public static int maxY;
    public static int boxAnchor;
    public static int textAlign;

}
