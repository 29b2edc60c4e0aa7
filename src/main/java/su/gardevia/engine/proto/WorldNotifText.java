/*
 * Turns the downloader's state string into notification fields. The first field chooses the case:
 * done, running or waiting with at least three fields, or anything else, which shows a connecting
 * text with an indeterminate bar. Fields two and three are bytes done and total. The fourth field
 * is verify or a pause reason, and the fifth is speed.
 */
package su.gardevia.engine.proto;

import java.util.Locale;

/* Notification texts for the map download, parsed from the downloader's
   pipe-delimited state string. */
final class WorldNotifText {
    String title = "Загрузка карты СССР";
    String text = "";
    int max = 100;
    int progress = 0;
    boolean indeterminate = true;
    boolean finished = false;
    /* Set when the state is "waiting"; the saved progress is still shown. */
    boolean waiting = false;

    static WorldNotifText of(String state) {
        WorldNotifText n = new WorldNotifText();
        String[] p = state.split("\\|", -1);
        if (p[0].equals("done")) {
            n.finished = true;
            n.title = "Карта загружена";
            n.text = "Можно возвращаться в игру";
            n.indeterminate = false;
            n.progress = 100;
            return n;
        }
        if (!(p[0].equals("running") || p[0].equals("waiting")) || p.length < 3) {
            n.text = "Подключаемся к серверу…";
            return n;
        }
        long have = num(p[1]), total = num(p[2]);
        boolean waiting = p[0].equals("waiting");
        n.waiting = waiting;
        if (total > 0) {
            // For example, 734003200 of 1468006400 bytes gives 50% and 700/1400 MB; the result is
            // capped at 100; a total of 0 leaves the bar indeterminate.
            int percent = (int) Math.min(100, have * 100 / total);
            n.title = "Загрузка карты СССР: " + percent + "% · "
                + Math.round(have / 1048576.0) + "/" + Math.round(total / 1048576.0) + " МБ";
            n.progress = percent;
            n.indeterminate = false;
        }
        if (!waiting && p.length > 3 && p[3].equals("verify"))
            n.text = "Проверяем файлы карты…";
        else if (waiting)
            n.text = ((p.length > 3 && !p[3].isEmpty()) ? p[3] : "Нет связи")
                + ". Загруженное сохранено";
        else {
            long speed = p.length > 4 ? num(p[4]) : 0;
            // Speed is in bytes per second and is shown with a decimal comma; for example, 1572864
            // becomes 1,5.
            n.text = speed > 0
                ? String.format(Locale.US, "%.1f МБ/с", speed / 1048576.0).replace('.', ',')
                : "Скачиваем…";
        }
        return n;
    }

    /**
     * A blank, malformed or null field counts as 0 instead of throwing.
     */
    private static long num(String s) {
        try { return Long.parseLong(s.trim()); }
        catch (Exception ignored) { return 0; }
    }
}
