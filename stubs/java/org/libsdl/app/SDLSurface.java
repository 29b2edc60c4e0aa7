/*
 * Stand-in for SDL3's org.libsdl.app.SDLSurface (not in this repository): a
 * SurfaceView that is its own holder's callback and tells SDL's native side
 * (the libSDL3 stand-in) when the surface changes or goes away.
 */
package org.libsdl.app;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class SDLSurface extends SurfaceView implements SurfaceHolder.Callback {
    public SDLSurface(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {}

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        SDLActivity.onNativeSurfaceChanged(width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        SDLActivity.onNativeSurfaceDestroyed();
    }
}
