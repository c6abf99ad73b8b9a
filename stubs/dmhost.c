/*
 * Stand-in for libdmhost, the native game engine that the activities host. The engine itself is
 * not part of this project; this plain replacement keeps the engine's settings, layout editor,
 * pad and audio state in static variables, answers every native method that the Java side
 * declares, and logs each call it receives, with its arguments, as one line through
 * android.util.Log.i with the tag "dmhost". Built by gcc during the Maven build.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define CONTROLS 16
/* externalOverlay's length: four header floats, nine per control, then the visibility. */
#define OVERLAY (4 + CONTROLS * 9 + 1)

/* [0] gamepad shown, [1] rumble, [2] FPS, [3] mode, [4] face buttons, [5] opacity,
 * [6] resolution, [7] resolution selectable, [8] export running, [9] audio output selectable,
 * [10] V-Sync. */
static jint menu[11] = {1, 1, 0, 0, 0, 50, 720, 1, 0, 0, 1};
static int exports, surface, quick, audio, editing, grid, selected;
static int hidden[CONTROLS], saved_hidden[CONTROLS];
static float size[CONTROLS] = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
static float saved_size[CONTROLS];
static jlong pad_buttons;
static jint pad_axes[4];

/* Controls in OriginalPad.names order: stick_l, stick_r, dpad, a, b, x, y, l, zl, r, zr, minus,
 * plus, ls, rs, menu. Centres as fractions of the pad, and each button's bit in externalInput. */
static const float centre_x[CONTROLS] = {
    .11f, .65f, .25f, .88f, .82f, .82f, .76f, .20f, .07f, .80f, .93f, .43f, .57f, .28f, .72f, .50f};
static const float centre_y[CONTROLS] = {
    .57f, .78f, .76f, .62f, .76f, .48f, .62f, .19f, .19f, .19f, .19f, .10f, .10f, .45f, .45f, .27f};
static const jlong button_bit[CONTROLS] = {
    0, 0, 0, 1 << 0, 1 << 1, 1 << 2, 1 << 3, 1 << 6, 1 << 8, 1 << 7, 1 << 9, 1 << 11, 1 << 10,
    1 << 4, 1 << 5, 0};

static void say(JNIEnv *env, const char *format, ...) {
    char line[512];
    va_list args;
    va_start(args, format);
    vsnprintf(line, sizeof line, format, args);
    va_end(args);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i",
            "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "dmhost"), text = (*env)->NewStringUTF(env, line);
    (*env)->CallStaticIntMethod(env, log, info, tag, text);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
}

static void end_editing(int keep) {
    if (editing && !keep) {
        memcpy(size, saved_size, sizeof size);
        memcpy(hidden, saved_hidden, sizeof hidden);
    }
    editing = 0;
}

JNIEXPORT jintArray JNICALL Java_org_selvevio_GameMenu_state(JNIEnv *env, jclass type) {
    say(env, "state()");
    menu[9] = surface;
    jintArray result = (*env)->NewIntArray(env, 11);
    (*env)->SetIntArrayRegion(env, result, 0, 11, menu);
    /* An export that was running completes once it has been seen running. */
    if (menu[8] == 1) { menu[8] = 0; exports++; }
    return result;
}

JNIEXPORT void JNICALL Java_org_selvevio_GameMenu_action(JNIEnv *env, jclass type, jint id,
        jint value) {
    say(env, "action(%d, %d)", id, value);
    switch (id) {
        case 0: menu[0] = value; break;
        case 3: menu[1] = value; break;
        case 4: menu[2] = value; break;
        case 13: menu[10] = value; break;
        case 1: menu[5] = value; break;
        case 12: menu[6] = value; break;
        case 5: menu[3] ^= 1; break;
        case 8: menu[4] ^= 1; break;
        case 6: menu[8] = 1; break;
        case 2:
            if (!editing) {
                memcpy(saved_size, size, sizeof size);
                memcpy(saved_hidden, hidden, sizeof hidden);
                editing = 1; selected = 0;
            }
            break;
    }
}

JNIEXPORT void JNICALL Java_org_selvevio_GameMenu_layoutAction(JNIEnv *env, jclass type,
        jint action) {
    say(env, "layoutAction(%d)", action);
    switch (action) {
        case 0: if (size[selected] > .55f) size[selected] -= .1f; break;
        case 1: if (size[selected] < 1.95f) size[selected] += .1f; break;
        case 2:
            for (int i = 0; i < CONTROLS; i++) { size[i] = 1; hidden[i] = 0; }
            break;
        case 3: end_editing(0); break;
        case 4: end_editing(1); break;
        case 5: grid ^= 1; break;
        case 6: hidden[selected] ^= 1; break;
    }
}

JNIEXPORT jint JNICALL Java_org_selvevio_GameMenu_layoutState(JNIEnv *env, jclass type) {
    say(env, "layoutState()");
    return (grid ? 4 : 0) | (hidden[selected] ? 8 : 0) | (editing ? 0x40000 : 0);
}

