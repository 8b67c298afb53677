/*
 * Stand-in for the native scanner library (libScanner), which can't be had for this host.
 * Each JNI entry point of com.scanlibrary.ScanActivity (static) and ScanActivityyo (instance)
 * hands its call on to the Java class scanner.ScannerBridge (stubs/java), which does the work
 * with OpenCV.
 */
#include <jni.h>

static jmethodID bridge(JNIEnv *env, jclass *cls, const char *name, const char *sig) {
    *cls = (*env)->FindClass(env, "scanner/ScannerBridge");
    return *cls ? (*env)->GetStaticMethodID(env, *cls, name, sig) : NULL;
}

static jobject call1(JNIEnv *env, const char *name, const char *sig, jobject bitmap) {
    jclass cls;
    jmethodID m = bridge(env, &cls, name, sig);
    return m ? (*env)->CallStaticObjectMethod(env, cls, m, bitmap) : NULL;
}

static jobject scanned(JNIEnv *env, jobject bitmap, jfloat x1, jfloat y1, jfloat x2, jfloat y2,
                       jfloat x3, jfloat y3, jfloat x4, jfloat y4) {
    jclass cls;
    jmethodID m = bridge(env, &cls, "getScannedBitmap", "(Landroid/graphics/Bitmap;FFFFFFFF)Landroid/graphics/Bitmap;");
    return m ? (*env)->CallStaticObjectMethod(env, cls, m, bitmap, x1, y1, x2, y2, x3, y3, x4, y4) : NULL;
}

#define POINTS "getPoints", "(Landroid/graphics/Bitmap;)[F"
#define TO_BITMAP "(Landroid/graphics/Bitmap;)Landroid/graphics/Bitmap;"

JNIEXPORT jfloatArray JNICALL Java_com_scanlibrary_ScanActivity_getPoints(JNIEnv *env, jclass c, jobject b) {
    return (jfloatArray) call1(env, POINTS, b);
}

JNIEXPORT jobject JNICALL Java_com_scanlibrary_ScanActivity_getScannedBitmap(JNIEnv *env, jclass c, jobject b,
        jfloat x1, jfloat y1, jfloat x2, jfloat y2, jfloat x3, jfloat y3, jfloat x4, jfloat y4) {
    return scanned(env, b, x1, y1, x2, y2, x3, y3, x4, y4);
}

JNIEXPORT jobject JNICALL Java_com_scanlibrary_ScanActivity_getMagicColorBitmap(JNIEnv *env, jclass c, jobject b) {
    return call1(env, "getMagicColorBitmap", TO_BITMAP, b);
}

JNIEXPORT jfloatArray JNICALL Java_com_scanlibrary_ScanActivityyo_getPoints(JNIEnv *env, jobject thiz, jobject b) {
    return (jfloatArray) call1(env, POINTS, b);
}

JNIEXPORT jobject JNICALL Java_com_scanlibrary_ScanActivityyo_getScannedBitmap(JNIEnv *env, jobject thiz, jobject b,
        jfloat x1, jfloat y1, jfloat x2, jfloat y2, jfloat x3, jfloat y3, jfloat x4, jfloat y4) {
    return scanned(env, b, x1, y1, x2, y2, x3, y3, x4, y4);
}

JNIEXPORT jobject JNICALL Java_com_scanlibrary_ScanActivityyo_getGrayBitmap(JNIEnv *env, jobject thiz, jobject b) {
    return call1(env, "getGrayBitmap", TO_BITMAP, b);
}

JNIEXPORT jobject JNICALL Java_com_scanlibrary_ScanActivityyo_getMagicColorBitmap(JNIEnv *env, jobject thiz, jobject b) {
    return call1(env, "getMagicColorBitmap", TO_BITMAP, b);
}

JNIEXPORT jobject JNICALL Java_com_scanlibrary_ScanActivityyo_getBWBitmap(JNIEnv *env, jobject thiz, jobject b) {
    return call1(env, "getBWBitmap", TO_BITMAP, b);
}
