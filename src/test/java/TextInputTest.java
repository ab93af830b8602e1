/*
 * Drives TextInput straight through keyPressed, with no emulator, covering multi-tap letter
 * cycling, committing a letter by another key or by a pause, the character limit, digit mode and
 * deletion before the cursor. Each test builds its own input, so no state is shared between tests
 * and their order does not matter.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/** Keypad entry of the name and code fields (TextInput needs no phone). */
public class TextInputTest {
    /**
     * Each key code goes to keyPressed at once with no delay, so repeated presses of one key count
     * as multi-tap.
     */
    static void type(TextInput input, int... keys) {
        for (int key : keys) {
            input.keyPressed(key);
        }
    }

    @Test
    public void multiTapCyclesOnTheSameKeyAndAnotherKeyCommits() {
        TextInput input = new TextInput(2, 10, 7);
        // Three presses of 2 reach c, and the first 3 commits it and starts d, which the second 3
        // turns into e, still composing.
        type(input, '2', '2', '2', '3', '3');
        assertEquals("ce", input.getText());
        assertTrue(input.isComposing());
        // "abc2" wraps back to 'a' on the fifth press
        type(input, '4', '4', '4', '4', '4');
        assertEquals("ceg", input.getText());
        assertEquals(3, input.cursor);
    }

    @Test
    public void aPauseCommitsTheLetter() throws Exception {
        final TextInput input = new TextInput(2, 10, 7);
        type(input, '2');
        // waitFor polls every 50 ms for up to 30 seconds, so the pause commit has to happen within
        // that time.
        GameHarness.waitFor("the letter to commit", new Callable<Boolean>() {
            public Boolean call() {
                return !input.isComposing();
            }
        });
        type(input, '2');
        assertEquals("aa", input.getText());
    }

    @Test
    public void maxCharsIsAHardLimitAndMode0TypesDigits() {
        TextInput input = new TextInput(0, 3, 7);
        type(input, '1', '2', '3', '4');
        assertEquals("123", input.getText());
        assertFalse(input.isComposing());
        TextInput letters = new TextInput(2, 2, 7);
        // Only two characters fit, so once a and d fill the limit, the two presses of 4 add
        // nothing.
        type(letters, '2', '3', '4', '4');
        assertEquals("ad", letters.getText());
    }

    @Test
    public void clearAndTheEraseKeyDeleteBeforeTheCursor() {
        TextInput input = new TextInput(0, 10, 7);
        assertNull(input.getText());
        assertFalse(input.isComposing());
        type(input, '1', '2', '3', 4096, 8);
        assertEquals("13", input.getText());
        type(input, 7, 7);
        assertEquals("3", input.getText());
        type(input, 8192, 8);
        assertNull(input.getText());
    }
}
