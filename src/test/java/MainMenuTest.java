import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The main menu jobs through the real start, plus the text, tile-map, points and random rules the
 * game rests on. Every test leaves the game settled at the main menu; the exit test runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest extends GameHarness {
    static GameScene scene;

    @BeforeClass
    public static void openTheMainMenu() throws Exception {
        // Fire answers the sound question so sound starts on, which the sound test asserts before
        // anything else.
        startToTitle(FIRE);
        // Kept as the main menu scene that waitForMenu compares the top against.
        scene = (GameScene) top();
        // The answer's key is still being handled while the title fades in
        waitFor("the answer to be handled", new Callable<Boolean>() {
            public Boolean call() {
                return keysIdle();
            }
        });
        // Leaves the title for the main menu.
        press(FIRE);
        waitForMenu();
    }

    static Object top() throws Exception {
        int count = (Integer) get(Layout.class, "sceneCount");
        // Unlike DanceTest's version this gives null on an empty stack, which the exit test waits
        // for.
        return count == 0 ? null : ((Object[]) get(Layout.class, "scenes"))[count - 1];
    }

    /** True when no fade runs and the key slot is free, so a press now is not overwritten. */
    static boolean keysIdle() {
        return ScreenTransition.phase == 0 && KeyEventTable.keyEvents[0][1] == -1001;
    }

    /** Waits until the menu has slid in, no fade runs and no other scene is on top. */
    static void waitForMenu() throws Exception {
        waitFor("the settled main menu", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // levelMenu must exist because choose reads its selection.
                return top() == scene && scene.busy && (Integer) get(GameScene.class, "state") == 6
                        && keysIdle() && get(GameScene.class, scene, "levelMenu") != null
                        && get(GameScene.class, scene, "scrollY").equals(get(GameScene.class, scene, "bottomY"));
            }
        });
    }

    /** Waits until a scene of the given type is on top with its private int field at value. */
    static Object waitForTop(final Class<?> type, final String field, final int value) throws Exception {
        waitFor(type.getName() + " on top", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Object top = top();
                return type.isInstance(top) && ((GameScreen) top).busy && keysIdle()
                        && (Integer) get(type, top, field) == value;
            }
        });
        return top();
    }

    /** Moves the menu selection to the entry with the given id and selects it. */
    static void choose(int id) throws Exception {
        int[] ids = (int[]) get(GameScene.class, "levelIds");
        int index = 0;
        // An id not in the menu runs the index past the end and throws.
        while (ids[index] != id) {
            index++;
        }
        OptionList menu = (OptionList) get(GameScene.class, scene, "levelMenu");
        // At most one full round of presses; if the selection never reaches index, the assert
        // below fails.
        for (int i = 0; i < ids.length && menu.selectedIndex != index; i++) {
            press(DOWN);
        }
        assertEquals(index, menu.selectedIndex);
        press(FIRE);
    }

    static String jad(String key) throws Exception {
        // Read relative to the working directory.
        BufferedReader in = new BufferedReader(new FileReader("Program.jad"));
        try {
            for (String line; (line = in.readLine()) != null;) {
                if (line.startsWith(key + ":")) {
                    // "Key: value" gives "value"; a missing key gives null.
                    return line.substring(key.length() + 1).trim();
                }
            }
            return null;
        } finally {
            in.close();
        }
    }

    static void waitForSoundOn(final boolean soundOn) throws Exception {
        waitFor("Constants.soundOn " + soundOn, new Callable<Boolean>() {
            public Boolean call() {
                return Constants.soundOn == soundOn;
            }
        });
        waitForMenu();
        // Clock keeps its own soundOn, which must follow Constants.
        assertEquals(soundOn, get(Clock.class, "soundOn"));
    }

    @Test
    public void aboutShowsVPlusTheJadVersionAndScrollsToItsEndOnly() throws Exception {
        choose(4);
        Object dialog = waitForTop(DialogScreen.class, "phase", 3);
        String text = (String) get(DialogScreen.class, dialog, "label");
        int maxScroll = (Integer) get(DialogScreen.class, dialog, "maxScroll");
        int offset = -1;
        // offset starts at -1, so at least one press is made; the loop stops once a press no
        // longer changes scrollOffset, or after 40.
        for (int i = 0; i < 40 && offset != (Integer) get(DialogScreen.class, dialog, "scrollOffset"); i++) {
            offset = (Integer) get(DialogScreen.class, dialog, "scrollOffset");
            press(DOWN);
        }
        // Scrolling stops at or past maxScroll, but by less than one space width.
        assertTrue("stopped at " + offset + " of " + maxScroll, maxScroll > 0 && offset >= maxScroll
                && offset < maxScroll + (Integer) get(DialogScreen.class, dialog, "spaceWidth"));
        press(FIRE);
        waitForMenu();
        // '~' breaks lines in game text, so the version is the whole first line.
        assertTrue(text, text.startsWith("V." + jad("MIDlet-Version") + "~"));
    }

    @Test
    public void soundMenuAppliesThePickAtOnceAndBackGivesMinusOne() throws Exception {
        assertTrue(Constants.soundOn);
        // Back while "Yes" (index 0) is highlighted must answer -1, which switches sound off
        choose(3);
        waitForTop(ChoiceMenu.class, "phase", 1);
        press(LEFT_SOFT);
        waitForSoundOn(false);
        choose(3);
        waitForTop(ChoiceMenu.class, "phase", 1);
        press(FIRE);
        waitForSoundOn(true);
        choose(3);
        waitForTop(ChoiceMenu.class, "phase", 1);
        pressAll(DOWN, FIRE);
        waitForSoundOn(false);

        // With more than 128 answers, up on the first one moves to the last
        int[] options = Constants.confirmOptions;
        // Swapped in for this block only; the finally below puts the real answers back for later
        // tests.
        Constants.confirmOptions = new int[130];
        try {
            choose(3);
            Object question = waitForTop(ChoiceMenu.class, "phase", 1);
            press(UP);
            // 129 is the last of 130 entries.
            assertEquals(129, get(ChoiceMenu.class, question, "selectedIndex"));
            press(LEFT_SOFT);
            // Back answers -1 here too, so sound stays off.
            waitForSoundOn(false);
        } finally {
            Constants.confirmOptions = options;
        }
    }

    @Test
    public void jadMenuEntryFollowsAboutWithId100AndAsksItsMessage() throws Exception {
        int[] ids = (int[]) get(GameScene.class, "levelIds");
        // About (id 4) sits at index 2 and the jad entry at index 3, right after it.
        assertEquals(4, ids[2]);
        assertEquals(100, ids[3]);
        assertEquals(jad("0-Menu"), ((String[]) get(GameScene.class, "levelNames"))[3]);
        choose(100);
        Screen question = (Screen) waitForTop(ChoiceMenu.class, "phase", 1);
        String message = question.label;
        press(LEFT_SOFT);
        waitForMenu();
        // Compared with '~' turned back into spaces, as the label breaks its lines with '~'.
        assertEquals(jad("0-Message"), message.replace('~', ' '));
    }

    /** Leaves a game from the character select through the quit question. */
    static void quitGame() throws Exception {
        press(LEFT_SOFT);
        waitForTop(ChoiceMenu.class, "phase", 1);
        press(FIRE);
        waitForMenu();
    }

    @Test
    public void pointsSavedByOneGameAreLoadedByTheNext() throws Exception {
        choose(0);
        waitForTop(SelectionScreen.class, "state", 1);
        // GameSession has loaded the points; raise the best score as a won round does
        PointsStore.secondaryPoints = 123;
        quitGame();
        // Cleared so the check shows the value came back from the store, not from memory left by
        // the last game.
        PointsStore.secondaryPoints = 0;
        choose(0);
        waitForTop(SelectionScreen.class, "state", 1);
        assertEquals(123, PointsStore.secondaryPoints);
        quitGame();
    }

    /** Bounds of the non-white pixels of img within rows y0..y1-1, as {minX, maxX, minY, maxY}. */
    static int[] ink(Image img, int y0, int y1) {
        int w = img.getWidth();
        int[] rgb = new int[w * img.getHeight()];
        img.getRGB(rgb, 0, w, 0, 0, w, img.getHeight());
        // Starts inverted; with no ink maxX and maxY stay -1, which the tests use to check that a
        // line was drawn.
        int[] box = {w, -1, y1, -1};
        for (int y = y0; y < y1; y++) {
            for (int x = 0; x < w; x++) {
                // Alpha is masked off, so only pure white counts as background.
                if ((rgb[y * w + x] & 0xffffff) != 0xffffff) {
                    box[0] = Math.min(box[0], x);
                    box[1] = Math.max(box[1], x);
                    box[2] = Math.min(box[2], y);
                    box[3] = Math.max(box[3], y);
                }
            }
        }
        return box;
    }

    static Image drawn(int x, int y, int anchor, String text) {
        Image img = Image.createImage(120, 120);
        Graphics g = img.getGraphics();
        g.setColor(0xffffff);
        g.fillRect(0, 0, 120, 120);
        GameText.setTextArea(0, 0, 120, 120);
        GameText.setColor(0);
        GameText.drawText(g, x, y, 0xff000000 | anchor, text);
        return img;
    }

    @Test
    public void gameTextWrapsMeasuresAndPlacesMultiLineText() throws Exception {
        // The game thread paints with GameText too; Layout.paint holds this lock
        synchronized (canvas()) {
            GameText.setFont("plain");
            int h = GameText.lineHeight();
            // The width fits "aaa bbb", so "ccc" moves to its own line and the blank line from
            // "~~" is kept.
            String wrapped = GameText.wrapText("aaa bbb ccc~~ddd", GameText.stringWidth("aaa bbb"));
            assertEquals("aaa bbb~ccc~~ddd", wrapped);
            // Four lines, so four line heights.
            assertEquals(4 * h, GameText.lineHeight(wrapped));

            Image centred = drawn(60, 60, Graphics.HCENTER | Graphics.VCENTER, "MM~MMMM");
            // Centred on (60, 60), the first line sits in rows 60-h to 59 and the second in 60 to
            // 59+h.
            int[] all = ink(centred, 0, 120), first = ink(centred, 60 - h, 60), second = ink(centred, 60, 60 + h);
            assertTrue(all[2] >= 60 - h && all[3] < 60 + h && first[1] >= 0 && second[1] >= 0);
            // Each line is centred on its own: its midpoint lies within 1.5 px of x 60.
            assertEquals(60, (first[0] + first[1]) / 2.0, 1.5);
            assertEquals(60, (second[0] + second[1]) / 2.0, 1.5);
            assertTrue(second[1] - second[0] > first[1] - first[0]);

            // Anchored bottom-right at (100, 100), the text ends above row 100 and left of column
            // 100.
            Image corner = drawn(100, 100, Graphics.BOTTOM | Graphics.RIGHT, "MM~MMMM");
            all = ink(corner, 0, 120);
            first = ink(corner, 100 - 2 * h, 100 - h);
            second = ink(corner, 100 - h, 100);
            assertTrue(all[2] >= 100 - 2 * h && all[3] < 100 && first[1] >= 0);
            // Both lines end within 3 px of x 100, so each is right-aligned by itself.
            assertTrue(all[1] < 100 && first[1] >= 97 && second[1] >= 97);
            GameText.setColor(Constants.defaultColor);
        }
    }

    @Test
    public void tileMapIndicesPastTheSheetDrawEarlierFramesMirrored() throws Exception {
        synchronized (canvas()) {
            // coverTiles has N = 2 frames, so byte 2 is frame 1 mirrored
            TileMapView view = new TileMapView("coverTiles.is", new byte[][] {{1}, {2}}, 0, 0, 48, 24, true);
            Constants.imageCache.releaseImage(view.tileset);
            // The placeholder frames are flat, so frame 1 gets a left-red, right-blue picture
            int[] pixels = new int[24 * 24];
            for (int i = 0; i < pixels.length; i++) {
                // Left half red, right half blue, so a mirrored copy shows blue first.
                pixels[i] = i % 24 < 12 ? 0xff0000 : 0x0000ff;
            }
            ImageSet sheet = new ImageSet("coverTiles.is");
            Field image = ImageSet.class.getDeclaredField("image");
            image.setAccessible(true);
            image.set(sheet, Image.createRGBImage(pixels, 24, 24, false));
            view.tileset = sheet;
            view.scrollTo(0, 0);
            Image out = Image.createImage(48, 24);
            view.draw(out.getGraphics());
            int[] row = new int[48];
            out.getRGB(row, 0, 48, 0, 12, 48, 1);
            // Tile 0 is frame 1 as is (x 2 red, x 21 blue); tile 1 is mirrored from x 24, so x 26
            // is its local 2, blue, and x 45 its local 21, red.
            assertEquals(0xff0000, row[2] & 0xffffff);
            assertEquals(0x0000ff, row[21] & 0xffffff);
            assertEquals(0x0000ff, row[26] & 0xffffff);
            assertEquals(0xff0000, row[45] & 0xffffff);

            // Without wrapping the view is clipped to the map, and its columns stay inside the data
            TileMapView clipped = new TileMapView("coverTiles.is", new byte[][] {{1}, {2}}, 0, 0, 240, 24, false);
            // No assert: this passes as long as drawing and releasing throw nothing.
            clipped.scrollTo(0, 0);
            clipped.draw(out.getGraphics());
            clipped.release();
        }
    }

    @Test
    public void frameExtentCountsMirroredSpritesAndSkipsEmptySlots() throws Exception {
        TileMap map = new TileMap("dancer", new ImageCache(), GameSession.characterFiles[0], null, false);
        ImageSet sprite = map.sprites[0];
        // Slot 0 is empty; slot 1 is the sprite's first frame mirrored, its bottom at y 1000
        map.sprites = new ImageSet[] {sprite, sprite};
        map.spriteIndices = new short[][][] {{{0, -1}}};
        map.yOffsets = new short[][][] {{{0, 1000}}};
        assertEquals(sprite.frameHeight(0), map.getExtent(0, 0));
    }

    @Test
    public void randomBetweenCoversBothEnds() {
        // Four possible values over 2000 draws; missing one end by chance has odds of (3/4)^2000.
        boolean low = false, high = false;
        for (int i = 0; i < 2000; i++) {
            int value = Clock.randomBetween(-2, 1);
            assertTrue(value >= -2 && value <= 1);
            low |= value == -2;
            high |= value == 1;
        }
        assertTrue(low && high);
    }

    /**
     * The z prefix puts this last under NAME_ASCENDING, since after it no MIDlet remains.
     */
    @Test
    public void zExitAnsweredNoStaysAndYesEndsTheMidlet() throws Exception {
        choose(-1);
        waitForTop(ChoiceMenu.class, "phase", 1);
        // Down then fire answers No, and the menu stays.
        pressAll(DOWN, FIRE);
        waitForMenu();
        choose(-1);
        waitForTop(ChoiceMenu.class, "phase", 1);
        press(FIRE);
        // Yes moves the scene to state 9, and the scene stack then empties.
        waitForState(9);
        waitFor("the scene stack to empty", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return top() == null;
            }
        });
    }
}
