/*
 * Runs one WorldDownloader at a time on a single daemon thread and keeps a status string for it.
 * start first pauses any current downloader, then builds a new one and queues its run. When a run
 * ends, finished is called only if the worker is not paused and that downloader is still the
 * current one, so a replaced run reports nothing. pause saves the downloaded and total byte counts
 * as a waiting status. All methods lock on the worker.
 */
package su.gardevia.engine.proto;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/* Runs at most one WorldDownloader at a time on a single daemon thread.
   Pausing keeps the last known progress as a "waiting" status. */
final class WorldDownloadWorker {
    /**
     * With one thread, a new run is queued behind a cancelled run until that run returns.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "ussr-world-download");
        thread.setDaemon(true);
        return thread;
    });
    private WorldDownloader downloader;
    private String saved = "idle|0|0|";
    private boolean paused = true;

    synchronized String status() {
        // Returns the saved waiting status until the new downloader leaves its idle state, so the
        // progress shown does not fall back to zero on resume.
        return paused || downloader == null || downloader.state().startsWith("idle|") ? saved : downloader.state();
    }

    synchronized void start(File dir, String origin, BooleanSupplier online,
        Consumer<String> notes, WorldDownloader.ConnectionFactory openHttp,
        Consumer<Boolean> finished) {
        start(dir, origin, online, notes, openHttp, finished, () -> {});
    }

    synchronized void start(File dir, String origin, BooleanSupplier online,
        Consumer<String> notes, WorldDownloader.ConnectionFactory openHttp,
        Consumer<Boolean> finished, WorldDownloader.Preparation preparation) {
        start(dir, origin, online, notes, openHttp, finished, preparation, null);
    }

    synchronized void start(File dir, String origin, BooleanSupplier online,
        Consumer<String> notes, WorldDownloader.ConnectionFactory openHttp,
        Consumer<Boolean> finished, WorldDownloader.Preparation preparation,
        WorldDownloader.PlanSource freshPlan) {
        pause("Возобновляем загрузку…");
        WorldDownloader next = new WorldDownloader(dir, origin, online, notes, openHttp);
        next.prepareWith(preparation);
        if (freshPlan != null) next.usePlan(freshPlan);
        downloader = next;
        paused = false;
        io.execute(() -> {
            boolean done = next.run();
            synchronized (WorldDownloadWorker.this) {
                if (paused || downloader != next) return;
            }
            // Called outside the lock, so the callback cannot block status or pause.
            finished.accept(done);
        });
    }

    /* Cancels the current downloader and remembers its progress as waiting. */
    synchronized void pause(String reason) {
        // For example, running|500|1000|x becomes waiting|500|1000|reason|0|0; with fewer than
        // three fields the counts become 0|0.
        String[] parts = status().split("\\|", -1);
        saved = "waiting|" + (parts.length > 2 ? parts[1] + "|" + parts[2] : "0|0")
            + "|" + reason + "|0|0";
        paused = true;
        if (downloader != null) downloader.cancel();
    }

    synchronized void kick() {
        if (!paused && downloader != null) downloader.kick();
    }
}
