/*
 * Stand-in for libyolov5ncnn, the native plate recognizer (ncnn with a trained plate model), which
 * can't be had here. It serves YoloV5Ncnn's Init and Detect with the same answers' shape: it finds
 * the plate in the picture by its colour (blue, yellow or green) and hands the reading of the
 * characters to Tesseract OCR (Debian's libtesseract with chi_sim).
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <tesseract/capi.h>

static TessBaseAPI *api = NULL;

static const char *WHITELIST =
    "京津沪渝冀豫云辽黑湘皖鲁新苏浙赣鄂桂甘晋蒙陕吉闽贵粤青藏川宁琼使领警学挂港澳"
    "ABCDEFGHJKLMNPQRSTUVWXYZ0123456789";

/* Plate colours: 0 blue, 1 yellow, 2 green; -1 for any other pixel. */
static const char *COLOR_NAMES[] = {"蓝色", "黄色", "绿色"};

static int plate_color(jint argb) {
    int r = (argb >> 16) & 0xff, g = (argb >> 8) & 0xff, b = argb & 0xff;
    if (b >= 120 && b - r >= 60 && b - g >= 40) return 0;
    if (r >= 150 && g >= 110 && r - b >= 90 && g - b >= 60) return 1;
    if (g >= 120 && g - r >= 40 && g - b >= 30) return 2;
    return -1;
}

JNIEXPORT jboolean JNICALL Java_com_tencent_yolov5ncnn_YoloV5Ncnn_Init(JNIEnv *env, jobject thiz,
                                                                       jobject context, jobject assets) {
    if (api != NULL) return JNI_TRUE;
    TessBaseAPI *created = TessBaseAPICreate();
    if (TessBaseAPIInit3(created, NULL, "chi_sim") != 0) {
        TessBaseAPIDelete(created);
        return JNI_FALSE;
    }
    TessBaseAPISetPageSegMode(created, PSM_SINGLE_LINE);
    TessBaseAPISetVariable(created, "tessedit_char_whitelist", WHITELIST);
    TessBaseAPISetVariable(created, "user_defined_dpi", "300");
    api = created;
    return JNI_TRUE;
}

/* Rows or columns holding at least 4 pixels of the colour bound the plate: [*from, *to]. */
static int bounds(const int *counts, int n, int *from, int *to) {
    *from = -1;
    for (int i = 0; i < n; i++) {
        if (counts[i] >= 4) {
            if (*from < 0) *from = i;
            *to = i;
        }
    }
    return *from >= 0;
}

