import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Static services: delays and frame pacing, random numbers, music, resources and network.
 */
public final class Clock {

    private static final ElapsedTimer frameTimer = new ElapsedTimer();

    // A field initialiser, because GameSession's static block draws numbers at class load.
    private static final Random generator = new Random();

    private static Player player;

    // Set by setSoundEnabled and setFrozen, which always get the same value (true = sound on).
    private static boolean soundOn;

    /**
     * A plain delay; an interrupt just ends it early.
     */
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }

    public static void markFrame() {
        frameTimer.start();
    }

    /**
     * Sleeps only what is left of ms since markFrame.
     */
    public static void waitFrame(int ms) {
        frameTimer.sleepRemaining(ms);
    }

    /**
     * A uniform value from low to high, both included.
     */
    public static int randomBetween(int low, int high) {
        // The >>> 1 clears the sign bit, so the remainder is never negative. Requires high >= low,
        // because a range of zero throws ArithmeticException.
        return low + (generator.nextInt() >>> 1) % (high - low + 1);
    }

    /**
     * Stops the current track, then plays name only while sound is on. Failures are ignored.
     */
    public static void playMusic(String name, boolean loop) {
        stopMusic();
        if (soundOn) {
            try {
                // If start fails after createPlayer succeeds, player stays set, so the next
                // stopMusic still closes it.
                player = Manager.createPlayer(Clock.class.getResourceAsStream(name), "audio/midi");
                if (loop) {
                    // A loop count of -1 repeats until stopped.
                    player.setLoopCount(-1);
                }
                player.start();
            } catch (Exception ignored) {
            }
        }
    }

    public static void stopMusic() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception ignored) {
            }
            try {
                player.close();
            } catch (Exception ignored) {
            }
            // Cleared even when stop or close failed, so a player is never reused.
            player = null;
        }
    }

    public static void setSoundEnabled(boolean on) {
        soundOn = on;
        if (!on) {
            stopMusic();
        }
    }

    public static void setFrozen(boolean on) {
        setSoundEnabled(on);
    }

    /**
     * Opens a resource of the jar; a name without a leading "/" is taken from the root.
     */
    public static DataInputStream openResource(String name) throws IOException {
        // The "/" is added so the lookup starts at the jar root. playMusic adds none, so its names
        // must already start with one.
        InputStream stream = Clock.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
        // A missing resource comes back as null. The name becomes the exception message.
        if (stream == null) {
            throw new IOException(name);
        }
        return new DataInputStream(stream);
    }

    /**
     * True when the platform accepted the URL.
     */
    public static boolean openUrl(String url) {
        try {
            // Any exception here, including an unsupported URL, is reported as false.
            AppLink.midlet.platformRequest(url);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Fetches url, posting post as the body when it is not null, and returns the whole answer.
     */
    public static byte[] download(String url, byte[] post) throws IOException {
        HttpConnection connection = (HttpConnection) Connector.open(url);
        try {
            if (post != null) {
                connection.setRequestMethod(HttpConnection.POST);
                OutputStream out = connection.openOutputStream();
                out.write(post);
                // The body is written and closed before openInputStream, which sends the request.
                out.close();
            }
            InputStream in = connection.openInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int value;
            // Reads to end of stream with no size limit, so the whole answer is held in memory.
            while ((value = in.read()) != -1) {
                buffer.write(value);
            }
            in.close();
            return buffer.toByteArray();
        } finally {
            // Closed on every path, including a failed write or read.
            connection.close();
        }
    }
}
