import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * What follows a won round (issue 7): the bonus round after rounds one to three, and the ending after the fourth,
 * which leads to the score menu. Each test wins a round from the main menu and leaves the game there again.
 * The player's moves and readings of the game are DanceTest's.
 */
public class RoundEndTest extends GameHarness {
    /**
     * Runs once for the whole class, so each test must leave the main menu on top for the next.
     */
    @BeforeClass
    public static void toMainMenu() throws Exception {
        startToTitle(LEFT_SOFT);
        // FIRE leaves the title for the main menu, where every test starts.
        press(FIRE);
    }

    @Test
    public void aWonRoundPlaysTheBonusRoundUntilTheFirstMissThenDrawsTheNextOpponent() throws Exception {
        win(DanceTest.startRound());
        assertTrue("bonus round on top", DanceTest.top() instanceof DanceGame);
        final DanceGame bonus = (DanceGame) DanceTest.top();
        assertEquals(4, bonus.phase);

        // No key is pressed, so the first wave passes the centre: that miss ends the bonus round.
        waitFor("a bonus wave", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                StepBoard board = (StepBoard) get(DanceGame.class, bonus, "stepBoard");
                // The board can be null before the first wave, and bonusState must still be 0, so
                // the miss waited for next comes from this wave.
                return bonus.bonusState == 0 && board != null && board.arrow.state == EnemyGroup.STATE_ADVANCE;
            }
        });
        waitFor("the miss to end the bonus round", new Callable<Boolean>() {
            public Boolean call() {
                return bonus.bonusState == 1;
            }
        });
        // Only after the bonus round ends does the draw come up; by then one round counts as won.
        waitFor("the next opponent draw", DanceTest.topIs(SelectionScreen.class));
        assertEquals(1, GameSession.roundIndex);
        // Keys pressed before the draw takes them would be lost, so wait first.
        waitFor("the draw to take keys", DanceTest.selectState((SelectionScreen) DanceTest.top(), 2));

        // In later rounds back asks the quit question at once; yes leaves to the main menu.
        DanceTest.hold(LEFT_SOFT, "the quit question", DanceTest.topIs(ChoiceMenu.class));
        DanceTest.hold(FIRE, "the main menu", DanceTest.atMainMenu());
    }

    @Test
    public void winningTheFourthRoundPlaysTheEndingUntilAKeyThenOpensTheScoreMenu() throws Exception {
        SelectionScreen select = DanceTest.toSelection();
        // Set after reaching the selection and before the round starts, so winning it counts as
        // the fourth.
        GameSession.roundIndex = 3; // three rounds count as won
        win(DanceTest.startRound(select));
        assertTrue("ending on top", DanceTest.top() instanceof DancerScene);
        final DancerScene ending = (DancerScene) DanceTest.top();
        waitFor("the ending to dance", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ending.busy && (Integer) get(DancerScene.class, ending, "state") == 1;
            }
        });

        // Any key ends the ending; RIGHT is held until it reports finished.
        DanceTest.hold(RIGHT, "the ending to end", new Callable<Boolean>() {
            public Boolean call() {
                return ending.finished;
            }
        });
        waitForState(10);
        waitFor("the score menu", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Object menu = DanceTest.top();
                return menu instanceof ChoiceMenu && (Integer) get(ChoiceMenu.class, menu, "phase") == 1;
            }
        });
        // The label marks line breaks with '~', so they become spaces before comparing with the
        // text.
        assertEquals(GameText.getText(2, 0), ((ChoiceMenu) DanceTest.top()).label.replace('~', ' '));
        DanceTest.hold(LEFT_SOFT, "the main menu", DanceTest.atMainMenu());
    }

    /**
     * Plays the round without a mistake, closing its speech bubbles, until something other than the round, a
     * dialog or the level between screens is on top.
     */
    static void win(final DanceGame game) throws Exception {
        // Two minutes at most, so a stuck round fails the test instead of hanging it.
        long end = System.currentTimeMillis() + 120000;
        Object top;
        // Dialogs and the level between screens come and go during a round; only something else on
        // top ends the loop.
        while ((top = DanceTest.top()) == game || top instanceof DialogScreen || top instanceof GameSession) {
            assertTrue("timed out winning the round", System.currentTimeMillis() < end);
            // Read again on each pass, since the board may not exist yet or may be replaced
            // between waves.
            StepBoard board = (StepBoard) get(DanceGame.class, game, "stepBoard");
            // A dialog that is not busy takes no keys yet, so it is left until it is.
            if (top instanceof DialogScreen && ((DialogScreen) top).busy) {
                final Object dialog = top;
                DanceTest.hold(FIRE, "the dialog to close", new Callable<Boolean>() {
                    public Boolean call() throws Exception {
                        return DanceTest.top() != dialog;
                    }
                });
            } else if (top == game && game.phase == 1 && game.subPhase == 2) {
                // The key is held until the score rises above its value now, which shows the cue
                // was answered.
                DanceTest.hold(DanceTest.key(DanceTest.cueArrow(game).direction), "a cue answer",
                        DanceTest.scoreAbove(GameSession.score));
            } else if (board != null && DanceTest.waveAdvancing(game, board).call()) {
                // Only the first arrow found in the goal is hit on each pass; the loop then reads
                // the screen again.
                for (int d = 0; d < 4; d++) {
                    final ArrowSprite inGoal = board.findArrow(d);
                    if (inGoal != null) {
                        DanceTest.hold(DanceTest.key(d), "the arrow to be hit", new Callable<Boolean>() {
                            public Boolean call() {
                                return inGoal.state != ArrowSprite.STATE_ACTIVE;
                            }
                        });
                        break;
                    }
                }
            }
            // A short pause keeps the loop from spinning while nothing needs a key.
            Thread.sleep(10);
        }
    }
}
