/*
 * EsLivingDetection.c - a stand-in for the vendor's native liveness-detection engine
 * (libEsLivingDetection.so), which no registry serves.
 *
 * It implements the JNI entry points the SDK's Java code declares and computes plain answers
 * from its input. It does NO face analysis of any kind: a frame is judged only by its
 * brightness (the mean of the NV21 Y plane), each action of the living type is "performed" by
 * counting frames, and the verify message is a hex digest of a running hash of the token, the
 * accepted frames and the device id.
 *
 * Other entry points:
 *   init / initBlinkModel    marks initialised (idempotent) / 1 once initialised, else 0
 *   SetModelPath             keeps a copy of the path (nothing is read from it)
 *   verifyInit(ctx, type, keyType, takePhoto)
 *                            type not positive or with a digit 0 -> 0 "livingType参数错误";
 *                            else 100 "初始化成功", data = JNIUtil.getInitMsg(ctx) (0
 *                            "获取初始化信息失败" if it throws); the type is remembered
 *   getConfigFromToken(ctx, token)
 *                            starts a new session (remaining checks 3, hash seeded with the
 *                            token) and returns a DetectionConfig from the token JSON, read
 *                            with the platform's org.json.JSONObject: livingType,
 *                            isUploadVideo, isUseStrictMode (integer or true/false), ossPolicy
 *                            (string); a missing value gives the verifyInit type, -1, -1,
 *                            null; a null or malformed token gives all the defaults
 *   resetColorDetect         the next frame answers -95 and restarts the sequence
 *   skipColorfulDetect       in a colour action: it counts as passed (the next frame ends it)
 *                            and activity.setBackgroundColorInt(0xFFFFFFFF) is called
 *   stopDetect               every frame answers 0 until the next getConfigFromToken
 *   getRemainingChecksCount / getIsUseStrictMode
 *                            3 - answered -94s (not below 0) / token's strict mode, else -1
 *   FaceAuthActivity.cacheJniReferences
 *                            keeps a global ref to the activity (replacing an earlier one)
 *                            and the ids of its two background-colour callbacks
 *
 * Session (started by getConfigFromToken, or by the first startDetect if there was none,
 * using verifyInit's type): the living type's decimal digits are worked through from the
 * left, one action per digit, FRAMES_PER_ACTION accepted frames per normal action.
 *
 * startDetect answers, checked in this order (outline = LDTResult.isShowFaceOutline):
 *   stopped (stopDetect)                 -> 0,   "活体检测已终止",      outline 0
 *   living type not positive / has a 0   -> 0,   "livingType参数错误",  outline 0
 *   already finished                     -> 100, "title_14", same verify message, outline 1
 *   resetColorDetect pending             -> -95, "title_6", outline 1; sequence restarts at
 *                                           the first digit (hash and remaining checks kept)
 *   normal action (digit 1-5, 7-9):
 *     mean < 40                          -> -96, "title_4", outline 1 (frame not counted)
 *     counted frame, not the action's last
 *                                        -> progress 10..99, "title_<key>", outline 1
 *                                           key: 1/7 -> 8, 2 -> 10, 3/8 -> 11, 4/9 -> 12, 5 -> 13
 *     action's last frame                -> -98 "title_7" outline 1 if actions follow,
 *                                           else the finish
 *   colour action (digit 6):
 *     skipColorfulDetect was called      -> ends the action (-98 or the finish)
 *     first frame                        -> -97, "title_21", data "#FF0000,#00FF00,#0000FF",
 *                                           outline 0
 *     halted after a -94                 -> progress, "color", outline 0
 *     mean < 40                          -> -94, "title_4", outline 0; remaining checks - 1
 *                                           (not below 0); the colour phase halts
 *     all colours were already shown     -> ends the action (-98 or the finish)
 *     otherwise                          -> progress, "color", outline 0; an isChange frame
 *                                           first calls activity.setBackgroundColorStr(next)
 *   the finish                           -> 100, "title_14", data = verify message (32
 *                                           lowercase hex chars), outline 1
 *                                           (0, "获取设备ID失败" if JNIUtil.getDeviceID
 *                                           throws; the next frame tries again)
 * progress = min(99, 10 + 89 * units / (actions * FRAMES_PER_ACTION)), units = accepted
 * frames of the finished actions plus those of the current one (for the colour action:
 * FRAMES_PER_ACTION * coloursShown / COLOUR_COUNT).
 *
 * Threading: frames are processed on the SDK's detection thread while the main thread calls
 * other entry points, so every JNI entry point takes one global mutex. It is recursive, so a Java callback that re-enters the engine on
 * the same thread cannot deadlock; callbacks are made after the engine state was updated.
 *
 * Plain C99 with POSIX threads, against the JDK's jni.h; no architecture specifics.
 */

