/*
 * Keeps a map download running as a dataSync foreground service under a partial wake lock, and
 * hands the running service to WorldDownloadRunner, which decides whether each start request is
 * still wanted. A request that is not wanted is ignored outright only when the runner already has
 * a service attached; otherwise the service still enters the foreground and then stops at once. A
 * main-thread timer and the wake lock's own timeout both end the run after MAX_RUN_MS. finish and
 * onDestroy both cancel that timer and release the lock.
 */
package su.gardevia.engine.proto;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

/* Hosts the map download as a dataSync foreground service. The wake lock and
   the run time are bounded to MAX_RUN_MS; start, stop and failures are handed
   to WorldDownloadRunner, which owns the download itself. */
public final class WorldDownloadService extends Service {
    /**
     * Six hours: 6 * 60 * 60 * 1000 = 21,600,000 ms.
     */
    private static final long MAX_RUN_MS = 6L * 60 * 60 * 1000;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Goes through the same onTimeout path as the system callback, so running past the time limit
     * reports the same stop message.
     */
    private final Runnable timeout = () -> onTimeout(0, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    private PowerManager.WakeLock wakeLock;

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int id) {
        // The intent can be null, so request can be null; serviceWanted is asked with whatever
        // value results.
        String request = intent == null ? null : intent.getStringExtra("request");
        if (!WorldDownloadRunner.serviceWanted(request) && WorldDownloadRunner.serviceAttached(this))
            return START_NOT_STICKY;
        try {
            Notification placeholder = WorldDownloadRunner.placeholder(this);
            if (Build.VERSION.SDK_INT >= 29)
                startForeground(WorldDownloadRunner.SERVICE_NOTIF_ID, placeholder, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            else
                startForeground(WorldDownloadRunner.SERVICE_NOTIF_ID, placeholder);
            if (!WorldDownloadRunner.serviceWanted(request)) {
                stopForeground(STOP_FOREGROUND_REMOVE);
                stopSelf(id);
                return START_NOT_STICKY;
            }
            // The lock and timer are armed only once per run, so repeated start commands do not
            // extend the six-hour limit.
            if (wakeLock == null) {
                PowerManager power = (PowerManager) getSystemService(Context.POWER_SERVICE);
                wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ussr:world-download");
                // Not reference counted, so a single release frees the lock however many times it
                // was acquired.
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire(MAX_RUN_MS);
                main.postDelayed(timeout, MAX_RUN_MS);
            }
            // Attached only after the service is in the foreground and holds the lock.
            WorldDownloadRunner.attachService(this);
        } catch (RuntimeException failure) {
            // A wanted request that fails reports a retry message through the runner; a stale one
            // is only logged, and either way the service shuts down.
            if (WorldDownloadRunner.serviceWanted(request))
                WorldDownloadRunner.hostFailed("Фоновая загрузка недоступна, нажмите «Повторить»", failure);
            else Log.w("USSR", "stale world service start refused", failure);
            finish();
        }
        return START_NOT_STICKY;
    }

    @Override public void onTimeout(int id, int type) {
        WorldDownloadRunner.serviceStopped(this,
            "Загрузка приостановлена системой, нажмите «Повторить»");
        finish();
    }

    void finish() {
        main.removeCallbacks(timeout);
        if (wakeLock != null && wakeLock.isHeld())
            wakeLock.release();
        // Cleared so a later start command on this instance creates and arms a fresh lock.
        wakeLock = null;
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override public void onDestroy() {
        // Runs after finish as well, so the runner is told of every destruction, including ones
        // the system starts.
        WorldDownloadRunner.serviceStopped(this,
            "Загрузка приостановлена, нажмите «Повторить»");
        main.removeCallbacks(timeout);
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        super.onDestroy();
    }
}
