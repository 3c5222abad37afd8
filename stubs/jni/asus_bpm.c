/*
 * Stand-in for the vendor's native heart-rate library "AsusBPM" (libAsusBPM.so), written for this
 * project. It implements only the native methods of com.teltario.heartrate.AsusBPM that
 * AsusBPMManager reaches: nativeSetFingerFrameSize, nativeSetParameters, nativeFingerBPM,
 * nativeBPMCalculate and nativeBPMTotal.
 *
 * A fingertip on the lens, lit by the torch, looks red; its red brightness rises and falls with
 * each heartbeat. FingerBPM takes the mean red of each NV21 preview frame as one sample. The pulse
 * is found by autocorrelation of the detrended samples over lags of 40 to 200 beats a minute.
 *
 * FingerBPM answers 0 for a frame taken, 1 once a second when an interim value is ready, -1 when
 * MEASURE_SECONDS of frames at the SetParameters frame rate are in, 1000 for a frame to skip (wrong
 * size, or no frame size set) and 2000 to reset: the finger has left the lens, or BPMTotal found
 * the measurement to be noise. BPMCalculate returns {bpm or 1000, correlation, progress 0..100}.
 * BPMTotal returns the rounded bpm, or 1000 when the signal is noise.
 *
 * FingerBPM runs on the preview thread and the other two on worker threads, so the state is kept
 * under one mutex. The mNativeObj handle is not used: there is one measurement at a time.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdlib.h>

#define MEASURE_SECONDS 15
#define MIN_SECONDS 3         /* samples needed before a value is given */
#define MIN_BPM 40.0
#define MAX_BPM 200.0
#define FINGER_MIN_RED 128.0  /* a darker frame means no finger on the lens */
#define MIN_STDDEV 0.05       /* red levels; a flatter signal carries no pulse */
#define MIN_CORRELATION 0.5   /* weaker periodicity is noise */
#define NOISE 1000
#define RESET 2000

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static int g_width = 0;
static int g_height = 0;
static double g_fps = 30.0;
static int g_target = 0;        /* frames in one measurement */
static double *g_samples = NULL;
static int g_count = 0;
static int g_noise_total = 0;   /* BPMTotal found noise: the next frame asks for a reset */

/* Caller holds g_lock. */
static void reset_locked(void) {
    g_count = 0;
    g_noise_total = 0;
    g_target = (int) (MEASURE_SECONDS * g_fps + 0.5);
    free(g_samples);
    g_samples = g_target > 0 ? (double *) calloc((size_t) g_target, sizeof(double)) : NULL;
    if (g_samples == NULL) {
        g_target = 0;
    }
}

/* Mean red (0..255) of an NV21 frame: full-size Y plane, then interleaved V,U for 2x2 blocks. */
static double red_mean(const unsigned char *nv21, int width, int height) {
    const int frame_size = width * height;
    double sum = 0;
    for (int y = 0; y < height; y++) {
        const unsigned char *vu = nv21 + frame_size + (y >> 1) * width;
        for (int x = 0; x < width; x++) {
            int luma = nv21[y * width + x] - 16;
            int v = vu[x & ~1] - 128;
            int r = 1192 * (luma < 0 ? 0 : luma) + 1634 * v;
            if (r < 0) r = 0;
            if (r > 262143) r = 262143;
            sum += r >> 10;
        }
    }
    return sum / frame_size;
}

/*
 * Beats a minute of the n samples taken at fps, or NOISE. *corr receives the normalized
 * autocorrelation at the chosen period.
 */
static double estimate_bpm(const double *s, int n, double fps, double *corr) {
    *corr = 0;
    if (n < MIN_SECONDS * fps || n < 8) {
        return NOISE;
    }
    /* Remove the least-squares line: the finger's pressure makes the level drift. */
    double sx = 0, sy = 0, sxx = 0, sxy = 0;
    for (int i = 0; i < n; i++) {
        sx += i; sy += s[i]; sxx += (double) i * i; sxy += i * s[i];
    }
    double slope = (n * sxy - sx * sy) / (n * sxx - sx * sx);
    double icpt = (sy - slope * sx) / n;
    double *d = (double *) malloc((size_t) n * sizeof(double));
    if (d == NULL) {
        return NOISE;
    }
    double energy = 0;
    for (int i = 0; i < n; i++) {
        d[i] = s[i] - (icpt + slope * i);
        energy += d[i] * d[i];
    }
    if (sqrt(energy / n) < MIN_STDDEV) {
        free(d);
        return NOISE;
    }
    int lag_min = (int) floor(60.0 * fps / MAX_BPM);
    int lag_max = (int) ceil(60.0 * fps / MIN_BPM);
    if (lag_min < 1) lag_min = 1;
    if (lag_max > n - 2) lag_max = n - 2;
    if (lag_max - lag_min < 2) {
        free(d);
        return NOISE;
    }
    /* r[k] for k = lag_min-1 .. lag_max+1, biased so that a shorter period wins over its multiples. */
    int len = lag_max - lag_min + 3;
    double *r = (double *) malloc((size_t) len * sizeof(double));
    if (r == NULL) {
        free(d);
        return NOISE;
    }
    for (int j = 0; j < len; j++) {
        int k = lag_min - 1 + j;
        double acc = 0;
        for (int i = 0; i + k < n; i++) {
            acc += d[i] * d[i + k];
        }
        r[j] = acc / energy;
    }
    free(d);
    /* The highest local maximum; an earlier one within 10% of it is taken instead (a harmonic). */
    double best = -1;
    for (int j = 1; j < len - 1; j++) {
        if (r[j] >= r[j - 1] && r[j] >= r[j + 1] && r[j] > best) best = r[j];
    }
    int peak = -1;
    for (int j = 1; j < len - 1 && best > 0; j++) {
        if (r[j] >= r[j - 1] && r[j] >= r[j + 1] && r[j] >= 0.9 * best) {
            peak = j;
            break;
        }
    }
    if (peak < 0 || r[peak] < MIN_CORRELATION) {
        *corr = best > 0 ? best : 0;
        free(r);
        return NOISE;
    }
    *corr = r[peak];
    /* Parabola through the peak and its neighbours gives a lag between frames. */
    double den = r[peak - 1] - 2 * r[peak] + r[peak + 1];
    double shift = den != 0 ? 0.5 * (r[peak - 1] - r[peak + 1]) / den : 0;
    double lag = lag_min - 1 + peak + shift;
    free(r);
    return 60.0 * fps / lag;
}

