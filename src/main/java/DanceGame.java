/*
 * Runs one dance-duel screen. doRun builds and lays out the stage, then drives a frame loop of
 * updateGame, tick and processEvents until roundDone is set. Play is a state machine on phase: 0
 * intro dialogue, 1 cue and copy, 2 step round, 3 match, 4 single-dancer bonus. Each phase has its
 * own sub-state (introStep, subPhase, stepState, tickState, bonusState), and updateGame dispatches
 * on it. Keys are queued by keyPressed and keyReleased, turned into directions by processEvents
 * and routed by onInput according to the phase. paint draws the scene and advances animations only
 * while screenMode is 2, and screenMode 1 runs the pause menu.
 */
import javax.microedition.lcdui.Graphics;

public final class DanceGame extends GameScreen {

    /**
     * Outer loop body: load the stage with the background task running, then play frames until
     * roundDone is set. The outer loop repeats only when roundDone is set while finished is still
     * false. In the shown code finishGame sets both flags together.
     */
    public void doRun() throws Exception {
        try {
            do {
                // Mode 0 makes paint draw only the transition layer while sprites load, and makes
                // updateGame do nothing.
                this.screenMode = 0;
                this.busy = false;
                ListUtil.runInBackground(Constants.backgroundTask);
                // The only assignment of phase 4 is in the five-argument constructor, which
                // selects the one-dancer build.
                if (this.phase != 4) {
                   buildStage();
                }
                else {
                     buildStageCompact();
                }
                layoutScene();
                ListUtil.stopBackground(Constants.backgroundTask);
                // Only after loading and layout does screenMode 2 let updateGame, onInput and
                // paint's animation step run.
                this.busy = true;
                this.screenMode = 2;
                ScreenTransition.fadeIn(this, 0);
                Clock.playMusic(Constants.musicTracks[this.trackId], true);
                while (true) {
                    // Each frame marks its start, advances game state, runs tick, handles queued
                    // keys and then waits out the frame through Clock.waitFrame(100).
                    Clock.markFrame();
                    updateGame();
                    tick();
                    processEvents();
                    Clock.waitFrame(100);
                    // roundDone is set only by finishGame, on a win, on a failure with no retry,
                    // or when the player quits from the menu.
                    if (this.roundDone) {
                        break;
                    }
                }
            } while (!this.finished);
            Clock.stopMusic();
            ScreenTransition.fadeOut(this, 0);
            return;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Music stops on pause. The menu is queued only when hintsEnabled is set, and dialogue code
     * clears hintsEnabled while a prompt is open.
     */
    public void onPause() {
        Clock.stopMusic();
        if (this.hintsEnabled) {
            scheduleMenu();
        }
    }

    /**
     * Restarts the current track in looping mode.
     */
    public void onResume() { Clock.playMusic(Constants.musicTracks[this.trackId], true); }

    public void onLoad() {
        ListUtil.updateOrientation();
    }

    /**
     * Two-dancer constructor. startX and startY copy the origin so that resetState can restore
     * them on each retry.
     */
    public DanceGame(int difficulty, int partnerIndex, int level, int originX, int originY, int tempo, int reserved) throws Exception {
        this.difficulty = difficulty;
        this.partnerIndex = partnerIndex;
        this.level = level;
        this.originX = originX;
        this.originY = originY;
        this.startX = this.originX;
        this.startY = this.originY;
        // beat timing is kept in 16.16 fixed point
        this.tempoBase = (tempo << 16);
        this.beatClock = this.tempoBase;
        // beatStep is screen width divided by 240, in 16.16 form. A 240-pixel screen gives 65536
        // (1.0), and a 176-pixel screen gives 176*65536/240 = 48059, about 0.73.
        this.beatStep = (Layout.screenWidth << 16) / 240;
        this.hintsEnabled = true;
        // run is called last, after every field the stage build reads has been set.
        run();
    }

    /**
     * One-dancer constructor. difficulty and level keep their default 0, so buildStageCompact
     * indexes the GameSession tables at 0 for them. hintsEnabled stays false, so onPause does not
     * queue the menu here.
     */
    public DanceGame(int partnerIndex, int originX, int startY, int tempo, int reserved) throws Exception {
        this.partnerIndex = partnerIndex;
        this.originX = originX;
        this.startX = this.originX;
        this.startY = startY;
        this.tempoBase = (tempo << 16);
        this.beatClock = this.tempoBase;
        this.beatStep = (Layout.screenWidth << 16) / 240;
        this.phase = 4;
        run();
     }

    /**
     * Loads every sprite the two-dancer stage needs through one ImageCache, which release frees
     * as a unit. partnerIndex and level must be valid indexes into the GameSession tables.
     */
    private void buildStage() throws Exception {
        this.spriteSet = new ImageCache();

        this.backdropSprite = this.spriteSet.getImage(GameSession.backgroundFiles[this.level]);
        this.centerBanner = this.spriteSet.getImage(GameSession.gangFiles[this.partnerIndex]);
        // The marker banner and the right dancer are both chosen by level, and the centre banner
        // and the left dancer by partnerIndex.
        this.markerBanner = this.spriteSet.getImage(GameSession.gangFiles[this.level]);

        this.stageBackdrop = new Backdrop(this.backdropSprite, this.level);

        this.stepBoard = new StepBoard(this);

        // Both dancers share the pose table characterSlots[difficulty] and the colour row of
        // level. They differ only in their character file.
        this.leftDancer = new Dancer(this, this.spriteSet, "dancer", GameSession.itemPositions[this.difficulty], GameSession.characterSlots[this.difficulty], GameSession.characterFiles[this.partnerIndex], GameSession.levelColors[this.level], GameSession.emptyLayout(), false);

        this.rightDancer = new Dancer(this, this.spriteSet, "dancer", GameSession.itemPositions[this.difficulty], GameSession.characterSlots[this.difficulty], GameSession.characterFiles[this.level], GameSession.levelColors[this.level], GameSession.emptyLayout(), false);

        // Starts at palette row 0 and also resets moveIndex.
        setSequenceIndex(0);

        GameText.setFont(Constants.fonts[0]);
    }

     /**
      * Builds only the centre banner and the left dancer. rightDancer and markerBanner stay unset,
      * so the phase-4 paths in layoutScene, paint, release, updateGame and advanceAnimations check
      * phase before touching them.
      */
     private void buildStageCompact() throws Exception {
        this.spriteSet = new ImageCache();

        this.backdropSprite = this.spriteSet.getImage(GameSession.backgroundFiles[this.partnerIndex]);
        this.centerBanner = this.spriteSet.getImage(GameSession.gangFiles[this.partnerIndex]);
         
        // Unlike buildStage, the backdrop image and its index come from partnerIndex rather than
        // level.
        this.stageBackdrop = new Backdrop(this.backdropSprite, this.partnerIndex);

        this.stepBoard = new StepBoard(this);

        this.leftDancer = new Dancer(this, this.spriteSet, "dancer", GameSession.itemPositions[this.difficulty], GameSession.characterSlots[this.difficulty], GameSession.characterFiles[this.partnerIndex], GameSession.levelColors[this.level], GameSession.emptyLayout(), false);

        setSequenceIndex(0);

        GameText.setFont(Constants.fonts[0]);
     }

    /**
     * Resets the per-round flags and counters, computes the screen geometry, places the dancers
     * and either starts the intro (two dancers) or fires the step board straight away (phase 4).
     */
    private void layoutScene() throws Exception {
        this.finished = false;
        this.roundDone = false;
        this.pendingFlag = false;
        // 65536 is 1.0 in the 16.16 form used for tempo. startCue passes it on as the right
        // dancer's speed.
        this.speedValue = 65536;
        this.slotIndex = 0;
        this.poseIndex = 0;
        // Snapshot of the session score, which resetState writes back so that a retried attempt
        // loses the points gained in the failed one.
        this.savedScore = GameSession.score;
        // Number of mistakes allowed. rejectWrongTap and loseLife end the attempt when it reaches
        // 0.
        this.livesLeft = 3;
        this.resultFlag = 0;

        // layoutStage must run first, because every area, stage and bar field used below comes
        // from it.
        layoutStage();

        // The step board is as wide as the stage and as tall as the track sprite, anchored at
        // stageBottom.
        this.stepBoard.setSize(this.stageWidth, this.topBarHeight);
        this.stepBoard.setOrigin(this.stageX, this.stageBottom);

        this.stageBackdrop.setSize(this.areaWidth, this.areaHeight);
           this.stageBackdrop.setPosition(this.areaX, this.areaY);

        if (this.phase != 4) {
            // With two dancers the left one stands at a third of the area width, and alone it is
            // centred. For areaX 0 and width 240 that is x 80 or 120.
            this.leftDancerX = (this.areaX + this.areaWidth / 3);
        } else {
             this.leftDancerX = (this.areaX + this.areaWidth / 2);
         }

         // The dancers' feet sit a tenth of the area height above its bottom. For an area 280 high
         // ending at 280 that gives 252, and shadowY is then 252 - 7 = 245.
         this.leftDancerY = (this.areaBottom - this.areaHeight / 10);
         // The centre banner's height, one fortieth of the area height above the dancers' feet.
         this.shadowY = this.leftDancerY - this.areaHeight / 40;

        this.leftDancer.setPosition(this.leftDancerX, this.leftDancerY);
        this.leftDancer.showFrame(1);
        this.leftDancer.active = true;

        // The centre banner sits halfway between the area's left edge and the left dancer, for
        // example 0 + 80/2 = 40.
        this.centerX = (this.areaX + (this.leftDancerX - this.areaX) / 2);

        // Box geometry for the help and tutorial dialogues: centred on the area and two pixels
        // smaller than it.
        this.boxCenterX = (this.areaX + this.areaWidth / 2);
        this.boxCenterY = (this.areaY + this.areaHeight / 2);
        this.boxWidth = (this.areaWidth - 2);
        this.boxHeight = (this.areaHeight - 2);
        this.boxMarginX = 3;
        this.boxMarginY = 3;

        // The board starts before restartLevel, which clears any arrows the board holds.
        this.stepBoard.start();

        if (this.phase != 4) {
            // Enters phase 0 and restores the attempt state. It touches rightDancer, so it runs
            // only in the two-dancer branch.
            restartLevel();

            // The width is divided before doubling, so a width of 241 still gives 2 * 80 = 160.
            this.rightDancerX = (this.areaX + 2 * (this.areaWidth / 3));
            this.rightDancerY = this.leftDancerY;

            // The marker sits halfway between the right dancer and the area's right edge: 240 -
            // (240 - 160)/2 = 200.
            this.markerX = (this.areaRight - (this.areaRight - this.rightDancerX) / 2);
            // markerY shares the centre banner's height.
            this.markerY = this.shadowY;

            this.rightDancer.setPosition(this.rightDancerX, this.rightDancerY);
            this.rightDancer.showFrame(1);
            this.rightDancer.active = true;

            this.rightDancer.style = 8192;

            this.panelX = this.leftDancerX;
            this.hintX = this.rightDancerX;

            // On screens taller than 200 pixels the speech anchors sit a full
            // leftDancer.getValue() above the feet, and on shorter screens two thirds of it. With
            // a value of 90 and feet at 252 that gives 162 or 192.
            if (Layout.screenHeight > 200) {
                this.panelY = (this.leftDancerY - this.leftDancer.getValue());
                this.hintY = (this.rightDancerY - this.leftDancer.getValue());
            } else {
                 this.panelY = (this.leftDancerY - 2 * this.leftDancer.getValue() / 3);
                 this.hintY = (this.rightDancerY - 2 * this.leftDancer.getValue() / 3);
            }

            this.panelRight = this.hintX;
            this.panelBottom = this.hintY;

            this.hintRight = this.panelRight;
            this.hintBottom = this.hintY;
        } else {
            // Phase 4 has no intro. The board fires from the start point and the left dancer
            // begins a random delay frame at once.
            this.stepBoard.fire(this.startX, this.startY);
            this.leftDancer.setFrame(Dancer.randomDelay(), true);
        }

        // Picks the track index for doRun, onResume and runMenu from Clock.randomBetween(1, 2).
        this.trackId = Clock.randomBetween(1, 2);
    }

     /**
      * The area is capped by the screen and by the backdrop's first frame width. Its height is
      * capped by the screen and by 320, both less the track sprite height. A 240x320 screen with a
      * 40-pixel track and a 256-wide backdrop gives a 240x280 area. It is then centred on the
      * half-game point and lifted by half the bar height, and clamped at 0.
      */
     private void layoutStage() throws Exception {
        this.areaWidth = Math.min(Layout.screenWidth, this.backdropSprite.frameWidth(0));
        this.areaHeight = Math.min(Layout.screenHeight - this.stepBoard.trackSprite.frameHeight(0), 320 - this.stepBoard.trackSprite.frameHeight(0));

        this.stageWidth = Math.min(Layout.screenWidth, this.backdropSprite.frameWidth(0));

        this.topBarHeight = this.stepBoard.trackSprite.frameHeight(0);

        this.areaX = Math.max(0, Layout.halfGameWidth - this.areaWidth / 2);
        this.areaY = Math.max(0, Layout.halfGameHeight - this.areaHeight / 2 - this.topBarHeight / 2);
        this.areaRight = (this.areaX + this.areaWidth);
        this.areaBottom = (this.areaY + this.areaHeight);

        this.stageX = this.areaX;
        // The board's anchor is the area bottom, or the screen bottom less the bar when that is
        // higher. In the example above this is min(280, 280) = 280.
        this.stageBottom = Math.min(Layout.screenHeight - this.topBarHeight, this.areaBottom);
     }

    /**
     * Restores what a new attempt starts from: speed, slot and pose indexes, start point, beat
     * clock, three lives and the score saved when the round was laid out.
     */
    private void resetState() {
        this.speedValue = 65536;
        this.slotIndex = 0;
        this.poseIndex = 0;
        this.startX = this.originX;
        this.beatClock = this.tempoBase;
        this.livesLeft = 3;
        this.poseIndex = 0;
        this.slotIndex = 0;
        GameSession.score = this.savedScore;
        this.startY = this.originY;
    }

    /**
     * Releases the step board and the dancer frames, then drops the references. The right dancer
     * and the marker exist only outside phase 4. The shared ImageCache is cleared last.
     */
    public void release() throws Exception {
        this.stepBoard.release();

        this.leftDancer.releaseFrames();

        this.backdropSprite = null;
        this.stepBoard = null;

        this.stageBackdrop = null;
        this.centerBanner = null;
        this.leftDancer = null;

        if (this.phase != 4) {
            this.rightDancer.releaseFrames();
            this.rightDancer = null;
            this.markerBanner = null;
        }

        this.spriteSet.clear();
    }

    /**
     * introStep 0 makes runIntroSequence begin with the first line. resetState undoes any progress
     * from an earlier attempt.
     */
    private void enterIntro() {
        this.phase = 0;
        this.introStep = 0;
        resetState();
    }

    /**
     * Starts a cue at sequence row sequenceIndex. runPlayState then waits in subPhase 0 until the
     * launched arrows reach STATE_DONE.
     */
    private void enterCue() throws Exception {
        this.phase = 1;
        this.subPhase = 0;
        this.moveIndex = 0;
        startCue(this.speedValue);
    }

    /**
     * tickState 0 is the state in which onInput accepts taps, once the arrow group is in
     * STATE_ADVANCE. advancePose or a lost life moves it on from there.
     */
    private void enterMatch() throws Exception {
        this.phase = 3;
        this.tickState = 0;

        this.stepBoard.fire(this.startX, this.startY);

        this.leftDancer.setFrame(Dancer.randomDelay(), true);
        this.rightDancer.setFrame(1, true);
    }

    /**
     * A step round interrupts the match. The player must hit four lead arrows before the time
     * limit or a wrong key ends the move.
     */
    private void enterStepRound() throws Exception {
        this.phase = 2;
        this.stepState = 0;

        resetRound();

        this.waitTicks = 0;
        // The time limit per arrow shrinks with difficulty: 0 gives 11 ticks, 3 gives 10 and 5
        // gives 9.
        this.waitLimit = (11 - this.difficulty / 2);
        this.hitCount = 0;
        this.requiredHits = 4;

        int i = Dancer.pickRandomEntry();
        this.leftDancer.showFrame(i);
        // The right dancer mirrors the left one only once more than a third of the poses are done.
        if (isPastThird()) {
            this.rightDancer.showFrame(i);
        }
    }

    private void restartSequence() throws Exception {
        enterCue();
    }

    /**
     * Each new lead arrow starts with a fresh timeout count and an uncompleted move. Its fraction
     * is zeroed so that it starts from the beginning.
     */
    private void resetRound() throws Exception {
        this.waitTicks = 0;
        this.moveDone = false;
        this.moveDone = false;

        this.stepBoard.attachArrow();

        this.stepBoard.arrow.leadSprite.fraction = 0;
    }

    /**
     * With 9 poses the threshold is 9/3 = 3, so this is true from poseIndex 4 on.
     */
    private boolean isPastThird() {
        return this.poseIndex > GameSession.characterSlots[this.difficulty].length / 3;
    }

    private void setSequenceIndex(int index) {
        this.sequenceIndex = index;
        this.moveIndex = 0;
    }

    /**
     * The menu strings are static and are rebuilt each time the menu opens.
     */
    private static void loadTexts() throws Exception {
        menuTexts = ListUtil.formatAll(Constants.pauseMenuTexts, 0);
        menuIds = Constants.pauseMenuIds;
     }

    /**
     * The title shows the attempt number as attemptsLeft + 1 out of 3. Callers decrement first, so
     * a remaining count of 1 shows 2/3. The first option restarts the level, and any other choice
     * ends the game.
     */
    private void promptRetry() throws Exception {
        if (ChoiceMenu.showTableItems(new StringBuffer().append(GameText.getText(0, 14)).append(" ").append(GameSession.attemptsLeft + 1).append("/").append(3).toString(), 0, Constants.confirmOptions, GameScene.startX, GameScene.startY, GameScene.maxX, GameScene.maxY, GameScene.boxAnchor, GameScene.textAlign, true, 0, -1, 3) == 0) {
            restartLevel();
        } else {
            finishGame();
        }
    }

    /**
     * Setting both flags ends the frame loop and keeps doRun's outer loop from rebuilding the
     * stage.
     */
    private void finishGame() throws Exception {
        this.roundDone = true;
        this.finished = true;
    }

    /**
     * Mode 1 makes the next updateGame call run the blocking menu. paint still draws the scene but
     * stops advancing animations.
     */
    private void scheduleMenu() {
        this.screenMode = 1;
    }

    /**
     * Integer maths is evaluated left to right: the threshold is 2 for difficulty 0 or 1, 3 for
     * difficulty 2 and 4 for difficulty 3.
     */
    private boolean stepRoundDue() {
        return Clock.randomBetween(1, 10) < 2 + 2 * this.difficulty / 3;
    }

    /**
     * Clears leftover arrows, restores the attempt state through enterIntro and poses both dancers
     * for the first intro line.
     */
    private void restartLevel() throws Exception {
        if (this.stepBoard.arrow != null) {
            this.stepBoard.arrow.clearAll();
        }
        enterIntro();
        this.rightDancer.setFrame(0, false);
        this.leftDancer.setFrame(1, true);
        setSequenceIndex(0);
    }

    /**
     * The number of arrows comes from slotCounts[difficulty][sequenceIndex], and the right dancer
     * plays the cue at the given speed.
     */
    private void startCue(int speed) throws Exception {
        this.rightDancer.speed = speed;

        int i = GameSession.slotCounts[this.difficulty][this.sequenceIndex];

        this.stepBoard.launch(i, 65536, 786432);

        this.rightDancer.setFrame(1, true);
        this.leftDancer.setFrame(1, true);
    }

    /**
     * The right dancer starts the first move of its palette row. runPlayState case 1 then steps
     * through the rest using moveIndex.
     */
    private void enterPrepare() throws Exception {
        this.subPhase = 1;

        this.rightDancer.setFrame(this.rightDancer.palettes[this.sequenceIndex][0], false);

        this.leftDancer.setFrame(1, true);
    }

    /**
     * Returns the match to tickState 0 so taps are accepted again, with both dancers in a random
     * delay frame while mirroring is on.
     */
    private void scheduleIdle() throws Exception {
        this.tickState = 0;

        int i = Dancer.randomDelay();
        this.leftDancer.setFrame(i, true);
        if (isPastThird())
            this.rightDancer.setFrame(i, true);
    }

    /**
     * Either advances one pose and moves the beat clock, or, when stepRoundDue fires, switches to a
     * step round without consuming the pose.
     */
    public void advancePose() throws Exception {
        if (!stepRoundDue()) {
            advanceClock();

            this.tickState = 1;

            // The left dancer takes its pose from the difficulty's pose table. The mirroring right
            // dancer takes a random entry instead.
            int i = GameSession.characterSlots[this.difficulty][this.poseIndex];
            this.leftDancer.setFrame(i, false);
            if (isPastThird()) {
                this.rightDancer.setFrame(GameSession.randomIndex(), false);
            }

            // After the last pose, tickState 3 makes runMatch show the closing dialogue and
            // finish the game.
            if (++this.poseIndex >= GameSession.characterSlots[this.difficulty].length)
                this.tickState = 3;
        }
        else {
            enterStepRound();
        }
    }

    /**
     * Shares livesLeft with rejectWrongTap. Above zero only the count drops, and at zero tickState
     * 2 makes runMatch show the failure dialogue.
     */
    public void loseLife() throws Exception {
        if (--this.livesLeft <= 0) {
            this.tickState = 2;
            this.rightDancer.setFrame(0, true);
            this.leftDancer.setFrame(3, false);
        }
    }

    /**
     * bonusState 1 stops runBonus from choosing new frames and ends the game once the dancer
     * reaches frame 5 or 6. It also blocks further phase-4 taps.
     */
    public void endBonus() throws Exception {
        this.bonusState = 1;
    }

    /**
     * When an arrow matches the key it is marked hit and animated. Otherwise the arrow group
     * retreats and the left dancer shows frame 2.
     */
    private void handleTapOnTile(int key) throws Exception {
        ArrowSprite arrow;
        if ((arrow = this.stepBoard.findArrow(key)) != null) {
            boolean flag = false;

            arrow.state = ArrowSprite.STATE_HIT;

            // Directions 2 and 3 play from frame 1, and the other directions play from frame 4.
            arrow.playFrom(arrow.direction != 2 && arrow.direction != 3 ? 4 : 1);

            for (int i = 0;; i++) {
                if (i >= this.stepBoard.effects.length) {
                    break;
                }
                // Starts the first idle effect. When every effect is busy, effect 0 is restarted
                // instead.
                if (!this.stepBoard.effects[i].active) {
                    this.stepBoard.effects[i].startAnimation();
                    flag = true;

                    break;
                }
            }

            if (!flag)
                this.stepBoard.effects[0].startAnimation();
        }
        else {
            this.stepBoard.arrow.retreat();

            this.leftDancer.showFrame(2);
        }
    }

    /**
     * Phase-4 version of handleTapOnTile. A miss sets bonusState to 1 instead of changing the
     * dancer, and runBonus then ends the game.
     */
    private void handleTapMiss(int key) throws Exception {
        ArrowSprite arrow;
        if ((arrow = this.stepBoard.findArrow(key)) != null) {
            boolean flag = false;

            arrow.state = ArrowSprite.STATE_HIT;

            arrow.playFrom(arrow.direction != 2 && arrow.direction != 3 ? 4 : 1);

            for (int i = 0;; i++) {
                if (i >= this.stepBoard.effects.length) {
                    break;
                }
                if (!this.stepBoard.effects[i].active) {
                    this.stepBoard.effects[i].startAnimation();
                    flag = true;

                    break;
                }
            }

            if (!flag)
                this.stepBoard.effects[0].startAnimation();
        }
        else {
            this.stepBoard.arrow.retreat();

            endBonus();
        }
    }

    /**
     * Each correct copy tap adds 2 points and marks the sprite at slotIndex as hit. After the last
     * sprite (for example the fourth of four, when slotIndex reaches 4) subPhase 3 makes the left
     * dancer replay the cue.
     */
    private void acceptCorrectTap() throws Exception {
        GameSession.score += 2;

        this.stepBoard.showWaiting = false;

        ArrowSprite arrow = this.stepBoard.arrow.sprites[this.slotIndex];
        this.stepBoard.arrow.state = EnemyGroup.STATE_RESET;
        arrow.active = true;
        arrow.state = ArrowSprite.STATE_HIT;

        arrow.start(arrow.direction != 2 && arrow.direction != 3 ? 4 : 1, false);

        if (++this.slotIndex >= this.stepBoard.arrow.sprites.length) {
            // pendingFlag tells runPlayState case 3 to replay the right dancer's row instead of
            // restarting the cue.
            this.pendingFlag = true;
            this.subPhase = 3;
            this.slotIndex = 0;
            this.moveIndex = 0;
            this.rightDancer.setFrame(1, true);
            this.leftDancer.setFrame(this.leftDancer.palettes[this.sequenceIndex][0], false);
        }
    }

    /**
     * Costs one of the shared lives. While lives remain, subPhase 5 replays the same cue once the
     * left dancer's frame 2 ends. At zero, subPhase 6 runs the failure path.
     */
    private void rejectWrongTap() throws Exception {
        this.stepBoard.showWaiting = false;

        ArrowSprite arrow = this.stepBoard.arrow.sprites[this.slotIndex];
        this.stepBoard.arrow.state = EnemyGroup.STATE_RESET;
        arrow.active = true;
        arrow.state = ArrowSprite.STATE_DROPPED;

        arrow.start(arrow.direction != 2 && arrow.direction != 3 ? 5 : 2, false);
        if (--this.livesLeft <= 0) {
            this.subPhase = 6;
            this.rightDancer.setFrame(1, true);
            this.leftDancer.setFrame(2, false);
        } else {
             this.pendingFlag = false;
             this.subPhase = 5;
             this.slotIndex = 0;
             this.moveIndex = 0;
             this.rightDancer.setFrame(1, true);
             this.leftDancer.setFrame(2, false);
        }
    }

    /**
     * Counts only while the lead arrow is STATE_ACTIVE, so extra taps on an arrow already hit
     * score nothing. runStepRound brings the next arrow in after the hit animation.
     */
    private void advanceHit() throws Exception {
        ArrowSprite current;
        if ((current = this.stepBoard.arrow.leadSprite).state == ArrowSprite.STATE_ACTIVE) {
            this.stepBoard.startFade();
            GameSession.score += 2;

            current.start(current.direction != 2 && current.direction != 3 ? 4 : 1, false);
               current.state = ArrowSprite.STATE_HIT;

            if (++this.hitCount >= this.requiredHits)
                this.moveDone = true;
        }
    }

    /**
     * A wrong key in a step round ends the move through moveDone without costing a life.
     */
    private void markMiss() throws Exception {
        ArrowSprite current;
        if ((current = this.stepBoard.arrow.leadSprite).state == ArrowSprite.STATE_ACTIVE) {
            current.state = ArrowSprite.STATE_DROPPED;

            current.start(current.direction != 2 && current.direction != 3 ? 5 : 2, false);
            this.moveDone = true;
        }
    }

    private void scheduleMenuNow() throws Exception {
        scheduleMenu();
    }

    /**
     * Routes a direction by phase. The cue phase accepts it only in subPhase 2, the match phase
     * only in tickState 0 with the arrows advancing, the step round only in stepState 1, and phase
     * 4 only before bonusState is set.
     */
    private void onInput(int direction) throws Exception {
        if (this.screenMode == 2) {
            if (this.phase == 1) {
                if (this.subPhase == 2) {
                    if (this.stepBoard.arrow.sprites[this.slotIndex].direction == direction)
                        acceptCorrectTap();
                    else
                         rejectWrongTap();
                }
            }
            else if (this.phase == 3) {
                if ((this.tickState == 0) && (this.stepBoard.arrow.state == EnemyGroup.STATE_ADVANCE)) {
                    handleTapOnTile(direction);
                }
            }
            else if (this.phase == 2) {
                ArrowSprite current = this.stepBoard.arrow.leadSprite;
                if (this.stepState == 1) {
                    if ((current.direction == direction) && (current.active))
                        advanceHit();
                    else
                         markMiss();
                }
            }
            else if ((this.phase == 4) && (this.bonusState == 0))
                handleTapMiss(direction);
        }
    }

    private void processEvents() throws Exception {
        // Row fields: [0] is the key code, [1] an event kind that must be -1002 or -1003, and [2]
        // a count of times handled. Only rows with a zero count are used, so each event acts once.
        for (int i = 0; i < KeyEventTable.keyEvents.length; i++) {
            int j = KeyEventTable.keyEvents[i][0];
            if ((KeyEventTable.keyEvents[i][2] != 0) || ((KeyEventTable.keyEvents[i][1] != -1002) && (KeyEventTable.keyEvents[i][1] != -1003)))
                continue;
            // These codes stop the scan for this frame before the row's count is raised, which
            // leaves later rows for a later frame.
            if ((j == 7) || (j == 5) || (j == 53))
                break;
            if (j == 6)
                scheduleMenuNow();
            // game-action codes and keypad digits map to the four arrow directions
            if ((j == 12288) || (j == 50))
                onInput(0);
            if ((j == 16384) || (j == 56))
                onInput(1);
            if ((j == 8192) || (j == 54))
                onInput(3);
            if ((j == 4096) || (j == 52))
                onInput(2);
            KeyEventTable.keyEvents[i][2] += 1;
        }

        // Runs even after an early break, so released keys are dropped every frame.
        KeyEventTable.removeReleasedKeys();
    }

    /**
     * Blocks with music stopped until the player resumes or quits. Options 2 (help) and 3 (sound)
     * return to the menu loop.
     */
    private void runMenu() throws Exception {
        loadTexts();
        Clock.stopMusic();
        GameText.setFont(Constants.fonts[0]);
        boolean flag=false;
        do {
            // -1 and 0 resume, option 2 shows help, option 3 sets sound and option 4 asks whether
            // to quit.
            switch (ChoiceMenu.showItems(null, menuTexts, menuIds, GameScene.startX, GameScene.startY, GameScene.maxX, GameScene.maxY, GameScene.boxAnchor, GameScene.textAlign, true, 0, -1, 3)) {
                case -1:
                case 0:
                    this.screenMode = 2;
                    flag = true;
                    break;
                case 2:

                    GameText.setFont(Constants.fonts[0]);
                    GameText.setFont(Constants.fonts[0]);
                    // hintsEnabled is cleared while the dialogue is open so that onPause does not
                    // queue the menu meanwhile. The match phase gets help text 17 and the other
                    // phases get text 16.
                    this.hintsEnabled = false;

                    DialogScreen.showDialog(
                            GameText.getText(0, 15),
                            (this.phase == 3) ? GameText.getText(0, 17) : GameText.getText(0, 16),
                            this.boxCenterX, this.boxCenterY, this.boxWidth, this.boxHeight, this.boxMarginX, this.boxMarginY,
                            true, -1, -1, -1);

                    this.hintsEnabled = true;

                    break;
                case 3:
                    GameText.setFont(Constants.fonts[0]);

                    // Choosing the first option turns sound on. The same flag is passed to both
                    // setSoundEnabled and setFrozen.
                    Constants.soundOn = (ChoiceMenu.showIndexedLimited(
                            GameText.getText(0, 1), Constants.confirmOptions, GameScene.startX, GameScene.startY, GameScene.maxX, GameScene.maxY, GameScene.boxAnchor, GameScene.textAlign, 0, -1, 3) == 0);

                    Clock.setSoundEnabled(Constants.soundOn);

                    Clock.setFrozen(Constants.soundOn);

                    break;
                case 4:
                    // Either answer closes the menu and returns to play. The first option also
                    // ends the game.
                    this.screenMode = 2;

                    if (ChoiceMenu.showTableItems(GameText.getText(0, 2),
                            0, Constants.confirmOptions,
                            GameScene.startX, GameScene.startY, GameScene.maxX,
                            GameScene.maxY, GameScene.boxAnchor, GameScene.textAlign, true, 0, -1, 3) == 0)
                        finishGame();
                    flag = true;
                    break;
            }

        }while(!flag);
        // Music restarts only when sound is on.
        if (Constants.soundOn)
            Clock.playMusic(Constants.musicTracks[this.trackId], true);

    }

    /**
     * With a tempo of 3 (196608) and a 240-pixel screen, one call moves the beat clock to 4.0
     * (262144).
     */
    public void advanceClock() {
        this.beatClock += this.beatStep;
    }

    /**
     * Plays the three opening lines one per frame. The third also shows the help box until
     * GameSession.roundIndex is non-zero, then enters the cue phase.
     */
    private void runIntroSequence() throws Exception {
        // Text ids come from gridLayouts[partnerIndex][row][level]. Rows 0, 5 and 1 are the three
        // intro lines, row 2 ends the cue phase, row 3 is failure and row 4 is the win line.
        switch (this.introStep) {
        case 0:

            this.rightDancer.setFrame(0, false);
            this.leftDancer.setFrame(1, true);

            Constants.speechActive = true;
            // speakerSide 1 is used with the hint anchor above the right dancer, and side 0 with
            // the panel anchor above the left dancer.
            Constants.speakerSide = 1;
            this.hintsEnabled = false;

            DialogScreen.showPrompt(null,
                    GameText.getText(1, GameSession.gridLayouts[this.partnerIndex][0][this.level]), this.hintX, this.hintY,
                    this.hintRight, this.hintBottom, 8, GameScene.textAlign);

            this.hintsEnabled = true;
            this.introStep = 1;

            break;
        case 1:

            this.leftDancer.setFrame(0, false);
            this.rightDancer.setFrame(1, true);

            Constants.speechActive = true;
            Constants.speakerSide = 0;
            this.hintsEnabled = false;

            DialogScreen.showPrompt(null,
                    GameText.getText(1, GameSession.gridLayouts[this.partnerIndex][5][this.level]), this.panelX, this.panelY,
                    this.panelRight, this.panelBottom, 7, 3);

            this.hintsEnabled = true;
            this.introStep = 2;

            break;
        case 2:

            this.rightDancer.setFrame(0, false);
            this.leftDancer.setFrame(1, true);

            Constants.speechActive = true;
            Constants.speakerSide = 1;

            this.hintsEnabled = false;

            DialogScreen.showPrompt(null,

                    GameText.getText(1, GameSession.gridLayouts[this.partnerIndex][1][this.level]), this.hintX, this.hintY,
                    this.hintRight, this.hintBottom, 8, 3);

            this.hintsEnabled = true;
             Constants.speechActive = false;

            if (GameSession.roundIndex == 0) {
                this.hintsEnabled = false;

                DialogScreen.showPrompt(

                        GameText.getText(0, 15), GameText.getText(0, 16), this.boxCenterX, this.boxCenterY, this.boxWidth, this.boxHeight, this.boxMarginX, this.boxMarginY);
                this.hintsEnabled = true;
            }

            // Switching to phase 1 here lets updateGame run runPlayState in this same frame,
            // because its phase checks are separate ifs.
            enterCue();
        }

        // Cleared after every step, so no spoken line stays marked active between frames.
        Constants.speechActive = false;
    }

    private void runPlayState() throws Exception {
        switch (this.subPhase) {
        case 0:

            // Waits for the launched cue arrows to finish before the right dancer demonstrates.
            if (this.stepBoard.arrow.state == EnemyGroup.STATE_DONE)
                enterPrepare();
            break;
        case 1:

            // The right dancer plays its palette row one move per finished animation, then frame 4
            // at speedValue. For a row of 3 moves, moveIndex runs 1, 2 and then 3, which triggers
            // frame 4. When frame 4 ends, the player may copy in subPhase 2.
            if (this.rightDancer.finished) {
                if (this.rightDancer.frameIndex2 != 4) {

                    if (++this.moveIndex < this.rightDancer.palettes[this.sequenceIndex].length)

                        this.rightDancer.setFrame(this.rightDancer.palettes[this.sequenceIndex][this.moveIndex], false);
                    else {

                        this.rightDancer.speed = this.speedValue;
                        this.rightDancer.setFrame(4, false);
                    }
                } else if (this.rightDancer.frameIndex2 == 4) {
                    this.subPhase = 2;
                    this.stepBoard.showWaiting = true;
                    this.moveIndex = 0;
                    this.rightDancer.setFrame(1, true);
                    this.leftDancer.setFrame(Dancer.randomDelay(), true);
                }
            }
            break;
        case 2:

            // Before the first tap there is no previous sprite. After that the waiting marker
            // comes back once the last tapped sprite's animation ends.
            if (this.slotIndex <= 0)
                break;
            if (this.stepBoard.arrow.sprites[this.slotIndex - 1].finished)
                this.stepBoard.showWaiting = true;

            break;
        case 3:

            this.stepBoard.showWaiting = false;

            // Reads rightDancer's palette row on purpose, so the left dancer repeats the moves
            // just shown. After the row, sequenceIndex moves on. Rows that remain start a new cue
            // through restartSequence (enterCue resets subPhase to 0), and the last row leads to
            // subPhase 4.
            if (this.leftDancer.finished) {
                if (this.pendingFlag) {

                    if (++this.moveIndex < this.rightDancer.palettes[this.sequenceIndex].length) {
                        this.leftDancer.setFrame(this.rightDancer.palettes[this.sequenceIndex][this.moveIndex], false);
                    }
                    else {
                        this.pendingFlag = false;

                        if (++this.sequenceIndex < this.rightDancer.palettes.length) {
                            this.subPhase = 1;
                            restartSequence();
                        }
                        else {
                            this.subPhase = 4;
                        }
                    }
                }
                else restartSequence();
            }

            break;
        // Ends the cue phase with a dialogue. The tutorial box appears only while
        // GameSession.roundIndex is 0. enterMatch sets phase 3, so runMatch also runs this frame.
        case 4:

            this.rightDancer.setFrame(0, false);
            this.leftDancer.setFrame(1, true);

            Constants.speechActive = true;
            Constants.speakerSide = 1;
            this.hintsEnabled = false;

            DialogScreen.showPrompt(null,

                    GameText.getText(1, GameSession.gridLayouts[this.partnerIndex][2][this.level]), this.hintX, this.hintY,
                    this.hintRight, this.hintBottom, 8, 3);

            this.hintsEnabled = true;

            Constants.speechActive = false;

            if (GameSession.roundIndex == 0) {
                this.hintsEnabled = false;

                DialogScreen.showPrompt(

                        GameText.getText(0, 15), GameText.getText(0, 17), this.boxCenterX, this.boxCenterY, this.boxWidth, this.boxHeight, this.boxMarginX, this.boxMarginY);
                this.hintsEnabled = true;
            }

            enterMatch();

            break;
        case 5:

            // After a wrong tap, the same row's cue is relaunched once the left dancer's reaction
            // ends.
            if (this.leftDancer.finished) {
                this.subPhase = 0;
                startCue(this.speedValue);
                return;
            }
            break;
        case 6:

            // Waits for the reaction and for the dropped sprite's animation before the failure
            // dialogue. It then uses up an attempt and either offers a retry or ends the game.
            if ((this.leftDancer.finished) && (this.stepBoard.arrow.sprites[this.slotIndex].finished)) {
                this.slotIndex = 0;

                this.stepBoard.arrow.clearAll();
                this.rightDancer.setFrame(0, false);
                this.leftDancer.setFrame(3, true);

                Constants.speechActive = true;
                Constants.speakerSide = 1;
             this.hintsEnabled = false;

                DialogScreen.showPrompt(null,

                        GameText.getText(1, GameSession.gridLayouts[this.partnerIndex][3][this.level]), this.hintX, this.hintY,
                        this.hintRight, this.hintBottom, 8, 3);

                this.hintsEnabled = true;

                Constants.speechActive = false;

                if(--GameSession.attemptsLeft>0)
                    promptRetry();
                else
                    finishGame();
            }
            break;
        default:

            break; }
    }

    private void runMatch() throws Exception {
        // tickState 0 waits for taps, 1 follows a pose, 2 is a failure after the lives are lost
        // and 3 is a win after the last pose.
        switch (this.tickState) {
        case 0:
            break;
        case 1:

            if ((isPastThird()) && (this.rightDancer.finished))
                this.rightDancer.setFrame(Dancer.randomDelay(), false);

            // The match goes back to accepting taps when the left dancer is done and the right one
            // either is not mirroring, is done, or is showing frame 5, 6 or 1.
            if ((this.leftDancer.finished) &&
                    (!isPastThird() ||
                            (this.rightDancer.finished) || (this.rightDancer.frameIndex2 == 5) || (this.rightDancer.frameIndex2 == 6) || (this.rightDancer.frameIndex2 == 1)))
                scheduleIdle();

            if (this.leftDancer.finished)
                this.leftDancer.showFrame(Dancer.randomDelay());

            break;
        case 2:

            this.stepBoard.arrow.clearAll();
            this.rightDancer.setFrame(0, false);
            this.leftDancer.setFrame(3, true);

            Constants.speechActive = true;
            Constants.speakerSide = 1;
            this.hintsEnabled = false;

            DialogScreen.showPrompt(null,

                    GameText.getText(1, GameSession.gridLayouts[this.partnerIndex][3][this.level]), this.hintX, this.hintY, this.hintRight, this.hintBottom, 8, 3);

            this.hintsEnabled = true;

            Constants.speechActive = false;

            // Attempts are shared with the cue-phase failure in runPlayState case 6.
            if (--GameSession.attemptsLeft > 0)
                promptRetry();
            else
                finishGame();
            break;
        case 3:

            if ((isPastThird()) && (this.rightDancer.finished))
                this.rightDancer.setFrame(Dancer.randomDelay(), false);

            if ((this.leftDancer.finished) &&
                    (!isPastThird() ||
                            (this.rightDancer.finished) || (this.rightDancer.frameIndex2 == 5) || (this.rightDancer.frameIndex2 == 6) || (this.rightDancer.frameIndex2 == 1))) {
                this.rightDancer.setFrame(0, false);
                this.leftDancer.setFrame(1, true);

                Constants.speechActive = true;
                Constants.speakerSide = 1;
                this.hintsEnabled = false;

                DialogScreen.showPrompt(null,

                        GameText.getText(1, GameSession.gridLayouts[this.partnerIndex][4][this.level]), this.hintX, this.hintY, this.hintRight, this.hintBottom, 8, 3);

                this.hintsEnabled = true;

                Constants.speechActive = false;

                // resultFlag 1 records the win for whoever reads the public field after the screen
                // ends.
                this.resultFlag = 1;

                finishGame();
            }

            if (!this.leftDancer.finished)
                break;
            this.leftDancer.showFrame(Dancer.randomDelay());

            break; }
    }

    private void runStepRound() throws Exception {
        ArrowSprite current = this.stepBoard.arrow.leadSprite;

        // Once a hit arrow's animation ends and the move is not complete, the next lead arrow is
        // attached.
        if ((!this.moveDone) && (current.state == ArrowSprite.STATE_HIT) &&
                (current.finished))
            resetRound();

        // stepState 0 waits to start the step animation, 1 collects taps, and 2 waits for the
        // closing frame before the match goes on.
        switch (this.stepState) {
        case 0:

            if (this.leftDancer.finished) {
                this.stepState = 1;
                int i = this.leftDancer.nextFrameIndex();

                this.leftDancer.setFrame(i, true);

                if (isPastThird()) {
                    this.rightDancer.setFrame(i, true);
                }
            }

            break;
        case 1:

            // waitTicks counts only while the lead arrow is active and is reset for each new
            // arrow. With a limit of 11 the twelfth such tick ends the move.
            if ((current.state == ArrowSprite.STATE_ACTIVE) &&
                    (++this.waitTicks > this.waitLimit)) {
                this.moveDone = true;

                current.active = false;
            }

            if (!this.leftDancer.finished) break;
            if ((this.moveDone) || (this.hitCount >= this.requiredHits)) {
                this.stepState = 2;
                this.leftDancer.setFrame(this.leftDancer.previousFrameIndex(), false);

                if (isPastThird())
                    this.rightDancer.setFrame(this.rightDancer.previousFrameIndex(), true);
            }

            break;
        case 2:

            if (!this.leftDancer.finished)
                break;
            // Going back to phase 3 uses up the pose that advancePose skipped. After the last
            // pose, tickState 3 shows the win.
            this.phase = 3;
            if (++this.poseIndex < GameSession.characterSlots[this.difficulty].length)
                scheduleIdle();
            else
                this.tickState = 3;

            break; }
    }

    /**
     * While bonusState is 0 the dancer keeps taking random frames, randomly switching its style.
     * After endBonus it waits for frame 5 or 6, then finishes.
     */
    private void runBonus() throws Exception {
        if (this.bonusState == 0) {
            if (this.leftDancer.finished) {
                this.leftDancer.style = (Clock.randomBetween(0, 10) < 5 ? 8192 : 0);

                this.leftDancer.showFrame(GameSession.randomIndex());
            }

        }
        else if ((this.bonusState == 1) && (this.leftDancer.finished))
            if ((this.leftDancer.frameIndex2 == 5) || (this.leftDancer.frameIndex2 == 6))
                finishGame();
            else
                this.leftDancer.showFrame(Dancer.randomDelay());
    }

    private void updateGame() throws Exception {
        if (this.screenMode == 2) {
            // Phase changes made inside a handler take effect in the same frame for later checks:
            // phase 0 to 1 runs runPlayState, and phase 1 to 3 runs runMatch.
            if (this.phase == 0) {
                runIntroSequence();
            }
            if (this.phase == 1) {
                runPlayState();
            }
            if (this.phase == 3) {
                runMatch();
            }
            else if (this.phase == 2) {
                runStepRound();
            } else if (this.phase == 4) {
                runBonus();
            }
            this.stepBoard.update();

            if (this.leftDancer.active) {
                this.leftDancer.updatePose();
            }
            if ((this.phase != 4) && (this.rightDancer.active)) {
                this.rightDancer.updatePose();
            }
            // Keeps PointsStore.secondaryPoints at the highest score seen this session.
            if (PointsStore.secondaryPoints < GameSession.score) {
                PointsStore.secondaryPoints = GameSession.score;
            }
        }
        else if (this.screenMode == 1)
            runMenu();
    }

    /**
     * In landscape, only the rotate notice is drawn. In mode 0 only the transition layer is
     * drawn.
     */
    public void paint(Graphics graphics) throws Exception {
        if (!Constants.isLandscape) {
            if (this.screenMode != 0) {
                ScreenTransition.fillScreen(graphics, 0);

                this.stageBackdrop.draw(graphics);
                this.centerBanner.draw(graphics, 0, this.centerX, this.shadowY, -16777183, 0);

                if (this.phase != 4) {
                    this.markerBanner.draw(graphics, 0, this.markerX, this.markerY, -16777183, 8192);

                    // The dancer standing higher on screen (smaller y) is drawn first, so the
                    // lower one overlaps it.
                    if (this.leftDancer.posY < this.rightDancerY) {
                        this.leftDancer.draw(graphics);
                        this.rightDancer.draw(graphics);
                    } else {
                        this.rightDancer.draw(graphics);
                        this.leftDancer.draw(graphics);
                    }
                }
                else {
                    this.leftDancer.draw(graphics);
                }
                this.stepBoard.paint(graphics);
                // System buttons are hidden during the intro dialogue phase 0 and in phase 5.
                if ((this.phase != 0) && (this.phase != 5)) {
                    Screen.systemButtons.draw(graphics, 2, 1, Layout.screenHeight - 1, -16777180, 0);
                }

                // Animations advance from paint only in play mode, so they freeze while the menu
                // is open.
                if (this.screenMode == 2) {
                    advanceAnimations();
                }
            }
            ScreenTransition.drawTransition(graphics);
            return;
        }

        GameText.setFont(Constants.fonts[0]);
        ScreenTransition.drawLoading(graphics);
    }

    private void advanceAnimations() throws Exception {
        if (this.leftDancer.active) {
            this.leftDancer.updateAnimation();
        }
        if ((this.phase != 4) && (this.rightDancer.active)) {
            this.rightDancer.updateAnimation();
        }
        this.stepBoard.updateAnimations();
    }

    /**
     * Presses are only recorded here. processEvents handles them later on the game loop's thread.
     */
    public void keyPressed(int keyCode) { KeyEventTable.pressKey(keyCode); }

    public void keyReleased(int keyCode) { KeyEventTable.releaseKey(keyCode); }

    /**
     * Static menu labels and ids, filled by loadTexts each time the menu opens.
     */
    private static String[] menuTexts;
    private static int[] menuIds;

    public int stageX;

    public int stageBottom;

    public int stageWidth;

    public int topBarHeight;

    public int areaX;

    public int areaY;

    public int areaRight;

    public int areaBottom;

    public int areaWidth;

    public int areaHeight;

    public int leftDancerX;

    public int leftDancerY;

    public int centerX;

    public int shadowY;

    public int rightDancerX;

    public int rightDancerY;

    public int markerX;

    public int markerY;

    private int panelX;

    private int panelY;

    private int panelRight;

    private int panelBottom;

    private int hintX;

    private int hintY;

    private int hintRight;

    private int hintBottom;

    private int boxCenterX;

    private int boxCenterY;

    private int boxWidth;

    private int boxHeight;

    private int boxMarginX;

    private int boxMarginY;

    /**
     * Set with roundDone by finishGame, and it stops doRun's outer loop.
     */
    private boolean finished;

    private boolean roundDone;

    private Backdrop stageBackdrop;

    private StepBoard stepBoard;

    public Dancer leftDancer;

    public Dancer rightDancer;

    public ImageSet centerBanner;

    public ImageSet markerBanner;

    public int level;

    public int partnerIndex;

    /**
     * Lives are shared by cue mistakes (rejectWrongTap) and match losses (loseLife). Both
     * layoutScene and resetState reset them to 3.
     */
    public int livesLeft;

    /**
     * 0 while loading, 1 when the pause menu is due, and 2 during play.
     */
    private int screenMode;

    /**
     * Set to 1 only on the win path in runMatch.
     */
    public int resultFlag;

    private int difficulty;

    /**
     * 0 intro, 1 cue and copy, 2 step round, 3 match and 4 the single-dancer bonus.
     */
    public int phase;

    private int introStep;

    public int subPhase;

    public int tickState;

    public int stepState;

    public int bonusState;

    /**
     * Beat position in 16.16 form, raised by beatStep on each advanceClock and reset to tempoBase
     * by resetState.
     */
    public int beatClock;

    public int originX;

    public int originY;

    public int startX;

    public int startY;

    private int beatStep;

    private int tempoBase;

    /**
     * Row of the dancers' palettes currently being cued and copied.
     */
    private int sequenceIndex;

    /**
     * Position within the current palette row, reused by the demonstration and by the copy replay.
     */
    private int moveIndex;

    /**
     * Index of the next cue sprite the player must match in subPhase 2.
     */
    private int slotIndex;

    /**
     * Number of match poses played. Compared with the pose table length to detect the last pose
     * and with a third of it for mirroring.
     */
    private int poseIndex;

    private int waitTicks;

    private int waitLimit;

    public int hitCount;

    private int requiredHits;

    private int speedValue;

    /**
     * Score captured by layoutScene and written back by resetState on a retry.
     */
    private int savedScore;

    private int trackId;

    /**
     * True between the last correct copy tap and the end of the left dancer's replay.
     */
    private boolean pendingFlag;

    /**
     * Set when a step-round move ends by timeout, miss or enough hits. It blocks the next arrow
     * until resetRound.
     */
    private boolean moveDone;

    public ImageCache spriteSet;

    public ImageSet backdropSprite;

    /**
     * Cleared while a dialogue or menu prompt is open, so onPause does not queue the menu then.
     */
    private boolean hintsEnabled;
}
