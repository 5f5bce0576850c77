/*
 * Stand-in for the native scanning/tracking engine libZapcodeScanUnity, which is not rebuilt. It has
 * one JNI function for each native method of com.velvaro.ZapcodeScan, ZapboxFroyoCamera, Camera2 and
 * AccelerometerManager. Each call is written to android.util.Log under the tag "ZapcodeScanUnity"
 * with its arguments; answers come from this file's own state.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static int targetsLoaded = 0;
static int nextRegionId = 0;

static void logCall(JNIEnv *env, const char *format, ...)
{
    char message[512];
    va_list args;
    va_start(args, format);
    vsnprintf(message, sizeof message, format, args);
    va_end(args);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "ZapcodeScanUnity"), (*env)->NewStringUTF(env, message));
}

static const char *className(JNIEnv *env, jobject object, char *buffer, size_t size)
{
    snprintf(buffer, size, "null");
    if (object != NULL)
    {
        jclass classClass = (*env)->FindClass(env, "java/lang/Class");
        jmethodID getName = (*env)->GetMethodID(env, classClass, "getName", "()Ljava/lang/String;");
        jstring name = (jstring)(*env)->CallObjectMethod(env, (*env)->GetObjectClass(env, object), getName);
        const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
        snprintf(buffer, size, "%s", chars);
        (*env)->ReleaseStringUTFChars(env, name, chars);
    }
    return buffer;
}

/* A target or model is accepted when its path names a readable file. */
static jboolean readableFile(JNIEnv *env, const char *method, jstring path)
{
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *file = fopen(chars, "rb");
    jboolean accepted = file != NULL;
    if (file != NULL)
        fclose(file);
    logCall(env, "%s %s %s", method, chars, accepted ? "accepted" : "rejected");
    (*env)->ReleaseStringUTFChars(env, path, chars);
    return accepted;
}

/* com.velvaro.ZapcodeScan */

JNIEXPORT void JNICALL Java_com_velvaro_ZapcodeScan_nativeInit(JNIEnv *env, jclass c)
{
    logCall(env, "nativeInit");
}

JNIEXPORT void JNICALL Java_com_velvaro_ZapcodeScan_nativeUpdateScreenMetrics(JNIEnv *env, jclass c, jint widthPx, jint heightPx, jfloat borderSizeMeters, jfloat metersPerPixel)
{
    logCall(env, "nativeUpdateScreenMetrics %d %d %g %g", widthPx, heightPx, borderSizeMeters, metersPerPixel);
}

JNIEXPORT void JNICALL Java_com_velvaro_ZapcodeScan_nativeOnCameraStarted(JNIEnv *env, jclass c)
{
    logCall(env, "nativeOnCameraStarted");
}

JNIEXPORT void JNICALL Java_com_velvaro_ZapcodeScan_nativeOnCameraStopped(JNIEnv *env, jclass c)
{
    logCall(env, "nativeOnCameraStopped");
}

JNIEXPORT void JNICALL Java_com_velvaro_ZapcodeScan_nativeOnCreate(JNIEnv *env, jclass c, jobject activity, jobject context)
{
    char activityName[256], contextName[256];
    logCall(env, "nativeOnCreate %s %s", className(env, activity, activityName, sizeof activityName), className(env, context, contextName, sizeof contextName));
}

JNIEXPORT void JNICALL Java_com_velvaro_ZapcodeScan_nativeOnDestroy(JNIEnv *env, jclass c)
{
    logCall(env, "nativeOnDestroy");
}

JNIEXPORT void JNICALL Java_com_velvaro_ZapcodeScan_nativeSetFrameReceiver(JNIEnv *env, jclass c)
{
    logCall(env, "nativeSetFrameReceiver");
}

JNIEXPORT void JNICALL Java_com_velvaro_ZapcodeScan_setScreenRotationCW(JNIEnv *env, jclass c, jint degrees)
{
    logCall(env, "setScreenRotationCW %d", degrees);
}

JNIEXPORT jboolean JNICALL Java_com_velvaro_ZapcodeScan_addTarget(JNIEnv *env, jclass c, jstring targetPathOnDisk, jboolean isNonTrivial)
{
    jboolean accepted = readableFile(env, "addTarget", targetPathOnDisk);
    if (accepted)
        targetsLoaded++;
    return accepted;
}

JNIEXPORT jboolean JNICALL Java_com_velvaro_ZapcodeScan_addPointcodeTarget(JNIEnv *env, jclass c, jstring targetPathOnDisk, jboolean isNonTrivial, jboolean diagnosticVisualiser)
{
    jboolean accepted = readableFile(env, "addPointcodeTarget", targetPathOnDisk);
    if (accepted)
        targetsLoaded++;
    return accepted;
}

JNIEXPORT jint JNICALL Java_com_velvaro_ZapcodeScan_addClassificationRegion(JNIEnv *env, jclass c, jint classifierId, jint fillWithTargetId, jfloatArray coords, jfloat threshold, jboolean diagnosticVisualiser)
{
    jint id = nextRegionId++;
    logCall(env, "addClassificationRegion %d %d %d %g -> %d", classifierId, fillWithTargetId, (*env)->GetArrayLength(env, coords), threshold, id);
    return id;
}

