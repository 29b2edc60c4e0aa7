/*
 * Downloads a world package into a directory, with resume, SHA-256 checks and retries. run()
 * repeats attempts; each runs the preparation hook and then download(). download() either reads a
 * JSON manifest, possibly pinned by a .required-manifest.json marker, or takes a plan from a
 * PlanSource. It then fetches each missing file into a .part file, checks its digest and renames
 * it into place, with world.idx last. Files of 8 MiB or more go as parallel byte ranges written in
 * order, smaller ones sequentially. Progress goes to a pipe-separated state string, and the wake
 * lock guards the retry wait, cancellation and the open connections.
 */
package su.gardevia.engine.proto;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance serves one target directory. run() and the download methods run on one caller
 * thread, while state(), cancel() and kick() may be called from other threads.
 */
final class WorldDownloader {
    static final int CONNECT_TIMEOUT_MS = 15000, READ_TIMEOUT_MS = 30000;
    /**
     * Delay in seconds for consecutive failures 1 to 5; later failures stay at the last entry.
     */
    static final long[] BACKOFF_SECONDS = {2, 4, 8, 16, 30};
    private final File dir; private final String manifestUrl; private final BooleanSupplier online;
    /**
     * state holds "status|done|total|label|speedBps|attempt", or fewer fields for idle and done.
     * It is volatile so state() on another thread sees each whole new string.
     */
    private final Consumer<String> log;private final ConnectionFactory connections; private volatile String state = "idle|0|0|";
    private final Set<String> verifiedThisRun = new HashSet<>();
    /**
     * done counts bytes of finished files and live also counts bytes of the file in transfer.
     * kicked and the wake monitor drive the retry wait, and wake also guards activeConnections and
     * every RangeBatch socket set.
     */
    private long total, done; private volatile long live; private boolean kicked; private final Object wake = new Object();
    private final Set<HttpURLConnection> activeConnections = new HashSet<>();
    /**
     * usableSpace defaults to the directory's usable space and can be replaced through
     * spaceAvailable().
     */
    private volatile boolean cancelled; private LongSupplier usableSpace;
    /**
     * lastReceived is a System.nanoTime() value, and 0 means no bytes yet in the current transfer.
     */
    private volatile long speed, lastReceived;
    /**
     * Progress window fields, only changed inside the methods synchronized on this.
     */
    private long windowStart, windowBytes, lastLog, lastProgress, transferBase, transferBytes;
    private PlanSource planSource;
    /**
     * Set by downloadPlan for a plan of kind "repair"; run() then fails at once instead of
     * retrying.
     */
    private boolean repairTransfer;
    interface PlanSource { JSONObject get() throws Exception; }
    /**
     * Runs before every attempt; any exception it throws is handled like a download failure.
     */
    private Preparation preparation = () -> {};
    interface Preparation { void run() throws Exception; }
    interface ConnectionFactory { HttpURLConnection open(URL url) throws IOException; }
    /**
     * How long a stopped range pool may take to end before it is retired and the run is halted.
     */
    static final long RANGE_STOP_TIMEOUT_MS = 2000L;
    /**
     * Static so that pools retired by any instance block the next attempt of every instance until
     * they end.
     */
    private static final Set<ExecutorService> retiring = new HashSet<>();
    private static final class RangeShutdownException extends IOException {
        RangeShutdownException() { super("Range workers did not stop within deadline"); }
    }
    /**
     * Groups the range requests of one parallel file transfer. Once stopped is set, late workers
     * neither open sockets nor count progress.
     */
    static final class RangeBatch {
        volatile boolean stopped;
        final Set<HttpURLConnection> sockets = new HashSet<>();
        private RangeBatch() {}
    }
    /**
     * All retired pools share one deadline of RANGE_STOP_TIMEOUT_MS. Waiting stops at the first
     * pool that does not end in time. Terminated pools are then dropped, and any left over cause
     * RangeShutdownException.
     */
    private static synchronized void awaitRetired() throws RangeShutdownException, InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(RANGE_STOP_TIMEOUT_MS);
        for (ExecutorService service : retiring) {
            long remaining = deadline - System.nanoTime();
            if (remaining <= 0 || !service.awaitTermination(remaining, TimeUnit.NANOSECONDS)) break;
        }
        retiring.removeIf(ExecutorService::isTerminated);
        if (!retiring.isEmpty()) throw new RangeShutdownException();
    }
    private static synchronized void retire(ExecutorService service) { retiring.add(service); }
    /**
     * The default factory opens a plain URL connection and casts it to HttpURLConnection.
     */
    WorldDownloader(File dir, String manifestUrl, BooleanSupplier online, Consumer<String> log) { this(dir, manifestUrl, online, log, url -> (HttpURLConnection)url.openConnection()); }
    WorldDownloader(File dir, String manifestUrl, BooleanSupplier online, Consumer<String> log, ConnectionFactory connections) { this.dir = dir; this.manifestUrl = manifestUrl; this.online = online; this.log = log; this.connections = connections; this.usableSpace = dir::getUsableSpace; }
    void spaceAvailable(LongSupplier usableSpace) { this.usableSpace = usableSpace; }
    void usePlan(PlanSource source) { planSource = source; }
    void prepareWith(Preparation preparation) { this.preparation = preparation; }
    /**
     * Reports zero speed once no byte has arrived for over 2 seconds during a running transfer.
     * For example, "running|100|200|a.pak|5000|1" is returned as "running|100|200|a.pak|0|1".
     */
    String state() {
        String s = state; if (!s.startsWith("running|") || lastReceived == 0 || System.nanoTime() - lastReceived <= 2_000_000_000L) return s;
        // The -1 limit keeps empty trailing fields, so joining gives back the same layout.
        String[] p = s.split("\\|", -1); if (p.length > 4) p[4] = "0"; return String.join("|", p);
    }
    void cancel() {
        final List<HttpURLConnection> sockets;
        synchronized (wake) {
            // The flag and the socket snapshot are taken under wake. A connection opened
            // concurrently either appears in this snapshot or fails its own re-check in open().
            if (cancelled) return; cancelled = true; sockets = new ArrayList<>(activeConnections); kick();
        }
        for (HttpURLConnection c : sockets) {
            // Disconnect on daemon threads so cancel() does not wait for the sockets.
            Thread close = new Thread(c::disconnect, "ussr-world-close");
            close.setDaemon(true); close.start();
        }
    }
    /**
     * Also honours thread interruption, which is how shutdownNow() stops range workers.
     */
    private void checkCancelled() throws InterruptedIOException { if (cancelled || Thread.currentThread().isInterrupted()) throw new InterruptedIOException("world download cancelled"); }
    /**
     * Ends a pending backoff wait early so the next attempt starts at once.
     */
    void kick() { synchronized (wake) { kicked = true; wake.notifyAll(); } }
    /**
     * The attempt is clamped into the table: 0 or 1 give 2 s, 3 gives 8 s, and 7 gives 30 s.
     */
    static long backoffSeconds(int attempt) { return BACKOFF_SECONDS[Math.max(0, Math.min(attempt - 1, BACKOFF_SECONDS.length - 1))]; }
    /**
     * Returns true only after a complete, verified download. Returns false on cancellation, on a
     * requirement, storage or access failure, or on a non-retried repair failure.
     */
    boolean run() {
        try {
            int fails = 0;
            // Retries without limit until success, a terminal failure or cancel().
            for (int attempt = 1; !cancelled; attempt++) {
                // Bytes on disk before the attempt, used to tell whether a failed attempt still
                // made progress.
                long before = totalBytesOnDisk();
                try {
                    // awaitRetired() comes first, so no new transfer starts while range workers of
                    // an earlier batch may still write to the same files.
                    awaitRetired(); preparation.run(); download(attempt); checkCancelled();
                    state = "done|1|1|"; log.accept("world download complete after " + attempt + " attempt(s)"); return true;
                } catch (Exception e) {
                    // Exceptions caused by cancelling sockets are not reported as failures.
                    if (cancelled) return false;
                    // Range workers from an earlier batch are still running: stop instead of starting another batch.
                    if (e instanceof RangeShutdownException) throw e;
                    if (e instanceof RequirementException) {
                        // Keeps the best progress figure so the UI does not jump back.
                        state = "update-required|" + Math.max(done, live) + "|" + total + "|Нужно обновить игру|0|" + attempt;
                        log.accept("world requirement failed: " + e.getMessage()); return false;
                    }
                    // Everything except a storage failure is retried with backoff.
                    if (!(e instanceof SpaceException) && !String.valueOf(e.getMessage()).contains("ENOSPC") && !String.valueOf(e.getMessage()).contains("No space")) {
                        // Without a manifest address or a plan, retrying cannot help, so the run
                        // fails at once.
                        if (manifestUrl.isEmpty() && planSource == null) { state = "failed|0|0|Адрес загрузки карты не задан|0|0"; return false; }
                        // With a plan, HTTP 401 and 403 are taken as a lost authorisation and end
                        // the run instead of retrying.
                        if (planSource != null && e.getMessage() != null && (e.getMessage().contains("HTTP 401") || e.getMessage().contains("HTTP 403"))) {
                            state = "failed|" + Math.max(done, live) + "|" + total + "|Не удалось подтвердить доступ. Повторите проверку обновления|0|0"; return false;
                        }
                        // Errors raised inside range workers end the run.
                        if (e instanceof ExecutionException && e.getCause() instanceof Error) throw (Error)e.getCause();
                        // Repair transfers are not retried.
                        if (repairTransfer) { state = "failed|" + Math.max(done, live) + "|" + total + "|" + describe(e) + "|0|0"; return false; }
                        // If the attempt grew the files on disk, the failure count resets to 1, so
                        // a flaky but progressing link keeps the 2 s delay. Three attempts in a
                        // row with no new bytes wait 2, 4 and then 8 seconds.
                        long resumed = Math.max(0, totalBytesOnDisk() - before); fails = resumed > 0 ? 1 : fails + 1; long delay = backoffSeconds(fails);
                        String reason = describe(e);
                        log.accept("world download attempt " + attempt + " failed: " + e + " (resumed +" + resumed + " bytes this attempt, " + Math.max(done, live) + "/" + total + " done); retry in " + delay + " s");
                        // Returns early when kick() or cancel() is called; the loop then re-checks
                        // cancelled.
                        waitFor(delay, reason, attempt);
                        continue;
                    }
                    // A SpaceException already carries the megabyte amount; other out-of-space
                    // errors get a generic message.
                    String reason = e instanceof SpaceException ? e.getMessage() : "Не хватает места на устройстве";
                    state = "failed|" + Math.max(done, live) + "|" + total + "|" + reason + "|0|" + attempt;
                    log.accept("world storage failed: " + e.getMessage()); return false;
                }
            }
            // Reached only when cancelled ends the loop.
            return false;
        } catch (Throwable error) {
            // Catches anything that escapes the attempt loop, such as the rethrown
            // RangeShutdownException or an Error from a range worker, and turns it into a failed
            // state.
            state = error instanceof OutOfMemoryError ? "failed|0|0|Не хватает памяти, нажмите «Повторить»|0|0" : "failed|0|0|Ошибка загрузки карты, нажмите «Повторить»|0|0";
            // Guarded so that a failing logger cannot turn the false result into an exception.
            try { log.accept("world download failed: " + error); } catch (Throwable ignored) { }
            return false;
        }
    }
    /**
     * Counts the wait down while publishing a "waiting" state with the seconds left.
     */
    private void waitFor(long seconds, String reason, int attempt) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        synchronized (wake) {
            // Wakes at least every 250 ms to refresh the countdown, which rounds up, so 1500 ms
            // left shows as 2. An interrupt ends the wait and leaves kicked set for the next wait.
            while (!kicked && !cancelled) { long left = end - System.currentTimeMillis(); if (left <= 0) break; state = "waiting|" + Math.max(done, live) + "|" + total + "|" + reason + "|" + ((left + 999) / 1000) + "|" + attempt; try { wake.wait(Math.min(left, 250)); } catch (InterruptedException e) { return; } }
            if (kicked) log.accept("world download: immediate retry (network back or button)");
            // Reset under the lock so that a kick arriving during the next attempt still cuts the
            // following wait short.
            kicked = false;
        }
    }

    /**
     * Maps a failure to a user-facing message. A lost connection reported by online takes priority
     * over the exception's own type.
     */
    String describe(Throwable e) {
        if (e instanceof RangeShutdownException) return "Ожидаем остановку предыдущего соединения";
        if (online != null && !online.getAsBoolean()) return "Нет подключения к интернету";
        if (e instanceof UnknownHostException) return "Не удаётся найти сервер (проверьте интернет)";
        if (e instanceof SocketTimeoutException) return "Сервер не отвечает";
        String m = String.valueOf(e.getMessage());
        if (m.contains("checksum mismatch")) return "Файл не прошёл проверку, загружаем заново";
        if (m.contains("ENOSPC") || m.contains("No space")) return "Не хватает места на устройстве";
        // Matches the "HTTP 4xx/5xx" texts built by the download methods.
        if (m.contains("HTTP 4") || m.contains("HTTP 5")) return "Сервер недоступен (" + m + ")";
        return "Обрыв связи, повторяем";
    }

    /**
     * Sums the .part files, the .pak files and world.idx. run() compares this total before and
     * after an attempt to detect progress.
     */
    private long totalBytesOnDisk() {
        File[] kids = dir.listFiles(); long n = 0;
        // listFiles() returns null when the directory is missing or unreadable.
        if (kids == null) return 0;
        for (File f : kids) if (f.getName().endsWith(".part") || f.getName().endsWith(".pak") || f.getName().equals("world.idx")) n += f.length();
        return n;
    }

    /**
     * Streams the file through a 1 MiB buffer and returns the digest as lowercase hex.
     */
    static String sha256(File f) throws Exception {
        MessageDigest d = MessageDigest.getInstance("SHA-256"); byte[] b = new byte[1 << 20];
        try (InputStream in = new FileInputStream(f)) { int n; while ((n = in.read(b)) > 0) d.update(b, 0, n); }
        StringBuilder s = new StringBuilder(); for (byte x : d.digest()) s.append(String.format("%02x", x)); return s.toString();
    }

    /**
     * Reads a whole stream as UTF-8 and caps it at 1 MiB. A read that would pass the cap throws,
     * so oversized manifests or tag files fail before taking memory.
     */
    static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1 << 16]; int count;
        while ((count = in.read(buffer)) > 0) { if (count > (1 << 20) - out.size()) throw new IOException("metadata too large"); out.write(buffer, 0, count); }
        return out.toString("UTF-8");
    }
    /**
     * Writes to a .tmp sibling and syncs it before renaming, so a crash leaves either the old file
     * or the complete new one.
     */
    private static void writeAtomic(File file, byte[] data) throws IOException {
        File temporary = new File(file.getPath() + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temporary)) { output.write(data); output.getFD().sync(); }
        if (!temporary.renameTo(file)) throw new IOException("rename " + file.getName());
    }
    /**
     * Files under PARALLEL_THRESHOLD are fetched sequentially. Larger ones use up to
     * RANGE_CONNECTIONS concurrent ranges of RANGE_BYTES each, and IO_BYTES sizes the buffers and
     * read chunks.
     */
    static final long PARALLEL_THRESHOLD = 8L * 1024 * 1024; static final int RANGE_BYTES = 2 * 1024 * 1024, RANGE_CONNECTIONS = 4, IO_BYTES = 256 * 1024;
    /**
     * Signals that the server package differs from the pinned requirement; run() reports it as
     * update-required instead of retrying.
     */
    private static final class RequirementException extends IOException { RequirementException(String message) { super(message); } }
    /**
     * Stores the manifest text that later downloads must match. It is rewritten only when the
     * stored text differs or cannot be read.
     */
    static void installRequirement(File directory, String manifest) throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Cannot create world directory");
        File marker = new File(directory, ".required-manifest.json");
        if (marker.isFile()) try (InputStream input = new FileInputStream(marker)) { if (manifest.equals(readAll(input))) return; }
        catch (IOException ignored) { }
        writeAtomic(marker, manifest.getBytes("UTF-8"));
    }
    /**
     * Checks the manifest structure and returns its file array: a safe version string, 1 to 4096
     * unique .pak or .idx names, non-negative sizes whose sum cannot overflow, lowercase 64-hex
     * digests and a world.idx entry.
     */
    private static JSONArray validateManifest(JSONObject manifest) throws Exception {
        if (!manifest.getString("version").matches("[A-Za-z0-9_.-]{1,128}")) throw new IOException("bad package version");
        JSONArray files = manifest.getJSONArray("files"); if (files.length() == 0 || files.length() > 4096) throw new IOException("bad file count");
        Set<String> names = new HashSet<>(); long total = 0;
        for (int i = 0; i < files.length(); i++) {
            JSONObject file = files.getJSONObject(i); String name = file.getString("name");
            if (!name.matches("[A-Za-z0-9_-]+\\.(pak|idx)") || !names.add(name)) throw new IOException("bad or duplicate file name");
            // Checking size against Long.MAX_VALUE - total first keeps the running sum from
            // overflowing.
            long size = file.getLong("size"); if (size < 0 || size > Long.MAX_VALUE - total) throw new IOException("bad package size"); total += size;
            if (!file.getString("sha256").matches("[0-9a-f]{64}")) throw new IOException("bad file digest");
        }
        if (!names.contains("world.idx")) throw new IOException("missing world index");
        return files;
    }
    /**
     * Without a marker any valid manifest passes. With one, the version, the file count and each
     * pinned file's size and digest must match.
     */
    private static void verifyRequirement(File directory, JSONObject manifest) throws Exception {
        JSONArray files = validateManifest(manifest); File marker = new File(directory, ".required-manifest.json");
        if (!marker.isFile()) return; JSONObject pinned; try (InputStream input = new FileInputStream(marker)) { pinned = new JSONObject(readAll(input)); }
        JSONArray pinnedFiles = validateManifest(pinned);
        if (!manifest.getString("version").equals(pinned.getString("version")) || files.length() != pinnedFiles.length()) throw new RequirementException("world package differs from this APK requirement");
        for (int index = 0; index < pinnedFiles.length(); index++) {
            JSONObject old = pinnedFiles.getJSONObject(index); boolean same = false;
            // Names are unique after validation, so at most one candidate sets same.
            for (int current = 0; current < files.length(); current++) { JSONObject candidate = files.getJSONObject(current); if (old.getString("name").equals(candidate.getString("name"))) same = old.getLong("size") == candidate.getLong("size") && old.getString("sha256").equals(candidate.getString("sha256")); }
            if (!same) throw new RequirementException("world package digest differs from this APK requirement");
        }
    }
    /**
     * Derives the pinned manifest address from the pinned version. For manifestUrl
     * "base/manifest.json" and version "v2" it gives "base/v2/manifest.json". If manifestUrl is
     * already "base/v2/manifest.json", it is kept as it is.
     */
    private String pinnedManifestUrl() throws Exception {
        File marker = new File(dir, ".required-manifest.json"); if (!marker.isFile()) return manifestUrl;
        JSONObject pinned; try (InputStream input = new FileInputStream(marker)) { pinned = new JSONObject(readAll(input)); } validateManifest(pinned);
        // Rejects versions that would make a path step to the same or parent directory.
        String version = pinned.getString("version"); if (version.equals(".") || version.equals("..")) throw new RequirementException("invalid pinned version");
        String parent = manifestUrl.substring(0, manifestUrl.lastIndexOf('/') + 1);
        return parent.endsWith("/" + version + "/") ? parent + "manifest.json" : parent + version + "/manifest.json";
    }
    /**
     * True when the target has the listed size and digest. A match is cached by name plus digest,
     * so each file is hashed at most once per instance.
     */
    private boolean matches(JSONObject f) throws Exception {
        String name = f.getString("name"), digest = f.getString("sha256"); File target = new File(dir, name);
        if (!target.isFile() || target.length() != f.getLong("size")) return false;
        if (verifiedThisRun.contains(name + digest)) return true;
        if (!digest.equals(sha256(target))) return false; verifiedThisRun.add(name + digest); return true;
    }
    /**
     * Rounds the shortfall up to whole MiB: 1 byte or 1048576 bytes give 1, and 1048577 gives 2.
     */
    private static final class SpaceException extends IOException { SpaceException(long missing) { super("Освободите " + ((Math.max(1, missing) - 1) / (1024L * 1024L) + 1) + " МБ"); } }
    /**
     * Adds one MiB of headroom to the bytes still missing for each file that is not yet correct.
     * Bytes in a .part file are credited only when its .part.sha256 names the same digest.
     */
    private void requireSpace(List<JSONObject> files) throws Exception {
        long required = 1024L * 1024L; // one megabyte of headroom
        for (JSONObject file : files) if (!matches(file)) {
            long size = file.getLong("size"), received = 0; String name = file.getString("name"), digest = file.getString("sha256");
            File part = new File(dir, name + ".part"), sidecar = new File(dir, name + ".part.sha256");
            if (sidecar.isFile() && UpdateCatalog.read(sidecar).equals(digest)) received = Math.min(size, part.length());
            long missing = size - received;
            // Stops at Long.MAX_VALUE instead of overflowing.
            required = missing > Long.MAX_VALUE - required ? Long.MAX_VALUE : required + missing;
        }
        long available = Math.max(0, usableSpace.getAsLong()); if (required > available) throw new SpaceException(required - available);
    }
    /**
     * Checks a directory against a manifest, or against the stored manifest.json when none is
     * given. It needs every file present with the right size and digest, and it enforces the
     * pinned requirement.
     */
    static boolean verify(File directory, JSONObject manifest) throws Exception {
        JSONObject source = manifest;
        // Without a manifest or a stored manifest.json, nothing can count as installed.
        if (source == null) { File stored = new File(directory, "manifest.json"); if (!stored.isFile()) return false; try (InputStream input = new FileInputStream(stored)) { source = new JSONObject(readAll(input)); } }
        // A RequirementException from the pin check propagates instead of returning false.
        JSONArray files = validateManifest(source); verifyRequirement(directory, source); String version = source.getString("version"); File marker = new File(directory, ".verified-" + version);
        MessageDigest fingerprint = MessageDigest.getInstance("SHA-256");
        for (int index = 0; index < files.length(); index++) {
            JSONObject file = files.getJSONObject(index); File actual = new File(directory, file.getString("name"));
            if (!actual.isFile() || actual.length() != file.getLong("size")) return false;
            // The fingerprint covers name, length, modification time and digest, and is written to
            // the .verified-<version> marker once the full check passes.
            fingerprint.update((file.getString("name") + "|" + actual.length() + "|" + actual.lastModified() + "|" + file.getString("sha256") + "\n").getBytes("UTF-8"));
        }
        byte[] expected = fingerprint.digest();
        // Every file is hashed again on each call, whatever the fingerprint holds.
        for (int index = 0; index < files.length(); index++) { JSONObject file = files.getJSONObject(index); if (!sha256(new File(directory, file.getString("name"))).equals(file.getString("sha256"))) return false; }
        // The marker is only a cache; failing to write it does not fail verification.
        try { writeAtomic(marker, expected); } catch (IOException ignored) { }
        return true;
    }
    /**
     * Result of one range request. count is the number of leading bytes filled, and error holds a
     * failure instead of throwing so that worker results can be collected. unsupported means the
     * server ignored the Range or the resource changed.
     */
    static final class Block { final byte[] bytes; int count; IOException error; String etag; boolean unsupported; Block(int length) { bytes = new byte[length]; } }
    private HttpURLConnection open(String url) throws IOException { return open(url, null); }
    /**
     * Fails when the download is cancelled or the batch this request belongs to was stopped.
     */
    private void checkRange(RangeBatch batch) throws InterruptedIOException {
        checkCancelled(); if (batch != null && batch.stopped) throw new InterruptedIOException("Range batch stopped");
    }
    /**
     * Disconnects on a daemon thread so the caller does not wait on a blocking socket.
     */
    private static void disconnectAsync(HttpURLConnection connection) {
        Thread close = new Thread(connection::disconnect, "ussr-world-close");
        close.setDaemon(true); close.start();
    }
    /**
     * Opens a configured connection and registers it for cancel(). The caller must release it with
     * close().
     */
    private HttpURLConnection open(String url, RangeBatch batch) throws IOException {
        checkRange(batch);
        HttpURLConnection c = connections.open(new URL(url)); boolean registered = false;
        try {
            // Identity encoding keeps the byte counts and offsets equal to the file bytes.
            c.setConnectTimeout(CONNECT_TIMEOUT_MS); c.setReadTimeout(READ_TIMEOUT_MS); c.setRequestProperty("Accept-Encoding", "identity");
            // Redirects are not followed, so any 3xx response fails as an unexpected HTTP status.
            c.setUseCaches(false); c.setInstanceFollowRedirects(false);
            // The second check under wake closes the gap with cancel() or a stopped batch, which
            // take their socket snapshots under the same lock.
            synchronized (wake) { checkRange(batch); activeConnections.add(c); registered = true; if (batch != null) batch.sockets.add(c); }
            return c;
        } finally { // a connection that was never registered is dropped
            if (!registered) disconnectAsync(c);
        }
    }
    /**
     * Unregisters first so that a later cancel() does not disconnect it again.
     */
    private void close(HttpURLConnection c) { synchronized(wake){activeConnections.remove(c);} c.disconnect(); }

    /**
     * Runs one attempt. A plan from a PlanSource replaces the manifest flow completely.
     */
    private void download(int attempt) throws Exception {
        if (planSource != null) { downloadPlan(planSource.get(), attempt); return; }
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
        state = "running|" + done + "|" + total + "|manifest|0|" + attempt;
        File pinned = new File(dir, ".required-manifest.json");
        // With a pinned requirement, an installed package that passes verify() ends the attempt
        // without any network request. A failure here is logged and treated as needing repair.
        if (pinned.isFile()) { state = "running|0|0|verify|0|" + attempt; try { if (verify(dir, null)) return; } catch (Exception e) { log.accept("world: installed package needs repair: " + e); } }
        if (manifestUrl.isEmpty()) throw new IOException("Адрес загрузки карты не задан");
        // Uses the pinned version's manifest when a marker exists, else manifestUrl.
        String requestedManifest = pinnedManifestUrl();
        HttpURLConnection c = open(requestedManifest);
        JSONObject manifest;
        try {
            int response = c.getResponseCode();
            // A pinned manifest that the server no longer has means the game itself must be
            // updated.
            if ((response == 404 || response == 410) && pinned.isFile()) throw new RequirementException("pinned manifest HTTP " + response);
            if (response != 200) throw new IOException("manifest HTTP " + response);
            try (InputStream in = c.getInputStream()) { manifest = new JSONObject(readAll(in)); }
        } finally { close(c); }
        checkCancelled();
        // Everything already on disk matches, so only manifest.json is refreshed.
        if (verify(dir, manifest)) { writeAtomic(new File(dir, "manifest.json"), manifest.toString(1).getBytes("UTF-8")); return; }
        // File addresses are resolved against the directory of the requested manifest.
        String base = requestedManifest.substring(0, requestedManifest.lastIndexOf('/') + 1); JSONArray files = manifest.getJSONArray("files"); total = 0;
        for (int i = 0; i < files.length(); i++) total += files.getJSONObject(i).getLong("size");
        // world.idx is placed after all other files, so it is written only after every other file
        // is in place.
        List<JSONObject> plan = new ArrayList<>(); for (int i=0;i<files.length();i++) if (!"world.idx".equals(files.getJSONObject(i).getString("name"))) plan.add(files.getJSONObject(i));
        for (int i=0;i<files.length();i++) if ("world.idx".equals(files.getJSONObject(i).getString("name"))) plan.add(files.getJSONObject(i));
        // Checks free space for the whole plan before any file is fetched.
        requireSpace(plan); done = 0;

        for (JSONObject f : plan) {
            checkCancelled(); String name = f.getString("name"), digest = f.getString("sha256"); long size = f.getLong("size");
            File target = new File(dir, name), part = new File(dir, name + ".part"), etagFile = new File(dir, name + ".part.etag"), sidecar = new File(dir, name + ".part.sha256");
            // A complete and matching target counts toward done and is skipped.
            if (target.isFile() && target.length() == size && (verifiedThisRun.contains(name + digest) || digest.equals(sha256(target)))) {
                verifiedThisRun.add(name + digest); done += size; continue;
            }
            // The sidecar records which digest the .part belongs to. If it is missing or names
            // another digest, the partial data is dropped so bytes of different content are never
            // resumed.
            if (!sidecar.isFile() || !UpdateCatalog.read(sidecar).equals(digest)) {
                if (part.exists() && !part.delete()) throw new IOException("cannot reset partial file");
                etagFile.delete(); UpdateCatalog.writeAtomic(sidecar, digest);
            }
            // The .part becomes the target only after fetchFile has checked its size and digest.
            // The resume files are then removed.
            fetchFile(base + name, name, size, digest, part, etagFile, attempt); checkCancelled(); if (!part.renameTo(target)) throw new IOException("rename " + name); etagFile.delete(); sidecar.delete(); verifiedThisRun.add(name + digest); done += size;
        }
        // manifest.json is written last, so its presence means every listed file was finished.
        checkCancelled(); writeAtomic(new File(dir, "manifest.json"), manifest.toString(1).getBytes("UTF-8"));
    }
    /**
     * Same per-file flow as download(), but each file carries its own url. The pin check and the
     * manifest.json write apply only to plans of kind "world".
     */
    private void downloadPlan(JSONObject plan, int attempt) throws Exception {
        JSONArray planFiles = UpdateCatalog.validatePlan(plan); repairTransfer = plan.getString("kind").equals("repair");
        if (plan.getString("kind").equals("world")) verifyRequirement(dir, plan);
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create download directory");
        List<JSONObject> work = new ArrayList<>(); total = 0; done = 0; live = 0;
        for (int i=0;i<planFiles.length();i++) { JSONObject file = planFiles.getJSONObject(i); total += file.getLong("size"); if (!file.getString("name").equals("world.idx")) work.add(file); }
        for (int i=0;i<planFiles.length();i++) if (planFiles.getJSONObject(i).getString("name").equals("world.idx")) work.add(planFiles.getJSONObject(i));
        // The "verify" label shows while existing files are being hashed.
        state = "running|0|" + total + "|verify|0|" + attempt; requireSpace(work);
        for (JSONObject file : work) {
            checkCancelled(); String name = file.getString("name"), digest = file.getString("sha256"); long size = file.getLong("size");
            File target = new File(dir, name), part = new File(dir, name + ".part"), etagFile = new File(dir, name + ".part.etag"), sidecar = new File(dir, name + ".part.sha256");
            // UpdateCatalog.matches decides here whether an existing target is usable.
            if (target.isFile() && target.length() == size && (verifiedThisRun.contains(name + digest) || UpdateCatalog.matches(dir, file))) { done += size; verifiedThisRun.add(name+digest); continue; }
            if (!sidecar.isFile() || !UpdateCatalog.read(sidecar).equals(digest)) { if (part.exists() && !part.delete()) throw new IOException("cannot reset partial file"); etagFile.delete(); UpdateCatalog.writeAtomic(sidecar, digest); }
            // Checks each file's remaining bytes against the space available right now, since
            // earlier files have used some of it.
            long remaining = size - Math.min(size, part.length()); if (remaining > usableSpace.getAsLong()) throw new SpaceException(remaining - Math.max(0, usableSpace.getAsLong()));
            fetchFile(file.getString("url"), name, size, digest, part, etagFile, attempt); checkCancelled(); if (!part.renameTo(target)) throw new IOException("rename " + name); etagFile.delete(); sidecar.delete(); done += size; verifiedThisRun.add(name + digest);
        }
        checkCancelled(); if (plan.getString("kind").equals("world")) UpdateCatalog.writeAtomic(new File(dir, "manifest.json"), plan.toString());
    }
    private static String hex(byte[] bytes) { StringBuilder s = new StringBuilder(bytes.length * 2); for (byte b : bytes) s.append(String.format("%02x", b)); return s.toString(); }
    /**
     * Hashes the bytes already saved in the .part so the streamed digest covers the whole file
     * after a resume. It throws EOFException if the file ends early and can be cancelled between
     * chunks.
     */
    private MessageDigest prefixDigest(File part, long resumed) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        if (resumed > 0) {
            log.accept("world: hash saved prefix bytes=" + resumed);
            byte[] buffer = new byte[IO_BYTES];
            try (InputStream old = new FileInputStream(part)) { while (resumed > 0) { checkCancelled(); int want = (int)Math.min(buffer.length, resumed); int n = old.read(buffer,0,want); if (n < 0) throw new EOFException("saved prefix truncated"); digest.update(buffer,0,n); resumed -= n; } }
        }
        return digest;
    }
    /**
     * Starts progress for one file at done plus the resumed offset, and resets the speed window
     * and the stall timer.
     */
    private synchronized void beginProgress(long start, String name, int attempt) {
        transferBase = done + start; transferBytes = 0; lastReceived = 0; lastLog = lastProgress = windowStart = System.nanoTime(); windowBytes = speed = 0; live = transferBase; state = "running|" + live + "|" + total + "|" + name + "|0|" + attempt;
    }
    /**
     * Adds received bytes to live progress. Calls from a stopped batch are ignored, so late
     * workers cannot change live after the final figure is set.
     */
    private synchronized void received(int count, String name, int attempt, RangeBatch batch) {
        if (batch != null && batch.stopped) return;
        transferBytes += count; windowBytes += count; live = transferBase + transferBytes; long now = System.nanoTime(); lastReceived = now;
        // Speed is worked out over windows of at least one second: 3,000,000 bytes in 1.5 s give
        // 2,000,000 B/s.
        if (now - windowStart >= 1_000_000_000L) { speed = (long)((windowBytes * 1_000_000_000D) / (now - windowStart)); windowStart = now; windowBytes = 0; }
        // The state string is rebuilt at most every 200 ms and the log written at most every 5 s.
        if (now - lastProgress >= 200_000_000L) { state = "running|" + live + "|" + total + "|" + name + "|" + speed + "|" + attempt; lastProgress = now; }
        if (now - lastLog >= 5_000_000_000L) { log.accept("world: progress " + name + " bytes=" + live + "/" + total + " speed_Bps=" + speed); lastLog = now; }
    }
    /**
     * Fetches exactly wanted bytes at start and returns them in a Block; failures are stored in
     * block.error instead of being thrown. The connection is always unregistered and closed.
     */
    private Block range(String url, String name, long start, int wanted, long size, String validator, int attempt, RangeBatch batch) {
        Block block = new Block(wanted); HttpURLConnection c = null;
        try {
            c = open(url, batch); c.setRequestProperty("Range", "bytes=" + start + "-" + (start + wanted - 1));
            // Weak ETags are not sent as If-Range.
            if (validator != null && !validator.isEmpty() && !validator.startsWith("W/")) c.setRequestProperty("If-Range", validator);
            // A 200 means the server ignored the Range or the If-Range failed, so the caller must
            // fall back or stop.
            int response = c.getResponseCode(); checkRange(batch); if (response == 200) { block.unsupported = true; return block; }
            if (response != 206) throw new IOException(name + ": range HTTP " + response);
            // The header must match exactly. For start 0, wanted 2097152 and size 10000000 it must
            // read "bytes 0-2097151/10000000".
            if (!("bytes " + start + "-" + (start + wanted - 1) + "/" + size).equals(c.getHeaderField("Content-Range"))) throw new IOException(name + ": invalid Content-Range");
            long advertised = c.getContentLengthLong(); if (advertised >= 0 && advertised != wanted) throw new IOException(name + ": invalid range Content-Length");
            String encoding = c.getHeaderField("Content-Encoding"); if (encoding != null && !encoding.equalsIgnoreCase("identity")) throw new IOException(name + ": encoded range");
            // A changed ETag means the file differs from the bytes already written, so the block
            // is marked unsupported.
            block.etag = c.getHeaderField("ETag"); if (validator != null && !validator.isEmpty() && !validator.equals(block.etag)) { block.unsupported = true; throw new IOException(name + ": range validator changed"); }
            try (InputStream in = new BufferedInputStream(c.getInputStream(), IO_BYTES)) {
                // Each read stops at the bytes still wanted. An early end of stream is an error,
                // but block.count keeps the bytes already read.
                while (block.count < wanted) { checkRange(batch); int n = in.read(block.bytes,block.count,Math.min(IO_BYTES,wanted-block.count)); if (n<0) throw new EOFException(name + ": truncated range"); block.count += n; received(n,name,attempt,batch); }
                // Extra bytes past the range count as an error instead of being ignored.
                if (in.read() != -1) throw new IOException(name + ": oversized range");
            }
        } catch (IOException e) { block.error = e; }
        finally { if (c != null) { synchronized (wake) { if (batch != null) batch.sockets.remove(c); } close(c); } }
        return block;
    }
    /**
     * Fetches a file into part with ranges, resuming from the .part length. Before returning it
     * checks the part's length and SHA-256, deleting the part on a digest mismatch.
     */
    private void fetchFile(String url, String name, long size, String digest, File part, File etagFile, int attempt) throws Exception {
        if (size < PARALLEL_THRESHOLD) { fetchSequential(url, name, size, digest, part, etagFile, attempt); return; }
        // A .part longer than the file cannot be a valid prefix and is discarded.
        long offset = part.isFile() ? part.length() : 0; if (offset > size) { if (!part.delete()) throw new IOException("cannot discard oversized part"); offset = 0; }
        // The ETag saved by an earlier attempt becomes the If-Range validator.
        String validator = null; if (etagFile.isFile()) { try (InputStream in = new FileInputStream(etagFile)) { validator = readAll(in).trim(); } }
        MessageDigest digest256 = prefixDigest(part, offset); beginProgress(offset, name, attempt); long started = System.nanoTime();
        if (offset < size) {
            // The first range is fetched on the caller thread to find out whether ranges work and
            // to learn the ETag. For a 9 MiB file from offset 0 it covers 2 MiB; the pool then
            // takes 2 MiB ranges at 2, 4 and 6 MiB and 1 MiB at 8 MiB.
            Block first = range(url, name, offset, (int)Math.min(RANGE_BYTES, size - offset), size, validator, attempt, null);
            // The first block read no bytes in this case, so the sequential fetch can resume from
            // the same part.
            if (first.unsupported) { log.accept("world: " + name + " Range unavailable/changed; sequential fallback"); fetchSequential(url, name, size, digest, part, etagFile, attempt); return; }
            if (first.etag != null) writeAtomic(etagFile, first.etag.getBytes("UTF-8"));
            // The first response's ETag is pinned as the validator for every later range, so all
            // ranges must come from the same version of the resource.
            String pinned = first.etag; RangeBatch batch = new RangeBatch();
            ExecutorService pool = Executors.newFixedThreadPool(RANGE_CONNECTIONS, r -> { Thread t = new Thread(r, "ussr-world-range"); t.setDaemon(true); return t; });
            // Futures are queued in submission order and taken from the head, so blocks are
            // appended at strictly rising offsets however the workers finish.
            ArrayDeque<Future<Block>> active = new ArrayDeque<>(); long submit = offset + first.bytes.length, write = offset;
            log.accept("world: " + name + " connections=" + RANGE_CONNECTIONS + " range_bytes=" + RANGE_BYTES + " resume=" + offset + "/" + size + " attempt=" + attempt);
            try (FileOutputStream out = new FileOutputStream(part, true)) {
                while (true) {
                    checkCancelled();
                    // The bytes a block received are written before its error is checked. A broken
                    // range still extends the contiguous prefix for the next resume.
                    out.write(first.bytes,0,first.count); digest256.update(first.bytes,0,first.count); write += first.count;
                    if (first.unsupported) throw new IOException(name + ": Range changed during transfer");
                    if (first.error != null) throw first.error;
                    // Keeps up to RANGE_CONNECTIONS ranges in flight, capturing each offset and
                    // length in final locals for the worker.
                    while (active.size() < RANGE_CONNECTIONS && submit < size) { long offsetAtRequest = submit; int wantedAtRequest = (int)Math.min(RANGE_BYTES, size - submit); active.add(pool.submit(() -> range(url,name,offsetAtRequest,wantedAtRequest,size,pinned,attempt,batch))); submit += wantedAtRequest; }
                    // get() waits for the oldest block. An Error thrown inside a worker arrives
                    // wrapped in ExecutionException.
                    if (active.isEmpty()) break; first = active.remove().get();
                }
                // Syncs the part only after all blocks were written.
                out.getFD().sync();
            } finally { synchronized(this){ batch.stopped = true; live = done + write; } final List<HttpURLConnection> sockets; synchronized(wake){ sockets = new ArrayList<>(batch.sockets); } pool.shutdownNow(); for (HttpURLConnection connection : sockets) disconnectAsync(connection); if (!pool.awaitTermination(RANGE_STOP_TIMEOUT_MS, TimeUnit.MILLISECONDS)) { retire(pool); throw new RangeShutdownException(); } }
        }
        // The streamed digest must equal the expected one; on a mismatch the part and its ETag are
        // deleted so the next attempt restarts the file.
        checkCancelled(); if (part.length() != size || !digest.equals(hex(digest256.digest()))) { part.delete(); etagFile.delete(); live = done; throw new IOException(name + ": checksum mismatch, file restarted"); }
        log.accept("world: verified " + name + " bytes=" + size + " received=" + (size - offset) + " elapsed_ms=" + ((System.nanoTime()-started)/1_000_000) + " SHA256=ok (streamed)");
    }
    /**
     * Fetches the rest of the file in one request, resuming with an open Range when bytes are
     * saved.
     */
    private void fetchSequential(String url, String name, long size, String digest, File part, File etagFile, int attempt) throws Exception {
        long offset = part.isFile() ? part.length() : 0;
        String validator = null; if (etagFile.isFile()) { try (InputStream in = new FileInputStream(etagFile)) { validator = readAll(in).trim(); } }
        // The resume offset is taken from the .part length and dropped if it exceeds the file
        // size.
        if (offset > size) { part.delete(); offset = 0; }
        MessageDigest digest256 = prefixDigest(part, offset);
        if (offset < size) {
            HttpURLConnection c = open(url);
            // Without an offset no Range is sent and a plain 200 is expected.
            if (offset > 0) { c.setRequestProperty("Range", "bytes=" + offset + "-"); if (validator != null && !validator.isEmpty() && !validator.startsWith("W/")) c.setRequestProperty("If-Range", validator); }
            try {
                // A 206 means resume and append. A 200 means the full body, which overwrites the
                // part from byte 0.
                int response = c.getResponseCode(); checkCancelled(); boolean partialContent = response == 206;
                // 416 means the saved prefix does not fit the server's file, so the part and ETag
                // are deleted and the next attempt starts over.
                if (!partialContent) { if (response != 200) { if (response == 416) { part.delete(); etagFile.delete(); throw new IOException(name+": HTTP 416, restarting file"); } throw new IOException(name + ": HTTP " + response); }
                    if (offset > 0) log.accept("world: " + name + " server restarted the file (changed or no Range); dropping " + offset + " bytes");
                    // The digest of the saved prefix no longer applies once the server sends the
                    // whole file.
                    digest256.reset(); offset = 0; }
                else { String contentRange = c.getHeaderField("Content-Range"); if (!("bytes " + offset + "-" + (size - 1) + "/" + size).equals(contentRange)) throw new IOException(name + ": unexpected Content-Range " + contentRange); }
                String encoding = c.getHeaderField("Content-Encoding"); if (encoding != null && !encoding.equalsIgnoreCase("identity")) throw new IOException(name + ": encoded response");
                // The ETag is saved only from a full response, since it then describes the bytes
                // being written. An empty file is written when no ETag was sent.
                String tag = c.getHeaderField("ETag"); if (!partialContent) { try (FileOutputStream metadata = new FileOutputStream(etagFile)) { metadata.write((tag == null ? "" : tag).getBytes("UTF-8")); } }
                if (offset > 0) log.accept("world: resume " + name + " from byte " + offset + "/" + size + " (attempt " + attempt + ")");
                // A declared length must equal the bytes still missing.
                long advertised = c.getContentLengthLong(); if (advertised >= 0 && advertised != size - offset) throw new IOException(name + ": Content-Length " + advertised + " != " + (size - offset));
                beginProgress(offset, name, attempt);
                long written = offset;
                // partialContent selects append mode, so a 200 overwrites the part.
                try (InputStream in = new BufferedInputStream(c.getInputStream(), IO_BYTES); FileOutputStream raw = new FileOutputStream(part, partialContent); BufferedOutputStream out = new BufferedOutputStream(raw, IO_BYTES)) {
                    byte[] buffer = new byte[IO_BYTES]; int count;
                    // Each chunk is checked so the part never grows past the listed size.
                    while (!cancelled && (count = in.read(buffer)) > 0) { checkCancelled(); if (count > size - written) throw new IOException(name + ": response exceeds manifest size"); out.write(buffer,0,count); digest256.update(buffer,0,count); written += count; live = done + written; received(count,name,attempt,null); }
                    out.flush(); raw.getFD().sync();
                }
                if (offset > 0) log.accept("world: " + name + " resumed +" + (written - offset) + " bytes");
            } finally { close(c); }
        }
        // A zero-byte file gets no request, so its empty .part is created here for the rename.
        checkCancelled(); if (size == 0 && !part.exists()) { try (FileOutputStream empty = new FileOutputStream(part)) { empty.getFD().sync(); } }
        // A body that ended early leaves a short part. That part is kept, so the next attempt
        // resumes from its length.
        if (part.length() != size) throw new IOException(name + ": incomplete " + part.length() + "/" + size);
        if (!digest.equals(hex(digest256.digest()))) { part.delete(); etagFile.delete(); live = done; throw new IOException(name + ": checksum mismatch, file restarted"); }
    }
}
