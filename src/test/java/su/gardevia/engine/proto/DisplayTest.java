/*
 * Exercises EngineActivity's window handling under Robolectric: frame-rate requests mapped to
 * display modes, the fixed sensor-landscape orientation, a saved borderless preference that
 * chooses the cutout mode at launch, the insets recorded for the engine, and settings put back
 * when focus returns. Each test launches its own activity. The window helper idles the main looper
 * before reading attributes, so changes posted to the looper are applied by then.
 */
package su.gardevia.engine.proto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Insets;
import android.os.Looper;
import android.view.Display;
import android.view.RoundedCorner;
import android.view.WindowInsets;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplayManager;

@RunWith(RobolectricTestRunner.class)
public class DisplayTest {
    private static EngineActivity launch() {
        return Robolectric.buildActivity(EngineActivity.class).setup().get();
    }

    private static WindowManager.LayoutParams window(EngineActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getWindow().getAttributes();
    }

    @Test public void frameRateSnapsAndPicksModeOfCurrentSize() {
        EngineActivity activity = launch();
        Display.Mode current = activity.getWindowManager().getDefaultDisplay().getMode();
        int w = current.getPhysicalWidth(), h = current.getPhysicalHeight();
        // Modes 1, 2 and 4 have the current size at 60, 90 and 30 Hz; mode 3 is the only 120 Hz
        // mode and is h + 1 by w, a different size.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
                new Display.Mode(1, w, h, 60f), new Display.Mode(2, w, h, 90f),
                new Display.Mode(3, h + 1, w, 120f), new Display.Mode(4, w, h, 30f));
        activity.requestFrameRate(90);
        assertEquals(90f, window(activity).preferredRefreshRate, 0f);
        assertEquals(2, window(activity).preferredDisplayModeId);
        // 75 Hz has no mode and lies midway between 60 and 90; the test expects the rate to become
        // 60 with mode 1.
        activity.requestFrameRate(75);
        assertEquals(60f, window(activity).preferredRefreshRate, 0f);
        assertEquals(1, window(activity).preferredDisplayModeId);
        // The 120 Hz rate is kept, but its only mode has another size, so no mode id is set and
        // the id stays 0.
        activity.requestFrameRate(120);
        assertEquals(120f, window(activity).preferredRefreshRate, 0f);
        assertEquals(0, window(activity).preferredDisplayModeId);
        activity.requestFrameRate(30);
        assertEquals(4, window(activity).preferredDisplayModeId);
    }

    @Test public void orientationStaysSensorLandscape() {
        EngineActivity activity = launch();
        // A portrait request from the engine is ignored.
        activity.setOrientationBis(480, 800, false, "Portrait");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test public void borderlessPreferenceDecidesCutoutMode() {
        EngineActivity activity = launch();
        // With no saved preference the window is borderless and draws into the cutout.
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS,
                window(activity).layoutInDisplayCutoutMode);
        // Turning borderless off reports true and saves false under ussr_display; turning it back
        // on while this window still draws into the cutout reports false.
        assertTrue(activity.setBorderlessPreference(false));
        assertFalse(activity.getSharedPreferences("ussr_display", Context.MODE_PRIVATE)
                .getBoolean("borderless", true));
        assertFalse(activity.setBorderlessPreference(true));
        // Saves false again so the next launch reads it.
        activity.setBorderlessPreference(false);
        EngineActivity next = launch();
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER,
                window(next).layoutInDisplayCutoutMode);
        // The relaunched window already avoids the cutout, and asking for false again reports
        // false.
        assertFalse(next.setBorderlessPreference(false));
    }

    @Test public void insetsRecordCutoutCornersAndIme() {
        EngineActivity activity = launch();
        // Cutout insets are 10, 20, 5, 0 and the visible IME covers 300 at the bottom; the
        // bottom-left corner has radius 100 centred at (100, 400), the top-right radius 10 centred
        // at (400, 10).
        WindowInsets insets = new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.displayCutout(), Insets.of(10, 20, 5, 0))
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300))
                .setVisible(WindowInsets.Type.ime(), true)
                .setRoundedCorner(RoundedCorner.POSITION_BOTTOM_LEFT,
                        new RoundedCorner(RoundedCorner.POSITION_BOTTOM_LEFT, 100, 100, 400))
                .setRoundedCorner(RoundedCorner.POSITION_TOP_RIGHT,
                        new RoundedCorner(RoundedCorner.POSITION_TOP_RIGHT, 10, 400, 10))
                .build();
        // Child 0 of the content view is the engine's surface; insets dispatched to it are what
        // uiInsets reports.
        EngineSurface surface = (EngineSurface) ((android.view.ViewGroup)
                activity.findViewById(android.R.id.content)).getChildAt(0);
        surface.dispatchApplyWindowInsets(insets);
        // Left is 30, not the cutout's 10, so the corners raise it; top, right and bottom are the
        // cutout's values and the fifth entry is the IME's 300.
        assertArrayEquals(new int[] { 30, 20, 5, 0, 300 }, EngineActivity.uiInsets());
    }

    @Test public void focusReappliesImmersiveModeAndRate() {
        EngineActivity activity = launch();
        activity.requestFrameRate(90);
        window(activity);
        // Changes orientation and clears the refresh rate from outside the activity, so the focus
        // calls below have something to restore.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.preferredRefreshRate = 0;
        activity.getWindow().setAttributes(lp);
        activity.onWindowFocusChanged(false);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // Only regaining focus puts back sensor landscape and the 90 Hz requested earlier.
        activity.onWindowFocusChanged(true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(90f, window(activity).preferredRefreshRate, 0f);
    }
}