JNIEXPORT jobjectArray JNICALL Java_com_tencent_yolov5ncnn_YoloV5Ncnn_Detect(JNIEnv *env, jobject thiz,
                                                                            jobject bitmap, jboolean use_gpu) {
    jclass objClass = (*env)->FindClass(env, "com/tencent/yolov5ncnn/YoloV5Ncnn$Obj");
    jclass bitmapClass = (*env)->GetObjectClass(env, bitmap);
    int width = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getWidth", "()I"));
    int height = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getHeight", "()I"));
    jintArray array = (*env)->NewIntArray(env, width * height);
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getPixels", "([IIIIIII)V"),
                           array, 0, width, 0, 0, width, height);
    if ((*env)->ExceptionCheck(env)) return NULL;
    jint *pixels = (*env)->GetIntArrayElements(env, array, NULL);

    /* 1. the plate colour with the most pixels, and its box */
    int *rows = calloc(3 * (size_t) height, sizeof(int));
    int *cols = calloc(3 * (size_t) width, sizeof(int));
    int totals[3] = {0, 0, 0};
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            int c = plate_color(pixels[y * width + x]);
            if (c >= 0) {
                rows[c * height + y]++;
                cols[c * width + x]++;
                totals[c]++;
            }
        }
    }
    int color = 0;
    for (int c = 1; c < 3; c++) if (totals[c] > totals[color]) color = c;
    int top = 0, bottom = 0, left = 0, right = 0;
    int found = bounds(rows + color * height, height, &top, &bottom)
                && bounds(cols + color * width, width, &left, &right);
    free(rows);
    free(cols);

    char text[256] = "";
    float prob = 0;
    if (found && api != NULL) {
        /* 2. trim 5% off each side, 3. plate colour white, the rest black, area-averaged to 60 px high */
        int bw = right - left + 1, bh = bottom - top + 1;
        int x0 = left + bw / 20, y0 = top + bh / 20;
        int cw = bw - 2 * (bw / 20), ch = bh - 2 * (bh / 20);
        int oh = 60, ow = cw * oh / ch;
        if (ow < 1) ow = 1;
        unsigned char *grey = malloc((size_t) ow * oh);
        for (int oy = 0; oy < oh; oy++) {
            int sy0 = y0 + oy * ch / oh, sy1 = y0 + (oy + 1) * ch / oh;
            if (sy1 <= sy0) sy1 = sy0 + 1;
            for (int ox = 0; ox < ow; ox++) {
                int sx0 = x0 + ox * cw / ow, sx1 = x0 + (ox + 1) * cw / ow;
                if (sx1 <= sx0) sx1 = sx0 + 1;
                long sum = 0, n = 0;
                for (int sy = sy0; sy < sy1; sy++)
                    for (int sx = sx0; sx < sx1; sx++, n++)
                        sum += plate_color(pixels[sy * width + sx]) == color ? 255 : 0;
                grey[oy * ow + ox] = (unsigned char) (sum / n);
            }
        }
        /* 4. Tesseract reads one line */
        TessBaseAPISetImage(api, grey, ow, oh, 1, ow);
        char *read = TessBaseAPIGetUTF8Text(api);
        if (read != NULL) {
            size_t n = 0;
            for (const char *p = read; *p && n < sizeof(text) - 1; p++)
                if (*p != ' ' && *p != '\n' && *p != '\r' && *p != '\t') text[n++] = *p;
            text[n] = 0;
            prob = TessBaseAPIMeanTextConf(api) / 100.0f;
            TessDeleteText(read);
        }
        TessBaseAPIClear(api);
        free(grey);
    }
    (*env)->ReleaseIntArrayElements(env, array, pixels, JNI_ABORT);

    if (text[0] == 0) return (*env)->NewObjectArray(env, 0, objClass, NULL);
    jobject obj = (*env)->NewObject(env, objClass,
                                    (*env)->GetMethodID(env, objClass, "<init>", "(Lcom/tencent/yolov5ncnn/YoloV5Ncnn;)V"), thiz);
    (*env)->SetObjectField(env, obj, (*env)->GetFieldID(env, objClass, "label", "Ljava/lang/String;"),
                           (*env)->NewStringUTF(env, text));
    (*env)->SetObjectField(env, obj, (*env)->GetFieldID(env, objClass, "color", "Ljava/lang/String;"),
                           (*env)->NewStringUTF(env, COLOR_NAMES[color]));
    (*env)->SetFloatField(env, obj, (*env)->GetFieldID(env, objClass, "prob", "F"), prob);
    (*env)->SetFloatField(env, obj, (*env)->GetFieldID(env, objClass, "x", "F"), (float) left);
    (*env)->SetFloatField(env, obj, (*env)->GetFieldID(env, objClass, "y", "F"), (float) top);
    (*env)->SetFloatField(env, obj, (*env)->GetFieldID(env, objClass, "w", "F"), (float) (right - left + 1));
    (*env)->SetFloatField(env, obj, (*env)->GetFieldID(env, objClass, "h", "F"), (float) (bottom - top + 1));
    jobjectArray result = (*env)->NewObjectArray(env, 1, objClass, NULL);
    (*env)->SetObjectArrayElement(env, result, 0, obj);
    return result;
}
