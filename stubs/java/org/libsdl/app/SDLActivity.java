/*
 * Stand-in for SDL3's org.libsdl.app.SDLActivity (SDL's Java layer, not in
 * this repository), with only the members that EngineActivity overrides,
 * calls or reads. It loads the libraries that getLibraries() names, makes the
 * surface from createSDLSurface() the content view and, once onCreate has
 * returned, runs main() on the engine thread. Its own main() stands in for
 * the engine's entry: it reports the arguments and returns.
 */
package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;

import java.util.Arrays;

public class SDLActivity extends Activity {
    protected static SDLSurface mSurface;
    private Thread engine;

    protected String[] getLibraries() {
        return new String[] { "SDL3", "main" };
    }

    protected String[] getArguments() {
        return new String[0];
    }

    public void setOrientationBis(int w, int h, boolean resizable, String hint) {
        setRequestedOrientation(w > h
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    protected SDLSurface createSDLSurface(Context context) {
        return new SDLSurface(context);
    }

    protected void main() {
        Log.i("SDL", "engine main arguments=" + Arrays.toString(getArguments()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (String library : getLibraries()) System.loadLibrary(library);
        mSurface = createSDLSurface(this);
        setContentView(mSurface);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (engine == null) {
            engine = new Thread(this::main, "SDLThread");
            engine.start();
        }
    }

    static native void onNativeSurfaceChanged(int width, int height);
    static native void onNativeSurfaceDestroyed();
}
