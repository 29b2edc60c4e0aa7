/*
 * Follows an APK update from the check through download and install, driving
 * EngineActivity.gameUpdate with JSON ops and polling its status. It runs first with no server,
 * then against StandInServer with a served access refusal and a catalog that makes the APK
 * mandatory. It pauses and resumes the download job, then checks the request headers and the saved
 * transfer plan. The install is driven through a missing install permission, an immediate
 * installer failure, a confirmation prompt and a late success. update and awaitPhase are shared
 * with UpdateWorldTest.
 */
package su.gardevia.engine.proto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateApkTest {
    /**
     * Two 64-character hex strings, each made of a 16-character string repeated four times, sent
     * in the check op as the grant and the device.
     */
    static final String GRANT = "0123456789abcdef".repeat(4), DEVICE = "fedcba9876543210".repeat(4);
    static final String CHECK = "{\"op\":\"check\",\"grant\":\"" + GRANT + "\",\"device\":\"" + DEVICE + "\"}";

    static JSONObject update(String op) throws Exception {
        // A bare op name is wrapped as {"op":"..."}, while a full JSON object is passed as it is.
        return new JSONObject(EngineActivity.gameUpdate(op.startsWith("{") ? op : "{\"op\":\"" + op + "\"}"));
    }

    static JSONObject awaitPhase(String phase) throws Exception {
        // A status call that throws counts as "not yet", so polling continues until Host.idleUntil
        // gives up.
        Host.idleUntil(() -> {
            try { return update("status").getString("phase").equals(phase); }
            catch (Exception error) { return false; }
        });
        JSONObject status = update("status");
        // The whole status is the assert message, so a timeout shows the phase that was actually
        // reached.
        assertEquals(status.toString(), phase, status.getString("phase"));
        return status;
    }

    @Test public void apkUpdateIsCheckedDownloadedAndInstalled() throws Exception {
        Host.device();
        EngineActivity activity = Robolectric.buildActivity(EngineActivity.class).setup().get();
        Application app = activity.getApplication();
        // No server is running yet, so the check starts and then ends in the connection error.
        assertEquals("checking", update(CHECK).getString("phase"));
        assertEquals("Нет связи с сервером. Проверьте интернет и нажмите ещё раз",
                awaitPhase("error").getString("message"));
        try (StandInServer server = new StandInServer(StandInServer.STANDARD)) {
            // This update.status file makes the check fail with the access error asserted next,
            // and deleting it restores the normal reply.
            Path refused = server.put("api/engine/update.status", "403".getBytes(StandardCharsets.UTF_8));
            update(CHECK);
            assertEquals("Не удалось подтвердить доступ к обновлению", awaitPhase("error").getString("message"));
            Files.delete(refused);

            // Raising min_apk from 100 to 101 makes the offered APK mandatory, as the offer_apk
            // status shows.
            String catalog = Files.readString(Path.of("stubs/server/www/api/engine/update"))
                    .replace("\"min_apk\": 100", "\"min_apk\": 101");
            server.put("api/engine/update", catalog.getBytes(StandardCharsets.UTF_8));
            update(CHECK);
            assertTrue(awaitPhase("offer_apk").getBoolean("mandatory"));
            // Stored header names are lowercased, and each header line ends in \n, which the match
            // relies on.
            assertTrue(server.last().toLowerCase().contains("x-cbt-grant: " + GRANT + "\n"));
            // While the update is mandatory, play leaves the phase at offer_apk.
            assertEquals("offer_apk", update("play").getString("phase"));

            assertEquals("preparing", update("download").getString("phase"));
            awaitPhase("downloading");
            assertTrue(Host.idleUntil(Host::jobWaiting));
            // Pausing must leave no job scheduled before the resume, which the next wait checks.
            assertEquals("paused", update("pause").getString("phase"));
            assertTrue(Host.idleUntil(() -> Host.scheduled() == null));
            update("resume");
            awaitPhase("downloading");
            assertTrue(Host.idleUntil(Host::jobWaiting));
            Host.runJob();
            assertEquals("1.0.1", awaitPhase("install_ready").getString("version"));
            String artifact = server.last().toLowerCase();
            assertTrue(artifact.startsWith("get /api/engine/artifact/"));
            assertTrue(artifact.contains("x-cbt-grant: " + GRANT + "\n"));
            assertTrue(artifact.contains("x-cbt-device: " + DEVICE + "\n"));
            // The persisted transfer file in the no-backup directory records the plan as an APK
            // download.
            assertTrue(new JSONObject(Files.readString(new File(activity.getNoBackupFilesDir(),
                    "engine-transfer.json").toPath())).getJSONObject("plan").getString("kind").equals("apk"));

            // Without install permission, install answers with a message and, once the looper
            // runs, opens the unknown-sources settings for this package.
            shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
            assertEquals("Разрешите установку обновления и нажмите «Установить»",
                    update("install").getString("message"));
            shadowOf(Looper.getMainLooper()).idle();
            Intent settings = shadowOf(app).getNextStartedActivity();
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
            assertEquals("package:su.gardevia.engine.proto", settings.getDataString());

            // signedUpdate places an APK with version code 101 at the path the download uses.
            Host.signedUpdate(new File(app.getFilesDir(), "updates/update.apk"), 101);
            shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
            assertEquals("installing", update("install").getString("phase"));
            // Robolectric's installer answers the commit at once, with no status: a failure.
            String failed = "Обновление не установлено. Нажмите «Установить», чтобы повторить";
            assertEquals(failed, awaitPhase("install_ready").getString("message"));

            Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
            // A pending-user-action answer starts the installer's confirmation intent, with
            // FLAG_ACTIVITY_NEW_TASK set.
            Host.installerAnswers(PackageInstaller.STATUS_PENDING_USER_ACTION, confirm);
            Intent prompt = shadowOf(app).getNextStartedActivity();
            assertEquals(confirm.getAction(), prompt.getAction());
            assertTrue((prompt.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
            // After the earlier failure, this success answer leaves the phase and message
            // unchanged and starts no activity.
            Host.installerAnswers(PackageInstaller.STATUS_SUCCESS, null);
            assertEquals(failed, awaitPhase("install_ready").getString("message"));
            assertNull(shadowOf(app).getNextStartedActivity());
        }
    }
}
