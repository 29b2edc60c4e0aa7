/*
 * Exercises WorldDownloader, WorldDownloadWorker and WorldNotifText against one StandInServer
 * shared by every test in the class. publish serves a versioned manifest with its files, and
 * requestsWith counts the stored requests that contain a header text. Because the server lives for
 * the whole class, each test uses its own version folder and range values that only it produces.
 * The later tests cover the requirement check, the disk-space check, the backoff table and the
 * notification texts built from pipe-separated state strings.
 */
package su.gardevia.engine.proto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** WorldDownloader, WorldDownloadWorker and WorldNotifText against the stand-in server. */
public class WorldDownloaderTest {
    private static final String BASE = "https://updates.example/pkg/";
    /**
     * The five bytes serve as every world.idx and also as a.pak in two of the tests.
     */
    private static final byte[] INDEX = "index".getBytes(StandardCharsets.UTF_8);
    private static StandInServer server;

    @BeforeClass public static void serve() throws Exception {
        // One server for the class; requests from all its tests build up in the same store.
        server = new StandInServer(StandInServer.STANDARD);
    }

    @AfterClass public static void stop() throws Exception {
        server.close();
    }

    private static byte[] random(int size) {
        byte[] data = new byte[size];
        // The seed is the size, so the same size always yields the same bytes.
        new Random(size).nextBytes(data);
        return data;
    }

