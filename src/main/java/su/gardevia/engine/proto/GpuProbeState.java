/*
 * Holds a probe's identity and single final result behind one lock, for the client's main thread
 * and waiting thread. Results are ten pipe-separated fields: six identity fields, then status,
 * API, tier and reason. The first complete call wins, and a late or malformed value is replaced by
 * a failure string.
 */
package su.gardevia.engine.proto;

final class GpuProbeState {
    final long deadline;
    private boolean finished;
    private String identity = "", result = failure("", "not-started");

    GpuProbeState(long deadline) { this.deadline = deadline; }
    synchronized void identity(String value) {
        // The -1 limit keeps trailing empty fields, so exactly six fields are required. Once
        // finished, the identity is frozen.
        if (finished || value.split("\\|", -1).length != 6) return;
        identity = value;
    }
    synchronized String identity() { return identity; }
    synchronized String result() { return result; }
    synchronized boolean finished() { return finished; }
    synchronized boolean complete(String value, long now) {
        if (finished) return false;
        finished = true;
        // A result at or after the deadline becomes a timeout even if it is well formed.
        if (now >= deadline) value = failure(identity, "timeout");
        else if (!valid(value)) value = failure(identity, "invalid-result");
        result = value;
        return true;
    }
    static boolean valid(String value) {
        if (value == null) return false;
        String[] fields = value.split("\\|", -1);
        if (fields.length != 10) return false;
        if (!fields[6].equals("ok") && !fields[6].equals("bad")) return false;
        if (!fields[7].equals("vulkan") && !fields[7].equals("gles")) return false;
        if (!fields[8].equals("low") && !fields[8].equals("medium")) return false;
        // The first four fields must be decimal numbers from 0 through 0xFFFFFFFF.
        for (int index = 0; index < 4; ++index) {
            long number;
            try { number = Long.parseLong(fields[index]); }
            catch (NumberFormatException error) { return false; }
            if (number < 0 || number > 0xFFFF_FFFFL) return false;
        }
        // A "vulkan" result must also have status "ok" and reason "probe-ok". A "gles" result
        // passes with either status.
        return !fields[7].equals("vulkan") || fields[6].equals("ok") && fields[9].equals("probe-ok");
    }
    static String failure(String identity, String reason) {
        // For example, failure("", "timeout") gives
        // "0|0|0|0|unknown|unknown|bad|gles|low|timeout", which itself passes valid.
        String base = identity.isEmpty() ? "0|0|0|0|unknown|unknown" : identity;
        return base + "|bad|gles|low|" + reason;
    }
    static boolean reusable(String current, String saved, String candidate, String result) {
        return current.equals(saved) && !candidate.isEmpty() && valid(result) &&
            result.startsWith(candidate + "|");
    }
}
