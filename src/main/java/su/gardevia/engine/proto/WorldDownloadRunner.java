/*
 * Runs one background file download for a directory, from a manifest URL, and hosts it either in a
 * user-initiated data-transfer job (API 34 and up) or in a foreground service, with a single
 * shared worker doing the transfer. start records the directory and URL and either checks local
 * files first (network IO forbidden) or, for "engine-update:" URLs, goes straight to begin; begin
 * schedules a host, and the host calls attachJob or attachService, which start the worker and a
 * once-per-second notification tick. All state is static and is changed mostly in tasks posted to
 * the main looper. A generation counter, attempt, is bumped whenever a run is superseded, so
 * completion callbacks from older worker runs are dropped. Pause, cancel, job stop, service stop
 * and host failure each pause the worker with a message.
 */
package su.gardevia.engine.proto;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.net.Network;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.UUID;

final class WorldDownloadRunner {
    static final String TAG = "USSR";
    static final String CHANNEL = "world_download";
    static final int JOB_ID = 7101;
    static final int NOTIF_ID = JOB_ID;
    static final String ACTION_CANCEL
            = "su.gardevia.engine.proto.WORLD_CANCEL";

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final WorldDownloadWorker WORKER
            = new WorldDownloadWorker();
    /**
     * request is a random UUID made by begin and by the verification path in start; job extras,
     * service intents and notification actions carry it, and stale ones are rejected by comparing
     * against it.
     */
    private static volatile String dir, url, request;
    /**
     * wanted means a host should be running the current request; starting and verificationPending
     * make status() report a checking state instead of the worker's.
     */
    private static volatile boolean wanted, verificationPending, starting;
    /**
     * userPaused is set by pause and cancel, systemPaused by job stop, service stop and host
     * failure; isSystemPaused reports the latter only when the user has not also paused.
     */
    private static volatile boolean userPaused, systemPaused;
    private static volatile boolean networkUp = true;
    /**
     * job and jobParams are set by attachJob and service by attachService; TICK, retry and endHost
     * decide which host exists by checking them for null.
     */
    private static Context app;
    private static JobService job;
    private static JobParameters jobParams;
    private static WorldDownloadService service;
    // Bumped whenever the running transfer is superseded; stale callbacks compare against it.
    private static long attempt;
    static final int DONE_ID = 7102;
    static final int SERVICE_NOTIF_ID = 7103;
    static final long ESTIMATED_BYTES = 705_069_024L;
    /**
     * Last byte estimate reported to the job, reset to ESTIMATED_BYTES on attach, so
     * updateEstimatedNetworkBytes is only called when the worker's figure changes.
     */
    private static long estimatedBytes;

    /**
     * Refreshes the ongoing notification once a second; it stops reposting only when nothing is
     * wanted or no host is attached, so endHost and the stop paths also remove it explicitly.
     */
    private static final Runnable TICK = new Runnable() {
        @Override public void run() {
            if (!wanted || (job == null && service == null)) return;
            try {
                String status = status();
                // Finished statuses post nothing here; the completion callback in startWorker
                // shows the done notification instead.
                if (!status.startsWith("done|")) {
                    WorldNotifText text = WorldNotifText.of(status);
                    // A directory named "package" or an "engine-update:" URL swaps a fixed word in
                    // both title and text before the notification is built.
                    if (dir != null && new File(dir).getName()
                            .equals("package")) {
                        text.title = text.title.replace(
                                "\u043a\u0430\u0440\u0442\u044b", "одежды");
                        text.text = text.text.replace(
                                "\u043a\u0430\u0440\u0442\u044b", "одежды");
                    }
                    if (url.startsWith("engine-update:")) {
                        text.title = text.title.replace(
                                "\u043a\u0430\u0440\u0442\u044b", "игры");
                        text.text = text.text.replace(
                                "\u043a\u0430\u0440\u0442\u044b", "игры");
                    }
                    Notification notification = buildOngoing(text);
                    if (job != null) {
                        job.setNotification(jobParams, NOTIF_ID,
                                notification, JobService.JOB_END_NOTIFICATION_POLICY_REMOVE);
                        // The limit -1 keeps trailing empty fields, so indices stay stable; field
                        // 2 is the byte estimate, e.g. the checking status from status() gives
                        // "0", so no update is sent.
                        String[] part = status.split("\\|", -1);
                        long estimate = part.length > 2
                                ? Long.parseLong(part[2]) : 0;
                        if (estimate > 0 && estimate != estimatedBytes) {
                            job.updateEstimatedNetworkBytes(jobParams,
                                    estimate, 0);
                            estimatedBytes = estimate;
                        }
                    } else nm().notify(SERVICE_NOTIF_ID, notification);
                }
            } catch (RuntimeException exception) {
                Log.w(TAG, "world notification update failed", exception);
            }
            // Reposted even after a failed update, so one bad status does not end the refresh
            // loop.
            MAIN.postDelayed(this, 1000);
        }
    };

