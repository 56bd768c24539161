/*
 * STAND-IN for the game's mod library libAiWuMod.so (the game's own native code, which can't be had
 * here). It keeps a small list of cheat items in memory: Preferences.Config() returns them as the JSON
 * list the mod menu reads (Type 1 = switch, 2 = button; isDefaultOpen, isCanClose, Explain, ActId),
 * and Preferences.Changes(context, type, id, on) applies a switch or a button press to them, so the
 * next Config() shows the change.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

typedef struct {
    int type;
    int open;
    int can_close;
    int presses;
    int act_id;
    const char *explain;
} ModEntry;

static ModEntry entries[] = {
    {1, 0, 1, 0, 1, "无限金币"},
    {1, 1, 0, 0, 2, "去除广告"},
    {2, 0, 1, 0, 3, "金币 +1000"},
};
static const int entry_count = sizeof(entries) / sizeof(entries[0]);

JNIEXPORT jstring JNICALL Java_com_norvinor_mod_Preferences_Config(JNIEnv *env, jclass cls) {
    char json[2048];
    size_t len = 0;
    len += snprintf(json + len, sizeof(json) - len, "[");
    for (int i = 0; i < entry_count; i++) {
        ModEntry *e = &entries[i];
        char explain[128];
        if (e->type == 2 && e->presses > 0) {
            snprintf(explain, sizeof(explain), "%s（已领取%d次）", e->explain, e->presses);
        } else {
            snprintf(explain, sizeof(explain), "%s", e->explain);
        }
        len += snprintf(json + len, sizeof(json) - len,
                        "%s{\"Type\":%d,\"isDefaultOpen\":%d,\"isCanClose\":%d,\"Explain\":\"%s\",\"ActId\":\"%d\"}",
                        i == 0 ? "" : ",", e->type, e->open, e->can_close, explain, e->act_id);
    }
    snprintf(json + len, sizeof(json) - len, "]");
    return (*env)->NewStringUTF(env, json);
}

JNIEXPORT void JNICALL Java_com_norvinor_mod_Preferences_Changes(JNIEnv *env, jclass cls, jobject context,
                                                                jint type, jint id, jboolean on) {
    for (int i = 0; i < entry_count; i++) {
        ModEntry *e = &entries[i];
        if (e->act_id != id || e->type != type) {
            continue;
        }
        if (type == 1 && e->can_close) {
            e->open = on ? 1 : 0;
        } else if (type == 2) {
            e->presses++;
        }
    }
}
