package su.gardevia.engine.proto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part under Robolectric, shared by the start and the tests: what
 * Android and the device give the app, and the main looper's turns.
 */
final class Host {
    private Host() {}

    /** A Vulkan 1.3 device, and GpuProbeService bound in its own process. */
    static void device() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).addSystemAvailableFeature(
                feature(PackageManager.FEATURE_VULKAN_HARDWARE_VERSION, 0x403000));
        shadowOf(app.getPackageManager()).addSystemAvailableFeature(
                feature(PackageManager.FEATURE_VULKAN_HARDWARE_LEVEL, 1));
        Intent intent = new Intent(app, GpuProbeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, GpuProbeService.class),
                Robolectric.buildService(GpuProbeService.class, intent).create().get().onBind(intent));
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
}
