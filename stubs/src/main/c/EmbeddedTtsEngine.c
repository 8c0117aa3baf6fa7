/*
 * Stand-in for the embedded synthesis engine library EmbeddedTtsEngine, which can't be had here.
 * It binds the native methods of com.baidu.speechsynthesizer.data.EmbeddedSynthesizerEngine.
 *
 * Licence: getting a licence and verifying one always refuse (-1). No key, file, setting or date
 * passes, so offline synthesis stops at the licence check and the engine calls behind it answer
 * ENGINE_ERR_NO_ENGINE.
 *
 * Data files are plain text in the stand-in's own layout:
 *   line 1:      exactly "#embedded-tts-data 1"
 *   other lines: key=value, one a line; blank lines and unknown keys are skipped
 *   keys:        date, speaker, gender, category, language, all required; they are the
 *                parameter types 0 to 4 of bdTTSGetDataFileParam (DataInfoUtils.TTS_DATA_PARAM_*)
 * A line holds up to 255 bytes besides its line end ("\n" or "\r\n"), a value up to 63. A file
 * that breaks the layout fails verification and yields no parameters. Example:
 *   #embedded-tts-data 1
 *   date=20240101
 *   speaker=f7
 *   gender=female
 *   category=standard
 *   language=zh
 *
 * Results, as EmbeddedSynthesizerEngine.toErrorCode reads them: 0 success, -1 a file can't be
 * read, -2 a file breaks the layout, -3 an invalid argument, -4 the engine can't do the call.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define ENGINE_OK 0
#define ENGINE_ERR_READ (-1)
#define ENGINE_ERR_LAYOUT (-2)
#define ENGINE_ERR_ARGUMENT (-3)
#define ENGINE_ERR_NO_ENGINE (-4)

/* Any negative is a refusal; -5, -6 and -10 would get special handling from the caller. */
#define LICENCE_REFUSED (-1)

#define DATA_MAGIC "#embedded-tts-data 1"
#define LINE_MAX_BYTES 255
#define VALUE_MAX_BYTES 64

static const char *const DATA_KEYS[] = { "date", "speaker", "gender", "category", "language" };
#define DATA_KEY_COUNT ((int) (sizeof(DATA_KEYS) / sizeof(DATA_KEYS[0])))

/* Copies a Java byte array into a new C string (the caller frees it); NULL when there is none. */
static char *to_c_string(JNIEnv *env, jbyteArray bytes) {
    if (bytes == NULL) return NULL;
    jsize len = (*env)->GetArrayLength(env, bytes);
    char *s = malloc((size_t) len + 1);
    if (s == NULL) return NULL;
    (*env)->GetByteArrayRegion(env, bytes, 0, len, (jbyte *) s);
    s[len] = '\0';
    return s;
}

/*
 * Reads one line into line (LINE_MAX_BYTES + 3 bytes) without its line end. 1 when read, 0 at end
 * of file, ENGINE_ERR_LAYOUT when it is too long.
 */
static int read_line(FILE *f, char *line) {
    if (fgets(line, LINE_MAX_BYTES + 3, f) == NULL) return 0;
    size_t n = strlen(line);
    if (n > 0 && line[n - 1] == '\n') {
        line[--n] = '\0';
    } else if (!feof(f)) {
        return ENGINE_ERR_LAYOUT;
    }
    if (n > 0 && line[n - 1] == '\r') line[--n] = '\0';
    return (n <= LINE_MAX_BYTES) ? 1 : ENGINE_ERR_LAYOUT;
}

/*
 * Checks the data file at path against the layout. When value is not NULL, the value of key
 * DATA_KEYS[wanted] is copied into it.
 */
