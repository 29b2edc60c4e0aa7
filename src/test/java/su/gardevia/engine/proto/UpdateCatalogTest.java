/*
 * Tests UpdateCatalog directly against the catalog file that the server publishes. catalogRules
 * first parses the unchanged file, then edits one field at a time on a fresh copy and checks that
 * parsing fails with the matching message. planRules takes plans for the APK, the whole world and
 * a single-file repair from one catalog, and checks validatePlan's counts and refusals.
 */
package su.gardevia.engine.proto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class UpdateCatalogTest {
    /**
     * Lets each edit be a lambda that can throw JSONException.
     */
    private interface Change { void apply(JSONObject catalog) throws Exception; }

    private static JSONObject served() throws Exception {
        return new JSONObject(Files.readString(Path.of("stubs/server/www/api/engine/update")));
    }

    private static JSONObject file(JSONObject catalog, int index) throws Exception {
        return catalog.getJSONObject("world").getJSONArray("files").getJSONObject(index);
    }

    /**
     * Each case reloads the served file, so edits never build on one another.
     */
    private static void refused(String message, Change change) throws Exception {
        JSONObject catalog = served();
        change.apply(catalog);
        assertEquals(message, assertThrows(Exception.class,
                () -> new UpdateCatalog(catalog.toString())).getMessage());
    }

    @Test public void catalogRules() throws Exception {
        new UpdateCatalog(served().toString());
        refused("Версия списка файлов не поддерживается", c -> c.put("schema", 2));
        refused("Неверная версия приложения", c -> c.getJSONObject("apk").put("package", "other.app"));
        refused("Неверная версия приложения", c -> c.getJSONObject("apk").put("versionCode", 0));
        // A min_apk of 102 is refused because it is above the catalog's own APK versionCode of
        // 101.
        refused("Неверная версия приложения", c -> c.getJSONObject("world").put("min_apk", 102));
        refused("Неверный файл приложения", c -> c.getJSONObject("apk").put("versionName", "1.0-beta"));
        refused("Неверный файл приложения", c -> c.getJSONObject("apk").put("name", "base.apk"));
        refused("Неверная запись списка файлов", c -> c.getJSONObject("apk").put("size", 0));
        // The size limit is 16 GiB: 16L << 30 is 17179869184 bytes, so one byte more is refused.
        refused("Неверная запись списка файлов", c -> file(c, 0).put("size", (16L << 30) + 1));
        refused("Неверная запись списка файлов", c -> file(c, 0).put("sha256",
                file(c, 0).getString("sha256").toUpperCase()));
        // File names that climb out of the world folder are refused.
        refused("Неверная запись списка файлов", c -> file(c, 0).put("name", "../base.pak"));
        // Download URLs are tied to one host, so the same URL on another host is refused.
        refused("Неверный адрес загрузки", c -> file(c, 0).put("url",
                file(c, 0).getString("url").replace("updates.example", "launcher.example")));
        refused("Неверная версия карты", c -> c.getJSONObject("world").put("version", "w/1"));
        refused("Неверный список файлов", c -> c.getJSONObject("world").put("files", new JSONArray()));
        // Appending a copy of the first entry gives a duplicate name.
        refused("Повтор файла в списке", c -> c.getJSONObject("world").getJSONArray("files").put(file(c, 0)));
        // Entry 1 is the map index; removing it gives the missing-index error.
        refused("Нет индекса карты", c -> c.getJSONObject("world").getJSONArray("files").remove(1));
    }

    @Test public void planRules() throws Exception {
        UpdateCatalog catalog = new UpdateCatalog(served().toString());
        // The first argument asks for the APK plan and the second names a single file for a
        // repair; an empty name plans the whole world.
        assertEquals("apk", catalog.plan(true, "").getString("kind"));
        JSONObject world = catalog.plan(false, "");
        assertEquals("world", world.getString("kind"));
        // The world plan holds both files, the pak and the index.
        assertEquals(2, UpdateCatalog.validatePlan(world).length());
        JSONObject repair = catalog.plan(false, "base.pak");
        assertEquals("repair", repair.getString("kind"));
        assertEquals("base.pak", UpdateCatalog.validatePlan(repair).getJSONObject(0).getString("name"));
        // The index itself cannot be repaired alone, and an unknown name is refused with the same
        // message.
        assertEquals("Неизвестная часть карты", assertThrows(Exception.class,
                () -> catalog.plan(false, "world.idx")).getMessage());
        assertEquals("Неизвестная часть карты", assertThrows(Exception.class,
                () -> catalog.plan(false, "none.pak")).getMessage());
        assertEquals("Неверный вид загрузки", assertThrows(Exception.class,
                () -> UpdateCatalog.validatePlan(new JSONObject(world.toString()).put("kind", "full"))).getMessage());
        assertEquals("Неверный список загрузки", assertThrows(Exception.class,
                () -> UpdateCatalog.validatePlan(new JSONObject(world.toString()).put("kind", "repair"))).getMessage());
        JSONObject index = new JSONObject(repair.toString());
        // Swapping the repair's file for the index entry is refused during play.
        index.getJSONArray("files").put(0, world.getJSONArray("files").getJSONObject(1));
        assertEquals("Нельзя менять индекс во время игры", assertThrows(Exception.class,
                () -> UpdateCatalog.validatePlan(index)).getMessage());
    }
}