#if !defined(_XOPEN_SOURCE)
#define _XOPEN_SOURCE 700 /* PTHREAD_MUTEX_RECURSIVE */
#endif

#include <errno.h>
#include <jni.h>
#include <limits.h>
#include <pthread.h>
#include <stddef.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

/* ---------------------------------------------------------------------------------------- */
/* Constants                                                                                 */
/* ---------------------------------------------------------------------------------------- */

#define FRAMES_PER_ACTION 3   /* accepted frames that complete one normal action */
#define DARK_MEAN_LIMIT   40  /* a frame whose mean Y is below this is too dark */
#define INITIAL_CHECKS    3   /* remaining checks at the start of a session */
#define MAX_ACTIONS       10  /* a positive jint has at most 10 decimal digits */
#define COLOUR_DIGIT      6
#define COLOUR_COUNT      3
#define VERIFY_HEX_LEN    32
#define FRAME_CHUNK       4096

#define CLS_RESULT  "com/valmeza/livingdetection/jni/LDTResult"
#define CLS_CONFIG  "com/valmeza/livingdetection/jni/DetectionConfig"
#define CLS_JNIUTIL "com/valmeza/livingdetection/jni/JNIUtil"

/* Messages (UTF-8; all characters are in the BMP, so this is also modified UTF-8). */
#define MSG_INIT_OK       "初始化成功"
#define MSG_BAD_TYPE      "livingType参数错误"
#define MSG_INIT_MSG_FAIL "获取初始化信息失败"
#define MSG_STOPPED       "活体检测已终止"
#define MSG_DEVICE_FAIL   "获取设备ID失败"

#define TITLE_MORE_LIGHT   "title_4"
#define TITLE_FACE_SCREEN  "title_6"
#define TITLE_NEXT_STEP    "title_7"
#define TITLE_SUCCESS      "title_14"
#define TITLE_COLOUR_START "title_21"
#define MSG_COLOUR         "color"

static const char *const COLOURS[COLOUR_COUNT] = { "#FF0000", "#00FF00", "#0000FF" };

#define OPAQUE_WHITE ((jint)-1) /* ARGB 0xFFFFFFFF as a jint */

/* ---------------------------------------------------------------------------------------- */
/* State                                                                                     */
/* ---------------------------------------------------------------------------------------- */

typedef struct {
    uint64_t a, b; /* two FNV-1a 64-bit hashes with different seeds */
} Hash;

typedef struct {
    int active;                /* a session exists */
    unsigned long generation;  /* changes with every new session */
    int living_type;
    int digits[MAX_ACTIONS];
    int n_actions;             /* 0 when the living type is invalid */
    int action;                /* index of the current action */
    int frames_in_action;      /* accepted frames of the current normal action */
    int stopped;
    int restart_pending;       /* set by resetColorDetect */
    int remaining_checks;
    int strict_mode;           /* -1 unless the token set it */
    Hash hash;
    char verify[VERIFY_HEX_LEN + 1]; /* non-empty once finished */
    /* colour action */
    int colour_started;        /* -97 was answered */
    int colours_shown;
    int colour_halted;         /* a -94 was answered; waiting for reset or skip */
    int colour_skipped;        /* skipColorfulDetect was called */
} Session;

static pthread_once_t g_lock_once = PTHREAD_ONCE_INIT;
static pthread_mutex_t g_lock;

static int g_initialised;
static char *g_model_path;
static int g_verified_type;    /* last living type accepted by verifyInit, 0 if none */
static unsigned long g_generation;
static Session g_s;

static jobject g_activity;     /* global reference from cacheJniReferences */
static jmethodID g_set_colour_str;
static jmethodID g_set_colour_int;

static void lock_create(void)
{
    pthread_mutexattr_t attr;
    pthread_mutexattr_init(&attr);
    pthread_mutexattr_settype(&attr, PTHREAD_MUTEX_RECURSIVE);
    pthread_mutex_init(&g_lock, &attr);
    pthread_mutexattr_destroy(&attr);
}

static void engine_lock(void)
{
    pthread_once(&g_lock_once, lock_create);
    pthread_mutex_lock(&g_lock);
}

static void engine_unlock(void)
{
    pthread_mutex_unlock(&g_lock);
}

/* ---------------------------------------------------------------------------------------- */
/* Hashing                                                                                   */
/* ---------------------------------------------------------------------------------------- */

#define FNV_PRIME  UINT64_C(0x100000001b3)
#define FNV_SEED_A UINT64_C(0xcbf29ce484222325)
#define FNV_SEED_B UINT64_C(0x84222325cbf29ce4)

static void hash_init(Hash *h)
{
    h->a = FNV_SEED_A;
    h->b = FNV_SEED_B;
}

