/* Stand-in for the engine's native library libmain (not in this repository):
 * the native methods of EngineActivity and EngineSurface, each reporting what
 * it received. The engine itself is not rebuilt. */
#include "report.h"

JNIEXPORT void JNICALL Java_su_gardevia_engine_proto_EngineActivity_thermalStatus(
        JNIEnv *env, jclass type, jint status)
{
    report("engine: thermalStatus %d", status);
}

JNIEXPORT void JNICALL Java_su_gardevia_engine_proto_EngineActivity_worldLog(
        JNIEnv *env, jclass type, jstring message)
{
    const char *text = (*env)->GetStringUTFChars(env, message, NULL);
    report("engine: worldLog %s", text);
    (*env)->ReleaseStringUTFChars(env, message, text);
}

JNIEXPORT void JNICALL Java_su_gardevia_engine_proto_EngineActivity_voicePermissionResult(
        JNIEnv *env, jclass type, jboolean granted)
{
    report("engine: voicePermissionResult %s", granted ? "true" : "false");
}

JNIEXPORT void JNICALL Java_su_gardevia_engine_proto_EngineActivity_nativeTrimMemory(
        JNIEnv *env, jclass type, jint level)
{
    report("engine: nativeTrimMemory %d", level);
}

JNIEXPORT void JNICALL Java_su_gardevia_engine_proto_EngineSurface_nativeSurfaceChanged(
        JNIEnv *env, jclass type, jobject surface)
{
    report("engine: nativeSurfaceChanged %s", surface == NULL ? "null" : "surface");
}

JNIEXPORT void JNICALL Java_su_gardevia_engine_proto_EngineSurface_nativeSurfaceDestroyed(
        JNIEnv *env, jclass type)
{
    report("engine: nativeSurfaceDestroyed");
}
