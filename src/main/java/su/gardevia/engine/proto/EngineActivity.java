/*
 * Runs the SDL-based engine in a landscape, full-screen Android activity and gives the native
 * engine static entry points for platform services. onCreate stores the application context and
 * the live instance in static fields, shows a loading overlay, starts a GPU probe that main()
 * waits on, and hooks up network, thermal, inset and surface callbacks. Several entry points read
 * the live instance and return a fallback string or value when there is none. Window state (cutout
 * mode, hidden bars, refresh rate) is reapplied on focus and surface changes. Network helpers
 * stream audio, send size-limited JSON auth requests and upload logs or screenshots, while
 * memory-trim levels wait in an atomic counter until native code can take them.
 */
package su.gardevia.engine.proto;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.RoundedCorner;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;
import org.libsdl.app.SDLActivity;
import org.libsdl.app.SDLSurface;

public final class EngineActivity extends SDLActivity {

    /**
     * Most severe trim level not yet handed to native code; 0 means nothing is pending.
     * publishTrim() fills it and memoryInfo() drains it.
     */
    private static final AtomicInteger pendingTrim = new AtomicInteger();
    /**
     * Built once by pinnedContext() and reused for every later upload on port 8443.
     */
    private static SSLContext pinned;
    /**
     * Shared-preferences file that holds the "borderless" flag.
     */
    private static final String DISPLAY_PREFS = "ussr_display";
    /**
     * Set in onCreate and cleared in onDestroy only by the same instance, so a newer activity
     * created before the old one is destroyed stays current.
     */
    private static volatile EngineActivity current;
    /**
     * Set in onCreate; memoryInfo(), pipelineCacheDirectory() and pinnedContext() depend on it.
     */
    private static volatile Context appContext;

    /** Safe-area insets in pixels, read by the engine through uiInsets(). */
    private static volatile int insetLeft;
    private static volatile int insetTop;
    private static volatile int insetRight;
    private static volatile int insetBottom;
    private static volatile int imeBottom;

    /** Display preference (borderless or safe area), cached after first read. */
    private Boolean borderless;
    /**
     * Always one of 120, 90, 60 or 30 after requestFrameRate(); read by applyFrameRate().
     */
    private int requestedRate = 60;
    /**
     * Kept so onDestroy can unregister the same callback instance.
     */
    private ConnectivityManager.NetworkCallback networkCallback;

    /**
     * True from the RECORD_AUDIO request until onRequestPermissionsResult() with code 7301, so
     * repeated "request" calls do not stack dialogs.
     */
    private static volatile boolean micPending;

    @Override
    protected String[] getLibraries() {
        // SDL loads these in the listed order.
        return new String[] { "c++_shared", "SDL3", "main" };
    }

