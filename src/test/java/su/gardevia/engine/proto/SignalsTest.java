/*
 * Drives EngineActivity through Robolectric to check that system signals reach the engine in the
 * expected form: thermal status changes, memory trim levels, low memory, and surface changes and
 * destruction. Each Host.reports() call is compared against only the lines logged since the
 * previous call, so the asserts follow the order of events step by step. The test also checks
 * EngineActivity's static helpers memoryInfo and pipelineCacheDirectory against the shadowed
 * ActivityManager and the app's cache directory.
 */
package su.gardevia.engine.proto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Looper;
import android.os.PowerManager;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SignalsTest {
    @Test public void systemSignalsReachTheEngine() throws Exception {
        Host.device();
        // Reading the reports before the activity exists keeps lines from earlier steps out of the
        // later asserts.
        Host.reports();
        ActivityController<EngineActivity> controller = Robolectric.buildActivity(EngineActivity.class);
        EngineActivity activity = controller.get();
        // Before onCreate the engine's library is not loaded: the level waits for memoryInfo().
        activity.onTrimMemory(15);
        // Only level 15 is reported later, so this lower level, arriving while the library is
        // still unloaded, does not replace the higher one.
        activity.onTrimMemory(5);
        controller.setup();
        Host.probeResult();
        // After setup and the probe, the engine receives the starting thermal status 0.
        assertEquals("engine: thermalStatus 0", Host.reports().get(0));
        Host.thermal(PowerManager.THERMAL_STATUS_SEVERE);
        // Idling the main looper lets the queued thermal listener run; THERMAL_STATUS_SEVERE has
        // the value 3, which is what the engine receives.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("engine: thermalStatus 3"), Host.reports());

        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.totalMem = 6L << 30;
        shadowOf(manager).setMemoryInfo(info);
        shadowOf(manager).setMemoryClass(256);
        // memoryInfo returns total memory (6L << 30, that is 6 GiB) and the memory class 256, and
        // this first call also delivers the held trim level 15.
        assertArrayEquals(new long[] { 6L << 30, 256 }, EngineActivity.memoryInfo());
        assertEquals(List.of("engine: nativeTrimMemory 15"), Host.reports());
        // A second call sends nothing new; only the next two signals appear, with onLowMemory
        // reported as level 80.
        EngineActivity.memoryInfo();
        activity.onTrimMemory(40);
        activity.onLowMemory();
        assertEquals(List.of("engine: nativeTrimMemory 40", "engine: nativeTrimMemory 80"), Host.reports());

        File cache = new File(activity.getCacheDir(), "graphics");
        // pipelineCacheDirectory returns cache/graphics as an absolute path and leaves that
        // directory created.
        assertEquals(cache.getAbsolutePath(), EngineActivity.pipelineCacheDirectory());
        assertTrue(cache.isDirectory());

        EngineSurface surface = (EngineSurface) ((ViewGroup)
                activity.findViewById(android.R.id.content)).getChildAt(0);
        SurfaceHolder holder = surface.getHolder();
        // On a change, the SDL line comes before the engine's; on destroy, the engine is told
        // first and SDL after.
        surface.surfaceChanged(holder, 1, 1920, 1080);
        surface.surfaceDestroyed(holder);
        assertEquals(List.of("SDL: surface changed 1920x1080", "engine: nativeSurfaceChanged null",
                "engine: nativeSurfaceDestroyed", "SDL: surface destroyed"), Host.reports());
    }
}
