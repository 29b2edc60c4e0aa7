/*
 * Parses and checks a schema-1 JSON manifest holding one APK entry and a list of world files, and
 * the constructor throws IOException on any mismatch. The parsed catalog builds download plans,
 * and the static checks re-validate such a plan before its files are used. Files on disk count as
 * complete only when both their size and their SHA-256 match. Manifest text is saved to a synced
 * temporary file and then renamed.
 */
package su.gardevia.engine.proto;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class UpdateCatalog {
  final static String PACKAGE = "su.gardevia.engine.proto", ORIGIN = "https://updates.example";
  final JSONObject json, apk, world;
  final long apkCode, minimumCode;
  final String worldVersion;

  UpdateCatalog(String raw) throws Exception {
    json = new JSONObject(raw);
    if(json.getLong("schema") != 1) throw new IOException("Версия списка файлов не поддерживается");
    apk = json.getJSONObject("apk");
    world = json.getJSONObject("world");
    apkCode = apk.getLong("versionCode");
    minimumCode = world.getLong("min_apk");
    // The APK must declare this app's package and a version code at least as high as the world's
    // min_apk, so versionCode 12 with min_apk 13 is rejected.
    if(apkCode <= 0 || minimumCode <= 0 || minimumCode > apkCode || !PACKAGE.equals(apk.getString("package"))) throw new IOException("Неверная версия приложения");
    if(!apk.getString("versionName").matches("[0-9.]{1,32}") || !apk.getString("name").equals("update.apk")) throw new IOException("Неверный файл приложения");
    validateFile(apk, true);
    worldVersion = world.getString("version");
    validateWorld(world);
  }

  final static void validateFile(JSONObject item, boolean apk) throws Exception {
    String name = item.getString("name"), sha = item.getString("sha256");
    // 16L << 30 is 17179869184 bytes (16 GiB), the size cap, and the name pattern limits world
    // entries to .pak or .idx names with no path separators.
    if((apk ? !name.equals("update.apk") : !name.matches("[A-Za-z0-9_-]+\\.(pak|idx)")) || !sha.matches("[0-9a-f]{64}") || item.getLong("size") <= 0 || item.getLong("size") > 16L << 30) throw new IOException("Неверная запись списка файлов");
    // The URL must equal one rebuilt from the hash and the name, so each entry's download location
    // is fixed by its checksum.
    if(!(ORIGIN + "/api/engine/artifact/" + sha + "/" + name).equals(item.getString("url"))) throw new IOException("Неверный адрес загрузки");
  }

  final static void validateWorld(JSONObject world) throws Exception {
    if(!world.getString("version").matches("[A-Za-z0-9_.-]{1,128}")) throw new IOException("Неверная версия карты");
    JSONArray files = world.getJSONArray("files");
    if(files.length() == 0 || files.length() > 4096) throw new IOException("Неверный список файлов");
    Set<String> seen = new HashSet<>();
    for(int i = 0; i < files.length(); i++){
      JSONObject item = files.getJSONObject(i);
      validateFile(item, false);
      // Names must be unique because each one maps to a single file in the target folder.
      if(!seen.add(item.getString("name"))) throw new IOException("Повтор файла в списке");
    }
    if(!seen.contains("world.idx")) throw new IOException("Нет индекса карты");
  }

  final static boolean matches(File folder, JSONObject item) throws Exception {
    File file = new File(folder, item.getString("name"));
    // The size test runs first, so files with the wrong length are never hashed.
    return file.isFile() && file.length() == item.getLong("size") && WorldDownloader.sha256(file).equals(item.getString("sha256"));
  }

  boolean worldComplete(File root) throws Exception {
    JSONArray files = world.getJSONArray("files");
    for(int i = 0; i < files.length(); i++) if(!matches(root, files.getJSONObject(i))) return false;
    return true;
  }

  JSONObject plan(boolean onlyApk, String name) throws Exception {
    JSONArray files = onlyApk ? new JSONArray().put(apk) : world.getJSONArray("files");
    if(!name.isEmpty()){
      JSONArray one = new JSONArray();
      for(int i = 0; i < files.length(); i++) if(files.getJSONObject(i).getString("name").equals(name)) one.put(files.getJSONObject(i));
      // A repair must match exactly one entry, and world.idx may not be repaired alone;
      // validatePlan repeats this rule.
      if(one.length() != 1 || name.equals("world.idx")) throw new IOException("Неизвестная часть карты");
      files = one;
    }
    // The plan carries both version and files, which lets validatePlan run validateWorld directly
    // on a world plan.
    return new JSONObject().put("kind", onlyApk ? "apk" : name.isEmpty() ? "world" : "repair").put("version", worldVersion).put("files", files);
  }

  final static JSONArray validatePlan(JSONObject plan) throws Exception {
    String kind = plan.getString("kind");
    if(!kind.equals("apk") && !kind.equals("world") && !kind.equals("repair")) throw new IOException("Неверный вид загрузки");
    JSONArray files = plan.getJSONArray("files");
    if(kind.equals("world")) validateWorld(plan);
    else {
      if(files.length() != 1) throw new IOException("Неверный список загрузки");
      validateFile(files.getJSONObject(0), kind.equals("apk"));
      if(kind.equals("repair") && files.getJSONObject(0).getString("name").equals("world.idx")) throw new IOException("Нельзя менять индекс во время игры");
    }
    return files;
  }

  final static void writeAtomic(File output, String text) throws Exception {
    File temp = new File(output + ".tmp");
    try(FileOutputStream file = new FileOutputStream(temp)){
      file.write(text.getBytes("UTF-8"));
      // The sync comes before the rename, so the final name only ever points at fully written
      // bytes.
      file.getFD().sync();
    }
    if(!temp.renameTo(output)) throw new IOException("Не удалось сохранить список файлов");
  }

  final static String read(File file) throws Exception {
    try(InputStream input = new FileInputStream(file)){
      return WorldDownloader.readAll(input);
    }
  }
}
