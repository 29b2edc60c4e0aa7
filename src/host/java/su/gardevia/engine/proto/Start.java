package su.gardevia.engine.proto;

import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: launches EngineActivity under Robolectric, doing the host's part
 * and no more, and prints what the app shows and did. Run it with
 * mvn -q test -Dtest=Start (it is kept out of the default test run).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() throws Exception {
        Host.device();
        EngineActivity activity = Robolectric.buildActivity(EngineActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        TextView overlay = (TextView) content.getChildAt(content.getChildCount() - 1);
        System.out.println("overlay: " + overlay.getText());
        System.out.println("requested orientation: " + activity.getRequestedOrientation());
        System.out.println("keep screen on: " + ((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0));
        System.out.println("gpuProbeResult(): " + Host.probeResult());
        Host.idleUntil(() -> !ShadowLog.getLogsForTag("SDL").isEmpty());
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SDL")) {
            System.out.println(item.msg);
        }
        EngineActivity.gpuLoadingFinished();
        Host.idleUntil(() -> overlay.getParent() == null);
        System.out.println("overlay after gpuLoadingFinished(): "
                + (overlay.getParent() == null ? "removed" : "shown"));
    }
}