    /** Debuggable builds may pass engine arguments in the
     * engine_test_args extra; otherwise SDL's default applies. */
    @Override
    protected String[] getArguments() {
        // Only debuggable builds honour the intent extra; release builds always use SDL's
        // arguments.
        if ((getApplicationInfo().flags
                & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            final String[] injected = getIntent().getStringArrayExtra(
                    "engine_test_args");
            if (injected != null) return injected;
        }
        return super.getArguments();
    }

    /** Snaps the requested rate to 120, 90, 30 or 60 Hz and applies it
     * on the UI thread. */
    public void requestFrameRate(int v) {
        runOnUiThread(() -> {
            // Only exact matches keep their value: 90 stays 90, while 100 or 144 become 60.
            requestedRate = v == 120 ? 120 : v == 90 ? 90 : v == 30 ? 30 : 60;
            applyFrameRate();
        });
    }

    /**
     * Writes the requested rate into the window attributes, pins a display mode of the same
     * resolution when one exists, and on API 30+ also asks the surface directly.
     */
    private void applyFrameRate() {
        Display d = getWindowManager().getDefaultDisplay();
        Display.Mode cur = d.getMode();
        WindowManager.LayoutParams lp = getWindow().getAttributes();

        lp.preferredRefreshRate = requestedRate;
        // 0 means no preferred mode, which stays in place if no mode below matches.
        lp.preferredDisplayModeId = 0;

        for (Display.Mode m : d.getSupportedModes()) {
            // Only modes with the current physical resolution are considered, so changing the rate
            // never changes resolution.
            if (m.getPhysicalWidth() != cur.getPhysicalWidth()
                    || m.getPhysicalHeight() != cur.getPhysicalHeight()) continue;
            // A 1 Hz tolerance lets a 119.88 Hz mode satisfy a 120 request.
            if (Math.abs(m.getRefreshRate() - requestedRate) < 1f) {
                lp.preferredDisplayModeId = m.getModeId();
                break;
            }
        }
        if (Build.VERSION.SDK_INT >= 28) {
            // The cutout mode is re-set here because setAttributes replaces the whole parameter
            // set that was just read.
            lp.layoutInDisplayCutoutMode = cutoutMode();
        }
        getWindow().setAttributes(lp);

        // Surface.setFrameRate needs a valid surface, which is why the surface callbacks in
        // onCreate call this again once one exists.
        if (Build.VERSION.SDK_INT >= 30 && mSurface != null) {
            Surface s = mSurface.getHolder().getSurface();
            if (s != null && s.isValid()) {
                s.setFrameRate(requestedRate,
                        Surface.FRAME_RATE_COMPATIBILITY_DEFAULT);
            }
        }
    }

    /** Always keeps sensor landscape, whatever SDL asks for. */
    @Override
    public void setOrientationBis(int w, int h, boolean r, String hint) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    /**
     * Reads the preference once per activity instance; the default when nothing is stored is
     * borderless.
     */
    private boolean borderless() {
        if (borderless == null) {
            borderless = getSharedPreferences(DISPLAY_PREFS, MODE_PRIVATE)
                    .getBoolean("borderless", true);
        }
        return borderless;
    }

    /** Stores the borderless preference and reports whether it differs
     * from the value currently in effect. */
    public boolean setBorderlessPreference(boolean v) {
        // apply() writes asynchronously; the cached field is not updated, so the current instance
        // keeps using the old value.
        getSharedPreferences(DISPLAY_PREFS, MODE_PRIVATE)
                .edit().putBoolean("borderless", v).apply();
        // A true result means the new choice differs from what this instance is showing and needs
        // a new instance to take effect.
        return v != borderless();
    }

    private int cutoutMode() {
        // Safe-area mode keeps content out of the cutout entirely.
        if (!borderless()) {
            return WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
        }
        // Borderless uses ALWAYS on API 30+ and falls back to SHORT_EDGES on 28 and 29.
        return Build.VERSION.SDK_INT >= 30
                ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }

    /** Sensor landscape, cutout mode and hidden system bars. */
    private void immersive() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = cutoutMode();
            getWindow().setAttributes(lp);
        }
        if (Build.VERSION.SDK_INT >= 30) {
            // Content is drawn behind the system bars; the insets listener reports what to avoid
            // instead.
            getWindow().setDecorFitsSystemWindows(false);
            WindowInsetsController c = getWindow().getInsetsController();
            if (c != null) {
                // Hidden bars can be revealed by a swipe and hide again by themselves.
                c.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                c.hide(WindowInsets.Type.systemBars());
            }
        } else {
            // Pre-API-30 equivalent: sticky immersive flags that hide both status and navigation
            // bars.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // Assigned before super.onCreate, so both are already in place while SDL's own setup runs.
        appContext = getApplicationContext();
        current = this;
        super.onCreate(bundle);
        // Loading overlay, removed when the engine calls gpuLoadingFinished().
        gpuLoading = new TextView(this);
        // Escaped text shown until the engine reports that graphics are ready.
        gpuLoading.setText("\u0421\u0421\u0421\u0420 MOBILE\n\u041f\u043e\u0434\u0431\u0438\u0440\u0430\u0435\u043c \u0433\u0440\u0430\u0444\u0438\u043a\u0443\u2026");
        gpuLoading.setTextSize(22f);
        gpuLoading.setTextColor(0xFF641A20);
        gpuLoading.setBackgroundColor(0xFFEEE1C4);
        gpuLoading.setGravity(Gravity.CENTER);
        // addContentView stacks the overlay above the SDL surface that super.onCreate installed.
        addContentView(gpuLoading, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Started here; main() waits on it, and onDestroy cancels it.
        gpuProbe = new GpuProbe(this);
        gpuProbe.start();
        // Covers the case where the activity is launched by an auth deep link; later links arrive
        // through onNewIntent.
        receiveAuth(getIntent());
        watchNetwork();
        watchThermal();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        immersive();
        watchInsets();
        if (mSurface != null) {
            // The frame rate is reapplied whenever the surface is created or resized, since the
            // first applyFrameRate() may run before a valid surface exists.
            mSurface.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    applyFrameRate();
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format,
                        int width, int height) {
                    applyFrameRate();
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {}
            });
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Bars may have been shown while focus was away, so they are hidden again and the window
        // attributes refreshed on regaining focus.
        if (hasFocus) {
            immersive();
            applyFrameRate();
        }
    }

