/* Stand-in for SDL3's native library libSDL3 (not in this repository): the
 * surface notifications of the SDL stand-in's Java side. */
#include "report.h"

JNIEXPORT void JNICALL Java_org_libsdl_app_SDLActivity_onNativeSurfaceChanged(
        JNIEnv *env, jclass type, jint width, jint height)
{
    report("SDL: surface changed %dx%d", width, height);
}

JNIEXPORT void JNICALL Java_org_libsdl_app_SDLActivity_onNativeSurfaceDestroyed(
        JNIEnv *env, jclass type)
{
    report("SDL: surface destroyed");
}
