/**
 * Counts milliseconds since start(); sleepRemaining sleeps only for the unused part of a duration,
 * skips sleeping once it is spent, and ignores interruption.
 */
public final class ElapsedTimer {

    private long startTime;

    public final void start() {
        startTime = System.currentTimeMillis();
    }

    public final int elapsedMillis() {
        return (int) (System.currentTimeMillis() - startTime);
    }

    public final void sleepRemaining(long duration) {
        long remaining;
        if ((remaining = duration - elapsedMillis()) > 0L) {
            try {
                Thread.sleep(remaining);
            } catch (Exception ignored) {
            }
        }
    }
}