static void hash_bytes(Hash *h, const unsigned char *p, size_t n)
{
    uint64_t a = h->a, b = h->b;
    size_t i;
    for (i = 0; i < n; i++) {
        a = (a ^ p[i]) * FNV_PRIME;
        b = (b ^ (unsigned char)(p[i] ^ 0x5Au)) * FNV_PRIME;
    }
    h->a = a;
    h->b = b;
}

static void hash_u64(Hash *h, uint64_t v)
{
    unsigned char bytes[8];
    int i;
    for (i = 0; i < 8; i++)
        bytes[i] = (unsigned char)(v >> (8 * i));
    hash_bytes(h, bytes, sizeof bytes);
}

static uint64_t mix64(uint64_t x)
{
    x ^= x >> 30;
    x *= UINT64_C(0xbf58476d1ce4e5b9);
    x ^= x >> 27;
    x *= UINT64_C(0x94d049bb133111eb);
    x ^= x >> 31;
    return x;
}

/* The verify message: 32 lowercase hex chars over the session hash and the device id. */
static void verify_digest(Hash h, const char *device_id, char out[VERIFY_HEX_LEN + 1])
{
    static const char hex[] = "0123456789abcdef";
    size_t n = strlen(device_id);
    uint64_t x, y;
    int i;

    hash_u64(&h, UINT64_C(0xd1d1d1d1d1d1d1d1)); /* separates the frames from the id */
    hash_u64(&h, (uint64_t)n);
    hash_bytes(&h, (const unsigned char *)device_id, n);
    x = mix64(h.a ^ ((h.b << 32) | (h.b >> 32)));
    y = mix64(h.b + x);
    for (i = 0; i < 16; i++) {
        out[i] = hex[(x >> (60 - 4 * i)) & 0xF];
        out[16 + i] = hex[(y >> (60 - 4 * i)) & 0xF];
    }
    out[VERIFY_HEX_LEN] = '\0';
}

/* ---------------------------------------------------------------------------------------- */
/* JNI helpers                                                                               */
/* ---------------------------------------------------------------------------------------- */

static void clear_exception(JNIEnv *env)
{
    if ((*env)->ExceptionCheck(env))
        (*env)->ExceptionClear(env);
}

/* new LDTResult(process, msg, data) with isShowFaceOutline set; NULL with a pending
 * exception if the class or its members are missing. */
static jobject new_result(JNIEnv *env, int process, const char *msg, const char *data,
                          int outline)
{
    jclass cls;
    jmethodID ctor;
    jfieldID outline_field;
    jstring jmsg = NULL, jdata = NULL;
    jobject obj = NULL;

    cls = (*env)->FindClass(env, CLS_RESULT);
    if (cls == NULL)
        return NULL;
    ctor = (*env)->GetMethodID(env, cls, "<init>", "(ILjava/lang/String;Ljava/lang/String;)V");
    outline_field = ctor != NULL ? (*env)->GetFieldID(env, cls, "isShowFaceOutline", "I") : NULL;
    if (ctor != NULL && outline_field != NULL) {
        jmsg = (*env)->NewStringUTF(env, msg != NULL ? msg : "");
        if (jmsg != NULL)
            jdata = (*env)->NewStringUTF(env, data != NULL ? data : "");
        if (jmsg != NULL && jdata != NULL) {
            obj = (*env)->NewObject(env, cls, ctor, (jint)process, jmsg, jdata);
            if (obj != NULL)
                (*env)->SetIntField(env, obj, outline_field, (jint)outline);
        }
    }
    if (jdata != NULL)
        (*env)->DeleteLocalRef(env, jdata);
    if (jmsg != NULL)
        (*env)->DeleteLocalRef(env, jmsg);
    (*env)->DeleteLocalRef(env, cls);
    return obj;
}

/* Calls the static JNIUtil.<name>(Context) and returns a malloc'd copy of its answer (NULL
 * for a null answer). *failed is set, and the exception cleared, when the call could not be
 * made or threw. */
static char *call_util_string(JNIEnv *env, const char *name, jobject context, int *failed)
{
    jclass cls;
    jmethodID mid;
    jobject ret;
    char *copy = NULL;

    *failed = 0;
    cls = (*env)->FindClass(env, CLS_JNIUTIL);
    if (cls == NULL) {
        clear_exception(env);
        *failed = 1;
        return NULL;
    }
    mid = (*env)->GetStaticMethodID(env, cls, name, "(Landroid/content/Context;)Ljava/lang/String;");
    if (mid == NULL) {
        clear_exception(env);
        (*env)->DeleteLocalRef(env, cls);
        *failed = 1;
        return NULL;
    }
    ret = (*env)->CallStaticObjectMethod(env, cls, mid, context);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        *failed = 1;
    } else if (ret != NULL) {
        const char *s = (*env)->GetStringUTFChars(env, (jstring)ret, NULL);
        if (s != NULL) {
            size_t n = strlen(s);
            copy = (char *)malloc(n + 1);
            if (copy != NULL)
                memcpy(copy, s, n + 1);
            else
                *failed = 1;
            (*env)->ReleaseStringUTFChars(env, (jstring)ret, s);
        } else {
            clear_exception(env);
            *failed = 1;
        }
    }
    if (ret != NULL)
        (*env)->DeleteLocalRef(env, ret);
    (*env)->DeleteLocalRef(env, cls);
    return copy;
}

