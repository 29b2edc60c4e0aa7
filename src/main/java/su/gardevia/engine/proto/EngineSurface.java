/*
 * An SDL surface that, after SDL's own handling, passes each changed Surface to native code, and
 * tells native code before SDL processes the destruction.
 */
package su.gardevia.engine.proto;

import android.content.Context;
import android.view.Surface;
import android.view.SurfaceHolder;

import org.libsdl.app.SDLSurface;

public final class EngineSurface extends SDLSurface {
    public EngineSurface(Context context) { super(context); }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        super.surfaceChanged(holder, format, width, height);
        nativeSurfaceChanged(holder.getSurface());
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Native code is notified before the superclass handles the destruction.
        nativeSurfaceDestroyed(); super.surfaceDestroyed(holder);
    }

    private static native void nativeSurfaceChanged(Surface surface);
    private static native void nativeSurfaceDestroyed();
}
