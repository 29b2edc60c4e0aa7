/*
 * Runs a GPU capability probe through GpuProbeService within a time budget that starts when the
 * object is constructed. start reads the device's Vulkan package features, builds an environment
 * key, and binds the service. On connection it sends RUN, with the saved identity and result when
 * they are reusable. The service answers with IDENTITY and RESULT messages. Every outcome,
 * including timeouts, failures and cancel, goes through finish, where GpuProbeState accepts only
 * the first one. That first call releases await and triggers cleanup, which persists the outcome
 * to preferences and stops the service.
 */
package su.gardevia.engine.proto;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

final class GpuProbe {
    static final long BUDGET_MS = 1_800L;
    private final Context context; private final SharedPreferences prefs;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final CountDownLatch done = new CountDownLatch(1);
    /**
     * Fixed at construction, so any delay before start counts against the 1,800 ms budget.
     */
    private final long deadline = SystemClock.elapsedRealtime() + BUDGET_MS;
    private final GpuProbeState state = new GpuProbeState(deadline);
    private String environment = "";
    private boolean bound;
    private Messenger remote;

    GpuProbe(Context context) {
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences("gpu-probe-v1", Context.MODE_PRIVATE);
    }
    String result() { return state.result(); }
    /**
     * Only logs whether the cache would hit. The actual reuse decision is made when the service
     * connects.
     */
    private void identityReceived(String value) {
        state.identity(value);
        boolean cached = value.equals(prefs.getString("identity", "")) &&
            GpuProbeState.reusable(environment, prefs.getString("environment", ""), value,
                prefs.getString("result", ""));
        Log.i("USSR", "gpu: probe cache=" + (cached ? "hit" : "miss"));
    }
    static String failure(String identity, String reason) {
        return GpuProbeState.failure(identity, reason);
    }

    void start() {
        try {
            PackageManager packages = context.getPackageManager();
            int api = -1;
            int level = -1, compute = -1;
            for (FeatureInfo feature : packages.getSystemAvailableFeatures()) {
                if (PackageManager.FEATURE_VULKAN_HARDWARE_VERSION.equals(feature.name))
                    api = feature.version;
                if (PackageManager.FEATURE_VULKAN_HARDWARE_LEVEL.equals(feature.name))
                    level = feature.version;
                if (PackageManager.FEATURE_VULKAN_HARDWARE_COMPUTE.equals(feature.name))
                    compute = feature.version;
            }
            PackageInfo packageInfo = packages.getPackageInfo(context.getPackageName(), 0);
            long packageVersion = Build.VERSION.SDK_INT >= 28 ?
                packageInfo.getLongVersionCode() : packageInfo.versionCode;
            // Build identity, app version and the three Vulkan features all go into this key, so a
            // change to any of them makes a saved result non-reusable.
            environment = Build.MANUFACTURER + "/" + Build.MODEL + "/" + Build.FINGERPRINT + "/" +
                packageInfo.versionName + "/" + packageVersion + "/policy1/" + api + "/" + level + "/" + compute;
            Log.i("USSR", "gpu: package Vulkan version=" + api + " level=" + level +
                " compute=" + compute);
            // Devices below this Vulkan hardware version, or without a level feature, fail at once
            // without binding the service.
            if (api < 0x40_1000 || level < 0) {
                finish(failure("", "package-features")); return;
            }
            // Posted before binding, so a service that never connects still ends in a timeout
            // result.
            ui.postDelayed(timeout, Math.max(0L, deadline - SystemClock.elapsedRealtime()));
            bound = context.bindService(new Intent(context, GpuProbeService.class),
                connection, Context.BIND_AUTO_CREATE);
            if (!bound) finish(failure("", "bind-failed"));
        } catch (RuntimeException | PackageManager.NameNotFoundException error) {
            finish(failure(state.identity(), "start-failed"));
        }
    }
    private final Runnable timeout = () -> finish(failure(state.identity(), "timeout"));
    /**
     * Handled on the main looper. Messages that arrive after completion are ignored.
     */
    private final Messenger receiver = new Messenger(new Handler(Looper.getMainLooper(), message -> {
        if (state.finished()) return true;
        String value = message.getData().getString("value", "");
        if (message.what == GpuProbeService.IDENTITY) identityReceived(value);
        if (message.what == GpuProbeService.RESULT) finish(value);
        return true;
    }));

