/*
 * Drives the running game the way a player would: hold presses a key on the harness canvas, waits
 * until a condition on the game is true, then releases it, and get reads private fields by
 * reflection, such as Layout's scene stack. The @BeforeClass step brings the game to the main menu
 * once, and each test ends back there, so every test relies on the one before it finishing
 * cleanly. Tests also write static GameSession fields, which outlive the test that set them unless
 * the game resets them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The dance battle, reached from Play in the main menu: character select, the cue and match phases,
 * losing every life and quitting through the pause menu. Each test starts a round from the main
 * menu and leaves the game there again.
 */
public class DanceTest extends GameHarness {
    @BeforeClass
    public static void toMainMenu() throws Exception {
        // Runs once for the whole class; the fire press after the title leads to the main menu,
        // where every test begins.
        startToTitle(LEFT_SOFT);
        press(FIRE);
    }

    @Test
    public void opponentDrawSkipsThePlayerAndUsedCharacters() throws Exception {
        final SelectionScreen select = toSelection();
        // Moving the cursor to character 1 makes it the player's pick, which is why usedDancers[1]
        // is checked after the draw.
        hold(RIGHT, "the cursor to move right", new Callable<Boolean>() {
            public Boolean call() {
                return select.cursor == 1;
            }
        });
        // Characters 2 and 3 count as used in earlier rounds, so only 0 and 4 may be drawn.
        GameSession.usedDancers[2] = GameSession.usedDancers[3] = true;
        hold(FIRE, "the draw to start", selectState(select, 2));
        // Polling every 5 ms while substate is 0 fails the test as soon as the draw shows
        // characters 1, 2 or 3, even briefly.
        while ((Integer) get(SelectionScreen.class, select, "substate") == 0) {
            int drawn = select.selected;
            assertTrue("drew " + drawn, drawn == -1 || drawn == 0 || drawn == 4);
            Thread.sleep(5);
        }
        // Once the draw settles, both the player's and the opponent's characters must be marked
        // used.
        assertTrue(select.selected == 0 || select.selected == 4);
        assertTrue(GameSession.usedDancers[1] && GameSession.usedDancers[select.selected]);

        // Back returns to picking, back again asks the quit question, yes leaves to the menu.
        hold(LEFT_SOFT, "back to picking", selectState(select, 1));
        hold(LEFT_SOFT, "the quit question", topIs(ChoiceMenu.class));
        hold(FIRE, "the main menu", atMainMenu());
    }

