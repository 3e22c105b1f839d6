/*
 * Stand-in for the native proxy core library. Each JNI function that AppLanguage, CoreBridge and
 * ProtectionRuntime declare hands its call to the static method of the same purpose in
 * org.fenbenia.nativecore.mobile.NativeCalls (stubs/java), which the app's own class loader finds.
 */
#include <jni.h>
#include <stdarg.h>

static jmethodID target(JNIEnv *env, jclass *type, const char *name, const char *signature) {
    *type = (*env)->FindClass(env, "org/fenbenia/nativecore/mobile/NativeCalls");
    if (*type == NULL) return NULL;
    return (*env)->GetStaticMethodID(env, *type, name, signature);
}

static jstring text(JNIEnv *env, const char *name, const char *signature, ...) {
    jclass type;
    jmethodID method = target(env, &type, name, signature);
    if (method == NULL) return NULL;
    va_list arguments;
    va_start(arguments, signature);
    jobject result = (*env)->CallStaticObjectMethodV(env, type, method, arguments);
    va_end(arguments);
    return (jstring) result;
}

JNIEXPORT jstring JNICALL Java_org_fenbenia_android_AppLanguage_nativeResolve(
        JNIEnv *env, jclass caller, jstring preference, jstring locales) {
    return text(env, "resolve", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;",
                preference, locales);
}

JNIEXPORT jstring JNICALL Java_org_fenbenia_android_CoreBridge_nativeColdRuntime(
        JNIEnv *env, jclass caller, jstring client, jboolean vpnAvailable) {
    return text(env, "coldRuntime", "(Ljava/lang/String;Z)Ljava/lang/String;", client,
                vpnAvailable);
}

JNIEXPORT jstring JNICALL Java_org_fenbenia_android_CoreBridge_nativePrepareGeo(
        JNIEnv *env, jclass caller, jstring assets, jstring runtime, jboolean preserve,
        jboolean commit) {
    return text(env, "prepareGeo", "(Ljava/lang/String;Ljava/lang/String;ZZ)Ljava/lang/String;",
                assets, runtime, preserve, commit);
}

JNIEXPORT jstring JNICALL Java_org_fenbenia_android_ProtectionRuntime_nativeRecover(
        JNIEnv *env, jclass caller, jstring client) {
    return text(env, "recover", "(Ljava/lang/String;)Ljava/lang/String;", client);
}

JNIEXPORT jstring JNICALL Java_org_fenbenia_android_ProtectionRuntime_nativeConfigure(
        JNIEnv *env, jclass caller, jstring request) {
    return text(env, "configure", "(Ljava/lang/String;)Ljava/lang/String;", request);
}

JNIEXPORT jstring JNICALL Java_org_fenbenia_android_ProtectionRuntime_nativeState(
        JNIEnv *env, jclass caller) {
    return text(env, "state", "()Ljava/lang/String;");
}

JNIEXPORT jint JNICALL Java_org_fenbenia_android_ProtectionRuntime_notificationHealth(
        JNIEnv *env, jclass caller) {
    jclass type;
    jmethodID method = target(env, &type, "health", "()I");
    return method == NULL ? 0 : (*env)->CallStaticIntMethod(env, type, method);
}