    private final ServiceConnection connection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder binder) {
            remote = new Messenger(binder);
            // The probe was already completed by a timeout or cancel before the connection
            // arrived, so the service is stopped instead of run.
            if (state.finished()) { stop(); return; }
            try {
                Message message = Message.obtain(null, GpuProbeService.RUN);
                message.replyTo = receiver; Bundle data = new Bundle();
                String old = prefs.getString("result", "");
                String recorded = prefs.getString("identity", "");
                // The saved data is sent only when the environment matches, the identity is
                // non-empty, and the result is valid and begins with that identity followed by
                // "|".
                if (GpuProbeState.reusable(environment,
                    prefs.getString("environment", ""), recorded, old)) {
                    data.putString("identity", recorded);
                    data.putString("result", old);
                }
                message.setData(data); remote.send(message);
            } catch (RemoteException error) {
                finish(failure(state.identity(), "binder-failed"));
            }
        }
        @Override public void onServiceDisconnected(ComponentName name) {
            finish(failure(state.identity(), "process-died"));
        }
        @Override public void onBindingDied(ComponentName name) {
            finish(failure(state.identity(), "binding-died"));
        }
        @Override public void onNullBinding(ComponentName name) {
            finish(failure(state.identity(), "null-binding"));
        }
    };

    /**
     * STOP makes the service kill its own process. Both exceptions are swallowed because the
     * service may already be gone or unbound. bound is cleared first, so a repeated call does not
     * unbind twice.
     */
    private void stop() {
        if (remote != null) try { remote.send(Message.obtain(null, GpuProbeService.STOP)); }
            catch (RemoteException expected) {}
        if (bound) { bound = false; try { context.unbindService(connection); }
            catch (IllegalArgumentException expected) {} }
        remote = null;
    }
    /**
     * Later calls return early because complete accepts only the first. Cleanup touches the main
     * handler and the binding, so it runs on the main thread, posted there when finish is called
     * elsewhere.
     */
    private void finish(String value) {
        if (!state.complete(value, SystemClock.elapsedRealtime())) return;
        done.countDown();
        if (Looper.myLooper() == Looper.getMainLooper()) cleanup();
        else ui.post(this::cleanup);
    }
    private void cleanup() {
        ui.removeCallbacks(timeout);
        // Saved whatever the outcome. Whether it can be reused is decided by reusable on the next
        // run.
        prefs.edit().putString("environment", environment)
            .putString("identity", state.identity()).putString("result", state.result()).apply();
        stop();
        // Elapsed time since construction: for example, built at 10,000 and logged at 11,200 gives
        // 1,800 - 11,800 + 11,200 = 1,200 ms.
        Log.i("USSR", "gpu: probe result=" + state.result() + " elapsed_ms=" +
            (BUDGET_MS - deadline + SystemClock.elapsedRealtime()));
    }
    /**
     * Blocks for at most the remaining budget. With no time left, it checks the latch once and
     * records client-timeout unless a result has already arrived.
     */
    void await() {
        try {
            if (!done.await(Math.max(0L, deadline - SystemClock.elapsedRealtime()), TimeUnit.MILLISECONDS))
                finish(failure(state.identity(), "client-timeout"));
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt(); finish(failure(state.identity(), "interrupted"));
        }
    }
    /**
     * Ends the probe with an activity-destroyed failure, which also runs cleanup and stops the
     * service.
     */
    void cancel() { finish(failure(state.identity(), "activity-destroyed")); }
}