static int read_data_file(const char *path, int wanted, char *value) {
    FILE *f = fopen(path, "r");
    if (f == NULL) return ENGINE_ERR_READ;

    char line[LINE_MAX_BYTES + 3];
    int seen = 0;
    int ret = read_line(f, line);
    if (ret == 1) {
        ret = (strcmp(line, DATA_MAGIC) == 0) ? ENGINE_OK : ENGINE_ERR_LAYOUT;
    } else if (ret == 0) {
        ret = ferror(f) ? ENGINE_ERR_READ : ENGINE_ERR_LAYOUT;
    }
    while (ret == ENGINE_OK) {
        int got = read_line(f, line);
        if (got <= 0) {
            if (got < 0) ret = got;
            else if (ferror(f)) ret = ENGINE_ERR_READ;
            break;
        }
        if (line[0] == '\0') continue;
        char *eq = strchr(line, '=');
        if (eq == NULL || eq == line || strlen(eq + 1) >= VALUE_MAX_BYTES) {
            ret = ENGINE_ERR_LAYOUT;
            break;
        }
        *eq = '\0';
        for (int i = 0; i < DATA_KEY_COUNT; i++) {
            if (strcmp(line, DATA_KEYS[i]) == 0) {
                seen |= 1 << i;
                if (value != NULL && i == wanted) strcpy(value, eq + 1);
            }
        }
    }
    fclose(f);

    if (ret == ENGINE_OK && seen != (1 << DATA_KEY_COUNT) - 1) ret = ENGINE_ERR_LAYOUT;
    return ret;
}

