/*
 * Follows the microphone permission through EngineActivity.microphone: what state and request
 * answer, the RECORD_AUDIO request it sends with code 7301, how a permission result reaches the
 * engine, and what the calls answer once the activity is destroyed. Also checks the audio state
 * string that voiceAudioState builds from AudioManager.
 */
package su.gardevia.engine.proto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MicrophoneTest {
    private static final String[] RECORD = { Manifest.permission.RECORD_AUDIO };

    @Test public void permissionRequestAndResultReachTheEngine() throws Exception {
        ActivityController<EngineActivity> controller =
                Robolectric.buildActivity(EngineActivity.class).setup();
        EngineActivity activity = controller.get();
        assertEquals("denied", EngineActivity.microphone("state"));
        // Without the permission a request answers pending; the system request itself goes out
        // only after the looper idles.
        assertEquals("pending", EngineActivity.microphone("request"));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(7301, request.requestCode);
        assertArrayEquals(RECORD, request.requestedPermissions);
        assertEquals("pending", EngineActivity.microphone("state"));
        // Drains earlier reports so the assertion below sees only lines from the permission
        // results.
        Host.reports();
        // A result with another request code is ignored: the state stays pending and nothing is
        // reported.
        activity.onRequestPermissionsResult(7101, RECORD, new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals("pending", EngineActivity.microphone("state"));
        activity.onRequestPermissionsResult(7301, RECORD, new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals(List.of("engine: voicePermissionResult false"), Host.reports());
        assertEquals("denied", EngineActivity.microphone("state"));
        // Once the permission is held, request answers granted at once.
        shadowOf(activity.getApplication()).grantPermissions(RECORD);
        assertEquals("granted", EngineActivity.microphone("request"));

        AudioManager audio = activity.getSystemService(AudioManager.class);
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audio.setSpeakerphoneOn(true);
        // Mode 3 is MODE_IN_COMMUNICATION; window_focus follows the activity, so it is read from
        // it instead of fixed.
        assertEquals("mode=3 speaker=true microphone_muted=false window_focus="
                + activity.hasWindowFocus(), EngineActivity.voiceAudioState(""));

        controller.pause().stop().destroy();
        // With no activity, request answers denied and the audio state reports activity=missing.
        assertEquals("denied", EngineActivity.microphone("request"));
        assertEquals("activity=missing", EngineActivity.voiceAudioState(""));
    }
}