JNIEXPORT jint JNICALL Java_com_velvaro_ZapcodeScan_addClassificationRegionWithRotation(JNIEnv *env, jclass c, jint classifierId, jint fillWithTargetId, jfloatArray coords, jfloatArray forwardXY, jfloat threshold, jboolean diagnosticVisualiser)
{
    jint id = nextRegionId++;
    logCall(env, "addClassificationRegionWithRotation %d %d %d %d %g -> %d", classifierId, fillWithTargetId, (*env)->GetArrayLength(env, coords), (*env)->GetArrayLength(env, forwardXY), threshold, id);
    return id;
}

JNIEXPORT void JNICALL Java_com_velvaro_ZapcodeScan_setClassificationRegionEnabled(JNIEnv *env, jclass c, jint classifierId, jboolean enabledState)
{
    logCall(env, "setClassificationRegionEnabled %d %d", classifierId, enabledState);
}

JNIEXPORT jint JNICALL Java_com_velvaro_ZapcodeScan_numTargetsLoaded(JNIEnv *env, jclass c)
{
    logCall(env, "numTargetsLoaded %d", targetsLoaded);
    return targetsLoaded;
}

JNIEXPORT void JNICALL Java_com_velvaro_ZapcodeScan_clearTargets(JNIEnv *env, jclass c)
{
    targetsLoaded = 0;
    logCall(env, "clearTargets");
}

JNIEXPORT jboolean JNICALL Java_com_velvaro_ZapcodeScan_loadRegionClassifier(JNIEnv *env, jclass c, jstring modelPath)
{
    return readableFile(env, "loadRegionClassifier", modelPath);
}

JNIEXPORT void JNICALL Java_com_velvaro_ZapcodeScan_setRawDataEnabled(JNIEnv *env, jclass c, jboolean enable)
{
    logCall(env, "setRawDataEnabled %d", enable);
}

JNIEXPORT void JNICALL Java_com_velvaro_ZapcodeScan_setPreviewDataEnabled(JNIEnv *env, jclass c, jboolean enable)
{
    logCall(env, "setPreviewDataEnabled %d", enable);
}

JNIEXPORT void JNICALL Java_com_velvaro_ZapcodeScan_toggleShortExposure(JNIEnv *env, jclass c)
{
    logCall(env, "toggleShortExposure");
}

JNIEXPORT void JNICALL Java_com_velvaro_ZapcodeScan_triggerAutoFocus(JNIEnv *env, jclass c)
{
    logCall(env, "triggerAutoFocus");
}

JNIEXPORT void JNICALL Java_com_velvaro_ZapcodeScan_unlockAutoFocus(JNIEnv *env, jclass c)
{
    logCall(env, "unlockAutoFocus");
}

JNIEXPORT jint JNICALL Java_com_velvaro_ZapcodeScan_nativeStartZapboxCamera(JNIEnv *env, jclass c, jint zsCameraOrientation, jboolean useCamera2)
{
    logCall(env, "nativeStartZapboxCamera %d %d", zsCameraOrientation, useCamera2);
    return 1;
}

JNIEXPORT void JNICALL Java_com_velvaro_ZapcodeScan_nativeStopZapboxCamera(JNIEnv *env, jclass c)
{
    logCall(env, "nativeStopZapboxCamera");
}

/* com.velvaro.ZapboxFroyoCamera */

JNIEXPORT void JNICALL Java_com_velvaro_ZapboxFroyoCamera_setCameraDimensions(JNIEnv *env, jobject camera, jint width, jint height)
{
    logCall(env, "setCameraDimensions %d %d", width, height);
}

JNIEXPORT void JNICALL Java_com_velvaro_ZapboxFroyoCamera_processData(JNIEnv *env, jobject camera, jbyteArray imageData, jboolean isFrontFacing, jint rotation)
{
    logCall(env, "processData %d %d %d", (*env)->GetArrayLength(env, imageData), isFrontFacing, rotation);
}

JNIEXPORT void JNICALL Java_com_velvaro_ZapboxFroyoCamera_nativeOpen(JNIEnv *env, jobject camera)
{
    logCall(env, "nativeOpen");
}

JNIEXPORT void JNICALL Java_com_velvaro_ZapboxFroyoCamera_nativeClose(JNIEnv *env, jobject camera)
{
    logCall(env, "nativeClose");
}

/* com.velvaro.Camera2 */

JNIEXPORT void JNICALL Java_com_velvaro_Camera2_processData(JNIEnv *env, jobject camera, jobject y, jint width, jobject u, jint uwidth, jint ustride, jobject v, jint vwidth, jboolean mirrorFrames, jint cameraRotation, jint imageWidth, jint imageHeight, jfloat flpx)
{
    logCall(env, "processData camera2 %d %d %d %d %d %d %d %d %g", width, uwidth, ustride, vwidth, mirrorFrames, cameraRotation, imageWidth, imageHeight, flpx);
}

/* com.velvaro.AccelerometerManager */

JNIEXPORT void JNICALL Java_com_velvaro_AccelerometerManager_supplyAcceleration(JNIEnv *env, jobject manager, jlong cObject, jfloat x, jfloat y, jfloat z)
{
    logCall(env, "supplyAcceleration %lld %g %g %g", (long long)cObject, x, y, z);
}

JNIEXPORT void JNICALL Java_com_velvaro_AccelerometerManager_supplyGyro(JNIEnv *env, jobject manager, jlong cObject, jfloat x, jfloat y, jfloat z, jlong timestamp)
{
    logCall(env, "supplyGyro %lld %g %g %g %lld", (long long)cObject, x, y, z, (long long)timestamp);
}
