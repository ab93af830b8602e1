/**
 * The background job run by ListUtil.runInBackground: it repaints the screen until cancelled.
 */
public final class Task {

    public volatile boolean running;

    private volatile boolean cancelled;

    public void execute() throws Exception {
        cancelled = false;
        // Set first, because runInBackground spins until it is true.
        running = true;
        // Checked once per pass, so a cancel takes effect only after the current tick and up to
        // 100 ms of sleep.
        while (!cancelled) {
            GameScreen.tick();
            Clock.sleep(100);
        }
    }

    public void cancel() {
        cancelled = true;
        running = false;
    }
}
