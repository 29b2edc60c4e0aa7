package su.gardevia.engine.proto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.os.IThermalService;
import android.os.IThermalStatusListener;
import android.os.Looper;
import android.os.PowerManager;
import android.os.RemoteException;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.security.Security;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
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

    private static FeatureInfo feature(String name, int version) {
        FeatureInfo feature = new FeatureInfo();
        feature.name = name;
        feature.version = version;
        return feature;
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