/* activity.setBackgroundColorStr(colour); skipped when no activity is cached. */
static void notify_colour_str(JNIEnv *env, const char *colour)
{
    jstring s;
    if (g_activity == NULL || g_set_colour_str == NULL)
        return;
    s = (*env)->NewStringUTF(env, colour);
    if (s == NULL) {
        clear_exception(env);
        return;
    }
    (*env)->CallVoidMethod(env, g_activity, g_set_colour_str, s);
    clear_exception(env);
    (*env)->DeleteLocalRef(env, s);
}

/* activity.setBackgroundColorInt(colour); skipped when no activity is cached. */
static void notify_colour_int(JNIEnv *env, jint colour)
{
    if (g_activity == NULL || g_set_colour_int == NULL)
        return;
    (*env)->CallVoidMethod(env, g_activity, g_set_colour_int, colour);
    clear_exception(env);
}

/* ---------------------------------------------------------------------------------------- */
/* Token JSON, read with the platform's org.json                                             */
/* ---------------------------------------------------------------------------------------- */

typedef struct {
    int living_type_set, living_type;
    int upload_set, upload;
    int strict_set, strict;
    char *oss_policy; /* malloc'd, NULL when not given */
} TokenConfig;

typedef struct {
    jobject json;        /* an org.json.JSONObject */
    jmethodID is_null;   /* boolean isNull(String): missing or null */
    jmethodID opt_string;/* String optString(String) */
} JsonObject;

/* The member's value as text (numbers and true/false too), malloc'd; NULL when it is missing
 * or null. */
static char *json_text(JNIEnv *env, const JsonObject *o, const char *key)
{
    char *copy = NULL;
    jstring jkey = (*env)->NewStringUTF(env, key);

    if (jkey != NULL && !(*env)->CallBooleanMethod(env, o->json, o->is_null, jkey)
            && !(*env)->ExceptionCheck(env)) {
        jstring value = (jstring)(*env)->CallObjectMethod(env, o->json, o->opt_string, jkey);
        const char *s = value != NULL ? (*env)->GetStringUTFChars(env, value, NULL) : NULL;
        if (s != NULL) {
            copy = strdup(s);
            (*env)->ReleaseStringUTFChars(env, value, s);
        }
        if (value != NULL)
            (*env)->DeleteLocalRef(env, value);
    }
    clear_exception(env);
    if (jkey != NULL)
        (*env)->DeleteLocalRef(env, jkey);
    return copy;
}

/* Reads an integer member, given as a number or as true/false; *set stays 0 otherwise. */
static void json_int(JNIEnv *env, const JsonObject *o, const char *key, int *set, int *value)
{
    char *text = json_text(env, o, key);
    char *end;
    long v;

    *set = 0;
    if (text == NULL)
        return;
    if (strcmp(text, "true") == 0 || strcmp(text, "false") == 0) {
        *value = text[0] == 't';
        *set = 1;
    } else {
        errno = 0;
        v = strtol(text, &end, 10);
        if (*text != '\0' && *end == '\0' && errno == 0 && v >= INT_MIN && v <= INT_MAX) {
            *value = (int)v;
            *set = 1;
        }
    }
    free(text);
}

/* Fills cfg from new org.json.JSONObject(token); a null or malformed token leaves every field
 * unset. */
static void read_token_config(JNIEnv *env, jstring token, TokenConfig *cfg)
{
    JsonObject o;
    jclass cls;
    jmethodID ctor;

    memset(cfg, 0, sizeof *cfg);
    if (token == NULL)
        return;
    cls = (*env)->FindClass(env, "org/json/JSONObject");
    if (cls == NULL) {
        clear_exception(env);
        return;
    }
    ctor = (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;)V");
    o.is_null = (*env)->GetMethodID(env, cls, "isNull", "(Ljava/lang/String;)Z");
    o.opt_string = (*env)->GetMethodID(env, cls, "optString", "(Ljava/lang/String;)Ljava/lang/String;");
    o.json = ctor != NULL && o.is_null != NULL && o.opt_string != NULL
                 ? (*env)->NewObject(env, cls, ctor, token) : NULL;
    clear_exception(env); /* JSONException for a malformed token */
    if (o.json != NULL) {
        json_int(env, &o, "livingType", &cfg->living_type_set, &cfg->living_type);
        json_int(env, &o, "isUploadVideo", &cfg->upload_set, &cfg->upload);
        json_int(env, &o, "isUseStrictMode", &cfg->strict_set, &cfg->strict);
        cfg->oss_policy = json_text(env, &o, "ossPolicy");
        (*env)->DeleteLocalRef(env, o.json);
    }
    (*env)->DeleteLocalRef(env, cls);
}

