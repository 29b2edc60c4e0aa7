/*
 * Stand-in game server for the servers that can't be had here: the launcher
 * (launcher.example), the update artifacts (updates.example), the world
 * package, audio stream and log servers. It serves folders over HTTP and
 * HTTPS: GET of files with a single byte range (If-Range against the ETag),
 * redirects (/redirect/N/path answers 302 to /redirect/N-1/path, then to
 * /path), a status sidecar (a file name.status makes name answer that status),
 * and it stores every request it receives, with its headers and body, so
 * that a run can read them back.
 *
 * Run it by hand with
 *   java stubs/server/GameServer.java --root stubs/server/www --store received \
 *       --https 127.0.0.1:8443 --http 127.0.0.1:8080
 * Options: --root DIR (repeatable, searched in order), --store DIR,
 * --keystore P12 (password "standin"), --https [HOST:]PORT, --http [HOST:]PORT.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GameServer {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private static final Pattern REDIRECT = Pattern.compile("/redirect/(\\d+)(/.*)");
    private final List<Path> roots = new ArrayList<>();
    private Path store = Paths.get("received");
    private final AtomicInteger received = new AtomicInteger();

    public static void main(String[] args) throws Exception {
        GameServer server = new GameServer();
        Path keystore = Paths.get("stubs/server/server.p12");
        List<String[]> listeners = new ArrayList<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--root": server.roots.add(Paths.get(args[i + 1]).toAbsolutePath()); break;
                case "--store": server.store = Paths.get(args[i + 1]); break;
                case "--keystore": keystore = Paths.get(args[i + 1]); break;
                default: listeners.add(new String[] { args[i], args[i + 1] });
            }
        }
        if (server.roots.isEmpty()) server.roots.add(Paths.get("stubs/server/www").toAbsolutePath());
        Files.createDirectories(server.store);
        SSLContext tls = tls(keystore);
        for (String[] listener : listeners) {
            String[] address = listener[1].split(":");
            InetSocketAddress bind = address.length == 1
                    ? new InetSocketAddress("127.0.0.1", Integer.parseInt(address[0]))
                    : new InetSocketAddress(address[0], Integer.parseInt(address[1]));
            HttpServer http;
            if (listener[0].equals("--https")) {
                HttpsServer https = HttpsServer.create(bind, 50);
                https.setHttpsConfigurator(new HttpsConfigurator(tls));
                http = https;
            } else if (listener[0].equals("--http")) {
                http = HttpServer.create(bind, 50);
            } else {
                throw new IllegalArgumentException("unknown option " + listener[0]);
            }
            http.createContext("/", server::handle);
            http.setExecutor(Executors.newCachedThreadPool());
            http.start();
        }
        System.out.println("ready");
    }

    private static SSLContext tls(Path keystore) throws Exception {
        char[] password = "standin".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore.toFile())) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(managers.getKeyManagers(), null, null);
        return context;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            byte[] body = exchange.getRequestBody().readAllBytes();
            record(exchange, body);
            String path = exchange.getRequestURI().getPath();
            Matcher redirect = REDIRECT.matcher(path);
            if (redirect.matches()) {
                int hops = Integer.parseInt(redirect.group(1));
                exchange.getResponseHeaders().set("Location", hops > 1
                        ? "/redirect/" + (hops - 1) + redirect.group(2) : redirect.group(2));
                exchange.sendResponseHeaders(302, -1);
                return;
            }
            Path file = find(path);
            Path status = find(path + ".status");
            if (status != null) {
                int code = Integer.parseInt(Files.readString(status).trim());
                byte[] reply = file == null ? new byte[0] : Files.readAllBytes(file);
                exchange.sendResponseHeaders(code, reply.length == 0 ? -1 : reply.length);
                exchange.getResponseBody().write(reply);
            } else if (file != null) {
                serve(exchange, file);
            } else if (exchange.getRequestMethod().equals("POST")) {
                exchange.sendResponseHeaders(200, -1);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        }
    }

    private Path find(String path) {
        for (Path root : roots) {
            Path file = root.resolve(path.substring(1)).normalize();
            if (file.startsWith(root) && Files.isRegularFile(file)) return file;
        }
        return null;
    }

    /** GET of a file, with a single byte range when asked and still valid. */
    private static void serve(HttpExchange exchange, Path file) throws IOException {
        long size = Files.size(file);
        String etag = "\"" + size + "-" + Files.getLastModifiedTime(file).toMillis() + "\"";
        exchange.getResponseHeaders().set("ETag", etag);
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = exchange.getRequestHeaders().getFirst("Range");
        String ifRange = exchange.getRequestHeaders().getFirst("If-Range");
        long start = 0, end = size - 1;
        int code = 200;
        // Only bytes=N- and bytes=N-M are honoured. A suffix range such as bytes=-500, or a
        // request for several ranges, gets the whole file with 200, which HTTP permits a server to
        // do.
        Matcher matcher = range == null ? null : RANGE.matcher(range);
        // If-Range is compared as an exact string with this ETag. An HTTP-date in If-Range, which
        // the standard allows, therefore always gets the full file here.
        if (matcher != null && matcher.matches() && (ifRange == null || ifRange.equals(etag))) {
            start = Long.parseLong(matcher.group(1));
            if (!matcher.group(2).isEmpty()) end = Math.min(end, Long.parseLong(matcher.group(2)));
            if (start >= size || start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + size);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            code = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + size);
        }
        long length = end - start + 1;
        exchange.sendResponseHeaders(code, length == 0 ? -1 : length);
        try (RandomAccessFile in = new RandomAccessFile(file.toFile(), "r")) {
            in.seek(start);
            OutputStream out = exchange.getResponseBody();
            byte[] buffer = new byte[65536];
            while (length > 0) {
                int count = in.read(buffer, 0, (int) Math.min(buffer.length, length));
                if (count < 0) break;
                out.write(buffer, 0, count);
                length -= count;
            }
        }
    }

    /** Keeps the request line and headers in N.txt and the body in N.body. */
    private void record(HttpExchange exchange, byte[] body) throws IOException {
        int number = received.incrementAndGet();
        StringBuilder text = new StringBuilder(exchange.getRequestMethod()).append(' ')
                .append(exchange.getRequestURI()).append('\n');
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            for (String value : header.getValue()) {
                text.append(header.getKey()).append(": ").append(value).append('\n');
            }
        }
        Files.write(store.resolve(number + ".body"), body);
        Files.write(store.resolve(number + ".txt"), text.toString().getBytes(StandardCharsets.UTF_8));
    }
}
