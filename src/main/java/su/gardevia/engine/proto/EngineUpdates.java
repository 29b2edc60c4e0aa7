/*
 * Drives in-app updating of the engine package and its downloadable world files. The UI polls
 * command(), which starts a server check on a single background thread; the check compares the
 * server catalog with the installed version code and the world directory, and sets a phase that
 * offers an APK download, offers a world download, or reports ready. Starting a transfer writes a
 * descriptor file and hands off to WorldDownloadRunner; later status() calls read the runner's
 * progress and move the phase on. Single missing world files can be re-downloaded one at a time
 * with backoff. A verified APK is committed through a PackageInstaller session whose result
 * arrives in installResult(). The shared static state is mostly read and changed under the class
 * lock, and a generation counter makes background tasks drop results that were overtaken by newer
 * commands.
 */
package su.gardevia.engine.proto;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

final class EngineUpdates {
    /**
     * Failed attempts allowed in one series before a repair waits out the five-minute cooldown in
     * nextRepair.
     */
    private static final int REPAIR_ATTEMPTS = 3;
    /**
     * One worker thread runs check, transfer preparation and install one after another, in the
     * order they were submitted.
     */
    private static final ExecutorService IO =
            Executors.newSingleThreadExecutor(runnable -> new Thread(runnable, "ussr-update-check"));
    private static volatile Context app;
    private static volatile UpdateCatalog catalog;
    /**
     * phase takes the values compared throughout: idle, checking, offer_apk, offer_world, ready,
     * fallback, preparing, downloading, paused, install_ready, installing and error.
     */
    private static volatile String phase = "idle", message = "", transfer = "";
    /**
     * access holds the grant and device from the last check request as a JSON string; later
     * transfers and authorize read them from it.
     */
    private static volatile String access = "{}", worldPath = "";
    /**
     * Every check, transfer start and some plays increment generation. checkEpoch holds the
     * generation of the check in flight, or -1 when no check is running.
     */
    private static long generation, checkEpoch = -1;
    /**
     * Count of automatic resumes after system pauses during the current repair, with the deadline
     * for the next one; a deadline of 0 means none is set.
     */
    private static int systemRetries;
    private static long systemRetryAt;
    /**
     * Time unit for cooldown(), systemRetry() and the repair backoff, so 300 means 300 seconds
     * with the default.
     */
    static TimeUnit unit = TimeUnit.SECONDS;
    private static boolean mandatory, playing;
    /**
     * Insertion-ordered, so nextRepair and repairStatus look at the earliest requested file first.
     */
    private static final Map<String, Repair> repairs = new LinkedHashMap<>();
    private static String currentRepair = "", completedRepair = "", repairMessage = "";
    /**
     * Goes up on each successful repair, so a client can tell a second repair of the same file
     * from the first.
     */
    private static long repairRevision;

    /**
     * False once any later command has moved generation past the check's epoch, even if the check
     * thread is still running.
     */
    private static boolean checkRunning() {
        return checkEpoch == generation;
    }

    private static long cooldown() {
        return unit.toNanos(300);
    }

    private static long systemRetry() {
        return unit.toNanos(15);
    }