    /** Inset needed to clear a rounded screen corner (API 31+), 0 otherwise. */
    private static int corner(WindowInsets i, int position) {
        // RoundedCorner exists only from API 31.
        if (Build.VERSION.SDK_INT < 31) return 0;
        RoundedCorner c = i.getRoundedCorner(position);
        if (c == null) return 0;
        /* 1 - 1/sqrt(2) of the radius: how far the arc reaches inwards
         * along the diagonal. */
        return (int) Math.ceil(c.getRadius() * 0.2929);
    }

    /** Records cutout, rounded-corner and IME insets whenever they change;
     * the engine reads them through uiInsets(). */
    private void watchInsets() {
        // Without a surface no listener is installed and all insets stay 0.
        if (mSurface == null) return;
        mSurface.setOnApplyWindowInsetsListener((v, wi) -> {
            int l = 0, t = 0, r = 0, b = 0, ime = 0;
            if (Build.VERSION.SDK_INT >= 30) {
                // On API 30+ only cutout insets are used, not system-bar insets, because the bars
                // are hidden.
                Insets s = wi.getInsets(WindowInsets.Type.displayCutout());
                l = s.left; t = s.top; r = s.right; b = s.bottom;
                // The IME height is recorded only while the keyboard is visible, otherwise 0.
                if (wi.isVisible(WindowInsets.Type.ime())) {
                    ime = wi.getInsets(WindowInsets.Type.ime()).bottom;
                }
            } else if (Build.VERSION.SDK_INT >= 28
                    && wi.getDisplayCutout() != null) {
                DisplayCutout c = wi.getDisplayCutout();
                l = c.getSafeInsetLeft();  t = c.getSafeInsetTop();
                r = c.getSafeInsetRight();  b = c.getSafeInsetBottom();
            }
            // Rounded corners widen only the left and right insets; top and bottom keep the cutout
            // values.
            if (Build.VERSION.SDK_INT >= 31) {
                l = Math.max(l, Math.max(corner(wi, RoundedCorner.POSITION_TOP_LEFT),
                        corner(wi, RoundedCorner.POSITION_BOTTOM_LEFT)));
                r = Math.max(r, Math.max(corner(wi, RoundedCorner.POSITION_TOP_RIGHT),
                        corner(wi, RoundedCorner.POSITION_BOTTOM_RIGHT)));
            }
            insetLeft = l; insetTop = t; insetRight = r;
            insetBottom = b; imeBottom = ime;
            // Passing the insets on keeps the view's default inset handling.
            return v.onApplyWindowInsets(wi);
        });
        // Forces a first pass so the fields are filled without waiting for an inset change.
        mSurface.requestApplyInsets();
    }

    /**
     * Returns a new array each call in the order left, top, right, bottom, keyboard bottom, all in
     * pixels.
     */
    public static int[] uiInsets() {
        return new int[] {
                insetLeft, insetTop, insetRight, insetBottom, imeBottom
        };
    }

