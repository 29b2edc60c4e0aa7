/*
 * Covers world downloads when the JobScheduler refuses the download job, so that each one is run
 * with Host.runService. The test has four stages that share one StandInServer and one
 * EngineActivity controller. In order, it checks that an already complete folder verifies without
 * any request and that network callbacks end a failing retry wait early. It also checks that the
 * ongoing notification's pause action and a tap on the paused notification resume a download.
 * Finally, the appearance manifest must fill character/package together with its required
 * manifest.
 */
package su.gardevia.engine.proto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static su.gardevia.engine.proto.WorldJobTest.WORLD;
import static su.gardevia.engine.proto.WorldJobTest.awaitStatus;
import static su.gardevia.engine.proto.WorldJobTest.title;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WorldServiceTest {
    @Test public void worldDownloadsInTheDataSyncServiceWhenTheJobIsRefused() throws Exception {
        try (StandInServer server = new StandInServer(StandInServer.STANDARD)) {
            Host.device();
            ActivityController<EngineActivity> controller = Robolectric.buildActivity(EngineActivity.class).setup();
            EngineActivity activity = controller.get();
            // Makes Robolectric's JobScheduler fail JOB_ID for the whole test. That is why every
            // download below is followed by Host.runService.
            shadowOf(activity.getSystemService(JobScheduler.class)).failOnJob(WorldDownloadRunner.JOB_ID);
            File files = activity.getExternalFilesDir(null);

            // A complete package verifies locally, with no network use.
            File installed = new File(files, "installed");
            installed.mkdirs();
            // Copies the three files of the w1 package from the server's www tree, so the folder
            // already holds what a download would give.
            for (String name : new String[] { "base.pak", "world.idx", "manifest.json" }) {
                Files.copy(Path.of("stubs/server/www/world/w1", name), installed.toPath().resolve(name));
            }
            assertEquals("ok", EngineActivity.world("download", installed.getPath(), WORLD));
            assertTrue(server.requests().isEmpty());

            // Network lost and back cuts the retry wait short.
            Path failing = server.put("world/w1/manifest.json.status", "503".getBytes(StandardCharsets.UTF_8));
            File world = new File(files, "world");
            EngineActivity.world("download", world.getPath(), WORLD);
            Host.runService();
            // Waits for a waiting status whose third field is 3 or 4 and whose fourth is 2. For
            // example, waiting|0|4|2 matches, while waiting|0|5|2 and done|1|1| do not.
            assertTrue(Host.idleUntil(() -> WorldDownloadRunner.status().matches("waiting\\|.*\\|[34]\\|2")));
            Files.delete(failing);
            ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
            // Each registered callback gets onLost and then onAvailable for Host.NETWORK. This
            // happens only after the 503 file is deleted, so the next attempt can reach the
            // manifest.
            for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
                callback.onLost(Host.NETWORK);
                callback.onAvailable(Host.NETWORK);
            }
            long kicked = System.currentTimeMillis();
            awaitStatus("done|");
            // The two-second bound is what shows that the callbacks, and not the end of the retry
            // wait, led to done.
            assertTrue(System.currentTimeMillis() - kicked < 2000);
            assertTrue(Host.idleUntil(() -> "Карта загружена".equals(title(WorldDownloadRunner.DONE_ID))));

            // The pause action of the ongoing notification, then a tap on the paused one.
            Files.write(failing, "503".getBytes(StandardCharsets.UTF_8));
            File other = new File(files, "other");
            EngineActivity.world("download", other.getPath(), WORLD);
            Host.runService();
            NotificationManager notifications = activity.getSystemService(NotificationManager.class);
            assertTrue(Host.idleUntil(() -> shadowOf(notifications)
                    .getNotification(WorldDownloadRunner.SERVICE_NOTIF_ID) != null));
            Notification ongoing = shadowOf(notifications).getNotification(WorldDownloadRunner.SERVICE_NOTIF_ID);
            assertEquals("Пауза", ongoing.actions[0].title);
            // Sending the first action's PendingIntent stands for pressing the Pause button. The
            // paused title and WorldDownloadRunner.isPaused confirm that it took effect.
            ongoing.actions[0].actionIntent.send();
            assertTrue(Host.idleUntil(() -> "Загрузка приостановлена".equals(title(WorldDownloadRunner.DONE_ID))));
            assertTrue(WorldDownloadRunner.isPaused());
            Files.delete(failing);
            // The 503 is removed before the tap so the resumed download can finish. The tap's
            // intent is taken from the started activities and is delivered through newIntent
            // between pause and resume, as a running activity receives it.
            shadowOf(notifications).getNotification(WorldDownloadRunner.DONE_ID).contentIntent.send();
            Intent tap = shadowOf(activity.getApplication()).getNextStartedActivity();
            controller.pause().newIntent(tap).resume();
            Host.runService();
            awaitStatus("done|");
            assertTrue(WorldDownloader.verify(other, null));

            // character/package takes the appearance requirement and its texts.
            File appearance = new File(files, "character/package");
            EngineActivity.world("download", appearance.getPath(), "https://launcher.example/appearance/manifest.json");
            Host.runService();
            awaitStatus("done|");
            assertTrue(Host.idleUntil(() -> "Файлы загружены".equals(title(WorldDownloadRunner.DONE_ID))));
            // The required manifest from the app's assets must be written, with identical text, to
            // .required-manifest.json in the target folder, and outfits.pak must be downloaded
            // beside it.
            assertEquals(Files.readString(Path.of("src/main/assets/appearance/required-manifest.json")),
                    Files.readString(appearance.toPath().resolve(".required-manifest.json")));
            assertTrue(new File(appearance, "outfits.pak").isFile());
        }
    }
}
