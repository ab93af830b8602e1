/*
 * Starts the game, answers the sound question with fire, then checks that both sound flags are on.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends GameHarness {
    @Test
    public void soundQuestionAnsweredYesReachesTheTitleWithSoundOn() throws Exception {
        startToTitle(FIRE);
        assertTrue(Constants.soundOn);
        assertTrue((Boolean) get(Clock.class, "soundOn"));
    }
}