/* ---------------------------------------------------------------------------------------- */
/* Detection session                                                                         */
/* ---------------------------------------------------------------------------------------- */

/* Splits a living type into its decimal digits, most significant first. Returns the number of
 * actions, or 0 if the type is not positive or has a digit 0. */
static int split_living_type(int type, int digits[MAX_ACTIONS])
{
    int reversed[MAX_ACTIONS];
    int n = 0, i;

    if (type <= 0)
        return 0;
    while (type > 0 && n < MAX_ACTIONS) {
        int d = type % 10;
        if (d == 0)
            return 0;
        reversed[n++] = d;
        type /= 10;
    }
    for (i = 0; i < n; i++)
        digits[i] = reversed[n - 1 - i];
    return n;
}

static void action_state_clear(void)
{
    g_s.frames_in_action = 0;
    g_s.colour_started = 0;
    g_s.colours_shown = 0;
    g_s.colour_halted = 0;
    g_s.colour_skipped = 0;
}

/* Starts a new session; the hash starts from the token string. */
static void session_begin(JNIEnv *env, jstring token, int living_type, int strict_mode)
{
    memset(&g_s, 0, sizeof g_s);
    g_s.active = 1;
    g_s.generation = ++g_generation;
    g_s.living_type = living_type;
    g_s.n_actions = split_living_type(living_type, g_s.digits);
    g_s.remaining_checks = INITIAL_CHECKS;
    g_s.strict_mode = strict_mode;
    hash_init(&g_s.hash);
    if (token != NULL) {
        const char *s = (*env)->GetStringUTFChars(env, token, NULL);
        if (s != NULL) {
            size_t n = strlen(s);
            hash_u64(&g_s.hash, (uint64_t)n);
            hash_bytes(&g_s.hash, (const unsigned char *)s, n);
            (*env)->ReleaseStringUTFChars(env, token, s);
        } else {
            clear_exception(env);
        }
    }
}

/* Mean (0..255) of the first min(length, width * height) bytes of the frame, which are also
 * fed into *h; 0 for a null or empty frame. Returns -1 with a pending exception on failure. */
static int read_frame(JNIEnv *env, jbyteArray image, jint width, jint height, Hash *h)
{
    unsigned char buf[FRAME_CHUNK];
    jsize len = 0, n = 0, off = 0;
    uint64_t sum = 0;

    if (image != NULL)
        len = (*env)->GetArrayLength(env, image);
    if (width > 0 && height > 0 && len > 0) {
        int64_t pixels = (int64_t)width * (int64_t)height;
        n = pixels < (int64_t)len ? (jsize)pixels : len;
    }
    hash_u64(h, (uint64_t)n);
    while (off < n) {
        jsize chunk = n - off > FRAME_CHUNK ? FRAME_CHUNK : n - off;
        jsize i;
        (*env)->GetByteArrayRegion(env, image, off, chunk, (jbyte *)buf);
        if ((*env)->ExceptionCheck(env))
            return -1;
        for (i = 0; i < chunk; i++)
            sum += buf[i];
        hash_bytes(h, buf, (size_t)chunk);
        off += chunk;
    }
    return n > 0 ? (int)(sum / (uint64_t)n) : 0;
}

static int progress_for(int units)
{
    int total = g_s.n_actions * FRAMES_PER_ACTION;
    int p = 10 + (89 * units) / (total > 0 ? total : 1);
    return p > 99 ? 99 : p;
}

static int colour_progress(void)
{
    return progress_for(g_s.action * FRAMES_PER_ACTION
                        + FRAMES_PER_ACTION * g_s.colours_shown / COLOUR_COUNT);
}

static const char *action_title(int digit)
{
    switch (digit) {
    case 1:
    case 7:
        return "title_8";  /* distance */
    case 2:
        return "title_10"; /* blink */
    case 3:
    case 8:
        return "title_11"; /* shake head */
    case 4:
    case 9:
        return "title_12"; /* nod */
    case 5:
        return "title_13"; /* open mouth */
    default:
        return TITLE_NEXT_STEP;
    }
}

