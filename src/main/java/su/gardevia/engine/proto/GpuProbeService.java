/*
 * A Messenger-bound service that runs the native probe from the "gpuprobe" library once, on a
 * worker thread, passing in any saved identity and result. Native code reports the identity
 * through the static identity callback. The final string goes back as RESULT to the replyTo
 * Messenger taken from RUN. The process kills itself on STOP, on unbind, or once the budget has
 * passed since binding.
 */
package su.gardevia.engine.proto;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public final class GpuProbeService extends Service {
    static final int RUN = 1, IDENTITY = 2, RESULT = 3, STOP = 4;
    /**
     * Static and volatile because native code and the worker thread send through it.
     */
    private static volatile Messenger reply;
    private static void send(int what, String value) {
        try {
            Message message = Message.obtain(null, what);
            Bundle data = new Bundle();
            data.putString("value", value);
            message.setData(data);
            // Replies produced before RUN has set the reply Messenger are dropped.
            if (reply != null) reply.send(message);
        } catch (RemoteException expected) {}
    }
    // Invoked from native code.
    private static void identity(String value) { send(IDENTITY, value); }
    private static void die() { android.os.Process.killProcess(android.os.Process.myPid()); }
    private boolean running;
    private final Handler handler = new Handler(Looper.getMainLooper(), message -> {
        if (message.what == STOP) {
            die(); return true;
        }
        // Only the first RUN starts a probe. Repeated RUN messages and unknown codes are ignored.
        if (message.what != RUN || running) return true;
        running = true; reply = message.replyTo;
        Bundle input = message.getData();
        new Thread(() -> {
            String result;
            try {
                System.loadLibrary("gpuprobe");
                String identity = input.getString("identity", "");
                String previous = input.getString("result", "");
                result = probe(identity, previous);
            } catch (Throwable error) {
                result = GpuProbe.failure("", "jni-failed");
            }
            send(RESULT, result);
        }, "GPU probe").start(); return true;
    });
    @Override public IBinder onBind(Intent intent) {
        // Kills the process after the budget even if the probe is still running.
        handler.postDelayed(GpuProbeService::die, GpuProbe.BUDGET_MS);
        return new Messenger(handler).getBinder();
    }
    @Override public boolean onUnbind(Intent intent) { die(); return false; }
    private static native String probe(String identity, String previous);
}
