/*
 * Checks what a launch sets up before the engine's main runs and when that main runs, which shows
 * as an SDL log line carrying its arguments. With a probe that never answers, the engine starts
 * only after the probe times out at GpuProbe.BUDGET_MS. Test arguments from the launch intent
 * reach the engine only when the application is debuggable.
 */
package su.gardevia.engine.proto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test public void launchShowsOverlayAndRunsEngineAfterProbe() throws Exception {
        Host.device();
        Host.probeNeverAnswers();
        EngineActivity activity = Robolectric.buildActivity(EngineActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The engine surface sits at index 0 and the full-height overlay above it at index 1.
        assertTrue(content.getChildAt(0) instanceof EngineSurface);
        TextView overlay = (TextView) content.getChildAt(1);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, overlay.getLayoutParams().height);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // Waits 300 ms of real time and expects no engine log yet, since the probe has not
        // answered.
        Thread.sleep(300);
        assertTrue(ShadowLog.getLogsForTag("SDL").isEmpty());
        // Advancing the looper clock by the whole budget times the probe out, after which the
        // engine starts with no arguments.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(GpuProbe.BUDGET_MS));
        assertTrue(EngineActivity.gpuProbeResult().endsWith("|timeout"));
        assertTrue(Host.idleUntil(() -> !ShadowLog.getLogsForTag("SDL").isEmpty()));
        assertEquals("engine main arguments=[]", ShadowLog.getLogsForTag("SDL").get(0).msg);
    }

    @Test public void testArgumentsReachTheEngineOnlyInDebuggableBuilds() throws Exception {
        // engine_test_args carries the arguments the engine should see in a debug build.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EngineActivity.class)
                .putExtra("engine_test_args", new String[] { "--world", "test" });
        Robolectric.buildActivity(EngineActivity.class, intent).setup();
        // The first launch is not debuggable, so its arguments are dropped; setting
        // FLAG_DEBUGGABLE on the application info lets the second launch pass them.
        assertTrue(Host.idleUntil(() -> ShadowLog.getLogsForTag("SDL").size() == 1));
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        Robolectric.buildActivity(EngineActivity.class, intent).setup();
        assertTrue(Host.idleUntil(() -> ShadowLog.getLogsForTag("SDL").size() == 2));
        assertEquals("engine main arguments=[]", ShadowLog.getLogsForTag("SDL").get(0).msg);
        assertEquals("engine main arguments=[--world, test]", ShadowLog.getLogsForTag("SDL").get(1).msg);
    }
}
