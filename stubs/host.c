/*
 * Stand-in for the native host (the C/C++ side of the app that creates this library's classes).
 * It is not the real host: it implements only the native methods that the Java code calls, and
 * each prints one line naming the method and its arguments through Java's System.out, so that
 * tests and the README example can see what reached the host. GSKeyCode answers 0, the host's
 * default (F8 is the GS key). Built by the Maven build into libcom_1c_ScanOPOS.so.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* Prints text, which is modified UTF-8, as one line on System.out. */
static void print_line(JNIEnv *env, const char *text)
{
    jclass systemClass = (*env)->FindClass(env, "java/lang/System");
    jfieldID outField = (*env)->GetStaticFieldID(env, systemClass, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, systemClass, outField);
    jclass streamClass = (*env)->GetObjectClass(env, out);
    jmethodID println = (*env)->GetMethodID(env, streamClass, "println", "(Ljava/lang/String;)V");
    jstring line = (*env)->NewStringUTF(env, text);
    (*env)->CallVoidMethod(env, out, println, line);
    (*env)->DeleteLocalRef(env, line);
    (*env)->DeleteLocalRef(env, streamClass);
    (*env)->DeleteLocalRef(env, out);
    (*env)->DeleteLocalRef(env, systemClass);
}

/* Prints "[host] NAME(callObject, "text")", or with a middle part for SendBarcodeEx. */
static void print_call(JNIEnv *env, const char *name, jlong callObject, const char *middle, jstring text)
{
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    size_t size = strlen(name) + strlen(middle) + strlen(chars) + 64;
    char *line = malloc(size);
    snprintf(line, size, "[host] %s(%lld, %s\"%s\")", name, (long long)callObject, middle, chars);
    print_line(env, line);
    free(line);
    (*env)->ReleaseStringUTFChars(env, text, chars);
}

JNIEXPORT void JNICALL Java_com_e1c_ScanOPOSPackage_ScanOPOS_SendBarcode(
    JNIEnv *env, jclass cls, jlong callObject, jstring barcode)
{
    print_call(env, "SendBarcode", callObject, "", barcode);
}

JNIEXPORT void JNICALL Java_com_e1c_ScanOPOSPackage_ScanOPOS_SendBarcodeEx(
    JNIEnv *env, jclass cls, jlong callObject, jstring devId, jint devType, jint dataType, jstring barcode)
{
    const char *id = (*env)->GetStringUTFChars(env, devId, NULL);
    size_t size = strlen(id) + 64;
    char *middle = malloc(size);
    snprintf(middle, size, "\"%s\", %d, %d, ", id, (int)devType, (int)dataType);
    print_call(env, "SendBarcodeEx", callObject, middle, barcode);
    free(middle);
    (*env)->ReleaseStringUTFChars(env, devId, id);
}

JNIEXPORT jlong JNICALL Java_com_e1c_ScanOPOSPackage_AppSettings_GSKeyCode(
    JNIEnv *env, jclass cls, jlong callObject)
{
    return 0;
}

JNIEXPORT void JNICALL Java_com_e1c_player_PLogger_PLoggerWrite(
    JNIEnv *env, jclass cls, jlong callObject, jstring text)
{
    print_call(env, "PLoggerWrite", callObject, "", text);
}

JNIEXPORT void JNICALL Java_com_e1c_piodevice_PKeyboard_PKeyboardDataSend(
    JNIEnv *env, jclass cls, jlong callObject, jstring data)
{
    print_call(env, "PKeyboardDataSend", callObject, "", data);
}

JNIEXPORT void JNICALL Java_com_e1c_piodevice_PBroadcastReceaver_PBroadcastReceaverSendString(
    JNIEnv *env, jclass cls, jlong callObject, jstring data)
{
    print_call(env, "PBroadcastReceaverSendString", callObject, "", data);
}

/* The bytes are printed as their text, made by Java's new String(byte[]). */
JNIEXPORT void JNICALL Java_com_e1c_piodevice_PBluetooth_PBluetoothDataSend(
    JNIEnv *env, jclass cls, jlong callObject, jbyteArray data)
{
    jclass stringClass = (*env)->FindClass(env, "java/lang/String");
    jmethodID init = (*env)->GetMethodID(env, stringClass, "<init>", "([B)V");
    jstring text = (jstring)(*env)->NewObject(env, stringClass, init, data);
    print_call(env, "PBluetoothDataSend", callObject, "", text);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, stringClass);
}