    @Override
    protected SDLSurface createSDLSurface(Context context) {
        // SDL builds its surface through this hook, so mSurface is an EngineSurface.
        return new EngineSurface(context);
    }

    /** Forwards thermal status changes to the engine (API 29+). */
    private static boolean thermalWatched;

    private void watchThermal() {
        // The static flag means only the first instance that registers successfully does so; later
        // instances skip.
        if (Build.VERSION.SDK_INT < 29 || thermalWatched) return;
        try {
            PowerManager pm = (PowerManager) getApplicationContext()
                    .getSystemService(Context.POWER_SERVICE);
            if (pm == null) return;
            // Current status is sent first so the engine starts from a known value before any
            // change arrives.
            thermalStatus(pm.getCurrentThermalStatus());
            pm.addThermalStatusListener(getMainExecutor(),
                    (s) -> {
                // Ignores calls that come before the native method is linked.
                try { thermalStatus(s); } catch (UnsatisfiedLinkError ignored) {}
            });
            // Set only after registration succeeds; if anything above throws, a later activity
            // instance tries again.
            thermalWatched = true;
        } catch (Throwable ignored) {
            /* Thermal monitoring is optional. */
        }
    }

    private static native void thermalStatus(int status);

    /** Logs to logcat and, once the native library is loaded, to the
     * engine's world log. */
    static void logWorld(String msg) {
        // The logcat line is always written, even when the native call is not yet linked.
        Log.i("USSR", msg);
        try { worldLog(msg); } catch (UnsatisfiedLinkError ignored) {}
    }

    private static native void worldLog(String msg);

    /** Opens an http(s) audio stream, following at most five redirects
     * by hand. */
    public static InputStream openServerAudio(String urlString)
            throws IOException {
        URL url = new URL(urlString);
        // Counter 0 is the first request, so up to five redirects are followed; a redirect on the
        // sixth response ends the loop.
        for (int redirect = 0; redirect <= 5; redirect++) {
            final String scheme = url.getProtocol();
            // Checked on every hop, so a redirect to any other scheme fails too.
            if (!scheme.equals("http") && !scheme.equals("https")) {
                throw new IOException("Audio URL protocol");
            }
            final HttpURLConnection connection =
                    (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10_000);
            // A short read timeout bounds each blocking read on the returned stream, not the whole
            // download.
            connection.setReadTimeout(2_000);
            // Redirects are handled by hand so each target passes the scheme check and the hop
            // count.
            connection.setInstanceFollowRedirects(false);
            try {
                final int status = connection.getResponseCode();
                if (status >= 300 && status < 400) {
                    final String target = connection.getHeaderField("Location");
                    connection.disconnect();
                    if (target == null) {
                        throw new IOException("Audio redirect");
                    }
                    // Resolves relative Location values against the URL just requested.
                    url = new URL(url, target);
                    continue;
                }
                if (status < 200 || status >= 300) {
                    connection.disconnect();
                    throw new IOException("Audio HTTP status");
                }
                // The caller owns the stream; closing it also disconnects the connection.
                return new FilterInputStream(connection.getInputStream()) {
                    @Override
                    public void close() throws IOException {
                        try {
                            super.close();
                        } finally {
                            connection.disconnect();
                        }
                    }
                };
            } catch (IOException error) {
                connection.disconnect();
                throw error;
            }
        }
        throw new IOException("Audio redirect limit");
    }

