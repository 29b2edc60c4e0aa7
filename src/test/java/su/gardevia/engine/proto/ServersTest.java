/*
 * Runs EngineActivity's network calls against one StandInServer started for the whole class.
 * authRequest maps engine paths to server URLs and adds credentials only in their valid forms.
 * launcherDownload and openServerAudio fetch files under size, scheme and redirect rules.
 * uploadLog and uploadBugShot post to the log server, whose certificate must come from the bundled
 * CA. Each received request is read back through last() and lastBody(). The tests share the
 * server's stored files and request history, so request counts are taken inside each test.
 */
package su.gardevia.engine.proto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServersTest {
    /**
     * TOKEN is 43 characters drawn from letters, digits, - and _; with "=" added it is refused.
     * HEX is 64 lowercase hex characters and SESSION 32 uppercase ones.
     */
    private static final String TOKEN = "Ab-_".repeat(10) + "xyz";
    private static final String HEX = "0123456789abcdef".repeat(4);
    private static final String SESSION = "0123456789ABCDEF".repeat(2);
    private static final String LOGS = "https://localhost:8443";
    private static StandInServer server;

    @BeforeClass public static void serve() throws IOException {
        server = new StandInServer(StandInServer.STANDARD);
    }

    @AfterClass public static void stop() throws Exception {
        server.close();
    }

    /**
     * Builds the request from alternating key and value arguments and parses the reply, which
     * carries status and body.
     */
    private static JSONObject auth(Object... pairs) throws Exception {
        JSONObject request = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) request.put((String) pairs[i], pairs[i + 1]);
        return new JSONObject(EngineActivity.authRequest(request.toString()));
    }

    /**
     * Lowercased, so header names and values compare without regard to case.
     */
    private static String lastRequest() throws IOException {
        return server.last().toLowerCase();
    }

    @Test public void launcherConfigIsPublic() throws Exception {
        // /launcher-config is a GET of /cdn/launcher/config.json; the grant and device given are
        // not sent as x-cbt headers.
        JSONObject reply = auth("path", "/launcher-config", "grant", HEX, "device", HEX);
        assertEquals(200, reply.getInt("status"));
        assertEquals(Files.readString(Path.of("stubs/server/www/cdn/launcher/config.json")),
                reply.getString("body"));
        assertTrue(lastRequest().startsWith("get /cdn/launcher/config.json\n"));
        assertFalse(lastRequest().contains("x-cbt"));
        // Adding a token or a body to this public path makes the call fail with status 0 and an
        // empty body.
        assertEquals("{\"status\":0,\"body\":\"\"}",
                auth("path", "/launcher-config", "token", TOKEN).toString());
        assertEquals(0, auth("path", "/launcher-config", "body", "{}").getInt("status"));
    }

    @Test public void credentialsAreSentOnlyInTheirForm() throws Exception {
        server.put("engine-api/profile", "{\"name\":\"stand-in\"}".getBytes(StandardCharsets.UTF_8));
        JSONObject reply = auth("path", "/profile", "token", TOKEN, "grant", HEX, "device", HEX);
        assertEquals("{\"name\":\"stand-in\"}", reply.getString("body"));
        String request = lastRequest();
        assertTrue(request.startsWith("get /engine-api/profile\n"));
        // A valid token goes out as a bearer authorization, the grant and device as x-cbt-grant
        // and x-cbt-device.
        assertTrue(request.contains("authorization: bearer " + TOKEN.toLowerCase() + "\n"));
        assertTrue(request.contains("x-cbt-grant: " + HEX + "\n"));
        assertTrue(request.contains("x-cbt-device: " + HEX + "\n"));
        // An "=" in the token, an uppercase grant and a 65-character device are each dropped; the
        // request still reaches the server, but with no authorization or x-cbt headers.
        auth("path", "/profile", "token", TOKEN + "=", "grant", HEX.toUpperCase(), "device", HEX + "0");
        request = lastRequest();
        assertFalse(request.contains("authorization"));
        assertFalse(request.contains("x-cbt"));
    }

    @Test public void bodyIsPosted() throws Exception {
        // A body turns the call into a POST with a JSON content type, and its bytes reach the
        // server unchanged.
        assertEquals(200, auth("path", "/session/start", "body", "{\"a\":1}").getInt("status"));
        assertTrue(lastRequest().startsWith("post /engine-api/session/start\n"));
        assertTrue(lastRequest().contains("content-type: application/json; charset=utf-8\n"));
        assertEquals("{\"a\":1}", new String(server.lastBody(), StandardCharsets.UTF_8));
    }

    @Test public void failuresAndOversizedRepliesGiveStatusZero() throws Exception {
        // An uppercase path, a path with "..", and no path at all fail with status 0, and the
        // request count shows none reached the server.
        int before = server.requests().size();
        assertEquals(0, auth("path", "/Profile").getInt("status"));
        assertEquals(0, auth("path", "/../x").getInt("status"));
        assertEquals(0, auth("token", TOKEN).getInt("status"));
        assertEquals(before, server.requests().size());
        // The server's own 404 is passed through as the status.
        assertEquals(404, auth("path", "/missing").getInt("status"));
        // Reply limits: 64 KiB for engine-api paths, so one byte more gives status 0;
        // /engine-update maps to api/engine/update and allows 1 MiB, again failing at one byte
        // over.
        server.put("engine-api/small", new byte[64 * 1024]);
        server.put("engine-api/large", new byte[64 * 1024 + 1]);
        server.put("api/engine/update", new byte[1024 * 1024]);
        assertEquals(200, auth("path", "/small").getInt("status"));
        assertEquals("{\"status\":0,\"body\":\"\"}", auth("path", "/large").toString());
        assertEquals(200, auth("path", "/engine-update").getInt("status"));
        server.put("api/engine/update", new byte[1024 * 1024 + 1]);
        assertEquals(0, auth("path", "/engine-update").getInt("status"));
    }

    /**
     * Answers "ok" or "error".
     */
    private static String download(String url, Path target, long limit) throws Exception {
        return EngineActivity.launcherDownload(new JSONObject().put("url", url)
                .put("target", target.toString()).put("limit", limit).toString());
    }

    @Test public void launcherDownloadTakesHttpsWithinItsLimit() throws Exception {
        byte[] data = new byte[100_000];
        data[99_999] = 7;
        server.put("files/pack.bin", data);
        Path target = Files.createTempFile("download", ".bin");
        String url = "https://updates.example/files/pack.bin";
        // The limit must be at least the 100000-byte file and at most 2147483648: 99999, 0 and
        // 2147483649 all fail.
        assertEquals("ok", download(url, target, 100_000));
        assertArrayEquals(data, Files.readAllBytes(target));
        assertEquals("ok", download(url, target, 2_147_483_648L));
        assertEquals("error", download(url, target, 99_999));
        assertEquals("error", download(url, target, 0));
        assertEquals("error", download(url, target, 2_147_483_649L));
        // Plain http, user info in the URL, a missing file and any redirect each give error.
        assertEquals("error", download("http://localhost:8080/files/pack.bin", target, 100_000));
        assertEquals("error", download("https://user@updates.example/files/pack.bin", target, 100_000));
        assertEquals("error", download("https://updates.example/files/none.bin", target, 100_000));
        assertEquals("error", download("https://updates.example/redirect/1/files/pack.bin", target, 100_000));
    }

    @Test public void serverAudioFollowsUpToFiveRedirects() throws Exception {
        byte[] sound = "OggS stand-in stream".getBytes(StandardCharsets.UTF_8);
        server.put("audio/stream.ogg", sound);
        // Five redirects are followed to the file, and a sixth fails with Audio redirect limit.
        try (InputStream in = EngineActivity.openServerAudio(
                "http://localhost:8080/redirect/5/audio/stream.ogg")) {
            assertArrayEquals(sound, in.readAllBytes());
        }
        try (InputStream in = EngineActivity.openServerAudio("https://launcher.example/audio/stream.ogg")) {
            assertArrayEquals(sound, in.readAllBytes());
        }
        assertEquals("Audio redirect limit", assertThrows(IOException.class, () ->
                EngineActivity.openServerAudio("http://localhost:8080/redirect/6/audio/stream.ogg")).getMessage());
        // Only http and https are opened; ftp fails with Audio URL protocol, and a missing file
        // with Audio HTTP status.
        assertEquals("Audio URL protocol", assertThrows(IOException.class, () ->
                EngineActivity.openServerAudio("ftp://localhost/audio/stream.ogg")).getMessage());
        assertEquals("Audio HTTP status", assertThrows(IOException.class, () ->
                EngineActivity.openServerAudio("http://localhost:8080/audio/none.ogg")).getMessage());
    }

    @Test public void logUploadsReachTheLogServer() throws Exception {
        Robolectric.buildActivity(EngineActivity.class).setup();
        assertEquals(200, EngineActivity.uploadLog(LOGS, "token-1", "Stand-in phone", "engine.log",
                "log line".getBytes(StandardCharsets.UTF_8)));
        // The device name is URL-encoded, its space becoming +, and the upload token goes in
        // x-token.
        assertTrue(lastRequest().startsWith("post /upload?device=stand-in+phone&name=engine.log\n"));
        assertTrue(lastRequest().contains("x-token: token-1\n"));
        assertEquals("log line", new String(server.lastBody(), StandardCharsets.UTF_8));
        // A 1536 KiB JPEG is accepted, with the session token in the query.
        assertEquals(200, EngineActivity.uploadBugShot(LOGS, SESSION, "phone", "shot.jpg", new byte[1536 * 1024]));
        assertTrue(lastRequest().startsWith("post /bug-shot?token=" + SESSION.toLowerCase() + "\n"));
        assertTrue(lastRequest().contains("content-type: image/jpeg\n"));
        assertEquals(1536 * 1024, server.lastBody().length);
        // A .log.gz name adds kind=log to the query.
        assertEquals(200, EngineActivity.uploadBugShot(LOGS, SESSION, "phone", "bug-events.log.gz", new byte[10]));
        assertTrue(lastRequest().startsWith("post /bug-shot?token=" + SESSION.toLowerCase() + "&kind=log\n"));
        int before = server.requests().size();
        // A 33-character session, a shot over 1536 KiB and a log over 1 MiB each return -1, and
        // the request count shows none were sent.
        assertEquals(-1, EngineActivity.uploadBugShot(LOGS, SESSION + "0", "phone", "shot.jpg", new byte[1]));
        assertEquals(-1, EngineActivity.uploadBugShot(LOGS, SESSION, "phone", "shot.jpg", new byte[1536 * 1024 + 1]));
        assertEquals(-1, EngineActivity.uploadBugShot(LOGS, SESSION, "phone", "bug-events.log.gz",
                new byte[1024 * 1024 + 1]));
        assertEquals(before, server.requests().size());
    }

    @Test public void logPortTrustsOnlyTheBundledCa() throws Exception {
        Robolectric.buildActivity(EngineActivity.class).setup();
        try (StandInServer rogue = new StandInServer(
                "--keystore", "stubs/server/rogue.p12", "--https", "127.0.0.2:8443")) {
            // uploadLog refuses it with -1 and the server records nothing.
            assertEquals(-1, EngineActivity.uploadLog("https://127.0.0.2:8443", "t", "phone", "a.log", new byte[1]));
            assertTrue(rogue.requests().isEmpty());
            // A default HttpsURLConnection reaches the same server and gets its 404, so the
            // refusal comes from the app's trust rules, not from the server being unreachable.
            HttpsURLConnection plain = (HttpsURLConnection)
                    new URL("https://127.0.0.2:8443/upload").openConnection();
            assertEquals(404, plain.getResponseCode());
        }
    }
}
