/* Stand-in for the GPU probe library libgpuprobe, a device part (not in this
 * repository). GpuProbeService.probe reports the stand-in GPU's identity
 * (vendor|device|driver|api|name|driver name) through identity() and returns
 * a result of ten fields; a previous result offered for the same identity is
 * given back as it is. */
#include <string.h>
#include "report.h"

#define IDENTITY "65535|1|1|4206592|Stand-in GPU|stubs"

JNIEXPORT jstring JNICALL Java_su_gardevia_engine_proto_GpuProbeService_probe(
        JNIEnv *env, jclass type, jstring identity, jstring previous)
{
    jmethodID report_identity = (*env)->GetStaticMethodID(env, type,
            "identity", "(Ljava/lang/String;)V");
    (*env)->CallStaticVoidMethod(env, type, report_identity,
            (*env)->NewStringUTF(env, IDENTITY));
    const char *offered = (*env)->GetStringUTFChars(env, identity, NULL);
    int reuse = strcmp(offered, IDENTITY) == 0
            && (*env)->GetStringUTFLength(env, previous) > 0;
    (*env)->ReleaseStringUTFChars(env, identity, offered);
    report("gpuprobe: identity %s reuse=%d", IDENTITY, reuse);
    if (reuse) return previous;
    return (*env)->NewStringUTF(env, IDENTITY "|ok|vulkan|medium|probe-ok");
}
