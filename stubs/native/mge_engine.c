/*
 * STAND-IN for the native game engine (libgnustl_shared, libopenal, libmge-android and
 * libmge-android-test). The real engine is not part of this project and is not rebuilt.
 * Built with -DMGE_ENGINE it becomes libmge-android: it binds each NativeFunction native that the
 * Java side calls and reports every call, with its arguments, through android.util.Log under the
 * tag "MgeEngine", so that a run can read what the engine received. Built without it, it gives the
 * empty companion libraries that MgeAndroidActivity loads beside it.
 */
#ifdef MGE_ENGINE
#include <jni.h>
#include <stdio.h>

#define FN(name) JNIEXPORT void JNICALL Java_com_belsatec_mge_NativeFunction_##name

static void report(JNIEnv *env, const char *text)
{
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID d = (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "MgeEngine");
    jstring msg = (*env)->NewStringUTF(env, text);
    (*env)->CallStaticIntMethod(env, log, d, tag, msg);
    (*env)->DeleteLocalRef(env, msg);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
}

/* Reports "name(text)" where text is a Java string argument. */
static void report_string(JNIEnv *env, const char *name, jstring value, const char *rest)
{
    char line[1024];
    const char *chars = value ? (*env)->GetStringUTFChars(env, value, NULL) : NULL;
    snprintf(line, sizeof line, "%s(%s%s)", name, chars ? chars : "null", rest);
    if (chars)
        (*env)->ReleaseStringUTFChars(env, value, chars);
    report(env, line);
}

static void report_touch(JNIEnv *env, const char *name, jint id, jfloat x, jfloat y, jfloat gx, jfloat gy)
{
    char line[160];
    snprintf(line, sizeof line, "%s(%d, %g, %g, %g, %g)", name, id, x, y, gx, gy);
    report(env, line);
}

FN(nativeDrawFrame)(JNIEnv *env, jclass cls) { report(env, "nativeDrawFrame()"); }

FN(nativeOnReShape)(JNIEnv *env, jclass cls, jint width, jint height)
{
    char line[64];
    snprintf(line, sizeof line, "nativeOnReShape(%d, %d)", width, height);
    report(env, line);
}

FN(nativeOnTouchDown)(JNIEnv *env, jclass cls, jint id, jfloat x, jfloat y)
{
    char line[96];
    snprintf(line, sizeof line, "nativeOnTouchDown(%d, %g, %g)", id, x, y);
    report(env, line);
}

FN(nativeOnTouchMove)(JNIEnv *env, jclass cls, jint id, jfloat x, jfloat y, jfloat gx, jfloat gy)
{
    report_touch(env, "nativeOnTouchMove", id, x, y, gx, gy);
}

FN(nativeOnTouchUp)(JNIEnv *env, jclass cls, jint id, jfloat x, jfloat y, jfloat gx, jfloat gy)
{
    report_touch(env, "nativeOnTouchUp", id, x, y, gx, gy);
}

FN(nativeOnTouchCancel)(JNIEnv *env, jclass cls) { report(env, "nativeOnTouchCancel()"); }

FN(nativeLoginOk)(JNIEnv *env, jclass cls, jboolean ok, jint logtype)
{
    char line[64];
    snprintf(line, sizeof line, "nativeLoginOk(%s, %d)", ok ? "true" : "false", logtype);
    report(env, line);
}

FN(nativeActive)(JNIEnv *env, jclass cls, jboolean active)
{
    report(env, active ? "nativeActive(true)" : "nativeActive(false)");
}

FN(nativeDownloadProgress)(JNIEnv *env, jclass cls, jint size)
{
    char line[64];
    snprintf(line, sizeof line, "nativeDownloadProgress(%d)", size);
    report(env, line);
}

FN(nativeDownloadState)(JNIEnv *env, jclass cls, jstring rps, jint state)
{
    char rest[32];
    snprintf(rest, sizeof rest, ", %d", state);
    report_string(env, "nativeDownloadState", rps, rest);
}

FN(nativeActivityOnCreate)(JNIEnv *env, jclass cls) { report(env, "nativeActivityOnCreate()"); }

FN(nativeContextCreate)(JNIEnv *env, jclass cls) { report(env, "nativeContextCreate()"); }

FN(nativeInit)(JNIEnv *env, jclass cls, jstring envdir) { report_string(env, "nativeInit", envdir, ""); }

FN(nativeInitContext)(JNIEnv *env, jclass cls, jobject ctx)
{
    report(env, ctx ? "nativeInitContext(context)" : "nativeInitContext(null)");
}

FN(nativeOnEditCall)(JNIEnv *env, jclass cls, jstring ret) { report_string(env, "nativeOnEditCall", ret, ""); }
#endif
