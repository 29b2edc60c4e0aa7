/*
 * Covers the GPU probe from launch to result. With Host.device the bound probe service answers,
 * and its result is saved in the gpu-probe-v1 preferences and offered again on the next launch.
 * Too old a Vulkan version fails before any binding, and a probe that never answers times out at
 * GpuProbe.BUDGET_MS. GpuProbeState's parsing, validation and reuse rules are also checked
 * directly. Results are pipe-separated: six identity fields, four numbers then two names, followed
 * by ok or bad, a backend, a tier and a reason.
 */
package su.gardevia.engine.proto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GpuProbeTest {
    /**
     * 4206592 is 0x403000, the Vulkan version feature that Host.device declares.
     */
    private static final String IDENTITY = "65535|1|1|4206592|Stand-in GPU|stubs";

    private static SharedPreferences saved() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("gpu-probe-v1", Context.MODE_PRIVATE);
    }

    @Test public void probeRunsEndToEndAndOffersItsSavedResult() throws Exception {
        Host.device();
        ActivityController<EngineActivity> first = Robolectric.buildActivity(EngineActivity.class).setup();
        // Host.probeResult turns the looper until the result no longer ends in not-started.
        assertEquals(IDENTITY + "|ok|vulkan|medium|probe-ok", Host.probeResult());
        // Idles once more before reading the preferences, so the saved values are read only after
        // work queued on the looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(IDENTITY, saved().getString("identity", ""));
        assertEquals(IDENTITY + "|ok|vulkan|medium|probe-ok", saved().getString("result", ""));
        // Only the tail of the saved environment string is pinned; it contains 4206592, the
        // declared Vulkan version value.
        assertTrue(saved().getString("environment", "").endsWith("/1.0.0/100/policy1/4206592/1/-1"));
        // Child 1 of the content view is the loading overlay, which gpuLoadingFinished must
        // detach.
        View overlay = ((ViewGroup) first.get().findViewById(android.R.id.content)).getChildAt(1);
        EngineActivity.gpuLoadingFinished();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(overlay.getParent());
        first.pause().stop().destroy();

        // Overwrites the saved result with a gles/low one for the same identity; the second launch
        // must return it unchanged and log a cache hit instead of probing again.
        String earlier = IDENTITY + "|ok|gles|low|probe-ok";
        saved().edit().putString("result", earlier).commit();
        Host.device();
        Robolectric.buildActivity(EngineActivity.class).setup();
        assertEquals(earlier, Host.probeResult());
        assertTrue(ShadowLog.getLogsForTag("USSR").stream().anyMatch(l -> l.msg.equals("gpu: probe cache=hit")));
    }

    @Test public void oldVulkanFailsWithoutBinding() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // 0x400000 is lower than Host.device's 0x403000, and here there is no Host.device at all.
        shadowOf(app.getPackageManager()).addSystemAvailableFeature(
                Host.feature(PackageManager.FEATURE_VULKAN_HARDWARE_VERSION, 0x400000));
        Robolectric.buildActivity(EngineActivity.class).setup();
        assertEquals("0|0|0|0|unknown|unknown|bad|gles|low|package-features", Host.probeResult());
        // The failure comes from package features alone: no service connection was made.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test public void probeThatNeverAnswersTimesOutAtTheBudget() throws Exception {
        Host.device();
        Host.probeNeverAnswers();
        Robolectric.buildActivity(EngineActivity.class).setup();
        // At 100 ms short of the budget the probe still reads not-started; the last 100 ms turn it
        // into a timeout failure with an all-zero identity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(GpuProbe.BUDGET_MS - 100));
        assertTrue(EngineActivity.gpuProbeResult().endsWith("|not-started"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("0|0|0|0|unknown|unknown|bad|gles|low|timeout", EngineActivity.gpuProbeResult());
    }

    @Test public void stateRules() {
        // Built with 1000; completing at 1000 turns even an ok answer into a timeout failure,
        // while completing at 10 keeps the reason, as the invalid-result case shows.
        GpuProbeState state = new GpuProbeState(1000);
        // Five fields are refused and the identity stays ""; six fields, the last one empty, are
        // accepted.
        state.identity("1|2|3|4|gpu");
        assertEquals("", state.identity());
        state.identity("1|2|3|4|gpu|");
        assertEquals("1|2|3|4|gpu|", state.identity());
        assertTrue(state.complete("1|2|3|4|gpu||ok|vulkan|medium|probe-ok", 1000));
        assertEquals("1|2|3|4|gpu||bad|gles|low|timeout", state.result());
        // A second complete reports false.
        assertFalse(state.complete("1|2|3|4|gpu||ok|gles|low|x", 10));
        GpuProbeState invalid = new GpuProbeState(1000);
        invalid.complete("garbage", 10);
        assertEquals("0|0|0|0|unknown|unknown|bad|gles|low|invalid-result", invalid.result());

        // Validity rules traced case by case: the first number may reach 4294967295 but not
        // 4294967296, a negative or a non-number; exactly ten fields; status ok or bad; backend
        // gles or vulkan; tier low or medium; bad with vulkan is refused even with probe-ok; ok
        // with vulkan needs reason probe-ok; null is refused.
        assertTrue(GpuProbeState.valid("4294967295|0|0|0|a|b|bad|gles|low|any"));
        assertTrue(GpuProbeState.valid(GpuProbeState.failure("", "x")));
        assertFalse(GpuProbeState.valid("4294967296|0|0|0|a|b|ok|gles|low|x"));
        assertFalse(GpuProbeState.valid("-1|0|0|0|a|b|ok|gles|low|x"));
        assertFalse(GpuProbeState.valid("x|0|0|0|a|b|ok|gles|low|x"));
        assertFalse(GpuProbeState.valid("0|0|0|0|a|b|ok|gles|low"));
        assertFalse(GpuProbeState.valid("0|0|0|0|a|b|maybe|gles|low|x"));
        assertFalse(GpuProbeState.valid("0|0|0|0|a|b|ok|metal|low|x"));
        assertFalse(GpuProbeState.valid("0|0|0|0|a|b|ok|gles|high|x"));
        assertFalse(GpuProbeState.valid("0|0|0|0|a|b|bad|vulkan|low|probe-ok"));
        assertFalse(GpuProbeState.valid("0|0|0|0|a|b|ok|vulkan|low|other"));
        assertFalse(GpuProbeState.valid(null));
        // failure appends bad, gles, low and the reason to the identity it is given.
        assertEquals("1|2|3|4|a|b|bad|gles|low|why", GpuProbeState.failure("1|2|3|4|a|b", "why"));

        String result = "1|2|3|4|a|b|ok|gles|low|x";
        // A saved result is reused only when the first two arguments match, the identity is
        // non-empty and is the result's prefix, and the result itself is valid.
        assertTrue(GpuProbeState.reusable("env", "env", "1|2|3|4|a|b", result));
        assertFalse(GpuProbeState.reusable("env", "old", "1|2|3|4|a|b", result));
        assertFalse(GpuProbeState.reusable("env", "env", "", result));
        assertFalse(GpuProbeState.reusable("env", "env", "1|2|3|4|a|c", result));
        assertFalse(GpuProbeState.reusable("env", "env", "1|2|3|4|a|b", "1|2|3|4|a|b|ok|gles|low"));
    }
}
