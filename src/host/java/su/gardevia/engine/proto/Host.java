package su.gardevia.engine.proto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Network;
import android.os.Handler;
import android.os.IThermalService;
import android.os.IThermalStatusListener;
import android.os.Looper;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import keystore.AndroidKeyStoreProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part under Robolectric, shared by the start and the tests: what
 * Android and the device give the app, and the main looper's turns.
 */
final class Host {
    private static final List<IThermalStatusListener> thermalListeners = new ArrayList<>();

    private Host() {}

    /**
     * A Vulkan 1.3 device with a thermal service that takes listeners and a
     * keystore (Robolectric leaves both out), and GpuProbeService bound in its
     * own process.
     */
    static void device() {
        Application app = RuntimeEnvironment.getApplication();
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
        thermalListeners.clear();
        ReflectionHelpers.setField(app.getSystemService(PowerManager.class), "mThermalService",
                Proxy.newProxyInstance(IThermalService.class.getClassLoader(),
                        new Class<?>[] { IThermalService.class }, (proxy, method, args) -> {
                    if (method.getName().equals("registerThermalStatusListener")) {
                        return thermalListeners.add((IThermalStatusListener) args[0]);
                    }
                    Class<?> type = method.getReturnType();
                    return type == boolean.class ? false : type == int.class ? 0
                            : type == float.class ? 0f : null;
                }));
        shadowOf(app.getPackageManager()).addSystemAvailableFeature(
                feature(PackageManager.FEATURE_VULKAN_HARDWARE_VERSION, 0x403000));
        shadowOf(app.getPackageManager()).addSystemAvailableFeature(
                feature(PackageManager.FEATURE_VULKAN_HARDWARE_LEVEL, 1));
        Intent intent = new Intent(app, GpuProbeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, GpuProbeService.class),
                Robolectric.buildService(GpuProbeService.class, intent).create().get().onBind(intent));
    }

    /** The device's thermal status changes. */
    static void thermal(int status) throws RemoteException {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(PowerManager.class))
                .setCurrentThermalStatus(status);
        for (IThermalStatusListener listener : thermalListeners) listener.onStatusChange(status);
    }

    /** A device whose GPU probe is bound but never answers. */
    static void probeNeverAnswers() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GpuProbeService.class),
                new Messenger(new Handler(Looper.getMainLooper(), message -> true)).getBinder());
    }

    /** A system feature of the given version, as the package manager lists it. */
    static FeatureInfo feature(String name, int version) {
        FeatureInfo feature = new FeatureInfo();
        feature.name = name;
        feature.version = version;
        return feature;
    }

    /** The network a job is given: it opens connections as the default network does. */
    static final Network NETWORK = new Network(100) {
        @Override public URLConnection openConnection(URL url) throws IOException {
            return url.openConnection();
        }
    };

    private static String started = "";

    /** The world download job scheduled now, or null. */
    static JobInfo scheduled() {
        return RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class)
                .getPendingJob(WorldDownloadRunner.JOB_ID);
    }

    /** Whether a scheduled world download job waits for the system to run it. */
    static boolean jobWaiting() {
        JobInfo info = scheduled();
        return info != null && !info.getExtras().getString("request").equals(started);
    }

    /**
     * The system's part for the scheduled world download: runs the scheduled
     * WorldDownloadJob, once, with parameters that carry its extras and a network.
     */
    static WorldDownloadJob runJob() {
        JobInfo info = scheduled();
        started = info.getExtras().getString("request");
        WorldDownloadJob job = Robolectric.buildService(WorldDownloadJob.class).create().get();
        job.onStartJob(new JobParameters(null, null, info.getId(), info.getExtras(), null, null, 0,
                false, false, info.isUserInitiated(), null, null, NETWORK));
        return job;
    }

    /** Starts WorldDownloadService with the intent the runner sends, once it is sent. */
    static WorldDownloadService runService() throws InterruptedException {
        Intent[] sent = new Intent[1];
        idleUntil(() -> {
            sent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            return sent[0] != null && sent[0].getComponent().getClassName()
                    .equals(WorldDownloadService.class.getName());
        });
        return Robolectric.buildService(WorldDownloadService.class, sent[0]).create()
                .startCommand(0, 1).get();
    }

    /**
     * The installed package and an update archive of the given version, signed
     * by one signer as the package manager reports them.
     */
    static void signedUpdate(File archive, long versionCode) {
        Application app = RuntimeEnvironment.getApplication();
        SigningInfo signer = new SigningInfo();
        shadowOf(signer).setSignatures(new Signature[] { new Signature("5d7e") });
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signer;
        PackageInfo update = new PackageInfo();
        update.packageName = app.getPackageName();
        update.setLongVersionCode(versionCode);
        update.signingInfo = signer;
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(archive.getPath(), update);
    }

    /**
     * The installer's answer with a status (Robolectric's own answer to a
     * commit carries none, which the app reads as a failure).
     */
    static void installerAnswers(int status, Intent confirmation) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(app, UpdateInstallReceiver.class)
                .putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(Intent.EXTRA_INTENT, confirmation));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Turns the main looper until the condition holds, for at most ten seconds. */
    static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return true;
    }

    static String probeResult() throws InterruptedException {
        idleUntil(() -> !EngineActivity.gpuProbeResult().endsWith("|not-started"));
        return EngineActivity.gpuProbeResult();
    }

    /** What the native stand-ins reported since the last call, in order. */
    static List<String> reports() throws IOException {
        Path trace = Paths.get(System.getenv("ENGINE_STUB_TRACE"));
        List<String> lines = Files.exists(trace) ? Files.readAllLines(trace) : List.of();
        Files.deleteIfExists(trace);
        return lines;
    }
}
