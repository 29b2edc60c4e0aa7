/*
 * Downloads an HTTPS URL, named in a JSON request, into a target file path, capped by a
 * caller-supplied byte limit. It returns "ok" only after a 200 response is fully written and
 * synced. Every other outcome, including parse and I/O errors, returns "error".
 */
package su.gardevia.engine.proto;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

final class LauncherDownload {
    static String fetch(String input) {
        HttpURLConnection connection = null;
        try {
            JSONObject request = new JSONObject(input);
            URL address = new URL(request.getString("url"));
            // Only https URLs without embedded user info are accepted.
            if (!address.getProtocol().equals("https") || address.getUserInfo() != null) return "error";
            long limit = request.getLong("limit"), written = 0;
            // The limit must be from 1 through 2,147,483,648 bytes.
            if (limit <= 0 || limit > 2_147_483_648L) return "error";
            connection = (HttpURLConnection)address.openConnection();
            // Redirects are not followed, so any 3xx response fails the 200 check below.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10_000); connection.setReadTimeout(30_000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK ||
                connection.getContentLengthLong() > limit) return "error";
            try (InputStream network = connection.getInputStream();
                    FileOutputStream output = new FileOutputStream(request.getString("target"))) {
                byte[] block = new byte[65_536];
                int count;
                while ((count = network.read(block)) != -1) {
                    written += count;
                    // Checked before writing, so no bytes past the limit reach the file.
                    if (written > limit) return "error";
                    output.write(block, 0, count);
                }
                // Forces the data to storage before "ok" is returned.
                output.getFD().sync();
            }
            return "ok";
        } catch (Exception error) {
            return "error";
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
