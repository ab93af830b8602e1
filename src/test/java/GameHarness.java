import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless phone (once per JVM) and presses its keys.
 */
public abstract class GameHarness {
    // Device key codes as Layout.mapKeyCode reads them
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    static void startGame() throws Exception {
        startGame("Program.jad");
    }

    /** Starts the game with the given descriptor (e.g. a test copy of Program.jad). */
    static void startGame(final String jadPath) throws Exception {
        Thread phone = new Thread(new Runnable() {
            public void run() {
                // The system class loader lets the tests and the MIDlet share classes, so static
                // fields like GameSession.score read the game's own values.
                Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320",
                        "--rms", "memory", "--propertiesjad", jadPath, "AppLink"});
            }
        });
        // A daemon thread does not keep the JVM alive once the tests finish.
        phone.setDaemon(true);
        phone.start();
        waitFor("the MIDlet to start", new Callable<Boolean>() {
            public Boolean call() {
                return AppLink.midlet != null;
            }
        });
    }

    /** Starts the game and answers the sound question with the given key, then waits for the title. */
    static void startToTitle(int soundAnswer) throws Exception {
        startGame();
        // The question clears the keys before it fades in, so the answer waits for the fade to end
        waitFor("the sound question", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return (Integer) get(GameScene.class, "state") == 7 && ScreenTransition.phase == 0
                        && ScreenTransition.fadeCounter == 0;
            }
        });
        press(soundAnswer);
        waitForState(4);
    }

    static Layout canvas() {
        // The current displayable is cast to Layout, so this fails while any other screen is
        // shown.
        return (Layout) Display.getDisplay(AppLink.midlet).getCurrent();
    }

    static void press(int keyCode) throws Exception {
        canvas().keyPressed(keyCode);
        // 150 ms down and 250 ms after release give the game frames to see the press and the
        // release apart.
        Thread.sleep(150);
        canvas().keyReleased(keyCode);
        Thread.sleep(250);
    }

    static void pressAll(int... keyCodes) throws Exception {
        for (int keyCode : keyCodes) {
            press(keyCode);
        }
    }

    static Object get(Class<?> owner, Object target, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        // setAccessible lets private fields be read; a null target reads a static field.
        field.setAccessible(true);
        return field.get(target);
    }

    static Object get(Class<?> owner, String name) throws Exception {
        return get(owner, null, name);
    }

    static void waitForState(final int state) throws Exception {
        waitFor("GameScene state " + state, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ((Integer) get(GameScene.class, "state")) == state;
            }
        });
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        // A condition already true returns at once without sleeping.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }
}