static void colour_list(char *out, size_t cap)
{
    size_t len = 0;
    int i;
    out[0] = '\0';
    for (i = 0; i < COLOUR_COUNT; i++) {
        size_t n = strlen(COLOURS[i]);
        if (len + n + 2 > cap)
            break;
        if (i > 0)
            out[len++] = ',';
        memcpy(out + len, COLOURS[i], n + 1);
        len += n;
    }
}

/* All actions are done: the verify message over the session hash and the device id. */
static jobject session_finish(JNIEnv *env, jobject context)
{
    char verify[VERIFY_HEX_LEN + 1];
    unsigned long generation = g_s.generation;
    Hash h = g_s.hash;
    int failed = 0;
    char *device_id = call_util_string(env, "getDeviceID", context, &failed);

    if (failed) {
        free(device_id);
        return new_result(env, 0, MSG_DEVICE_FAIL, "", 0);
    }
    verify_digest(h, device_id != NULL ? device_id : "", verify);
    free(device_id);
    if (g_s.active && g_s.generation == generation)
        memcpy(g_s.verify, verify, sizeof verify);
    return new_result(env, 100, TITLE_SUCCESS, verify, 1);
}

static jobject end_action(JNIEnv *env, jobject context)
{
    g_s.action++;
    action_state_clear();
    if (g_s.action >= g_s.n_actions)
        return session_finish(env, context);
    return new_result(env, -98, TITLE_NEXT_STEP, "", 1);
}

static jobject normal_action_frame(JNIEnv *env, jobject context, int mean, const Hash *h)
{
    if (mean < DARK_MEAN_LIMIT)
        return new_result(env, -96, TITLE_MORE_LIGHT, "", 1);
    g_s.hash = *h;
    g_s.frames_in_action++;
    if (g_s.frames_in_action >= FRAMES_PER_ACTION)
        return end_action(env, context);
    return new_result(env, progress_for(g_s.action * FRAMES_PER_ACTION + g_s.frames_in_action),
                      action_title(g_s.digits[g_s.action]), "", 1);
}

static jobject colour_action_frame(JNIEnv *env, jobject context, int mean, const Hash *h,
                                   int is_change)
{
    int progress;

    if (g_s.colour_skipped) {
        if (mean >= DARK_MEAN_LIMIT)
            g_s.hash = *h;
        return end_action(env, context);
    }
    if (!g_s.colour_started) {
        char list[64];
        g_s.colour_started = 1;
        if (mean >= DARK_MEAN_LIMIT)
            g_s.hash = *h;
        colour_list(list, sizeof list);
        return new_result(env, -97, TITLE_COLOUR_START, list, 0);
    }
    if (g_s.colour_halted)
        return new_result(env, colour_progress(), MSG_COLOUR, "", 0);
    if (mean < DARK_MEAN_LIMIT) {
        if (g_s.remaining_checks > 0)
            g_s.remaining_checks--;
        g_s.colour_halted = 1;
        return new_result(env, -94, TITLE_MORE_LIGHT, "", 0);
    }
    g_s.hash = *h;
    if (g_s.colours_shown >= COLOUR_COUNT)
        return end_action(env, context);
    if (is_change) {
        int index = g_s.colours_shown++;
        progress = colour_progress();
        notify_colour_str(env, COLOURS[index]);
    } else {
        progress = colour_progress();
    }
    return new_result(env, progress, MSG_COLOUR, "", 0);
}

static jobject detect_frame(JNIEnv *env, jobject context, jbyteArray image, jint width,
                            jint height, int is_change)
{
    Hash h;
    int mean;

    if (g_s.stopped)
        return new_result(env, 0, MSG_STOPPED, "", 0);
    if (g_s.n_actions == 0)
        return new_result(env, 0, MSG_BAD_TYPE, "", 0);
    if (g_s.verify[0] != '\0')
        return new_result(env, 100, TITLE_SUCCESS, g_s.verify, 1);
    if (g_s.restart_pending) {
        g_s.restart_pending = 0;
        g_s.action = 0;
        action_state_clear();
        return new_result(env, -95, TITLE_FACE_SCREEN, "", 1);
    }
    if (g_s.action >= g_s.n_actions) /* finish retried after a failed getDeviceID */
        return session_finish(env, context);

    h = g_s.hash;
    mean = read_frame(env, image, width, height, &h);
    if (mean < 0)
        return NULL;
    if (g_s.digits[g_s.action] == COLOUR_DIGIT)
        return colour_action_frame(env, context, mean, &h, is_change);
    return normal_action_frame(env, context, mean, &h);
}

/* ---------------------------------------------------------------------------------------- */
/* JNI entry points: com.valmeza.livingdetection.jni.EsLivingDetection (all static)         */
/* ---------------------------------------------------------------------------------------- */