JNIEXPORT void JNICALL
Java_com_teltario_heartrate_AsusBPM_nativeSetFingerFrameSize(JNIEnv *env, jclass clazz, jlong obj,
        jint width, jint height) {
    pthread_mutex_lock(&g_lock);
    g_width = width;
    g_height = height;
    reset_locked();
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL
Java_com_teltario_heartrate_AsusBPM_nativeSetParameters(JNIEnv *env, jclass clazz, jlong obj,
        jint width, jint height, jstring calibration_path, jboolean calibration_path_empty,
        jboolean hrv_enable, jdouble fps, jdouble sensor_angle, jint color_band, jboolean rotate,
        jboolean faster_fnc_enable) {
    pthread_mutex_lock(&g_lock);
    g_width = width;
    g_height = height;
    g_fps = fps > 0 ? fps : 30.0;
    reset_locked();
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT jint JNICALL
Java_com_teltario_heartrate_AsusBPM_nativeFingerBPM(JNIEnv *env, jclass clazz, jlong obj,
        jbyteArray frame) {
    if (frame == NULL) {
        return NOISE;
    }
    jsize len = (*env)->GetArrayLength(env, frame);
    pthread_mutex_lock(&g_lock);
    int w = g_width, h = g_height;
    if (g_target <= 0 || w <= 0 || h <= 0 || len < w * h * 3 / 2) {
        pthread_mutex_unlock(&g_lock);
        return NOISE;
    }
    if (g_noise_total) {
        reset_locked();
        pthread_mutex_unlock(&g_lock);
        return RESET;
    }
    if (g_count >= g_target) {
        pthread_mutex_unlock(&g_lock);
        return -1;
    }
    pthread_mutex_unlock(&g_lock);

    jbyte *bytes = (*env)->GetByteArrayElements(env, frame, NULL);
    if (bytes == NULL) {
        return NOISE;
    }
    double red = red_mean((const unsigned char *) bytes, w, h);
    (*env)->ReleaseByteArrayElements(env, frame, bytes, JNI_ABORT);

    int result = 0;
    pthread_mutex_lock(&g_lock);
    if (w != g_width || h != g_height || g_count >= g_target) {
        result = NOISE;  /* the measurement was set up again meanwhile */
    } else if (red < FINGER_MIN_RED) {
        reset_locked();
        result = RESET;
    } else {
        g_samples[g_count++] = red;
        int per_second = (int) (g_fps + 0.5);
        if (g_count >= g_target) {
            result = -1;
        } else if (g_count >= MIN_SECONDS * g_fps && per_second > 0 && g_count % per_second == 0) {
            result = 1;
        }
    }
    pthread_mutex_unlock(&g_lock);
    return result;
}

JNIEXPORT jdoubleArray JNICALL
Java_com_teltario_heartrate_AsusBPM_nativeBPMCalculate(JNIEnv *env, jclass clazz, jlong obj) {
    double out[3] = {NOISE, 0, 0};
    pthread_mutex_lock(&g_lock);
    if (g_target > 0) {
        out[0] = estimate_bpm(g_samples, g_count, g_fps, &out[1]);
        out[2] = (double) (g_count * 100 / g_target);
    }
    pthread_mutex_unlock(&g_lock);
    jdoubleArray arr = (*env)->NewDoubleArray(env, 3);
    if (arr != NULL) {
        (*env)->SetDoubleArrayRegion(env, arr, 0, 3, out);
    }
    return arr;
}

JNIEXPORT jdouble JNICALL
Java_com_teltario_heartrate_AsusBPM_nativeBPMTotal(JNIEnv *env, jclass clazz, jlong obj) {
    double corr;
    double bpm = NOISE;
    pthread_mutex_lock(&g_lock);
    if (g_target > 0 && g_count >= g_target) {
        bpm = estimate_bpm(g_samples, g_count, g_fps, &corr);
    }
    if (bpm == NOISE) {
        g_noise_total = 1;
    } else {
        bpm = floor(bpm + 0.5);
    }
    pthread_mutex_unlock(&g_lock);
    return bpm;
}