    // Sends a request described as JSON (path, token, body, grant, device)
    // to a fixed server path and returns {status, body}; status is 0 on
    // any failure.
    public static String authRequest(String request) {
        // Fallback text used only if building the JSON error reply itself fails.
        final String empty = "{\"status\":0,\"body\":\"\"}";
        HttpURLConnection connection = null;
        try {
            final JSONObject descriptor = new JSONObject(request);
            final String path = descriptor.getString("path");
            // Path must be a slash followed only by lowercase letters, slashes and hyphens:
            // "/auth/refresh" passes, while "/a.b" or "/x?y" are rejected.
            if (!path.matches("/[a-z/-]+")) {
                throw new IOException("path");
            }
            // The public config request must carry neither token nor body; either one makes the
            // call fail with status 0.
            final boolean publicConfig = path.equals("/launcher-config");
            if (publicConfig
                    && (!descriptor.optString("token").isEmpty()
                    || !descriptor.optString("body").isEmpty())) {
                throw new IOException("public metadata");
            }
            // Two paths map to fixed URLs; every other path is appended to a shared API base.
            final URL url = new URL(publicConfig
                    ? "https://launcher.example/cdn/launcher/config.json"
                    : path.equals("/engine-update")
                    ? "https://launcher.example/api/engine/update"
                    : "https://launcher.example/engine-api" + path);
            connection = (HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(15_000);
            connection.setRequestProperty("Accept", "application/json");
            final String token = descriptor.optString("token");
            final String body = descriptor.optString("body");
            // A token is sent only if it is exactly 43 characters from the letters, digits,
            // underscore and hyphen; any other token is dropped without error.
            if (token.matches("[A-Za-z0-9_-]{43}")) {
                connection.setRequestProperty(
                        "Authorization", "Bearer " + token);
            }
            // Grant and device headers are never added to the public config request, and each must
            // be exactly 64 lowercase hex characters.
            if (!publicConfig) {
                final String grant = descriptor.optString("grant");
                final String device = descriptor.optString("device");
                if (grant.matches("[0-9a-f]{64}")) {
                    connection.setRequestProperty(
                            "X-CBT-Grant", grant);
                }
                if (device.matches("[0-9a-f]{64}")) {
                    connection.setRequestProperty(
                            "X-CBT-Device", device);
                }
            }
            // A non-empty body switches the request to POST with a fixed length; otherwise the
            // default method is used.
            if (!body.isEmpty()) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                final byte[] payload = body.getBytes("UTF-8");
                connection.setRequestProperty(
                        "Content-Type", "application/json; charset=utf-8");
                connection.setFixedLengthStreamingMode(payload.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(payload);
                }
            }
            final int status = connection.getResponseCode();
            // Error responses are read from the error stream so their body still reaches the
            // engine along with the status.
            final InputStream input = status >= 400
                    ? connection.getErrorStream()
                    : connection.getInputStream();
            final ByteArrayOutputStream response = new ByteArrayOutputStream();
            if (input != null) {
                try (input) {
                    final byte[] chunk = new byte[4096];
                    int count;
                    while ((count = input.read(chunk)) != -1) {
                        // Update responses may reach 1 MiB, all others 64 KiB; at 63 KiB plus a
                        // 4096-byte chunk the 65,536-byte limit is exceeded and the whole call
                        // reports status 0.
                        final int limit = path.equals("/engine-update")
                                ? 1024 * 1024
                                : 64 * 1024;
                        if (response.size() + count > limit) {
                            throw new IOException("size");
                        }
                        response.write(chunk, 0, count);
                    }
                }
            }
            // Raw response text is placed in body; the engine decides how to parse it.
            return new JSONObject()
                    .put("status", status)
                    .put("body", response.toString("UTF-8"))
                    .toString();
        } catch (Exception error) {
            try {
                return new JSONObject()
                        .put("status", 0)
                        .put("body", "")
                        .toString();
            } catch (Exception ignored) {
                return empty;
            }
        } finally {
            // Runs on both success and failure paths, including after the early return.
            if (connection != null) connection.disconnect();
        }

    }

    public static String launcherDownload(final String request) {
        return LauncherDownload.fetch(request);
    }

    public static String gameUpdate(final String request) {
        final EngineActivity target = current;
        // "{}" is the reply when no activity exists.
        return target == null ? "{}" : EngineUpdates.command(target, request);
    }

    public static String cbtStorage(final String request) {
        final EngineActivity target = current;
        // An empty string is the reply when no activity exists.
        return target == null ? "" : CbtVault.access(target, request);
    }