    static void setNetworkUp(boolean up) {
        networkUp = up;
        // Returning network wakes the worker; losing it only changes the flag the worker polls
        // through its supplier.
        if (up) WORKER.kick();
    }
    static String status() {
        // While start's posted task or the local check runs, a fixed checking status with zero
        // progress is returned.
        return starting || verificationPending
                ? "running|0|0|Проверка файлов…|0|0" : WORKER.status();
    }
    static boolean isPaused() {
        return userPaused || systemPaused;
    }
    static boolean isSystemPaused() {
        return systemPaused && !userPaused;
    }
    static void resumeFromNotification(Intent intent) {
        // The extra is removed so the same intent cannot resume twice; only the paused current
        // request is retried.
        String id = intent.getStringExtra("world_resume");
        intent.removeExtra("world_resume");
        if (id != null && id.equals(request) && isPaused()) retry();
    }
    /**
     * Returns "ok" when the files are already complete, otherwise "started"; a repeated call for
     * the current directory and URL starts nothing new.
     */
    static String start(Context context, String directory, String manifestUrl) {
        Context appContext = context.getApplicationContext();
        if (request != null && directory.equals(dir)
                && manifestUrl.equals(url)) {
            return status().startsWith("done|") ? "ok" : "started";
        }
        File target = new File(directory);
        // With no request yet and a local manifest, the check runs synchronously on the caller's
        // thread; any failure or exception falls through to a normal start.
        if (request == null && !manifestUrl.startsWith("engine-update:")
                && new File(target, "manifest.json").isFile()) {
            try {
                installRequirement(appContext, target);
                if (WorldDownloader.verify(target, null)) return "ok";
            } catch (Throwable throwable) {
                Log.w(TAG, "world startup verification failed", throwable);
            }
        }
        // Set before posting, so status() shows checking until the main-thread task finishes; the
        // finally clears it on every path.
        starting = true;
        MAIN.post(() -> {
            try {
                // State is re-checked on the main thread because another start may have run
                // between the call and this task.
                if (wanted && directory.equals(dir)
                        && manifestUrl.equals(url)) return;
                if (request != null && directory.equals(dir)
                        && manifestUrl.equals(url)
                        && !manifestUrl.startsWith("engine-update:")) return;
                app = appContext;
                dir = directory;
                url = manifestUrl;
                if (manifestUrl.startsWith("engine-update:")) {
                    begin();
                    return;
                }
                // Non-engine starts first run the worker with an empty URL and a connection
                // factory that throws, so only local files are checked; an incomplete result then
                // calls begin for a real download.
                endHost();
                request = UUID.randomUUID().toString();
                wanted = true;
                userPaused = false;
                long generation = ++attempt;
                verificationPending = true;
                WORKER.start(target, "", () -> networkUp,
                        EngineActivity::logWorld,
                        connection -> { throw new IOException(
                                "local verification attempted network IO"); },
                        complete -> MAIN.post(() -> {
                            // A newer attempt or a cleared wanted flag means this check was
                            // superseded, so its result is ignored.
                            if (generation != attempt || !wanted) return;
                            wanted = false;
                            if (!complete && !manifestUrl.isEmpty()) begin();
                            // Cleared after begin, so status() keeps showing checking until the
                            // download host has been requested.
                            verificationPending = false;
                        }), () -> installRequirement(
                                appContext, target));
            } finally {
                starting = false;
            }
        });
        return "started";
    }
    /**
     * userPaused is set immediately so isPaused is true at once; request is read when the posted
     * cancel runs, so it matches the request current at that moment.
     */
    static String pause() {
        if (status().startsWith("done|")) return "ok";
        userPaused = true;
        MAIN.post(() -> cancel(request));
        return "ok";
    }
    /**
     * Does nothing before any start, for an empty URL, or once done; with an attached host it only
     * wakes the worker, otherwise it begins a new host.
     */
    static String retry() {
        MAIN.post(() -> {
            if (app == null || dir == null || url == null || url.isEmpty()
                    || status().startsWith("done|")) return;
            if (wanted && (job != null || service != null)) {
                WORKER.kick();
            } else begin();
        });
        return "ok";
    }
    /**
     * A new request id invalidates old notification actions and job extras, and the attempt bump
     * drops callbacks from the previous run; the worker waits paused until a host attaches and
     * calls startWorker.
     */
    private static void begin() {
        endHost();
        request = UUID.randomUUID().toString();
        wanted = true;
        userPaused = false;
        systemPaused = false;
        attempt++;
        WORKER.pause("Ожидаем подключение для загрузки…");
        nm().cancel(DONE_ID);
        startHost();
    }

