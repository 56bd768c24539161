/*
 * STAND-IN for the game's speed library libGameSpeed.so (native code of the game that can't be had
 * here; the real one changes how fast the game's clock runs). It keeps the speed it is given and
 * reports it: on stdout, and in the JVM's system property "gamespeed.speed".
 */
#include <jni.h>
#include <stdio.h>

static float current_speed = 1.0f;

JNIEXPORT void JNICALL Java_com_mitanor_speed_GameSpeed_setSpeed(JNIEnv *env, jobject self, jfloat speed) {
    char text[32];
    current_speed = speed;
    snprintf(text, sizeof(text), "%.1f", current_speed);
    printf("[GameSpeed] speed %s\n", text);
    fflush(stdout);
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID set_property = (*env)->GetStaticMethodID(env, system, "setProperty",
                                                       "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    (*env)->CallStaticObjectMethod(env, system, set_property, (*env)->NewStringUTF(env, "gamespeed.speed"),
                                   (*env)->NewStringUTF(env, text));
}
