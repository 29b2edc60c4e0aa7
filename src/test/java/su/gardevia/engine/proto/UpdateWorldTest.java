/*
 * Drives the world (map) update and repair through EngineActivity.gameUpdate against
 * StandInServer. The APK is made not newer, so only the world is offered. After the download and
 * verification, base.pak is damaged and repaired several ways: with a user pause and retryrepair,
 * through three failing attempts with backoff and a cooldown, with an unknown name, and with a
 * repair asked while a check waits on a frozen server. awaitRepair polls the status and runs
 * scheduled jobs on request.
 */
package su.gardevia.engine.proto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static su.gardevia.engine.proto.UpdateApkTest.CHECK;
import static su.gardevia.engine.proto.UpdateApkTest.awaitPhase;
import static su.gardevia.engine.proto.UpdateApkTest.update;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateWorldTest {
    private static String repair(File world, String name) {
        // Builds a repair op that names the world folder and one file in it.
        return "{\"op\":\"repair\",\"directory\":\"" + world + "\",\"name\":\"" + name + "\"}";
    }

    /** Polls the status, running scheduled jobs when asked, until the status holds the text. */
    private static JSONObject awaitRepair(String text, boolean runJobs) throws Exception {
        // A one-element array lets the polling lambda hand the last status back out.
        JSONObject[] status = new JSONObject[1];
        Host.idleUntil(() -> {
            if (runJobs && Host.jobWaiting()) Host.runJob();
            try { status[0] = update("status"); } catch (Exception error) { return false; }
            // Joining repair_message with the whole status JSON lets one text match either a
            // message or a field such as "repair_revision":2.
            return (status[0].optString("repair_message") + status[0]).contains(text);
        });
        assertTrue(status[0].toString(), (status[0].optString("repair_message") + status[0]).contains(text));
        return status[0];
    }

    @Test public void worldUpdateIsDownloadedAndRepaired() throws Exception {
        try (StandInServer server = new StandInServer(StandInServer.STANDARD)) {
            Host.device();
            EngineActivity activity = Robolectric.buildActivity(EngineActivity.class).setup().get();
            // Dropping the APK versionCode to 100 leaves no newer APK, so the check offers the
            // world.
            String catalog = Files.readString(Path.of("stubs/server/www/api/engine/update"))
                    .replace("\"versionCode\": 101", "\"versionCode\": 100");
            server.put("api/engine/update", catalog.getBytes(StandardCharsets.UTF_8));
            File world = new File(activity.getExternalFilesDir(null), "world");
            update(CHECK);
            assertEquals(world.getAbsolutePath(), awaitPhase("offer_world").getString("world"));
            update("download");
            assertTrue(Host.idleUntil(Host::jobWaiting));
            Host.runJob();
            awaitPhase("ready");
            // A null manifest makes verify use the world folder's own manifest.
            assertTrue(WorldDownloader.verify(world, null));
            assertEquals("world", new JSONObject(Files.readString(world.toPath().resolve("manifest.json")))
                    .getString("kind"));
            // A second check after the download goes straight back to ready.
            update(CHECK);
            awaitPhase("ready");

            // A repair, paused by the user and taken up again with retryrepair.
            Path base = world.toPath().resolve("base.pak");
            byte[] good = Files.readAllBytes(base);
            // Replacing the file with zero bytes, one shorter than the good copy, makes it fail
            // verification.
            Files.write(base, new byte[good.length - 1]);
            update(repair(world, "base.pak"));
            assertTrue(Host.idleUntil(Host::jobWaiting));
            awaitPhase("downloading");
            update("pause");
            awaitPhase("paused");
            // The pause must cancel the scheduled job before retryrepair starts it again.
            assertTrue(Host.idleUntil(() -> Host.scheduled() == null));
            update("retryrepair");
            assertEquals("base.pak", awaitRepair("\"repaired\":\"base.pak\"", true).getString("repaired"));
            assertTrue(Arrays.equals(good, Files.readAllBytes(base)));

            // Attempts with backoff (the repair above was the first of three), then a new
            // series after the cooldown.
            EngineUpdates.unit = TimeUnit.MILLISECONDS;
            // The artifact path is keyed by the SHA-256 of base.pak, taken here while the file is
            // still good; a 503 reply for it makes every repair attempt fail.
            Path refused = server.put("api/engine/artifact/" + WorldDownloader.sha256(base.toFile())
                    + "/base.pak.status", "503".getBytes(StandardCharsets.UTF_8));
            Files.write(base, new byte[good.length - 1]);
            update(repair(world, "base.pak"));
            assertTrue(Host.idleUntil(Host::jobWaiting));
            Host.runJob();
            awaitRepair("Не удалось восстановить район. Повтор 3/3 через несколько секунд", false);
            awaitRepair("Район не восстановлен: Ошибка чтения или загрузки файлов. "
                    + "Попытки остановлены, новая попытка через 5 минут", true);
            Files.delete(refused);
            // Once the refusal is removed, the series after the cooldown succeeds and the repair
            // revision becomes 2.
            assertEquals(2, awaitRepair("\"repair_revision\":2", true).getInt("repair_revision"));

            update(repair(world, "nope.pak"));
            // A name missing from the catalog is answered at once, without a job.
            assertEquals("Район не восстановлен: Часть карты отсутствует в каталоге. Обновите игру",
                    update("status").getString("repair_message"));

            Files.delete(base);
            update(CHECK);
            // With base.pak deleted, the world offer is not mandatory, so play goes to the
            // fallback phase.
            assertEquals(false, awaitPhase("offer_world").getBoolean("mandatory"));
            assertEquals("fallback", update("play").getString("phase"));

            // A check while playing, with a repair asked before it answers: the check's catalog
            // still lands, and the repair follows it.
            server.put("api/engine/update", catalog.replace("\"1.0.1\"", "\"1.0.2\"")
                    .getBytes(StandardCharsets.UTF_8));
            // The frozen server keeps the check unanswered while the repair is asked; the status
            // later shows the new catalog's version 1.0.2 and repair revision 3.
            server.answer(false);
            update(CHECK);
            update(repair(world, "base.pak"));
            server.answer(true);
            assertEquals("1.0.2", awaitRepair("\"repair_revision\":3", true).getString("version"));
            assertTrue(Arrays.equals(good, Files.readAllBytes(base)));
        }
    }
}