    @Test
    public void cueWrongKeyCostsALifeAndRightKeyScoresTwo() throws Exception {
        // The first cue's partner shows two moves, which the player replays after the keys
        GameSession.itemPositions[0][0] = new int[] {36, 37};
        final DanceGame game = startRound();
        toCueInput(game);
        int score = GameSession.score;
        // A key matching no cue arrow must drop livesLeft from 3 to 2 and leave the score
        // unchanged.
        hold(key(wrongDirection(cueArrow(game))), "a life to go", lives(game, 2));
        assertEquals(score, GameSession.score);

        toCueInput(game);
        // A miss replays the same cue, so sequenceIndex is still 0 before the correct key adds
        // exactly 2.
        assertEquals("the same cue is replayed", 0, get(DanceGame.class, game, "sequenceIndex"));
        hold(key(cueArrow(game).direction), "the score to rise", scoreAbove(score));
        assertEquals(score + 2, GameSession.score);
        assertEquals(2, game.livesLeft);
        // sequenceIndex reaching 1 shows that the correct answer moved the round on to the next
        // cue.
        waitFor("the next cue", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return (Integer) get(DanceGame.class, game, "sequenceIndex") == 1;
            }
        });
        quitRound(game);
        // Sets the first cue back to the single move {36} before the next test.
        GameSession.itemPositions[0][0] = new int[] {36};
    }

    @Test
    public void matchKeyOnTheArrowInTheGoalScoresAndAWrongKeyCostsALife() throws Exception {
        final DanceGame game = startRound();
        // Each cue is answered correctly, and dialogs are skipped until the match phase (3) begins
        // or the next cue waits for keys (subPhase 2).
        while (game.phase != 3) {
            toCueInput(game);
            hold(key(cueArrow(game).direction), "a cue answer", scoreAbove(GameSession.score));
            skipDialogsUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return game.phase == 3 || game.subPhase == 2;
                }
            });
        }
        final StepBoard board = (StepBoard) get(DanceGame.class, game, "stepBoard");
        // A wrong key as soon as the first wave starts, when its leading arrows may still be off screen.
        waitFor("the wave", waveAdvancing(game, board));
        int score = GameSession.score;
        // wrongDirection picks a direction that no sprite in the wave has, so the key cannot hit
        // any arrow; null slots are skipped.
        ArrowSprite[] wave = board.arrow.sprites;
        hold(key(wrongDirection(wave)), "a life to go", lives(game, 2));
        assertEquals(score, GameSession.score);
        for (ArrowSprite arrow : wave) {
            assertTrue("the key, not the wave passing the centre, costs the life",
                    arrow == null || arrow.posX <= board.arrow.centerX);
        }

        // A one-slot array, because the anonymous Callable can only capture final locals but must
        // hand the arrow it finds back out.
        final ArrowSprite[] inGoal = new ArrowSprite[1];
        waitFor("an arrow in the goal", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Directions are checked only while the wave still advances, so no arrow is taken
                // after the match leaves that state.
                for (int d = 0; d < 4 && waveAdvancing(game, board).call(); d++) {
                    if ((inGoal[0] = board.findArrow(d)) != null) {
                        return true;
                    }
                }
                return false;
            }
        });
        hold(key(inGoal[0].direction), "the arrow to be hit", new Callable<Boolean>() {
            public Boolean call() {
                return inGoal[0].state == ArrowSprite.STATE_HIT;
            }
        });
        waitFor("the hit to score", scoreAbove(score));
        // A match hit is worth 5 points, compared with 2 for a cue answer, and costs no life.
        assertEquals(score + 5, GameSession.score);
        assertEquals(2, game.livesLeft);
        quitRound(game);
    }

    @Test
    public void losingEveryLifeAsksToRetry() throws Exception {
        final DanceGame game = startRound();
        // Three wrong cue answers take livesLeft to 2, 1 and 0, and each press waits for that
        // exact count.
        for (int left = 2; left >= 0; left--) {
            toCueInput(game);
            hold(key(wrongDirection(cueArrow(game))), "a life to go", lives(game, left));
        }
        skipDialogsUntil(topIs(ChoiceMenu.class));
        ChoiceMenu retry = (ChoiceMenu) top();
        assertTrue(retry.label, retry.label.endsWith(" 3/3"));
        assertEquals(2, GameSession.attemptsLeft);

        // No ends the game.
        hold(DOWN, "No", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return (Integer) get(ChoiceMenu.class, top(), "selectedIndex") == 1;
            }
        });
        hold(FIRE, "the main menu", atMainMenu());
    }

    @Test
    public void pauseMenuQuitEndsTheRound() throws Exception {
        DanceGame game = startRound();
        toCueInput(game);
        quitRound(game);
        // Both fields are read after the main menu is back, so they hold the round's final state.
        assertTrue((Boolean) get(DanceGame.class, game, "roundDone"));
        assertEquals("not won", 0, game.resultFlag);
    }

    // ---- the player's moves ----

    /** Plays the main menu's first entry and waits until the character select takes keys. */
    static SelectionScreen toSelection() throws Exception {
        waitFor("the main menu", atMainMenu());
        hold(FIRE, "the character select", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // State 1 is picking, the state the back key returns to in the first test.
                return top() instanceof SelectionScreen && selectState((SelectionScreen) top(), 1).call();
            }
        });
        return (SelectionScreen) top();
    }

    static DanceGame startRound() throws Exception {
        return startRound(toSelection());
    }

    /** Select draws an opponent, select again starts the round. */
    static DanceGame startRound(final SelectionScreen select) throws Exception {
        hold(FIRE, "the draw to start", selectState(select, 2));
        // substate is 0 while the opponent draw cycles and 1 once it has settled; only then does
        // fire start the round.
        waitFor("the draw to settle", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return (Integer) get(SelectionScreen.class, select, "substate") == 1;
            }
        });
        hold(FIRE, "the round", topIs(DanceGame.class));
        return (DanceGame) top();
    }

    /** Skips speech bubbles and help until the cue waits for the player's keys. */
    static void toCueInput(final DanceGame game) throws Exception {
        skipDialogsUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Requiring top() == game rules out a dialog still stacked above the round.
                return game.phase == 1 && game.subPhase == 2 && top() == game;
            }
        });
    }

    /** Left soft key, the last entry (quit), then yes; waits for the main menu. */
    static void quitRound(final DanceGame game) throws Exception {
        waitFor("the round to take keys", topIs(DanceGame.class));
        hold(LEFT_SOFT, "the pause menu", topIs(ChoiceMenu.class));
        final Object pause = top();
        // UP is held until selectedIndex reaches 3, the quit entry and the last of the pause
        // menu's four entries.
        hold(UP, "the quit entry", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return (Integer) get(ChoiceMenu.class, pause, "selectedIndex") == 3;
            }
        });
        // The quit question is a second ChoiceMenu pushed above the pause menu, and fire on its
        // preselected answer leads to the main menu.
        hold(FIRE, "the quit question", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return top() instanceof ChoiceMenu && top() != pause;
            }
        });
        hold(FIRE, "the main menu", atMainMenu());
    }

    static void skipDialogsUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!done.call()) {
            final Object dialog = top();
            // Fire is pressed only when the top scene is a busy DialogScreen; any other scene is
            // left to run and is polled every 50 ms, for 30 seconds at most.
            if (dialog instanceof DialogScreen && ((DialogScreen) dialog).busy) {
                hold(FIRE, "the dialog to close", new Callable<Boolean>() {
                    public Boolean call() throws Exception {
                        return top() != dialog;
                    }
                });
            }
            assertTrue("timed out skipping dialogs", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /** Holds a key until the game has acted on it, so no press is lost between frames. */
    static void hold(int keyCode, String what, Callable<Boolean> until) throws Exception {
        canvas().keyPressed(keyCode);
        try {
            waitFor(what, until);
        } finally {
            // The release is in finally, so a timeout in waitFor never leaves the key stuck down
            // for later tests.
            canvas().keyReleased(keyCode);
        }
        // The pause keeps the next press apart from this release.
        Thread.sleep(50);
    }

    // ---- reading the game ----

    static Object top() throws Exception {
        // The scene stack is Layout's static scenes array, and the entry at sceneCount - 1 is the
        // topmost scene, which the tests treat as the one taking keys.
        return ((Object[]) get(Layout.class, "scenes"))[(Integer) get(Layout.class, "sceneCount") - 1];
    }

    /** Arrow key for an arrow direction: 0 up, 1 down, 2 left, 3 right. */
    static int key(int direction) {
        return new int[] {UP, DOWN, LEFT, RIGHT}[direction];
    }

    static ArrowSprite cueArrow(DanceGame game) throws Exception {
        StepBoard board = (StepBoard) get(DanceGame.class, game, "stepBoard");
        // The cue being asked is the sprite at slotIndex in the step group.
        return board.arrow.sprites[(Integer) get(DanceGame.class, game, "slotIndex")];
    }

    static int wrongDirection(ArrowSprite... arrows) {
        boolean[] used = new boolean[4];
        for (ArrowSprite arrow : arrows) {
            if (arrow != null) {
                used[arrow.direction] = true;
            }
        }
        // Returns the first direction that no arrow has, so arrows facing 0 and 2 give 1; if all
        // four directions appear, the loop passes index 3 and throws.
        int direction = 0;
        while (used[direction]) {
            direction++;
        }
        return direction;
    }

    static Callable<Boolean> waveAdvancing(final DanceGame game, final StepBoard board) {
        return new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // All four must be true: the match phase, tickState 0, the step group advancing,
                // and no dialog above the round.
                return game.phase == 3 && game.tickState == 0 && board.arrow.state == EnemyGroup.STATE_ADVANCE
                        && top() == game;
            }
        };
    }

    static Callable<Boolean> atMainMenu() {
        return new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Object scene = top();
                // state is read as a static field of GameScene, while scrollY and bottomY belong
                // to this scene; equals compares the boxed values, and equality means the menu has
                // scrolled to bottomY.
                return scene instanceof GameScene && ((GameScene) scene).busy
                        && (Integer) get(GameScene.class, "state") == 6
                        && get(GameScene.class, scene, "scrollY").equals(get(GameScene.class, scene, "bottomY"));
            }
        };
    }

    static Callable<Boolean> topIs(final Class<?> type) {
        return new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return type.isInstance(top());
            }
        };
    }

    static Callable<Boolean> selectState(final SelectionScreen select, final int state) {
        return new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return (Integer) get(SelectionScreen.class, select, "state") == state;
            }
        };
    }

    static Callable<Boolean> lives(final DanceGame game, final int lives) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return game.livesLeft == lives;
            }
        };
    }

    static Callable<Boolean> scoreAbove(final int score) {
        return new Callable<Boolean>() {
            public Boolean call() {
                // The comparison is strict, so callers capture the score before pressing and any
                // rise ends the wait.
                return GameSession.score > score;
            }
        };
    }
}