    /**
     * Applies only to the current, unfinished request; it stops the worker and host but keeps
     * downloaded data.
     */
    static void cancel(String id) {
        if (request == null || !request.equals(id) || status().startsWith("done|")) {
            return;
        }
        wanted = false;
        verificationPending = false;
        userPaused = true;
        systemPaused = false;
        attempt++;
        WORKER.pause("Загрузка остановлена, нажмите «Повторить»");
        endHost();
        // The request id goes under the same "world_resume" key that resumeFromNotification reads
        // and matches.
        Intent open = new Intent(app, EngineActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("world_resume", request);
        // Request code 2 differs from the 0 used by builder; both intents target the same activity
        // and extras do not make them distinct, so a shared code would overwrite one another.
        PendingIntent content = PendingIntent.getActivity(app, 2,
                open, PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE);
        try {
            nm().notify(DONE_ID, builder()
                    .setSmallIcon(Icon.createWithResource("android",
                            android.R.drawable.stat_sys_download))
                    .setContentTitle("Загрузка приостановлена")
                    .setContentText("Загруженное сохранено")
                    .setContentIntent(content)
                    .setAutoCancel(true)
                    .addAction(new Notification.Action.Builder(Icon.createWithResource(
                            "android", android.R.drawable.ic_media_play),
                            "Продолжить", content).build())
                    .build());
        } catch (RuntimeException exception) {
            Log.w(TAG, "paused notification unavailable", exception);
        }
        Log.i(TAG, "world download paused by the user; the part is kept");
    }

    /**
     * On API 34 and up a user-initiated job is tried first, with dir, url and request in its
     * extras; refusal or an exception falls back to a foreground service, and if that also throws
     * the transfer stops through hostFailed.
     */
    private static void startHost() {
        if (Build.VERSION.SDK_INT >= 34) try {
            PersistableBundle extras = new PersistableBundle();
            extras.putString("dir", dir);
            extras.putString("url", url);
            extras.putString("request", request);
            JobInfo info = new JobInfo.Builder(JOB_ID,
                    new ComponentName(app, WorldDownloadJob.class))
                    .setUserInitiated(true)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setEstimatedNetworkBytes(ESTIMATED_BYTES, 0L)
                    .setExtras(extras)
                    .build();
            if (scheduler().schedule(info) == JobScheduler.RESULT_SUCCESS) {
                Log.i(TAG, "world download: user-initiated data transfer job scheduled");
                return;
            }
            Log.w(TAG, "world download: job refused, using dataSync service");
        } catch (RuntimeException exception) {
            Log.w(TAG, "world download: job unavailable, using dataSync service", exception);
        }
        try {
            Intent intent = new Intent(app, WorldDownloadService.class)
                    .putExtra("request", request);
            if (Build.VERSION.SDK_INT >= 26) {
                app.startForegroundService(intent);
            } else {
                app.startService(intent);
            }
        } catch (RuntimeException exception) {
            hostFailed("Фоновая загрузка недоступна, нажмите «Повторить»", exception);
        }
    }

    /**
     * Returns false when the extras are incomplete, the request is not wanted, or it is not the
     * current one; with no request in memory, state is restored from the job's extras.
     */
    static boolean attachJob(JobService service, JobParameters params) {
        PersistableBundle extras = params.getExtras();
        String id = extras.getString("request");
        String target = extras.getString("dir");
        String origin = extras.getString("url");
        if (id == null || target == null || origin == null) return false;
        if (request == null) {
            request = id;
            dir = target;
            url = origin;
            wanted = true;
        }
        if (!wanted || !request.equals(id)) return false;
        systemPaused = false;
        app = service.getApplicationContext();
        job = service;
        jobParams = params;
        estimatedBytes = ESTIMATED_BYTES;
        try {
            service.setNotification(params, NOTIF_ID, placeholder(service),
                    JobService.JOB_END_NOTIFICATION_POLICY_REMOVE);
        } catch (RuntimeException exception) {
            // Fields are cleared before hostFailed so its endHost does not call jobFinished on a
            // job this method is refusing.
            job = null;
            jobParams = null;
            hostFailed("Фоновая загрузка недоступна, нажмите «Повторить»",
                    exception);
            return false;
        }
        startWorker(params.getNetwork(), true);
        Log.i(TAG, "world download: UIDT started on network " + params.getNetwork());
        return true;
    }
    /**
     * Only the attached job with the current request id counts; callbacks from any other job are
     * ignored.
     */
    private static boolean matches(JobService service, JobParameters params) {
        return job == service && jobParams != null
                && request.equals(params.getExtras().getString("request"));
    }
    /**
     * The worker restarts on the job's new network; startWorker bumps attempt, so the old run's
     * completion is dropped.
     */
    static void networkChanged(JobService service, JobParameters params) {
        if (!matches(service, params)) return;
        jobParams = params;
        startWorker(params.getNetwork(), true);
    }
    static boolean stopJob(JobService service, JobParameters params) {
        if (!matches(service, params)) return false;
        job = null;
        jobParams = null;
        attempt++;
        int reason = params.getStopReason();
        // Reschedule unless the user or the app ended the job; wanted stays true in that case with
        // the same request, so the rescheduled job's attachJob is accepted.
        boolean reschedule = wanted
                && reason != JobParameters.STOP_REASON_USER
                && reason != JobParameters.STOP_REASON_CANCELLED_BY_APP;
        wanted = reschedule;
        systemPaused = true;
        WORKER.pause(reschedule
                ? "Ожидаем возобновление загрузки системой…"
                : "Загрузка остановлена, нажмите «Повторить»");
        MAIN.removeCallbacks(TICK);
        Log.i(TAG, "world download: UIDT stopped, reason=" + reason
                + ", reschedule=" + reschedule);
        return reschedule;
    }
    static boolean serviceWanted(String id) {
        return wanted && request != null && request.equals(id);
    }
    static boolean serviceAttached(WorldDownloadService value) {
        return service == value;
    }
    /**
     * A service host passes no network, so the worker opens connections on the default network.
     */
    static void attachService(WorldDownloadService value) {
        service = value;
        app = value.getApplicationContext();
        systemPaused = false;
        startWorker(null, false);
    }
    static void serviceStopped(WorldDownloadService value, String reason) {
        // Calls from a service that is no longer attached are ignored.
        if (service != value) return;
        service = null;
        wanted = false;
        systemPaused = true;
        attempt++;
        WORKER.pause(reason);
        MAIN.removeCallbacks(TICK);
        nm().cancel(SERVICE_NOTIF_ID);
    }
    static void hostFailed(String reason, RuntimeException exception) {
        wanted = false;
        systemPaused = true;
        attempt++;
        WORKER.pause(reason);
        endHost();
        Log.w(TAG, "world download host unavailable", exception);
    }
    /**
     * Each call starts a new generation; the completion callback acts only if it is still current
     * and wanted, ends the host, and notifies only on a complete transfer.
     */
    private static void startWorker(Network network, boolean viaJob) {
        long generation = ++attempt;
        File target = new File(dir);
        Context context = app;
        boolean engine = url.startsWith("engine-update:");
        WORKER.start(target, url, () -> networkUp,
                EngineActivity::logWorld, connectUrl -> {
                    // A job host must use the job's network; without one the attempt fails with
                    // IOException rather than using the default network.
                    if (viaJob && network == null) throw new IOException(
                            "job network unavailable");
                    HttpURLConnection connection = (HttpURLConnection)
                            (viaJob ? network.openConnection(connectUrl)
                            : connectUrl.openConnection());
                    if (engine) EngineUpdates.authorize(
                            context, connectUrl, connection);
                    return connection;
                }, complete -> MAIN.post(() -> {
                    if (generation != attempt || !wanted) return;
                    wanted = false;
                    endHost();
                    if (complete) notifyDone(engine);
                }), () -> {
                    // For engine updates the required manifest is installed only when the transfer
                    // plan's kind is "world"; the plan supplier is passed only for engine updates.
                    if (!engine || EngineUpdates.transferPlan(context, target)
                            .getString("kind").equals("world")) {
                        installRequirement(context, target);
                    }
                }, engine ? () -> EngineUpdates.transferPlan(context, target)
                        : null);
        MAIN.removeCallbacks(TICK);
        MAIN.post(TICK);
    }

    /**
     * A "package" directory inside a "character" directory uses the appearance asset; every other
     * target uses the world asset.
     */
    private static void installRequirement(
            Context context, File target) throws IOException {
        boolean appearance = target.getName()
                .equals("package")
                && target.getParentFile() != null
                && target.getParentFile().getName()
                        .equals("character");
        String kind = appearance ? "appearance" : "world";
        try (InputStream input = context.getAssets()
                .open(kind + "/required-manifest.json")) {
            WorldDownloader.installRequirement(
                    target, WorldDownloader.readAll(input));
        }
    }

    private static JobScheduler scheduler() {
        return (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }
    /**
     * Fields are cleared before jobFinished and finish, so matches, serviceAttached and
     * serviceStopped no longer recognise the host being ended.
     */
    private static void endHost() {
        MAIN.removeCallbacks(TICK);
        if (job != null) {
            JobService current = job;
            JobParameters params = jobParams;
            job = null;
            jobParams = null;
            current.jobFinished(params, false);
        }
        if (app != null) {
            // Cancels the scheduled job and both ongoing notifications; the done/paused
            // notification under DONE_ID is left in place.
            if (Build.VERSION.SDK_INT >= 34) scheduler().cancel(JOB_ID);
            nm().cancel(NOTIF_ID);
            nm().cancel(SERVICE_NOTIF_ID);
        }
        if (service != null) {
            WorldDownloadService current = service;
            service = null;
            current.finish();
        }
    }
    private static NotificationManager nm() {
        return (NotificationManager) app.getSystemService(
                Context.NOTIFICATION_SERVICE);
    }
    /**
     * The channel is created on every call; creating one with an existing id does not make a
     * duplicate. Every notification opens EngineActivity when tapped.
     */
    private static Notification.Builder builder() {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL, "Загрузка игры",
                    NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Прогресс загрузки СССР Mobile в фоне");
            channel.setShowBadge(false);
            nm().createNotificationChannel(channel);
        }
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(app, CHANNEL)
                : new Notification.Builder(app);
        Intent open = new Intent(app, EngineActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
        return builder.setContentIntent(PendingIntent.getActivity(app, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    private static Notification buildOngoing(WorldNotifText text) {
        Notification.Builder builder = builder()
                .setSmallIcon(Icon.createWithResource("android",
                        android.R.drawable.stat_sys_download))
                .setContentTitle(text.title)
                .setContentText(text.text)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setProgress(text.max, text.progress, text.indeterminate);
        if (Build.VERSION.SDK_INT >= 31) {
            builder.setForegroundServiceBehavior(
                    Notification.FOREGROUND_SERVICE_IMMEDIATE);
        }
        // The request id in the data URI makes each request's cancel intent distinct, and the
        // receiver gets the id in an extra to pass to cancel.
        Intent cancel = new Intent(app, WorldDownloadCancelReceiver.class)
                .setAction(ACTION_CANCEL)
                .setData(Uri.parse("ussr-world:cancel/" + request))
                .putExtra("request", request);
        PendingIntent pause = PendingIntent.getBroadcast(app, 1, cancel,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.addAction(new Notification.Action.Builder(
                Icon.createWithResource("android",
                        android.R.drawable.ic_menu_close_clear_cancel),
                "Пауза", pause).build());
        return builder.build();
    }

    /**
     * Sets app first, since a job can call this before start has set it in this process.
     */
    static Notification placeholder(Context context) {
        app = context.getApplicationContext();
        return buildOngoing(WorldNotifText.of(status()));
    }
    /**
     * Engine updates and "package" directories share one title; other directories get a map title.
     */
    private static void notifyDone(boolean engine) {
        try {
            nm().notify(DONE_ID, builder()
                    .setSmallIcon(Icon.createWithResource("android",
                            android.R.drawable.stat_sys_download_done))
                    .setContentTitle(engine || new File(dir).getName()
                            .equals("package")
                            ? "Файлы загружены" : "Карта загружена")
                    .setContentText(engine ? "Откройте игру, чтобы продолжить"
                            : "Можно возвращаться в игру")
                    .setAutoCancel(true)
                    .build());
        } catch (RuntimeException exception) {
            Log.w(TAG, "world completion notification failed", exception);
        }
    }
}
