/* Shared by the native stand-ins: each reports what it received on stderr
 * and, when ENGINE_STUB_TRACE names a file, appends the same line there. */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

static void report(const char *format, ...)
{
    const char *trace = getenv("ENGINE_STUB_TRACE");
    va_list args;
    va_start(args, format);
    vfprintf(stderr, format, args);
    fputc('\n', stderr);
    va_end(args);
    if (trace == NULL) return;
    FILE *file = fopen(trace, "a");
    if (file == NULL) return;
    va_start(args, format);
    vfprintf(file, format, args);
    fputc('\n', file);
    va_end(args);
    fclose(file);
}