    /**
     * Runs one UI command under the class lock and always answers with the current status JSON.
     * Slow work such as checking, preparing and installing is queued on IO so this call returns at
     * once.
     */
    synchronized static String command(EngineActivity activity, String json) {
        try {
            app = activity.getApplicationContext();
            JSONObject request = new JSONObject(json);
            String operation = request.getString("op");
            if (operation.equals("check")) {
                // A new check is refused while a transfer or install is active, so the running job
                // keeps its phase.
                if (phase.equals("checking") || phase.equals("preparing") || phase.equals("downloading")
                        || phase.equals("paused") || phase.equals("installing")) return status();
                // The credentials are saved before the running-check guard, so a repeated request
                // still updates what later transfers and authorize read.
                access = new JSONObject().put("grant", request.optString("grant"))
                        .put("device", request.optString("device")).toString();
                if (checkRunning()) return status();
                // While the game is playing, the phase stays ready or fallback instead of
                // switching the screen back to checking.
                if (!playing) { phase = "checking"; message = "Проверка файлов…"; }
                // The epoch is captured so the check can tell, once it finishes, whether a later
                // command has overtaken it.
                long epoch = ++generation; checkEpoch = epoch;
                IO.execute(() -> check(epoch));
            } else if (operation.equals("play") && !mandatory) {
                playing = true;
                // When a check is still running, generation is left alone so that check can still
                // deliver its result; it then maps the phase to ready or fallback because playing
                // is set.
                if (!checkRunning()) generation++;
                // A world transfer in progress is paused rather than cancelled, so retry() can
                // resume it later.
                if (phase.equals("preparing") || phase.equals("downloading") || phase.equals("paused"))
                    WorldDownloadRunner.pause();
                // Every phase except ready, including offers and errors, becomes fallback once
                // play begins.
                if (!phase.equals("ready")) phase = "fallback";
                // Playing drops all queued repairs and their messages.
                transfer = ""; repairs.clear(); currentRepair = "";
                completedRepair = ""; repairMessage = "";
            } else if (operation.equals("download")) {
                if (phase.equals("offer_apk") || phase.equals("offer_world"))
                    start(phase.equals("offer_apk"), "");
            } else if (operation.equals("pause") && phase.equals("downloading")) {
                WorldDownloadRunner.pause(); phase = "paused";
            } else if (operation.equals("resume") && phase.equals("paused")) {
                WorldDownloadRunner.retry(); phase = "downloading";
            } else if (operation.equals("repair")) {
                // Repairs are accepted only for the directory of the current catalog's world, so a
                // request that names another directory gets only the error message.
                if (catalog != null && worldPath.equals(request.optString("directory"))) {
                    String name = request.getString("name");
                    Repair repair = repairs.computeIfAbsent(name, ignored -> new Repair());
                    repairMessage = "";
                    // Planning is a dry run here: if the catalog cannot plan this file, the entry
                    // is marked permanent and its attempts are used up, so nextRepair never starts
                    // it.
                    try { catalog.plan(false, name); }
                    catch (Exception ignored) {
                        repair.attempts = REPAIR_ATTEMPTS; repair.permanent = true;
                        repair.error = "Часть карты отсутствует в каталоге";
                    }
                    // The repair already running is not queued again.
                    if (!name.equals(currentRepair)) repair.pending = true;
                    nextRepair();
                } else repairMessage = "Не удалось восстановить район: нет каталога файлов. Проверьте соединение и войдите в игру заново";
            } else if (operation.equals("retryrepair") && transfer.equals("repair")
                    && !currentRepair.isEmpty()) {
                // Only a paused repair transfer is resumed; any other state leaves the command
                // without effect.
                if (phase.equals("paused")) { WorldDownloadRunner.retry(); phase = "downloading"; }
            } else if (operation.equals("install") && phase.equals("install_ready")) {
                // Проверка и сессия установки идут вне UI-потока; на API 26+ сначала нужен экран разрешения.
                if (Build.VERSION.SDK_INT >= 26 && !activity.getPackageManager().canRequestPackageInstalls()) {
                    // The phase stays install_ready, so the user presses install again after
                    // granting the permission.
                    message = "Разрешите установку обновления и нажмите «Установить»";
                    activity.runOnUiThread(() -> activity.startActivity(new Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + activity.getPackageName()))));
                } else {
                    phase = "installing"; message = "Подготовка к установке…";
                    // Any Throwable, including verification failures inside install, puts the user
                    // back to install_ready so they can retry.
                    IO.execute(() -> { try { install(app); } catch (Throwable ignored) {
                        phase = "install_ready"; message = "Не удалось установить обновление. Повторите попытку"; } });
                }
            }
        } catch (Exception ignored) {
            // Bad JSON, a missing field or an exception thrown by start all end here.
            phase = "error"; message = "Не удалось подготовить обновление. Повторите проверку";
        }
        return status();
    }

    private static File root() { return new File(app.getFilesDir(), "updates"); }

    /**
     * Written by start and read by transferPlan and authorize, so it links a running transfer to
     * its plan, directory and device.
     */
    private static File descriptor(Context context) {
        return new File(context.getNoBackupFilesDir(), "engine-transfer.json");
    }

    /**
     * On API 28 and later the long version code is read, which also covers the major version part.
     */
    private static long installed(Context context) throws Exception {
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
    }

    /**
     * Runs on IO. Both the success path and the failure path re-check the epoch under the class
     * lock, so a stale check changes nothing.
     */
    private static void check(long epoch) {
        try {
            // Sends the stored grant and device with the update path and empty body and token.
            // authRequest is expected to answer with status and body fields.
            JSONObject request = new JSONObject(access).put("path", "/engine-update").put("body", "").put("token", "");
            JSONObject response = new JSONObject(EngineActivity.authRequest(request.toString()));
            long status = response.getLong("status");
            if (status != 200) throw new IOException(status == 401 || status == 403
                    ? "Не удалось подтвердить доступ к обновлению"
                    : "Нет связи с сервером. Проверьте интернет и нажмите ещё раз");
            UpdateCatalog next = new UpdateCatalog(response.getString("body"));
            long current = installed(app);
            boolean forced = current < next.minimumCode, update = next.apkCode > current;
            File external = app.getExternalFilesDir(null);
            if (external == null) throw new IOException("Хранилище недоступно. Повторите проверку");
            File nextWorld = new File(external, "world");
            // A newer APK is offered before any world download; otherwise the world directory must
            // be complete to reach ready.
            String nextPhase = update ? "offer_apk"
                    : !next.worldComplete(nextWorld) ? "offer_world" : "ready";
            if (forced && !update) throw new IOException("Неверная версия приложения на сервере");
            synchronized (EngineUpdates.class) {
                if (epoch != generation) return; checkEpoch = -1; mandatory = forced && !playing;
                // Имена отсутствующих кадров нельзя переносить на другой мир.
                if (catalog == null || !catalog.worldVersion.equals(next.worldVersion)) {
                    repairs.clear(); repairMessage = ""; currentRepair = "";
                }
                // worldPath is what repair requests must match and what world transfers write
                // into.
                catalog = next; worldPath = nextWorld.getAbsolutePath(); message = "";
                phase = playing ? (nextPhase.equals("ready") ? "ready" : "fallback") : nextPhase;
            }
        } catch (Throwable failure) {
            synchronized (EngineUpdates.class) {
                if (epoch != generation) return; checkEpoch = -1;
                // Non-IO failures, such as catalog parsing errors, get a generic catalog message
                // instead of their own text.
                phase = playing ? "fallback" : "error";
                message = failure instanceof IOException ? failure.getMessage()
                        : "Некорректный список файлов обновления";
            }
        }
    }

    /**
     * Builds the plan and transfer kind under the lock, then does file checks and the descriptor
     * write on IO. The runner is only started if no newer command has changed generation in the
     * meantime.
     */
    private static synchronized void start(boolean apkTransfer, String repairName) throws Exception {
        if (catalog == null) return;
        final JSONObject plan = catalog.plan(apkTransfer, repairName);
        // APK files go to the private updates directory; world and repair files go into the
        // catalog's world directory.
        final File directory = apkTransfer ? root() : new File(worldPath);
        final String device = new JSONObject(access).optString("device");
        phase = "preparing"; message = ""; transfer = apkTransfer ? "apk"
                : (repairName.isEmpty() ? "world" : "repair"); currentRepair = repairName;
        // Taking a new generation here also makes any earlier check or preparation task ignore its
        // result.
        final long epoch = ++generation;
        IO.execute(() -> { try {
            // Восстановление допустимо только для той же версии мира и того же файла в локальном манифесте.
            if (!repairName.isEmpty()) {
                // A repair needs an existing local manifest; a read or parse failure reaches the
                // catch and counts as a failed attempt.
                JSONObject local = new JSONObject(UpdateCatalog.read(new File(directory, "manifest.json")));
                if (!local.getString("version").equals(plan.getString("version"))) throw new IOException("world version");
                // For a repair, the first entry of the plan's files is taken as the file being
                // replaced.
                JSONObject wanted = plan.getJSONArray("files").getJSONObject(0);
                boolean matched = false; JSONArray files = local.getJSONArray("files");
                // The loop does not stop early; a single local entry with the same name, size and
                // sha256 is enough.
                for (int i = 0; i < files.length(); i++) {
                    JSONObject item = files.getJSONObject(i);
                    matched |= item.getString("name").equals(repairName)
                            && item.getLong("size") == wanted.getLong("size")
                            && item.getString("sha256").equals(wanted.getString("sha256"));
                }
                if (!matched) throw new IOException("world identity");
            }
            if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("directory");
            // The descriptor is written before the runner starts, so transferPlan can read it back
            // and match its canonical directory.
            UpdateCatalog.writeAtomic(descriptor(app), new JSONObject().put("plan", plan)
                    .put("directory", directory.getCanonicalPath()).put("device", device).toString());
            synchronized (EngineUpdates.class) {
                if (epoch != generation) return;
                // Each start gets a fresh random job id.
                WorldDownloadRunner.start(app, directory.getAbsolutePath(), "engine-update:" + UUID.randomUUID());
                phase = "downloading";
            }
        } catch (Throwable failure) { synchronized (EngineUpdates.class) {
            if (epoch != generation) return;
            // Repair failures go through finishRepair, which schedules a backoff; APK and world
            // failures end in the error phase.
            if (!repairName.isEmpty()) {
                finishRepair(false, "Не удалось подготовить восстановление файлов");
            } else { phase = "error"; message = "Не удалось подготовить загрузку. Проверьте свободное место"; }
        } } });
    }

    /**
     * Reads the saved descriptor and returns its plan only if the given directory resolves to the
     * same canonical path and the plan passes validatePlan.
     */
    static JSONObject transferPlan(Context context, File directory) throws Exception {
        JSONObject descriptor = new JSONObject(UpdateCatalog.read(descriptor(context)));
        if (!directory.getCanonicalPath().equals(descriptor.getString("directory")))
            throw new IOException("transfer directory");
        JSONObject plan = descriptor.getJSONObject("plan"); UpdateCatalog.validatePlan(plan); return plan;
    }

    /**
     * Adds the grant and device headers to an artifact request. Any problem, from a wrong URL
     * prefix to a malformed or missing credential, is reported as the same HTTP 401 IOException.
     */
    static void authorize(Context context, URL url, HttpURLConnection connection)
            throws IOException {
        try {
            // Only URLs under the fixed artifact prefix receive credentials.
            if (!url.toString().startsWith("https://updates.example/api/engine/artifact/"))
                throw new IOException("artifact origin");
            JSONObject source = new JSONObject(access);
            String grant = source.optString("grant"), device = source.optString("device");
            // When no grant was stored by a check, it is loaded from CbtVault.
            if (grant.isEmpty())
                grant = CbtVault.access(context, "{\"op\":\"load\"}");
            // When no device was stored, it is taken from the transfer descriptor.
            if (device.isEmpty()) device = new JSONObject(UpdateCatalog.read(descriptor(context))).getString("device");
            // Both values must be exactly 64 lowercase hexadecimal characters.
            if (!grant.matches("[0-9a-f]{64}") || !device.matches("[0-9a-f]{64}"))
                throw new IOException("HTTP 401");
            connection.setRequestProperty("X-CBT-Grant", grant);
            connection.setRequestProperty("X-CBT-Device", device);
            // Редиректы не выполняем, чтобы grant не ушёл на другой хост.
            connection.setInstanceFollowRedirects(false);
        } catch (Exception failure) { throw new IOException("HTTP 401"); }
    }

    /** Запускает следующее ожидающее восстановление с учётом backoff; постоянные ошибки не повторяются. */
    private static void nextRepair() throws Exception {
        // Only one repair runs at a time, and none starts while a transfer, check or install is
        // active.
        if (!currentRepair.isEmpty() || phase.equals("preparing") || phase.equals("downloading")
                || phase.equals("paused") || phase.equals("checking") || phase.equals("installing")
                || checkRunning()) return;
        // nanoTime is monotonic, so wall-clock changes do not move the backoff deadlines.
        long now = System.nanoTime();
        for (Map.Entry<String, Repair> item : repairs.entrySet()) {
            Repair value = item.getValue();
            // После паузы серия из трёх неудачных попыток получает ещё три шанса.
            if (value.pending && !value.permanent && value.attempts >= REPAIR_ATTEMPTS
                    && now >= value.retryAt + cooldown()) { value.attempts = 0; value.error = ""; }
            if (value.pending && value.attempts < REPAIR_ATTEMPTS && now >= value.retryAt) {
                // Only the first eligible entry in insertion order starts, and the system-pause
                // counter starts again for it.
                value.attempts++; systemRetries = 0; start(false, item.getKey()); return;
            }
        }
    }

    /**
     * Records the end of the running repair. A success clears the pending flag; a failure sets a
     * backoff of 5 << ((attempts - 1) * 2) seconds, which gives 5, 20 and 80 seconds after
     * attempts 1, 2 and 3, since multiplication binds before the shift.
     */
    private static void finishRepair(boolean success, String error) {
        Repair state = repairs.get(currentRepair);
        if (state != null) {
            if (success) { completedRepair = currentRepair; repairRevision++;
                state.pending = false; state.error = ""; state.retryAt = System.nanoTime(); }
            else { state.error = error; state.retryAt = System.nanoTime()
                    + unit.toNanos(5L << Math.max(0, state.attempts - 1) * 2); }
        }
        // The phase returns to ready whatever it was, which lets nextRepair start the next queued
        // file.
        currentRepair = ""; phase = "ready";
    }

    /**
     * The running repair is reported first, then the earliest pending one, then the stored
     * message.
     */
    private static String repairStatus() {
        if (!currentRepair.isEmpty()) {
            Repair state = repairs.get(currentRepair);
            return phase.equals("paused") ? "Восстановление района приостановлено. Ожидаем продолжения"
                    : "Восстановление района: попытка " + (state != null ? state.attempts : 1)
                    + "/" + REPAIR_ATTEMPTS;
        }
        for (Repair state : repairs.values()) {
            if (state.pending) {
                // Attempts are exhausted here: a permanent entry asks for an app update, any other
                // waits for the five-minute cooldown.
                if (state.attempts >= REPAIR_ATTEMPTS)
                    return "Район не восстановлен: " + (state.error.isEmpty() ? "ошибка файлов" : state.error)
                            + (state.permanent ? ". Обновите игру"
                                    : ". Попытки остановлены, новая попытка через 5 минут");
                return "Не удалось восстановить район. Повтор " + (state.attempts + 1)
                        + "/" + REPAIR_ATTEMPTS + " через несколько секунд";
            }
        }
        // Empty when nothing is pending and no request error was stored.
        return repairMessage;
    }

    /**
     * Each poll syncs the phase with the runner, handles system pauses of a repair, finishes
     * completed or failed transfers, starts the next due repair, and builds the status JSON.
     */
    private synchronized static String status() {
        try {
            // Read once per poll, so every branch below sees the same progress snapshot.
            String progress = WorldDownloadRunner.status();
            // Фаза сверяется с фактическим состоянием загрузчика.
            if (phase.equals("downloading") && WorldDownloadRunner.isPaused()) phase = "paused";
            else if (phase.equals("paused") && !WorldDownloadRunner.isPaused()) phase = "downloading";
            // Only pauses the system imposes on a repair are retried by themselves; a pause made
            // by the user stays.
            if (transfer.equals("repair") && phase.equals("paused")
                    && WorldDownloadRunner.isSystemPaused()) {
                // Автоматически повторяем только системную паузу; пользовательская пауза остаётся в силе.
                long now = System.nanoTime();
                // Deadlines are only checked when status() is polled. Example: the first poll in a
                // system pause sets a 15 s deadline, and each expired deadline either resumes the
                // transfer or, on the sixth expiry (systemRetries 6 > 5), gives up the repair.
                if (systemRetryAt == 0) systemRetryAt = now + systemRetry();
                else if (now >= systemRetryAt) {
                    systemRetryAt = 0;
                    if (++systemRetries > 5) { WorldDownloadRunner.pause();
                        finishRepair(false, "Система не даёт продолжить загрузку"); }
                    else { WorldDownloadRunner.retry(); phase = "downloading"; }
                }
            } else systemRetryAt = 0;
            if (phase.equals("downloading")) {
                // The first field of the progress text is its state; done completes a repair,
                // readies the APK install, or marks the world ready.
                if (progress.startsWith("done|"))
                    if (transfer.equals("repair")) finishRepair(true, "");
                    else phase = transfer.equals("apk") ? "install_ready" : "ready";
                else if (progress.startsWith("error|") || progress.startsWith("failed|")
                        || progress.startsWith("update-required|"))
                    if (transfer.equals("repair")) finishRepair(false, progress.contains("подтвердить доступ")
                            ? "Не удалось подтвердить доступ"
                            : "Ошибка чтения или загрузки файлов");
                    else { phase = "error"; String[] fields = progress.split("\\|", -1);
                        // The limit -1 keeps trailing empty fields, so a fourth field, even an
                        // empty one, becomes the message.
                        message = fields.length > 3 ? fields[3]
                                : "Загрузка прервана. Повторите проверку"; }
            }
            // Runs after completion handling, so a queued repair can start on the same poll that
            // ended the previous one.
            nextRepair();
            return new JSONObject().put("phase", phase).put("message", message)
                    .put("transfer", transfer).put("progress", progress)
                    .put("mandatory", mandatory).put("repair_message", repairStatus())
                    .put("repair_revision", repairRevision).put("repaired", completedRepair)
                    .put("world", worldPath).put("version", catalog == null ? ""
                            : catalog.apk.getString("versionName")).toString();
        } catch (Exception ignored) {
            // A fixed literal is used because building the JSON is what failed.
            return "{\"phase\":\"error\",\"message\":\"Не удалось проверить обновление\"}";
        }
    }

    /**
     * Compares signer sets, ignoring order and duplicates; on API 28 and later the current APK
     * contents signers are used.
     */
    private static boolean sameSigners(PackageInfo installed, PackageInfo update) {
        Signature[] installedSigners = Build.VERSION.SDK_INT >= 28
                ? installed.signingInfo.getApkContentsSigners() : installed.signatures;
        Signature[] updateSigners = Build.VERSION.SDK_INT >= 28
                ? update.signingInfo.getApkContentsSigners() : update.signatures;
        return new HashSet<>(Arrays.asList(installedSigners)).equals(new HashSet<>(Arrays.asList(updateSigners)));
    }

    /**
     * Runs on IO and checks the downloaded APK against the catalog entry, then its package name,
     * its version code, which must equal the catalog's and be above the installed one, and its
     * signers. Only then does it stream the file into an installer session.
     */
    private static void install(Context context) throws Exception {
        // The catalog is read once into a local variable, so a check finishing meanwhile cannot
        // change it halfway through.
        UpdateCatalog plan = catalog; File apk = new File(root(), "update.apk");
        if (plan == null || !UpdateCatalog.matches(root(), plan.apk)) throw new IOException("APK integrity");
        PackageManager packages = context.getPackageManager(); int flags = Build.VERSION.SDK_INT >= 28
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo archive = packages.getPackageArchiveInfo(apk.getPath(), flags);
        PackageInfo installed = packages.getPackageInfo(context.getPackageName(), flags);
        // A missing archive gets code 0 so the combined check below can reject it in one place.
        long archiveCode = archive == null ? 0 : Build.VERSION.SDK_INT >= 28
                ? archive.getLongVersionCode() : archive.versionCode;
        if (archive == null || !context.getPackageName().equals(archive.packageName)
                || archiveCode != plan.apkCode || archiveCode <= installed(context)
                || !sameSigners(installed, archive)) throw new IOException("APK identity");
        PackageInstaller installer = packages.getPackageInstaller();
        PackageInstaller.SessionParams parameters = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        parameters.setAppPackageName(context.getPackageName()); parameters.setSize(apk.length());
        // On API 31 and later the user must confirm the install, which arrives as
        // STATUS_PENDING_USER_ACTION in installResult.
        if (Build.VERSION.SDK_INT >= 31)
            parameters.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
        // If writing or committing throws, the session is abandoned and the exception is rethrown,
        // so the caller in command restores install_ready.
        int sessionId = installer.createSession(parameters);
        try (PackageInstaller.Session session = installer.openSession(sessionId);
             FileInputStream input = new FileInputStream(apk)) {
            // Поток записи закрывается до commit: сессия не принимает открытые файлы.
            try (OutputStream output = session.openWrite("base.apk", 0, apk.length())) {
                // Copies in 256 KiB chunks; fsync makes the written bytes durable before the
                // stream closes.
                byte[] buffer = new byte[262144]; int count;
                while ((count = input.read(buffer)) > 0) output.write(buffer, 0, count);
                session.fsync(output);
            }
            // The installer writes status extras into the broadcast intent, which needs
            // FLAG_MUTABLE on API 31 and later.
            int mutable = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0;
            // Using the session id as the request code keeps PendingIntents for different sessions
            // apart.
            PendingIntent result = PendingIntent.getBroadcast(context, sessionId,
                    new Intent(context, UpdateInstallReceiver.class)
                            .setAction("su.gardevia.engine.INSTALL_RESULT"),
                    PendingIntent.FLAG_UPDATE_CURRENT | mutable);
            session.commit(result.getIntentSender());
        } catch (Exception failure) { installer.abandonSession(sessionId); throw failure; }
    }

    /**
     * Handles the installer broadcast. A confirmation request launches the system prompt in a new
     * task; success leaves the phase as it was, and any other status returns to install_ready with
     * a retry message.
     */
    static void installResult(Context context, Intent intent) {
        // A missing status counts as a failure.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent prompt = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            try {
                // Without the confirmation intent the prompt cannot be shown, so this is treated
                // like a failed launch.
                if (prompt == null) throw new IllegalStateException("installer confirmation missing");
                prompt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(prompt);
            } catch (RuntimeException failure) {
                phase = "install_ready";
                message = "Не удалось открыть установщик. Нажмите «Установить» ещё раз";
            }
        } else if (status != PackageInstaller.STATUS_SUCCESS) {
            phase = "install_ready";
            message = "Обновление не установлено. Нажмите «Установить», чтобы повторить";
        }
    }

    /**
     * State of one file repair: attempts in the current series, pending until a success, permanent
     * when the catalog cannot plan the file, retryAt as the earliest nanoTime of the next start,
     * and the last error text.
     */
    private static final class Repair {
        int attempts; boolean pending = true, permanent; long retryAt; String error = "";
    }
}