JNIEXPORT void JNICALL Java_org_selvevio_GameMenu_layoutChoice(JNIEnv *env, jclass type,
        jint choice) {
    say(env, "layoutChoice(%d)", choice);
    if (choice == 1 || choice == 2) end_editing(choice == 1);
}

JNIEXPORT jstring JNICALL Java_org_selvevio_GameMenu_exportNote(JNIEnv *env, jclass type) {
    say(env, "exportNote()");
    char note[64];
    snprintf(note, sizeof note, "Save exported. Exports done: %d.", exports);
    return (*env)->NewStringUTF(env, note);
}

JNIEXPORT jboolean JNICALL Java_org_selvevio_DataImportActivity_extract(JNIEnv *env,
        jclass type, jstring directory, jint fd, jstring digest, jlong bytes, jobject owner) {
    const char *folder = (*env)->GetStringUTFChars(env, directory, NULL);
    const char *expected = (*env)->GetStringUTFChars(env, digest, NULL);
    jclass hash_class = (*env)->FindClass(env, "java/security/MessageDigest");
    jobject hash = (*env)->CallStaticObjectMethod(env, hash_class,
            (*env)->GetStaticMethodID(env, hash_class, "getInstance",
                    "(Ljava/lang/String;)Ljava/security/MessageDigest;"),
            (*env)->NewStringUTF(env, "SHA-256"));
    jmethodID update = (*env)->GetMethodID(env, hash_class, "update", "([BII)V");
    jmethodID progress = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, owner),
            "importProgress", "(I)V");
    char buffer[65536];
    jbyteArray chunk = (*env)->NewByteArray(env, sizeof buffer);
    long long total = 0;
    int ok = 1, percent = -1;
    lseek(fd, 0, SEEK_SET);
    for (ssize_t count; ok && (count = read(fd, buffer, sizeof buffer)) != 0;) {
        if (count < 0) { ok = 0; break; }
        (*env)->SetByteArrayRegion(env, chunk, 0, count, (const jbyte *)buffer);
        (*env)->CallVoidMethod(env, hash, update, chunk, 0, (jint)count);
        total += count;
        int now = (int)((total < bytes ? total : bytes) * 100 / bytes);
        if (now != percent) (*env)->CallVoidMethod(env, owner, progress, percent = now);
        if ((*env)->ExceptionCheck(env)) ok = 0;
    }
    char hex[65] = "";
    if (ok) {
        jbyteArray sum = (*env)->CallObjectMethod(env, hash,
                (*env)->GetMethodID(env, hash_class, "digest", "()[B"));
        jbyte raw[32];
        (*env)->GetByteArrayRegion(env, sum, 0, 32, raw);
        for (int i = 0; i < 32; i++) sprintf(hex + 2 * i, "%02x", (unsigned char)raw[i]);
    }
    ok = ok && total == bytes && strcmp(hex, expected) == 0;
    if (ok) {
        char path[4096];
        snprintf(path, sizeof path, "%s/.obb-ready", folder);
        FILE *marker = fopen(path, "w");
        ok = marker != NULL && fprintf(marker, "%s\n", expected) > 0;
        if (marker != NULL && fclose(marker) != 0) ok = 0;
    }
    if (!(*env)->ExceptionCheck(env))
        say(env, "extract(%s, %d, %s, %lld) read %lld bytes: %s", folder, fd, expected,
                (long long)bytes, total, ok ? "true" : "false");
    (*env)->ReleaseStringUTFChars(env, directory, folder);
    (*env)->ReleaseStringUTFChars(env, digest, expected);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_org_selvevio_ExternalActivity_externalSurface(JNIEnv *env,
        jclass type, jobject value) {
    surface = value != NULL;
    say(env, "externalSurface(%s)", surface ? "surface" : "null");
}

JNIEXPORT void JNICALL Java_org_selvevio_ExternalActivity_externalInput(JNIEnv *env,
        jclass type, jlong buttons, jint left_x, jint left_y, jint right_x, jint right_y,
        jboolean quick_menu) {
    say(env, "externalInput(0x%llx, %d, %d, %d, %d, %s)", (long long)buttons, left_x, left_y,
            right_x, right_y, quick_menu ? "true" : "false");
    pad_buttons = buttons;
    pad_axes[0] = left_x; pad_axes[1] = left_y; pad_axes[2] = right_x; pad_axes[3] = right_y;
    if (quick_menu) quick = 1;
}

JNIEXPORT void JNICALL Java_org_selvevio_ExternalActivity_externalAudio(JNIEnv *env,
        jclass type, jint device) {
    say(env, "externalAudio(%d)", device);
    audio = device;
}

JNIEXPORT jint JNICALL Java_org_selvevio_ExternalActivity_externalAudioSelected(JNIEnv *env,
        jclass type) {
    say(env, "externalAudioSelected()");
    return audio;
}