/* Checks the data file a Java path names. */
static int verify_data_path(JNIEnv *env, jbyteArray path) {
    char *p = to_c_string(env, path);
    if (p == NULL) return ENGINE_ERR_ARGUMENT;
    int ret = read_data_file(p, -1, NULL);
    free(p);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_baidu_speechsynthesizer_data_EmbeddedSynthesizerEngine_bdTTSGetLicense(
        JNIEnv *env, jclass cls, jobject context, jstring sessionId, jstring cuid, jstring stat,
        jstring extraParams, jstring licensePath) {
    return LICENCE_REFUSED;
}

JNIEXPORT jint JNICALL Java_com_baidu_speechsynthesizer_data_EmbeddedSynthesizerEngine_bdTTSVerifyLicense(
        JNIEnv *env, jclass cls, jobject context, jstring sessionId, jstring cuid,
        jstring licensePath, jbyteArray appId) {
    return LICENCE_REFUSED;
}

/* Checks both data files; with them in order there is still no engine to start. */
JNIEXPORT jint JNICALL Java_com_baidu_speechsynthesizer_data_EmbeddedSynthesizerEngine_bdTTSEngineInit(
        JNIEnv *env, jclass cls, jbyteArray textDataPath, jbyteArray speechDataPath,
        jintArray handle) {
    if (handle == NULL || (*env)->GetArrayLength(env, handle) < 1) return ENGINE_ERR_ARGUMENT;
    int ret = verify_data_path(env, textDataPath);
    if (ret == ENGINE_OK) ret = verify_data_path(env, speechDataPath);
    return (ret == ENGINE_OK) ? ENGINE_ERR_NO_ENGINE : ret;
}

JNIEXPORT jint JNICALL Java_com_baidu_speechsynthesizer_data_EmbeddedSynthesizerEngine_bdTTSReInitData(
        JNIEnv *env, jclass cls, jbyteArray dataPath, jint handle) {
    int ret = verify_data_path(env, dataPath);
    return (ret == ENGINE_OK) ? ENGINE_ERR_NO_ENGINE : ret;
}

JNIEXPORT jint JNICALL Java_com_baidu_speechsynthesizer_data_EmbeddedSynthesizerEngine_bdTTSDomainDataInit(
        JNIEnv *env, jclass cls, jbyteArray domain, jint handle) {
    return ENGINE_ERR_NO_ENGINE;
}

JNIEXPORT jint JNICALL Java_com_baidu_speechsynthesizer_data_EmbeddedSynthesizerEngine_bdTTSDomainDataUninit(
        JNIEnv *env, jclass cls, jint handle) {
    return ENGINE_ERR_NO_ENGINE;
}

JNIEXPORT jint JNICALL Java_com_baidu_speechsynthesizer_data_EmbeddedSynthesizerEngine_bdTTSSetParam(
        JNIEnv *env, jclass cls, jint handle, jint param, jint value) {
    return ENGINE_ERR_NO_ENGINE;
}

JNIEXPORT jint JNICALL Java_com_baidu_speechsynthesizer_data_EmbeddedSynthesizerEngine_bdTTSSetParamFloat(
        JNIEnv *env, jclass cls, jint handle, jint param, jfloat value) {
    return ENGINE_ERR_NO_ENGINE;
}

JNIEXPORT jint JNICALL Java_com_baidu_speechsynthesizer_data_EmbeddedSynthesizerEngine_bdTTSSynthesis(
        JNIEnv *env, jclass cls, jint handle, jbyteArray text, jint length) {
    return ENGINE_ERR_NO_ENGINE;
}

JNIEXPORT jint JNICALL Java_com_baidu_speechsynthesizer_data_EmbeddedSynthesizerEngine_bdTTSEngineUninit(
        JNIEnv *env, jclass cls, jint handle) {
    return ENGINE_ERR_NO_ENGINE;
}

/* The engine's parameters: the data file layout it reads, as key=value lines. */
JNIEXPORT jstring JNICALL Java_com_baidu_speechsynthesizer_data_EmbeddedSynthesizerEngine_bdTTSGetEngineParam(
        JNIEnv *env, jclass cls) {
    char text[LINE_MAX_BYTES + 1];
    int n = snprintf(text, sizeof(text), "data_magic=%s\ndata_keys=", DATA_MAGIC);
    for (int i = 0; i < DATA_KEY_COUNT; i++) {
        n += snprintf(text + n, sizeof(text) - n, i == 0 ? "%s" : ",%s", DATA_KEYS[i]);
    }
    return (*env)->NewStringUTF(env, text);
}

/* The speaker's data parameters: "speaker=" and the code given; null for no code. */
JNIEXPORT jstring JNICALL Java_com_baidu_speechsynthesizer_data_EmbeddedSynthesizerEngine_bdTTSGetDatParam(
        JNIEnv *env, jclass cls, jstring speaker) {
    if (speaker == NULL) return NULL;
    const char *code = (*env)->GetStringUTFChars(env, speaker, NULL);
    if (code == NULL) return NULL;
    const char *prefix = "speaker=";
    char *text = malloc(strlen(prefix) + strlen(code) + 1);
    jstring result = NULL;
    if (text != NULL) {
        strcpy(text, prefix);
        strcat(text, code);
        result = (*env)->NewStringUTF(env, text);
        free(text);
    }
    (*env)->ReleaseStringUTFChars(env, speaker, code);
    return result;
}

JNIEXPORT jint JNICALL Java_com_baidu_speechsynthesizer_data_EmbeddedSynthesizerEngine_bdTTSVerifyDataFile(
        JNIEnv *env, jclass cls, jbyteArray path) {
    return verify_data_path(env, path);
}

/* Writes the parameter, null-terminated, into value; -3 for an unknown type or too small a value. */
JNIEXPORT jint JNICALL Java_com_baidu_speechsynthesizer_data_EmbeddedSynthesizerEngine_bdTTSGetDataFileParam(
        JNIEnv *env, jclass cls, jbyteArray path, jint paramType, jbyteArray value) {
    if (paramType < 0 || paramType >= DATA_KEY_COUNT || value == NULL) return ENGINE_ERR_ARGUMENT;
    char *p = to_c_string(env, path);
    if (p == NULL) return ENGINE_ERR_ARGUMENT;
    char found[VALUE_MAX_BYTES];
    int ret = read_data_file(p, paramType, found);
    free(p);
    if (ret != ENGINE_OK) return ret;

    jsize len = (jsize) strlen(found) + 1;
    if (len > (*env)->GetArrayLength(env, value)) return ENGINE_ERR_ARGUMENT;
    (*env)->SetByteArrayRegion(env, value, 0, len, (const jbyte *) found);
    return ENGINE_OK;
}