    /**
     * Returns "granted", "pending" or "denied"; only a "request" argument can start a permission
     * dialog, and only when none is already pending.
     */
    public static String microphone(final String request) {
        final EngineActivity target = current;
        if (target == null) return "denied";
        if (target.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) return "granted";
        if ("request".equals(request) && !micPending) {
            micPending = true;
            Log.i("voice", "permission request RECORD_AUDIO");
            // requestPermissions must run on the UI thread; 7301 is matched in
            // onRequestPermissionsResult.
            target.runOnUiThread(() -> target.requestPermissions(
                    new String[] { Manifest.permission.RECORD_AUDIO }, 7301));
        }
        // A non-"request" call without a pending dialog reports "denied" even if the user could
        // still be asked.
        return micPending ? "pending" : "denied";
    }

    // Audio mode, speakerphone, microphone mute and window focus in one string.
    public static String voiceAudioState(final String request) {
        final EngineActivity target = current;
        if (target == null) return "activity=missing";
        final AudioManager audio = (AudioManager)
                target.getSystemService(Context.AUDIO_SERVICE);
        if (audio == null) return "manager=missing";
        // Example reply: "mode=3 speaker=true microphone_muted=false window_focus=true".
        return "mode=" + audio.getMode()
                + " speaker=" + audio.isSpeakerphoneOn()
                + " microphone_muted=" + audio.isMicrophoneMute()
                + " window_focus=" + target.hasWindowFocus();
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions,
            int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        // Other request codes, such as the notification request, are left to the superclass.
        if (code != 7301) return;
        micPending = false;
        // An empty results array, as when the dialog is cancelled, counts as denied.
        final boolean granted = results.length > 0
                && results[0] == PackageManager.PERMISSION_GRANTED;
        Log.i("voice", "permission result granted=" + granted);
        voicePermissionResult(granted);
    }

    private static native void voicePermissionResult(boolean granted);

    /** Set when an auth deep link arrives; authCallback() hands it out once. */
    private static String pendingAuthCallback = "";

    /**
     * Only the fact that an auth link arrived is kept; the link's query and path are not stored.
     */
    private static synchronized void receiveAuth(final Intent intent) {
        final Uri data = intent == null ? null : intent.getData();
        if (data != null
                && "cccpmobile".equals(data.getScheme())
                && "auth".equals(data.getHost())) {
            // Shares the class lock with authCallback(), so a link arriving during a read is not
            // lost.
            pendingAuthCallback = "cccpmobile://auth";
        }
    }

    /**
     * Hands out the pending value at most once; later calls return an empty string until a new
     * link arrives.
     */
    public static synchronized String authCallback(final String request) {
        final String result = pendingAuthCallback;
        pendingAuthCallback = "";
        return result;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes onResume's getIntent() see this new intent rather than the launch
        // intent.
        setIntent(intent);
        receiveAuth(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes a world download when the activity was opened from its
        // progress notification.
        WorldDownloadRunner.resumeFromNotification(getIntent());
    }

    // World download commands: status, retry, pause and download.
    public static String world(String op, String target, String arch) {
        if ("status".equals(op)) return WorldDownloadRunner.status();
        if ("retry".equals(op)) return WorldDownloadRunner.retry();
        if ("pause".equals(op)) return WorldDownloadRunner.pause();
        if ("download".equals(op)) {
            final EngineActivity activity = current;
            // Download needs a context, so it fails with a message when no activity exists.
            if (activity == null) return "no activity";
            final String status = WorldDownloadRunner.start(
                    activity.getApplicationContext(), target, arch);
            // The permission prompt comes after the download is started and runs on the UI thread.
            activity.runOnUiThread(activity::askNotificationPermission);
            return status;
        }
        // Any other op, including null, gets "unknown op".
        return "unknown op";
    }

    /** Requests the notification permission on Android 13+ when it has
     *  not been granted yet. */
    private void askNotificationPermission() {
        try {
            // Below API 33 the permission does not exist, so nothing is requested.
            if (Build.VERSION.SDK_INT < 33
                    || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED) return;
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    7101);
        } catch (Throwable error) {
            Log.w("USSR", "notification permission request failed: " + error);
        }
    }