    private static String sha(byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    /** Serves pkg/<version>/ with the files (name, data pairs) and returns its manifest. */
    private static JSONObject publish(String version, Object... files) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 0; i < files.length; i += 2) {
            byte[] data = (byte[]) files[i + 1];
            server.put("pkg/" + version + "/" + files[i], data);
            list.put(new JSONObject().put("name", files[i]).put("size", data.length).put("sha256", sha(data)));
        }
        JSONObject manifest = new JSONObject().put("version", version).put("files", list);
        server.put("pkg/" + version + "/manifest.json", manifest.toString().getBytes(StandardCharsets.UTF_8));
        return manifest;
    }

    private static File folder() throws Exception {
        return Files.createTempDirectory("world").toFile();
    }

    private static WorldDownloader downloader(File dir, String version) {
        // The downloader takes the folder, the manifest URL and two lambdas; both tests passing a
        // version get a downloader whose lambdas return true and drop every line.
        return new WorldDownloader(dir, BASE + version + "/manifest.json", () -> true, line -> {});
    }

    private static long requestsWith(String text) throws Exception {
        // Stored headers are matched lowercased, so the expected text is written in lowercase.
        return server.requests().stream().filter(r -> r.toLowerCase().contains(text)).count();
    }

    @Test public void partResumesWithRangeAndIfRange() throws Exception {
        byte[] data = random(100_000);
        publish("resume", "a.pak", data, "world.idx", INDEX);
        HttpURLConnection probe = (HttpURLConnection) new URL(BASE + "resume/a.pak").openConnection();
        String etag = probe.getHeaderField("ETag");
        probe.disconnect();
        File dir = folder();
        // A 40 000-byte part plus its recorded digest and ETag make the download continue from
        // byte 40000.
        Files.write(new File(dir, "a.pak.part").toPath(), Arrays.copyOf(data, 40_000));
        Files.writeString(new File(dir, "a.pak.part.sha256").toPath(), sha(data));
        Files.writeString(new File(dir, "a.pak.part.etag").toPath(), etag);
        // The resumed request must carry both Range from 40000 and If-Range with the same ETag,
        // each exactly once.
        assertTrue(downloader(dir, "resume").run());
        assertArrayEquals(data, Files.readAllBytes(new File(dir, "a.pak").toPath()));
        assertEquals(1, requestsWith("range: bytes=40000-\n"));
        assertEquals(1, requestsWith("if-range: " + etag.toLowerCase() + "\n"));
        // The finished file replaces the part, and the manifest is written into the folder.
        assertFalse(new File(dir, "a.pak.part").exists());
        assertTrue(new File(dir, "manifest.json").isFile());
    }

    @Test public void largeFileGoesAsParallelRanges() throws Exception {
        // 9 MiB is 9437184 bytes, fetched in 2 MiB ranges of 2097152 bytes; the last range,
        // 8388608-9437183, is the remaining 1 MiB.
        byte[] data = random(9 * 1024 * 1024);
        publish("large", "large.pak", data, "world.idx", INDEX);
        File dir = folder();
        assertTrue(downloader(dir, "large").run());
        assertArrayEquals(data, Files.readAllBytes(new File(dir, "large.pak").toPath()));
        for (String range : new String[] { "0-2097151", "2097152-4194303", "8388608-9437183" }) {
            assertEquals(1, requestsWith("range: bytes=" + range + "\n"));
        }
    }

    @Test public void digestMismatchRestartsTheFileAndPauseKeepsProgress() throws Exception {
        byte[] good = random(5000);
        JSONObject manifest = publish("digest", "a.pak", INDEX, "b.pak", good, "world.idx", INDEX);
        byte[] bad = good.clone();
        // Flipping one bit of the first byte keeps the size but breaks the SHA-256.
        bad[0] ^= 1;
        server.put("pkg/digest/b.pak", bad);
        File dir = folder();
        WorldDownloadWorker worker = new WorldDownloadWorker();
        boolean[] finished = new boolean[2];
        worker.start(dir, BASE + "digest/manifest.json", () -> true, line -> {},
                url -> (HttpURLConnection) url.openConnection(), done -> finished[done ? 1 : 0] = true);
        // 5 + 5 + 5000 gives a total of 5010 bytes; only 5 count as done while b.pak waits.
        long total = INDEX.length * 2 + good.length;
        String waiting = "waiting|" + INDEX.length + "|" + total + "|";
        long end = System.currentTimeMillis() + 10_000;
        while (!worker.status().startsWith(waiting) && System.currentTimeMillis() < end) Thread.sleep(10);
        assertEquals(waiting + "Файл не прошёл проверку, загружаем заново|2|1", worker.status());
        // The part that failed the check is deleted, so the next attempt starts from zero.
        assertFalse(new File(dir, "b.pak.part").exists());
        worker.pause("Пауза");
        // Pausing keeps the byte counts and replaces the message with the one passed in.
        assertEquals(waiting + "Пауза|0|0", worker.status());
        server.put("pkg/digest/b.pak", good);
        worker.start(dir, BASE + "digest/manifest.json", () -> true, line -> {},
                url -> (HttpURLConnection) url.openConnection(), done -> finished[done ? 1 : 0] = true);
        end = System.currentTimeMillis() + 10_000;
        while (!finished[1] && System.currentTimeMillis() < end) Thread.sleep(10);
        assertTrue(WorldDownloader.verify(dir, manifest));
        // finished[0] staying false shows the callback was never given false.
        assertFalse(finished[0]);
    }

    @Test public void requirementMismatchEndsInUpdateRequired() throws Exception {
        JSONObject manifest = publish("pinned", "a.pak", INDEX, "world.idx", INDEX);
        File missing = folder();
        // A requirement with version "gone" does not match the published manifest, so the run
        // stops with update-required.
        WorldDownloader.installRequirement(missing, new JSONObject(manifest.toString())
                .put("version", "gone").toString());
        WorldDownloader first = downloader(missing, "pinned");
        assertFalse(first.run());
        assertEquals("update-required|0|0|Нужно обновить игру|0|1", first.state());

        File differs = folder();
        // Replacing one digest with that of random(1) gives a requirement that differs in content
        // while the version still matches.
        manifest.getJSONArray("files").getJSONObject(0).put("sha256", sha(random(1)));
        WorldDownloader.installRequirement(differs, manifest.toString());
        // This URL has no version folder, so no manifest is published there, yet the state still
        // starts with update-required.
        WorldDownloader second = new WorldDownloader(differs, BASE + "manifest.json", () -> true, line -> {});
        assertFalse(second.run());
        assertTrue(second.state().startsWith("update-required|"));
    }

    @Test public void tooLittleSpaceNamesTheMegabytes() throws Exception {
        publish("space", "a.pak", random(2 * 1024 * 1024), "world.idx", INDEX);
        WorldDownloader downloader = downloader(folder(), "space");
        // Only 1024 bytes are reported free against a 2 MiB file, so the run fails before
        // downloading; the message asks to free 3 MB.
        downloader.spaceAvailable(() -> 1024);
        assertFalse(downloader.run());
        assertTrue(downloader.state(), downloader.state().startsWith("failed|0|"));
        assertTrue(downloader.state().endsWith("|Освободите 3 МБ|0|1"));
    }

    @Test public void backoffTable() {
        // Attempts 0 and 1 wait 2 seconds, attempt 3 waits 8, and from attempt 5 on the wait is
        // capped at 30.
        assertEquals(2, WorldDownloader.backoffSeconds(0));
        assertEquals(2, WorldDownloader.backoffSeconds(1));
        assertEquals(8, WorldDownloader.backoffSeconds(3));
        assertEquals(30, WorldDownloader.backoffSeconds(5));
        assertEquals(30, WorldDownloader.backoffSeconds(7));
    }

    @Test public void notificationTexts() {
        // 52428800 of 104857600 bytes is 50 of 100 MiB, so 50%; 1572864 bytes per second shows as
        // 1,5 МБ/с with a decimal comma.
        WorldNotifText half = WorldNotifText.of("running|52428800|104857600|a.pak|1572864|1");
        assertEquals("Загрузка карты СССР: 50% · 50/100 МБ", half.title);
        assertEquals("1,5 МБ/с", half.text);
        assertEquals(50, half.progress);
        assertFalse(half.indeterminate);
        // A speed of 0 gives the plain downloading text instead of a rate.
        assertEquals("Скачиваем…", WorldNotifText.of("running|1|2|a.pak|0|1").text);
        // The name "verify" in the file field gives the file-check text.
        assertEquals("Проверяем файлы карты…", WorldNotifText.of("running|0|0|verify|0|1").text);
        WorldNotifText waiting = WorldNotifText.of("waiting|5|10|Сервер не отвечает|3|2");
        assertTrue(waiting.waiting);
        assertEquals("Сервер не отвечает. Загруженное сохранено", waiting.text);
        // An empty message falls back to the no-connection text, still noting that progress is
        // kept.
        assertEquals("Нет связи. Загруженное сохранено", WorldNotifText.of("waiting|5|10||0|0").text);
        // A zero total makes the progress indeterminate, even when the state has only four fields.
        assertTrue(WorldNotifText.of("waiting|0|0|x").indeterminate);
        assertEquals("Подключаемся к серверу…", WorldNotifText.of("idle|0|0|").text);
        // A done state is finished, with the loaded title and 100% progress.
        WorldNotifText done = WorldNotifText.of("done|1|1|");
        assertTrue(done.finished);
        assertEquals("Карта загружена", done.title);
        assertEquals(100, done.progress);
    }
}
