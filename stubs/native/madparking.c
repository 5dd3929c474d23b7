/*
 * Stand-in for the game's native code (libmadparking). A() to I() return numbers of its own in
 * place of the ad key's parts, and each callback from MadParkingActivity writes what it received
 * to android.util.Log under the tag "native", where the real game would show it on screen.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

#define KEY_PART(name, value) \
	JNIEXPORT jlong JNICALL Java_com_dalnedor_madparkingfull_MadParkingActivity_##name( \
			JNIEnv *env, jclass cls) { return value; }

KEY_PART(A, 101) KEY_PART(B, 103) KEY_PART(C, 107) KEY_PART(D, 109) KEY_PART(E, 113)
KEY_PART(F, 127) KEY_PART(G, 131) KEY_PART(H, 137) KEY_PART(I, 139)

static void logText(JNIEnv *env, const char *text) {
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "native"),
			(*env)->NewStringUTF(env, text));
}

static void append(JNIEnv *env, char *text, size_t size, jstring value) {
	const char *chars = value ? (*env)->GetStringUTFChars(env, value, NULL) : "null";
	size_t used = strlen(text);
	snprintf(text + used, size - used, " %s", chars);
	if (value)
		(*env)->ReleaseStringUTFChars(env, value, chars);
}

/* Logs the name of the callback followed by its count string arguments. */
static void logCall(JNIEnv *env, const char *name, int count, ...) {
	char text[512];
	va_list args;
	snprintf(text, sizeof text, "%s", name);
	va_start(args, count);
	while (count-- > 0)
		append(env, text, sizeof text, va_arg(args, jstring));
	va_end(args);
	logText(env, text);
}

JNIEXPORT void JNICALL Java_com_dalnedor_madparkingfull_MadParkingActivity_PutScoreResult(
		JNIEnv *env, jclass cls, jstring percentile, jstring rank, jstring nextRank, jstring nextTarget) {
	logCall(env, "PutScoreResult", 4, percentile, rank, nextRank, nextTarget);
}

JNIEXPORT void JNICALL Java_com_dalnedor_madparkingfull_MadParkingActivity_returnPutScoreResult(
		JNIEnv *env, jclass cls, jstring percentile, jstring rank, jstring nextRank, jstring nextTarget,
		jstring userId) {
	logCall(env, "returnPutScoreResult", 5, percentile, rank, nextRank, nextTarget, userId);
}

/* Logs each row of the board that holds anything, as [list][row] followed by its four cells. */
JNIEXPORT void JNICALL Java_com_dalnedor_madparkingfull_MadParkingActivity_GetLeaderBoard(
		JNIEnv *env, jclass cls, jobjectArray lists) {
	char text[8192] = "GetLeaderBoard";
	for (jsize i = 0; i < (*env)->GetArrayLength(env, lists); i++) {
		jobjectArray rows = (*env)->GetObjectArrayElement(env, lists, i);
		for (jsize j = 0; j < (*env)->GetArrayLength(env, rows); j++) {
			jobjectArray row = (*env)->GetObjectArrayElement(env, rows, j);
			char line[512];
			int filled = 0;
			snprintf(line, sizeof line, " [%d][%d]", (int) i, (int) j);
			for (jsize k = 0; k < (*env)->GetArrayLength(env, row); k++) {
				jstring cell = (*env)->GetObjectArrayElement(env, row, k);
				filled |= cell != NULL;
				append(env, line, sizeof line, cell);
				(*env)->DeleteLocalRef(env, cell);
			}
			if (filled)
				strncat(text, line, sizeof text - strlen(text) - 1);
			(*env)->DeleteLocalRef(env, row);
		}
		(*env)->DeleteLocalRef(env, rows);
	}
	logText(env, text);
}

JNIEXPORT void JNICALL Java_com_dalnedor_madparkingfull_MadParkingActivity_advertisingClick(
		JNIEnv *env, jclass cls) {
	logCall(env, "advertisingClick", 0);
}

JNIEXPORT void JNICALL Java_com_dalnedor_madparkingfull_MadParkingActivity_initButton(
		JNIEnv *env, jclass cls) {
	logCall(env, "initButton", 0);
}