JNIEXPORT void JNICALL
Java_com_valmeza_livingdetection_jni_EsLivingDetection_init(JNIEnv *env, jclass cls)
{
    (void)env;
    (void)cls;
    engine_lock();
    g_initialised = 1;
    engine_unlock();
}

JNIEXPORT void JNICALL
Java_com_valmeza_livingdetection_jni_EsLivingDetection_SetModelPath(JNIEnv *env, jclass cls,
                                                                    jstring path)
{
    char *copy = NULL;
    (void)cls;
    engine_lock();
    if (path != NULL) {
        const char *s = (*env)->GetStringUTFChars(env, path, NULL);
        if (s != NULL) {
            size_t n = strlen(s);
            copy = (char *)malloc(n + 1);
            if (copy != NULL)
                memcpy(copy, s, n + 1);
            (*env)->ReleaseStringUTFChars(env, path, s);
        } else {
            clear_exception(env);
        }
    }
    free(g_model_path);
    g_model_path = copy;
    engine_unlock();
}

JNIEXPORT jint JNICALL
Java_com_valmeza_livingdetection_jni_EsLivingDetection_initBlinkModel(JNIEnv *env, jclass cls)
{
    jint ok;
    (void)env;
    (void)cls;
    engine_lock();
    ok = g_initialised ? 1 : 0;
    engine_unlock();
    return ok;
}

JNIEXPORT jobject JNICALL
Java_com_valmeza_livingdetection_jni_EsLivingDetection_verifyInit(JNIEnv *env, jclass cls,
                                                                  jobject context,
                                                                  jint living_type,
                                                                  jstring key_type,
                                                                  jboolean take_photo)
{
    int digits[MAX_ACTIONS];
    jobject result;
    (void)cls;
    (void)key_type;
    (void)take_photo;

    engine_lock();
    if (split_living_type((int)living_type, digits) == 0) {
        result = new_result(env, 0, MSG_BAD_TYPE, "", 0);
    } else {
        int failed = 0;
        char *init_msg = call_util_string(env, "getInitMsg", context, &failed);
        if (failed) {
            result = new_result(env, 0, MSG_INIT_MSG_FAIL, "", 0);
        } else {
            g_verified_type = (int)living_type;
            result = new_result(env, 100, MSG_INIT_OK, init_msg != NULL ? init_msg : "", 0);
        }
        free(init_msg);
    }
    engine_unlock();
    return result;
}

JNIEXPORT jobject JNICALL
Java_com_valmeza_livingdetection_jni_EsLivingDetection_getConfigFromToken(JNIEnv *env,
                                                                          jclass cls,
                                                                          jobject context,
                                                                          jstring token)
{
    TokenConfig cfg;
    jclass config_cls;
    jmethodID ctor;
    jfieldID f_type, f_upload, f_strict, f_oss;
    jobject config = NULL;
    int living_type, upload, strict;
    (void)cls;
    (void)context;

    engine_lock();
    read_token_config(env, token, &cfg);
    living_type = cfg.living_type_set ? cfg.living_type : g_verified_type;
    upload = cfg.upload_set ? cfg.upload : -1;
    strict = cfg.strict_set ? cfg.strict : -1;
    session_begin(env, token, living_type, strict);

    config_cls = (*env)->FindClass(env, CLS_CONFIG);
    if (config_cls != NULL) {
        ctor = (*env)->GetMethodID(env, config_cls, "<init>", "()V");
        f_type = ctor != NULL ? (*env)->GetFieldID(env, config_cls, "sg_livingTypeList", "I") : NULL;
        f_upload = f_type != NULL ? (*env)->GetFieldID(env, config_cls, "isUploadVideo", "I") : NULL;
        f_strict = f_upload != NULL ? (*env)->GetFieldID(env, config_cls, "isUseStrictMode", "I") : NULL;
        f_oss = f_strict != NULL
                    ? (*env)->GetFieldID(env, config_cls, "ossPolicy", "Ljava/lang/String;")
                    : NULL;
        if (f_oss != NULL)
            config = (*env)->NewObject(env, config_cls, ctor);
        if (config != NULL) {
            (*env)->SetIntField(env, config, f_type, (jint)living_type);
            (*env)->SetIntField(env, config, f_upload, (jint)upload);
            (*env)->SetIntField(env, config, f_strict, (jint)strict);
            if (cfg.oss_policy != NULL) {
                jstring oss = (*env)->NewStringUTF(env, cfg.oss_policy);
                if (oss != NULL) {
                    (*env)->SetObjectField(env, config, f_oss, oss);
                    (*env)->DeleteLocalRef(env, oss);
                } else {
                    (*env)->DeleteLocalRef(env, config);
                    config = NULL; /* OutOfMemoryError pending */
                }
            }
        }
        (*env)->DeleteLocalRef(env, config_cls);
    }
    free(cfg.oss_policy);
    engine_unlock();
    return config;
}