JNIEXPORT void JNICALL Java_org_selvevio_ExternalActivity_externalHaptic(JNIEnv *env,
        jclass type) {
    say(env, "externalHaptic()");
}

JNIEXPORT jfloatArray JNICALL Java_org_selvevio_ExternalActivity_externalOverlay(JNIEnv *env,
        jclass type, jint width, jint height) {
    say(env, "externalOverlay(%d, %d)", width, height);
    float state[OVERLAY] = {0};
    float shorter = width < height ? width : height;
    state[0] = width > height * 1.7f ? 1 : 0;
    state[1] = 1;
    state[2] = menu[5] / 100.f;
    for (int i = 0; i < CONTROLS; i++) {
        float *control = state + 4 + i * 9;
        jlong held = (pad_buttons & button_bit[i]) != 0;
        if (i < 2) held = pad_axes[i * 2] != 0 || pad_axes[i * 2 + 1] != 0;
        if (i == 2)
            held = (pad_buttons >> 14 & 1) | (pad_buttons >> 12 & 1) << 1
                    | (pad_buttons >> 15 & 1) << 2 | (pad_buttons >> 13 & 1) << 3;
        if (i == CONTROLS - 1) held = quick;
        control[0] = hidden[i] ? -1 : i < 2 ? 1 : i == 2 ? 3 : 0;
        control[1] = centre_x[i] * width;
        control[2] = centre_y[i] * height;
        control[3] = control[4] = shorter * (i < 3 ? .115f : .07f) * size[i];
        control[5] = held;
        if (i < 2) {
            control[6] = pad_axes[i * 2] / 32767.f;
            control[7] = -pad_axes[i * 2 + 1] / 32767.f;
        }
        control[8] = size[i];
    }
    state[OVERLAY - 1] = menu[0] ? 1 : 0;
    jfloatArray result = (*env)->NewFloatArray(env, OVERLAY);
    (*env)->SetFloatArrayRegion(env, result, 0, OVERLAY, state);
    return result;
}

JNIEXPORT jint JNICALL Java_org_selvevio_ExternalActivity_externalMenuState(JNIEnv *env,
        jclass type) {
    say(env, "externalMenuState()");
    if (quick) return 1 << 16;
    return editing ? 1 << 17 | (grid ? 4 : 0) | (selected + 1) << 8 : -1;
}

JNIEXPORT jintArray JNICALL Java_org_selvevio_ExternalActivity_externalMenuPixels(JNIEnv *env,
        jclass type, jint width, jint height, jint state) {
    say(env, "externalMenuPixels(%d, %d, %d)", width, height, state);
    jint count = width > 0 && height > 0 ? width * height : 0;
    jint *pixels = malloc(sizeof(jint) * (2 + count));
    pixels[0] = width; pixels[1] = height;
    for (jint i = 0; i < count; i++) pixels[2 + i] = (jint)0xff1e2a36;
    jintArray result = (*env)->NewIntArray(env, 2 + count);
    (*env)->SetIntArrayRegion(env, result, 0, 2 + count, pixels);
    free(pixels);
    return result;
}

static jmethodID method(JNIEnv *env, jobject event, const char *name, const char *signature) {
    jclass type = (*env)->GetObjectClass(env, event);
    jmethodID found = (*env)->GetMethodID(env, type, name, signature);
    (*env)->DeleteLocalRef(env, type);
    return found;
}

static float call_float(JNIEnv *env, jobject event, const char *name) {
    return (*env)->CallFloatMethod(env, event, method(env, event, name, "()F"));
}

static float axis(JNIEnv *env, jobject event, jint which) {
    return (*env)->CallFloatMethod(env, event, method(env, event, "getAxisValue", "(I)F"), which);
}

static jint call_int(JNIEnv *env, jobject event, const char *name) {
    return (*env)->CallIntMethod(env, event, method(env, event, name, "()I"));
}

JNIEXPORT jboolean JNICALL Java_org_selvevio_ExternalActivity_externalTouch(JNIEnv *env,
        jclass type, jobject event) {
    jint action = call_int(env, event, "getActionMasked");
    say(env, "externalTouch(%d, %.1f, %.1f)", action, call_float(env, event, "getX"),
            call_float(env, event, "getY"));
    if (action == 1) quick = 0;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_org_selvevio_ExternalActivity_externalControllerKey(
        JNIEnv *env, jclass type, jobject event) {
    say(env, "externalControllerKey(%d, %d)", call_int(env, event, "getKeyCode"),
            call_int(env, event, "getAction"));
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_org_selvevio_ExternalActivity_externalControllerMotion(
        JNIEnv *env, jclass type, jobject event) {
    /* MotionEvent.AXIS_X, AXIS_Y, AXIS_Z and AXIS_RZ. */
    say(env, "externalControllerMotion(%.2f, %.2f, %.2f, %.2f)",
            axis(env, event, 0), axis(env, event, 1), axis(env, event, 11), axis(env, event, 14));
    return JNI_TRUE;
}
