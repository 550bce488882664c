/*
 * Stand-in for the UiPath robot's native bridge library (UiPathJavaBridgeV8[_x64].dll), which can't be had here.
 * Its bridge thread reads product paths from standard input, one a line, and hands each to OnProductVersionChanged.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

JNIEXPORT void JNICALL Java_UiPath_UiPathBridge_run(JNIEnv *env, jobject bridge)
{
    jmethodID onProductVersionChanged = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bridge),
            "OnProductVersionChanged", "(Ljava/lang/String;)V");
    char line[4096];

    while (fgets(line, sizeof line, stdin) != NULL) {
        line[strcspn(line, "\r\n")] = '\0';
        jstring path = (*env)->NewStringUTF(env, line);
        (*env)->CallVoidMethod(env, bridge, onProductVersionChanged, path);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionDescribe(env);
            (*env)->ExceptionClear(env);
        }
        (*env)->DeleteLocalRef(env, path);
    }
}

JNIEXPORT void JNICALL Java_UiPath_UiPathBridge_javaShutdown(JNIEnv *env, jobject bridge)
{
    fprintf(stderr, "native bridge shut down\n");
}