    /** Tells the world downloader when the default network comes and goes. */
    private void watchNetwork() {
        try {
            final ConnectivityManager manager = (ConnectivityManager)
                    getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager == null) return;
            // Only the default network is watched, so a switch between networks reports loss and
            // arrival of the default one.
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    WorldDownloadRunner.setNetworkUp(true);
                }

                @Override
                public void onLost(Network network) {
                    WorldDownloadRunner.setNetworkUp(false);
                }
            };
            manager.registerDefaultNetworkCallback(networkCallback);
        } catch (Throwable error) {
            Log.w("USSR", "network callback unavailable: " + error);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the probe so main() is not left waiting after the activity is gone.
        if (gpuProbe != null) {
            gpuProbe.cancel();
        }
        if (current == this) current = null;
        try {
            if (networkCallback != null) {
                ConnectivityManager manager = (ConnectivityManager)
                        getSystemService(Context.CONNECTIVITY_SERVICE);
                // Unregistering matches the registration in watchNetwork; failures are ignored
                // while the activity is being torn down.
                manager.unregisterNetworkCallback(networkCallback);
            }
        } catch (Throwable ignored) {}
        super.onDestroy();
    }

    public static String gpuProbeResult() {
        final EngineActivity target = current;
        // A failure result with reason "no-activity" is returned when there is no activity or
        // probe.
        return target == null || target.gpuProbe == null
                ? GpuProbe.failure("", "no-activity")
                : target.gpuProbe.result();
    }

    public static void gpuLoadingFinished() {
        EngineActivity target = current;
        if (target == null) return;
        // The overlay must be removed on the UI thread; setting it to null makes repeated calls do
        // nothing.
        target.runOnUiThread(() -> {
            if (target.gpuLoading != null) {
                ((ViewGroup) target.gpuLoading.getParent())
                        .removeView(target.gpuLoading);
                target.gpuLoading = null;
            }
        });
    }

    private GpuProbe gpuProbe;
    private TextView gpuLoading;

    @Override
    protected void main() {
        /* Waits for the GPU probe started in onCreate before the engine runs. */
        gpuProbe.await();
        // The engine starts only after the probe finished, so it can read gpuProbeResult() from
        // its first frame.
        super.main();
    }

    /** Uploads a log file with the device label and token. */
    public static int uploadLog(String base, String token, String label,
            String name, byte[] data) {
        // Unlike bug shots, the token goes in the X-Token header and is not format-checked here.
        return uploadPayload(base, token, label, name, data, false);
    }

    /** Uploads a bug screenshot or event log after checking the token
     * format and the size limit. */
    public static int uploadBugShot(String base, String session,
            String label, String name, byte[] data) {
        // The event log may be up to 1 MiB (1,048,576 bytes), screenshots up to 1.5 MiB (1,572,864
        // bytes).
        final int limit = (name.equals("bug-events.log.gz") ? 1024 : 1536)
                * 1024;
        // A session must be exactly 32 hex characters; a failed check returns -1 without any
        // network call.
        if (!session.matches("[0-9A-Fa-f]{32}") || data.length > limit) {
            return -1;
        }
        return uploadPayload(base, session, label, name, data, true);
    }

    private static int uploadPayload(final String base,
            final String token, final String label, final String name,
            final byte[] data, final boolean bugShot) {
        HttpURLConnection connection = null;
        try {
            // The bug-shot token is put in the query unencoded, relying on the hex check in
            // uploadBugShot; label and name for log uploads are URL-encoded.
            final URL url = new URL(base + (bugShot
                    ? "/bug-shot?token=" + token
                    + (name.equals("bug-events.log.gz") ? "&kind=log" : "")
                    : "/upload?device="
                    + URLEncoder.encode(label, "UTF-8")
                    + "&name=" + URLEncoder.encode(name, "UTF-8")));
            connection = (HttpURLConnection) url.openConnection();
            // HTTPS on port 8443 trusts only the bundled logs CA.
            if (connection instanceof HttpsURLConnection
                    && url.getPort() == 8443) {
                final HttpsURLConnection secure =
                        (HttpsURLConnection) connection;
                secure.setSSLSocketFactory(pinnedContext()
                        .getSocketFactory());
                // The hostname is not checked; the pinned CA decides trust.
                secure.setHostnameVerifier((host, session) -> true);
            }
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(30_000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            if (!bugShot) {
                connection.setRequestProperty("X-Token", token);
            }
            connection.setRequestProperty("Content-Type",
                    bugShot ? (name.equals("bug-events.log.gz")
                            ? "application/gzip" : "image/jpeg")
                            : "text/plain; charset=utf-8");
            // Fixed-length streaming sends the data without buffering it a second time.
            connection.setFixedLengthStreamingMode(data.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(data);
            }
            // Returns the HTTP status, or -1 for any exception, including a missing context inside
            // pinnedContext().
            return connection.getResponseCode();
        } catch (Throwable t) {
            // Only the exception class name is logged, not its message.
            Log.w("USSR", "engine upload to " + base + " failed: "
                    + t.getClass().getSimpleName());
            return -1;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /** TLS context that trusts only the bundled USSR logs CA. */
    private static synchronized SSLContext pinnedContext() throws Exception {
        // Synchronized, so concurrent first uploads build the context once; if building throws,
        // pinned stays null and the next call tries again.
        if (pinned != null) return pinned;
        final CertificateFactory factory =
                CertificateFactory.getInstance("X.509");
        final Certificate certificate;
        // Needs appContext, so this only works after some activity's onCreate has run.
        try (InputStream in = appContext.getAssets()
                .open("certs/ussr_logs_ca.crt")) {
            certificate = factory.generateCertificate(in);
        }
        final KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null creates an empty key store holding only the certificate added next.
        store.load(null, null);
        store.setCertificateEntry("ussr-logs", certificate);
        final TrustManagerFactory trust = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        final SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        pinned = context;
        return pinned;
    }

    private static native void nativeTrimMemory(int level);

    private static void publishTrim(int level) {
        // Merges the new level with any pending one and then takes the result, so the pending
        // value is cleared before forwarding.
        pendingTrim.accumulateAndGet(level, Math::max);
        // Example: levels 40 then 80 arrive before the library loads; both calls fail, pendingTrim
        // ends at 80, and memoryInfo() later forwards 80.
        int forwarded = pendingTrim.getAndSet(0);
        try {
            nativeTrimMemory(forwarded);
        } catch (UnsatisfiedLinkError unavailable) {
            // Native library not loaded yet: keep the most severe level
            // for memoryInfo() to deliver later.
            pendingTrim.accumulateAndGet(forwarded, Math::max);
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        publishTrim(level);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // A low-memory signal is forwarded as the most severe trim level.
        publishTrim(TRIM_MEMORY_COMPLETE);
    }

    /** Snapshot of system memory; also delivers any pending trim level.
     * @return {totalBytes, memoryClassMb}, or zeros without a context. */
    public static long[] memoryInfo() {
        // Without a context there is no way to query memory, so zeros are returned.
        if (appContext == null) return new long[] { 0L, 0L };
        ActivityManager am = (ActivityManager)
                appContext.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) return new long[] { 0L, 0L };
        ActivityManager.MemoryInfo mi =
                new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        int trim = pendingTrim.getAndSet(0);
        // Pending trim is forwarded here, on the engine's call, as well as from publishTrim().
        if (trim > 0) nativeTrimMemory(trim);
        // Total memory is in bytes; the memory class is in megabytes.
        return new long[] { mi.totalMem, am.getMemoryClass() };
    }

    /** Directory for the graphics pipeline cache.
     * @return absolute path of the existing directory, or
     * empty. */
    public static String pipelineCacheDirectory() {
        if (appContext == null) return "";
        File dir = new File(appContext.getCacheDir(), "graphics");
        // Creates the directory if needed; an empty string means it neither exists nor could be
        // created.
        return (dir.isDirectory() || dir.mkdirs())
                ? dir.getAbsolutePath() : "";
    }
}