JNIEXPORT jobject JNICALL
Java_com_valmeza_livingdetection_jni_EsLivingDetection_startDetect(JNIEnv *env, jclass cls,
                                                                   jobject context,
                                                                   jstring token,
                                                                   jbyteArray image,
                                                                   jint width, jint height,
                                                                   jboolean is_change)
{
    jobject result;
    (void)cls;

    engine_lock();
    if (!g_s.active) {
        /* No getConfigFromToken yet: a session from this token and verifyInit's living type.
         * If that type is unusable, no session is kept, so a later verifyInit can fix it. */
        session_begin(env, token, g_verified_type, -1);
        if (g_s.n_actions == 0)
            g_s.active = 0;
    }
    result = detect_frame(env, context, image, width, height, is_change != JNI_FALSE);
    engine_unlock();
    return result;
}

JNIEXPORT void JNICALL
Java_com_valmeza_livingdetection_jni_EsLivingDetection_resetColorDetect(JNIEnv *env, jclass cls,
                                                                        jobject context)
{
    (void)env;
    (void)cls;
    (void)context;
    engine_lock();
    if (g_s.active && !g_s.stopped && g_s.verify[0] == '\0')
        g_s.restart_pending = 1;
    engine_unlock();
}

JNIEXPORT void JNICALL
Java_com_valmeza_livingdetection_jni_EsLivingDetection_skipColorfulDetect(JNIEnv *env,
                                                                          jclass cls,
                                                                          jobject context)
{
    (void)cls;
    (void)context;
    engine_lock();
    if (g_s.active && !g_s.stopped && g_s.verify[0] == '\0' && g_s.action < g_s.n_actions
        && g_s.digits[g_s.action] == COLOUR_DIGIT) {
        g_s.colour_skipped = 1;
        g_s.colour_halted = 0;
        g_s.restart_pending = 0; /* a skip overrides a reset made just before it */
        notify_colour_int(env, OPAQUE_WHITE);
    }
    engine_unlock();
}

JNIEXPORT void JNICALL
Java_com_valmeza_livingdetection_jni_EsLivingDetection_stopDetect(JNIEnv *env, jclass cls,
                                                                  jobject context)
{
    (void)cls;
    (void)context;
    engine_lock();
    if (!g_s.active)
        session_begin(env, NULL, g_verified_type, -1);
    g_s.stopped = 1;
    engine_unlock();
}

JNIEXPORT jint JNICALL
Java_com_valmeza_livingdetection_jni_EsLivingDetection_getRemainingChecksCount(JNIEnv *env,
                                                                               jclass cls,
                                                                               jobject context)
{
    jint count;
    (void)env;
    (void)cls;
    (void)context;
    engine_lock();
    count = g_s.active ? g_s.remaining_checks : INITIAL_CHECKS;
    engine_unlock();
    return count;
}

JNIEXPORT jint JNICALL
Java_com_valmeza_livingdetection_jni_EsLivingDetection_getIsUseStrictMode(JNIEnv *env,
                                                                          jclass cls,
                                                                          jobject context)
{
    jint strict;
    (void)env;
    (void)cls;
    (void)context;
    engine_lock();
    strict = g_s.active ? g_s.strict_mode : -1;
    engine_unlock();
    return strict;
}

/* ---------------------------------------------------------------------------------------- */
/* JNI entry point: com.valmeza.livingdetection.activity.FaceAuthActivity (instance)        */
/* ---------------------------------------------------------------------------------------- */

JNIEXPORT void JNICALL
Java_com_valmeza_livingdetection_activity_FaceAuthActivity_cacheJniReferences(JNIEnv *env,
                                                                             jobject thiz)
{
    jclass cls;
    jmethodID set_str = NULL, set_int = NULL;
    jobject ref;

    engine_lock();
    cls = (*env)->GetObjectClass(env, thiz);
    if (cls != NULL) {
        set_str = (*env)->GetMethodID(env, cls, "setBackgroundColorStr", "(Ljava/lang/String;)V");
        if (set_str == NULL)
            clear_exception(env);
        set_int = (*env)->GetMethodID(env, cls, "setBackgroundColorInt", "(I)V");
        if (set_int == NULL)
            clear_exception(env);
        (*env)->DeleteLocalRef(env, cls);
    }
    ref = (*env)->NewGlobalRef(env, thiz);
    if (g_activity != NULL)
        (*env)->DeleteGlobalRef(env, g_activity);
    g_activity = ref;
    g_set_colour_str = ref != NULL ? set_str : NULL;
    g_set_colour_int = ref != NULL ? set_int : NULL;
    engine_unlock();
}
