/*
 * Stand-in for the printer vendor's native library DsThermalAndroid (libDsThermalAndroid.so), which
 * no registry serves. It implements every native method of RFIDNative and PrinterAssistantNative
 * and answers each as a printer without an RFID module would: nothing is done, a boolean call
 * returns false, a power query -1, and a data or JSON query no data (null), so the SDK's Java code
 * runs on and reports that failure. Built with the machine's gcc by the pom (target/native).
 */
#include <jni.h>

#define RFID(name) Java_com_sybero_sdk_command_sender_RFIDNative_##name
#define ASSISTANT(name) Java_com_sybero_sdk_command_sender_PrinterAssistantNative_##name

/* Overloads carry their argument types in the name: (String, RFID) and (byte[], RFID). */
JNIEXPORT jboolean JNICALL RFID(setEpc__Ljava_lang_String_2Lcom_sybero_sdk_command_sender_RFID_2)(JNIEnv *e, jobject o, jstring s, jobject r) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL RFID(setEpc___3BLcom_sybero_sdk_command_sender_RFID_2)(JNIEnv *e, jobject o, jbyteArray d, jobject r) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL RFID(setUser__Ljava_lang_String_2Lcom_sybero_sdk_command_sender_RFID_2)(JNIEnv *e, jobject o, jstring s, jobject r) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL RFID(setUser___3BLcom_sybero_sdk_command_sender_RFID_2)(JNIEnv *e, jobject o, jbyteArray d, jobject r) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL RFID(setEpcWithPassword)(JNIEnv *e, jobject o, jstring s, jstring p, jobject r) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL RFID(setEpcWithPasswordData)(JNIEnv *e, jobject o, jbyteArray d, jstring p, jobject r) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL RFID(setUserWithPassword)(JNIEnv *e, jobject o, jstring s, jstring p, jobject r) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL RFID(setUserWithPasswordData)(JNIEnv *e, jobject o, jbyteArray d, jstring p, jobject r) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL RFID(changeAccessPassword)(JNIEnv *e, jobject o, jstring a, jstring b, jobject r) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL RFID(setToGetTidAfterPrint)(JNIEnv *e, jobject o, jint on, jobject r) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL RFID(setToGetUserAfterPrint)(JNIEnv *e, jobject o, jint on, jobject r) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL RFID(setToGetEpcAfterPrint)(JNIEnv *e, jobject o, jint on, jobject r) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL RFID(locateLabel)(JNIEnv *e, jobject o, jobject r) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL RFID(lockOrUnlockTap)(JNIEnv *e, jobject o, jint t, jboolean l, jstring p, jobject r) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL RFID(setReadPower)(JNIEnv *e, jobject o, jint p, jobject r) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL RFID(setWritePower)(JNIEnv *e, jobject o, jint p, jobject r) { return JNI_FALSE; }
JNIEXPORT jint JNICALL RFID(getReadPower)(JNIEnv *e, jobject o, jobject r) { return -1; }
JNIEXPORT jint JNICALL RFID(getWritePower)(JNIEnv *e, jobject o, jobject r) { return -1; }
JNIEXPORT jbyteArray JNICALL RFID(getUser)(JNIEnv *e, jobject o, jobject r) { return NULL; }
JNIEXPORT jbyteArray JNICALL RFID(getEpc)(JNIEnv *e, jobject o, jobject r) { return NULL; }
JNIEXPORT jbyteArray JNICALL RFID(getTid)(JNIEnv *e, jobject o, jobject r) { return NULL; }
JNIEXPORT jbyteArray JNICALL RFID(feedPaperAndReadRfidData)(JNIEnv *e, jobject o, jint n, jobject r) { return NULL; }
JNIEXPORT jbyteArray JNICALL RFID(feedPaperAndReadEpcOrTid)(JNIEnv *e, jobject o, jint t, jobject r) { return NULL; }

JNIEXPORT jboolean JNICALL ASSISTANT(enterSmartPrinterAssistantMode)(JNIEnv *e, jobject o, jobject a) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL ASSISTANT(exitSmartPrinterAssistantMode)(JNIEnv *e, jobject o, jobject a) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL ASSISTANT(restartPrinter)(JNIEnv *e, jobject o, jobject a) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL ASSISTANT(saveMenuParameterModify)(JNIEnv *e, jobject o, jobject a, jbyteArray k, jstring j) { return JNI_FALSE; }
JNIEXPORT jbyteArray JNICALL ASSISTANT(getKey3)(JNIEnv *e, jobject o, jobject a) { return NULL; }
JNIEXPORT jstring JNICALL ASSISTANT(getMenuParameterValuesJson)(JNIEnv *e, jobject o, jobject a, jbyteArray k) { return NULL; }
JNIEXPORT jstring JNICALL ASSISTANT(getMenuTemplateJson)(JNIEnv *e, jobject o, jobject a, jbyteArray k) { return NULL; }
JNIEXPORT jstring JNICALL ASSISTANT(getPrinterInfoJson)(JNIEnv *e, jobject o, jobject a, jbyteArray k) { return NULL; }
