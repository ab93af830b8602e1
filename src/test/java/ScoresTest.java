import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Online scores (issue 8): the score menu as the game opens it, driven by key presses, against the score-server stand-in on a free port.
 */
public class ScoresTest extends GameHarness {
    private static int port;

    @BeforeClass
    public static void startWithScoresUrlOnAFreePort() throws Exception {
        // Port 0 asks for any free loopback port; it is closed at once so that ScoreServer can
        // bind it later.
        ServerSocket probe = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
        port = probe.getLocalPort();
        probe.close();
        String jad = new String(Files.readAllBytes(Paths.get("Program.jad")), "UTF-8")
                .replaceFirst("(Scores-URL: *http://[^:/]+:)\\d+", "$1" + port);
        // replaceFirst leaves the text as it was when no Scores-URL matches, which this catches.
        assertTrue(jad.contains(":" + port + "/"));
        Path copy = Paths.get("target", "scores-test.jad");
        Files.write(copy, jad.getBytes("UTF-8"));
        startGame(copy.toString());
        waitForState(7);
        press(LEFT_SOFT);
        waitForState(4);
        press(FIRE);
    }

    @Test
    public void submittedNameAndCodeReachTheServerWithTheBestScoreAndShowMessage3() throws Exception {
        // One server per test, stopped in finally, because another test needs nothing listening on
        // the port.
        HttpServer server = ScoreServer.start(port);
        try {
            openScoreMenuAndSayYes(1234);
            type(field(null), "2266622"); // "bob"
            type(field(null), "222334"); // "ceg": 3 characters, the shortest code that is sent
            assertEquals(GameText.getText(2, 3), dialogText());
            // operation;nickname;code;jar code (none in the JAD);difficulty;points, as the stand-in unscrambles it
            assertEquals("0;bob;ceg;;4;1234", ScoreServer.lastRequest);
            press(FIRE);
            waitForState(6); // "0" ends the score menu
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void withNothingListeningTheErrorMessage6ShowsAndTheMenuEnds() throws Exception {
        // No server is started here, so the submission cannot connect.
        openScoreMenuAndSayYes(0);
        type(field(null), "2266622");
        type(field(null), "222334");
        assertEquals(GameText.getText(2, 6), dialogText());
        press(FIRE);
        waitForState(6);
    }

    @Test
    public void aTwoCharacterCodeShowsMessage4AndAsksForTheCodeAgain() throws Exception {
        openScoreMenuAndSayYes(0);
        type(field(null), "2266622");
        TextField code = field(null);
        type(code, "22233"); // "ce"
        assertEquals(GameText.getText(2, 4), dialogText());
        press(FIRE);
        // The new code field has to be told apart from the one just closed, which may still be on
        // top.
        TextField again = field(code);
        assertEquals(GameText.getText(2, 2), ((String) get(TextField.class, again, "title")).replace('~', ' '));
        press(LEFT_SOFT); // cancelling the code returns to the score menu, where back closes it
        waitForChoiceMenu();
        press(LEFT_SOFT);
        waitForState(6);
    }

    /**
     * From the main menu: Play, then quit the level from its first screen after marking it won (stage 2, what the
     * fourth won round sets) with the given best score. GameScene then opens the score menu (state 10) on its own
     * thread, as after the ending; "yes" is chosen there.
     */
    private static void openScoreMenuAndSayYes(int points) throws Exception {
        // Keys pressed before the menu has finished scrolling to its bottom are not relied on.
        waitFor("the settled main menu", () -> (Integer) get(GameScene.class, "state") == 6
                && get(GameScene.class, top(), "scrollY").equals(get(GameScene.class, top(), "bottomY")));
        press(FIRE); // Play
        waitFor("the level's first screen", () -> top() instanceof SelectionScreen && top().busy
                && (Integer) get(SelectionScreen.class, top(), "state") == 1);
        press(LEFT_SOFT); // "Quit?"
        waitForChoiceMenu();
        // Stage and points are set while the quit question is open, before FIRE confirms it, so
        // quitting sees them.
        GameScreen[] scenes = (GameScreen[]) get(Layout.class, "scenes");
        ((GameSession) scenes[1]).stage = 2;
        PointsStore.secondaryPoints = points;
        press(FIRE);
        waitForState(10);
        waitForChoiceMenu();
        press(FIRE);
    }

    private static void waitForChoiceMenu() throws Exception {
        waitFor("a choice menu", () -> top() instanceof ChoiceMenu && (Integer) get(ChoiceMenu.class, top(), "phase") == 1);
    }

    /** Waits for a text field other than previous, ready for keys. */
    private static TextField field(final TextField previous) throws Exception {
        waitFor("a text field", () -> top() instanceof TextField && top() != previous && top().busy
                && ((TextField) top()).textWidth == 2);
        return (TextField) top();
    }

    /** Presses the digit keys (multi-tap), then select; waits until the field has closed. */
    private static void type(final TextField field, String digits) throws Exception {
        for (char digit : digits.toCharArray()) {
            press(digit);
        }
        press(FIRE);
        // Each field must close before the next key press, or the keys would go to it.
        waitFor("the field to close", () -> top() != field);
    }

    /** The text of the dialog on top, once it takes keys, with its line breaks undone. */
    private static String dialogText() throws Exception {
        waitFor("a dialog", () -> top() instanceof DialogScreen && (Integer) get(DialogScreen.class, top(), "phase") == 3);
        return ((String) get(DialogScreen.class, top(), "label")).replace('~', ' ');
    }

    private static GameScreen top() throws Exception {
        // The top screen is the last of sceneCount entries; with none, null.
        int count = (Integer) get(Layout.class, "sceneCount");
        return count > 0 ? ((GameScreen[]) get(Layout.class, "scenes"))[count - 1] : null;
    }
}
