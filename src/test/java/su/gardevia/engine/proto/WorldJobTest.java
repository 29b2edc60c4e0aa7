/*
 * Runs one world download end to end under Robolectric and checks it through notification titles,
 * the status string from WorldDownloadRunner and the requests seen by a StandInServer. The test
 * sends the download, pause, retry and status commands to EngineActivity.world. It then relies on
 * Host to wait for the scheduled WorldDownloadJob and to run it. WorldServiceTest imports the
 * title and awaitStatus helpers and the WORLD URL from here.
 */
package su.gardevia.engine.proto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class WorldJobTest {
    static final String WORLD = "https://launcher.example/world/manifest.json";

    /**
     * Reads the title extra of the notification posted under id through Robolectric's
     * NotificationManager shadow. It gives null when no notification has that id, so callers can
     * poll it until a title appears.
     */
    static String title(int id) {
        NotificationManager manager = RuntimeEnvironment.getApplication()
                .getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getNotification(id);
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TITLE);
    }

    /**
     * The failure message is the status read before the wait begins, because Java evaluates the
     * arguments left to right. It is not the status at the moment Host.idleUntil gives up.
     */
    static void awaitStatus(String prefix) throws InterruptedException {
        assertTrue(WorldDownloadRunner.status(),
                Host.idleUntil(() -> WorldDownloadRunner.status().startsWith(prefix)));
    }

    @Test public void worldDownloadsInAUserInitiatedJob() throws Exception {
        try (StandInServer server = new StandInServer(StandInServer.STANDARD)) {
            Host.device();
            EngineActivity activity = Robolectric.buildActivity(EngineActivity.class).setup().get();
            File dir = new File(activity.getExternalFilesDir(null), "world");
            assertEquals("started", EngineActivity.world("download", dir.getPath(), WORLD));
            // Runs the tasks queued on the main looper, so main-thread work started by the
            // download command happens before the permission request is read.
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            assertEquals(7101, asked.requestCode);
            assertArrayEquals(new String[] { Manifest.permission.POST_NOTIFICATIONS }, asked.requestedPermissions);
            assertTrue(Host.idleUntil(() -> Host.scheduled() != null));
            // The download has to reach Host.scheduled as a job that is marked user-initiated.
            assertTrue(Host.scheduled().isUserInitiated());

            assertEquals("ok", EngineActivity.world("pause", "", ""));
            shadowOf(Looper.getMainLooper()).idle();
            // After pause no job is scheduled. The paused title is posted under DONE_ID, and the
            // status begins with waiting|0|0| followed by the stopped text.
            assertNull(Host.scheduled());
            assertEquals("Загрузка приостановлена", title(WorldDownloadRunner.DONE_ID));
            assertTrue(WorldDownloadRunner.status().startsWith("waiting|0|0|Загрузка остановлена"));

            assertEquals("ok", EngineActivity.world("retry", "", ""));
            assertTrue(Host.idleUntil(() -> Host.scheduled() != null));
            // Host.runJob returns the job it ran, and its shadow is used below to check that the
            // job reported itself finished.
            WorldDownloadJob job = Host.runJob();
            awaitStatus("done|");
            // The title may arrive after the done status, so the test waits for it before the
            // assertion on the next line.
            Host.idleUntil(() -> "Карта загружена".equals(title(WorldDownloadRunner.DONE_ID)));
            assertEquals("Карта загружена", title(WorldDownloadRunner.DONE_ID));
            assertTrue(shadowOf(job).getIsJobFinished());
            assertArrayEquals(Files.readAllBytes(Path.of("stubs/server/www/world/w1/base.pak")),
                    Files.readAllBytes(new File(dir, "base.pak").toPath()));
            assertTrue(WorldDownloader.verify(dir, null));

            // The request count is taken here so the check below can prove that downloading an
            // already finished package into the same folder makes no new request, and that status
            // then reads done|1|1|.
            int requests = server.requests().size();
            assertEquals("ok", EngineActivity.world("download", dir.getPath(), WORLD));
            assertEquals(requests, server.requests().size());
            assertEquals("done|1|1|", EngineActivity.world("status", "", ""));
        }
    }
}
