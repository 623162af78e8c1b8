/*
 * Runs a full-screen camera scanner that reads licence plates from the live preview and returns
 * the first confident match to the calling activity. onCreate reads tuning values from a JSON
 * "options" extra, works out the display orientation and requests permissions. openCamera and
 * surfaceCreated then open the camera and start the preview, and a timer keeps re-triggering
 * autofocus. Each preview frame that passes the interval and detecting gate goes to a
 * single-thread executor, which converts it to a bitmap, runs the ncnn detector and hands the hits
 * to showResult. Results reach the UI thread as uiHandler messages; a hit at or above the accuracy
 * threshold vibrates, can save the image, sets the result intent and finishes.
 */
package com.brivator.lpr.activity;

import app.controls.BackButtonListener;
import app.controls.FlashToggleListener;
import app.controls.ZoomSeekBarListener;
import app.options.PlateOptions;
import app.crash.ActivityStack;
import app.crash.CrashLogger;
import app.scan.view.CameraOverlayView;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.tencent.yolov5ncnn.PlateRecognition;
import com.tencent.yolov5ncnn.YoloV5Ncnn;
import com.brivator.lpr.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * @Package com.brivator.lpr.activity
 * @Description: ncnn车牌识别Activity
 */
public class NCNNPlateActivity extends Activity implements Camera.PreviewCallback, SurfaceHolder.Callback {

    /**
     * Degrees passed to setDisplayOrientation, computed in onCreate from the screen shape and
     * rotation; its starting 0 is also the fallback for an unknown rotation.
     */
    public int orientation = 0;  // 后置回调方向
    /**
     * Requested preview size; initCamera prefers an exact match and otherwise uses its 16:9 ratio
     * to pick the closest supported size.
     */
    public int previewWidth = 1920;
    public int previewHeight = 1080;
    /**
     * Real screen size in pixels, used as the minimum preview width in initCamera and passed to
     * the overlay.
     */
    public Size screenSize;
    public SeekBar zoomSeekBar;
    public Camera camera;
    /**
     * Stays true until the first openCamera call, so that call leaves the preview start to
     * surfaceCreated, when the surface exists; the permission path clears it so openCamera starts
     * the preview itself.
     */
    public boolean cameraStartPending = true;
    public SurfaceView surfaceView;
    public CameraOverlayView plateOverlay;
    public Button backCameraButton;
    public RelativeLayout container;
    public Button flashButton;
    public TextView messageText;
    public SurfaceHolder surfaceHolder;
    public ImageView maskView;
    /**
     * Timer and task that call camera.autoFocus periodically; stopTimer cancels both and nulls
     * them so openCamera can build fresh ones.
     */
    public Timer timer;
    public TimerTask timerTask;

    /**
     * Time the detection gate last opened; a frame is analysed only once options.interval
     * milliseconds have passed since then.
     */
    public long lastDetectTime;
    public PlateRecognition recognizer;
    /**
     * Cleared by a detection task when it starts and set again by message 200 after the task ends,
     * which stops new frames being submitted while a result is pending.
     */
    public boolean detecting = true;
    public PlateOptions options;

    // 车牌识别线程池，单线程操作
    public ThreadPoolExecutor detectExecutor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());

    private static final String TAG = "NCNNPlate";

    /**
     * closeCamera acts only while this is true and camera is non-null, so repeated closes do
     * nothing; openCamera sets it again when it opens a camera.
     */
    public boolean cameraOpen = true;

    public static String getTag() {
        return TAG;
    }

    /**
     * 与Handle对应的UIHandler
     */
    @SuppressLint("HandlerLeak")
    public Handler uiHandler = new Handler() {
        // Dispatches on msg.what: 100 shows a toast, 200 reopens the detection gate, 666 shows the
        // result text and 888 turns that text blue on success; the no-argument Handler runs these
        // on the main thread that built the activity.
        @Override
        public void handleMessage(Message msg) {
            Log.d(getTag(), "handleMessage...");
            // 提示消息
            if (msg.what == 100 && msg.obj != null && "".equals(msg.obj)) {
                Toast.makeText(NCNNPlateActivity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
            }
            // 识别完成，开始下次检测
            if (msg.what == 200) {
                // Message 200 is sent after every task, whether it succeeded or threw, so the gate
                // always reopens; resetting the time makes the next detection wait a full
                // interval, e.g. interval 1000 and a finish at t means frames are accepted again
                // from t+1000.
                detecting = true;
                lastDetectTime = System.currentTimeMillis();
            }
            // 消息(车牌识别成功之后显示的消息)
            if (msg.what == 666 && msg.obj != null) {
                messageText.setVisibility(View.VISIBLE);
                messageText.setText((String) msg.obj);
            }
            // 成功
            if (msg.what == 888) {
                messageText.setTextColor(getResources().getColor(R.color.blue));
            }

            super.handleMessage(msg);
        }
    };

    /**
     * 回调相机预览
     *
     * @param data
     * @param camera
     */
    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        Log.d(getTag(), "onPreviewFrame...");
        // Frames arrive on every preview tick; for example, with interval 500 a frame 1200 ms
        // after lastDetectTime is submitted while detecting is true, and one 300 ms after it is
        // dropped.
        if (System.currentTimeMillis() - lastDetectTime > options.interval && detecting) {
            Log.d(getTag(), "detecting...");
            try {
                // When engine init failed, a toast is shown for each frame that passes the gate
                // and nothing is submitted.
                if (recognizer.initSuccess) {
                    detectExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (this) {
                                // Clearing the flag first stops onPreviewFrame from queuing more
                                // frames while this one is being analysed.
                                detecting = false;
                                String exceptionmsg = null;
                                try {
                                    // convertFrameToBitmap returns null on failure, so the copy
                                    // below then throws and the catch records the error text
                                    // instead of a result.
                                    Bitmap bitmap = convertFrameToBitmap(data);
                                    // The detector gets a mutable ARGB_8888 copy, while the
                                    // RGB_565 original is kept for showResult to save.
                                    Bitmap detectBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                                    YoloV5Ncnn.Obj[] res = recognizer.detect(detectBitmap, false);
                                    // 识别到车牌，回调UI渲染
                                    if (res != null && res.length > 0) {
                                        showResult(bitmap, res);
                                    }
                                } catch (Exception e) {
                                    Log.e("识别异常！", e.getMessage());
                                    exceptionmsg = "识别异常！";
                                }
                                // The error text rides in obj, but the handler only uses what ==
                                // 200 to reopen the gate.
                                Message message = new Message();
                                message.what = 200;
                                message.obj = exceptionmsg;
                                uiHandler.sendMessage(message);
                            }
                        }
                    });
                } else {
                    Toast.makeText(this, "未初始化！", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Log.e("识别异常！", e.getMessage());
                Toast.makeText(this, "识别异常！", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        Log.d(getTag(), "onBackPressed...");
        super.onBackPressed();
        // Releasing the camera and timer here frees the camera as the activity leaves.
        closeCamera();
        stopTimer();
        finish();
    }

    /**
     * ncnn引擎初始化
     */
    public void initRecognizer() {
        // Builds the engine and loads its model from assets; a false init or an exception only
        // shows a long toast, and onPreviewFrame checks recognizer.initSuccess before each
        // detection.
        long begintime = System.currentTimeMillis();
        try {
            recognizer = new PlateRecognition();
            boolean init = recognizer.init(this, getAssets());
            if (!init) {
                Log.e("initRecognizer", "plateRecognition Init failed");
                Toast.makeText(this, "初始化失败！", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Log.e("initRecognizer", "initRecognizer exception!", e);
            Toast.makeText(this, "初始化异常！", Toast.LENGTH_LONG).show();
        }
        long stoptime = System.currentTimeMillis();
        // Elapsed milliseconds are divided by 1000 in integer arithmetic, so an init of 1500 ms
        // logs 1.
        Log.e("initRecognizer", "初始化耗时：" + (stoptime - begintime) / 1000);
    }

    /**
     * 创建Activity生命周期
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        Log.d(getTag(), "onCreate...");

        super.onCreate(savedInstanceState);

        //自带了无参数的构造函数
        options = new PlateOptions();
        // Each key is copied only when present, so missing keys keep the PlateOptions defaults; a
        // value of the wrong type throws and stops parsing there, e.g.
        // {"interval":800,"showText":"yes"} keeps interval 800 while showText and all later keys
        // keep their defaults.
        Intent intent = getIntent();
        try {
            String optionsString = intent.getStringExtra("options");
            Log.d("PlateOptions", "optionsString：" + optionsString);
            if (optionsString != null) {
                JSONObject jsonObject = new JSONObject(optionsString);
                if (jsonObject.has("interval")) {
                    options.interval = jsonObject.getInt("interval");
                }
                if (jsonObject.has("showText")) {
                    options.showText = jsonObject.getBoolean("showText");
                }
                if (jsonObject.has("autoFocus")) {
                    options.autoFocus = jsonObject.getBoolean("autoFocus");
                }
                if (jsonObject.has("openFlash")) {
                    options.openFlash = jsonObject.getBoolean("openFlash");
                }
                if (jsonObject.has("saveImage")) {
                    options.saveImage = jsonObject.getBoolean("saveImage");
                }
                if (jsonObject.has("accuracy")) {
                    // Read as a double and narrowed to float; showResult compares the best
                    // detection's prob against it.
                    options.accuracy = (float) jsonObject.getDouble("accuracy");
                }
                if (jsonObject.has("quality")) {
                    options.quality = jsonObject.getInt("quality");
                }
            }
        } catch (ClassCastException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        options = new PlateOptions(options.interval, options.showText, options.autoFocus, options.openFlash, options.saveImage, options.accuracy, options.quality); //有参数的
        Log.d("PlateOptions", options.toString());

        // Window features must be requested before setContentView, so the no-title and fullscreen
        // flags come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_camera_plate);


        Log.d(getTag(), "findAllView...");

        // 绑定控件
        maskView = findViewById(R.id.iv_mask);
        zoomSeekBar = findViewById(R.id.seekbar);
        surfaceView = findViewById(R.id.surfaceViwe_video);
        backCameraButton = findViewById(R.id.back_camera);
        flashButton = findViewById(R.id.flash_camera);
        messageText = findViewById(R.id.tv_message);
        container = findViewById(R.id.memory);

        surfaceView.setKeepScreenOn(true);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        surfaceView.setLayoutParams(layoutParams);
        surfaceHolder = surfaceView.getHolder();
        // Registering this activity makes surfaceCreated and surfaceDestroyed start and stop the
        // preview with the surface.
        surfaceHolder.addCallback(this);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // 绑定控件监听
        backCameraButton.setOnClickListener(new BackButtonListener(this));
        flashButton.setOnClickListener(new FlashToggleListener(this));
        zoomSeekBar.setOnSeekBarChangeListener(new ZoomSeekBarListener(this));

        Log.d(getTag(), "getScreenSize...");

        // 获取屏幕分辨率
        WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        int screenWidth;
        int screenHeight;

        // Real size includes system decorations on API 17 and up; API 13 to 16 use getSize and
        // older versions the deprecated width and height getters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                display.getRealSize(size);
                screenWidth = size.x;
                screenHeight = size.y;
            } else {
                display.getSize(size);
                screenWidth = size.x;
                screenHeight = size.y;
            }
        } else {
            screenWidth = display.getWidth();
            screenHeight = display.getHeight();
        }

        screenSize = new Size(screenWidth, screenHeight);

        int displayRotation = this.getWindowManager().getDefaultDisplay().getRotation();

        int degrees = 0;

        int width = screenSize.getWidth();
        int height = screenSize.getHeight();
        // A landscape or square screen maps rotations 0 and 90 to 0, and 180 and 270 to 180; a
        // portrait screen maps 0 and 270 to 90, and 90 and 180 to 270. For example, a 1080x2340
        // phone at ROTATION_0 gets 90.
        if (width >= height) {
            switch (displayRotation) {
                case Surface.ROTATION_0:
                    degrees = 0;
                    break;
                case Surface.ROTATION_90:
                    degrees = 0;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 180;
                    break;
                default:
                    degrees = orientation;
            }
        } else {
            if (height >= width) {
                switch (displayRotation) {
                    case Surface.ROTATION_0:
                        degrees = 90;
                        break;
                    case Surface.ROTATION_90:
                        degrees = 270;
                        break;
                    case Surface.ROTATION_180:
                        degrees = 270;
                        break;
                    case Surface.ROTATION_270:
                        degrees = 90;
                        break;
                    default:
                        degrees = orientation;
                }
            }
        }

        orientation = degrees;

        Log.d(getTag(), "getScreenPixels...");

        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);

        // 获取屏幕尺寸
        Size screenPixels = new Size(dm.widthPixels, dm.heightPixels);

        // 记录上次检测时间(开始检测)
        lastDetectTime = System.currentTimeMillis();

        // Above LOLLIPOP, if any of the four permissions is missing, all four are requested with
        // code 1 and engine init moves to onRequestPermissionsResult; otherwise the engine is
        // initialised now.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {

            String[] needPermissions = new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.VIBRATE,
                    Manifest.permission.CAMERA
            };

            int writeStoragePermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int readStoragePermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            int vibratePermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.VIBRATE);
            int cameraPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);

            if (cameraPermission != PackageManager.PERMISSION_GRANTED || vibratePermission != PackageManager.PERMISSION_GRANTED ||
                    readStoragePermission != PackageManager.PERMISSION_GRANTED || writeStoragePermission != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "正在请求授权...", Toast.LENGTH_LONG).show();
                // 监听权限回调函数生命周期
                ActivityCompat.requestPermissions(this, needPermissions, 1);
            } else {
                // 开始初始化
                initRecognizer();
            }
        } else {
            // 开始初始化
            initRecognizer();
        }
        // 异常捕获初始化
        try {
            Log.i(TAG, "Log init...");
            // The crash logger gets the application context and the previous default handler
            // before it replaces that handler for all threads.
            CrashLogger crashHandler = CrashLogger.instance;
            crashHandler.context = getApplicationContext();
            crashHandler.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        } catch (Exception e) {
            Log.e(TAG, "Log init error！", e);
        }
        // The shared stack is created on first use and holds a weak reference to this activity,
        // which onDestroy removes.
        ActivityStack activityStack = ActivityStack.getInstance();
        if (activityStack.activities == null) {
            activityStack.activities = new Stack<>();
        }
        activityStack.activities.add(new WeakReference<Activity>(this));
    }

    /**
     * 监听权限回调函数生命周期
     *
     * @param requestCode
     * @param permissions
     * @param grantedResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantedResults) {

        Log.d(getTag(), "onRequestPermissionsResult...");

        super.onRequestPermissionsResult(requestCode, permissions, grantedResults);
        if (requestCode == 1) {
            // Results follow the order of the request array, so grantedResults[3] is CAMERA.
            // Clearing cameraStartPending lets openCamera start the preview itself.
            if (grantedResults.length > 3 && grantedResults[3] == PackageManager.PERMISSION_GRANTED) {
                // 开始初始化
                initRecognizer();
                cameraStartPending = false;
                openCamera();
            } else {
                // On denial the engine is not initialised and the camera is not opened from here.
                Toast.makeText(this, "you refused the camera function", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, "you refused the camera function", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 停止定时器
     */
    public final void stopTimer() {
        // If timer is null, the first call throws and the catch logs it, so timerTask keeps its
        // value.
        try {
            timer.cancel();
            timer = null;
            timerTask.cancel();
            timerTask = null;
        } catch (Exception e) {
            Log.e(TAG, "stopTimer exception!", e);
        }
    }

    /**
     * 关闭相机
     */
    public final void closeCamera() {
        Log.d(getTag(), "closeCamera...");
        // Locks the activity for the whole release; the preview callback is cleared first so no
        // frame arrives during teardown, then the preview stops, the display is detached and the
        // camera is released.
        synchronized (NCNNPlateActivity.this) {
            try {
                if (camera != null && cameraOpen) {
                    camera.setPreviewCallback(null);
                    camera.stopPreview();
                    camera.setPreviewDisplay(null);
                    camera.release();
                    camera = null;
                    cameraOpen = false;
                }
            } catch (Exception e) {
                Log.e(TAG, "closeCamera exception!", e);
            }
        }
    }

    /**
     * 暂停Activity生命周期
     */
    @Override
    public void onPause() {
        Log.d(getTag(), "onPause...");
        super.onPause();
        Log.i(TAG, "Activity On Pasue");
        // The camera is released on every pause so other apps can use it; onResume reopens it.
        closeCamera();
        stopTimer();
    }

    /**
     * 恢复Activity生命周期
     */
    @Override
    public void onResume() {
        Log.d(getTag(), "onResume...");
        super.onResume();
        openCamera();
    }

    /**
     * 销毁Activty生命周期
     */
    @Override
    public void onDestroy() {
        Log.d(getTag(), "onDestroy...");
        // shutdown lets an already queued detection finish but accepts no new tasks.
        if (this.detectExecutor != null && !this.detectExecutor.isShutdown()) {
            this.detectExecutor.shutdown();
        }
        super.onDestroy();
        Log.d(TAG, "Activity On Destroy");
        closeCamera();
        stopTimer();
        ActivityStack activityStack = ActivityStack.getInstance();
        // Removes this activity's entry and any entries whose activity has been collected.
        Iterator<WeakReference<Activity>> iterator = activityStack.activities.iterator();
        while (iterator.hasNext()) {
            Activity activity = iterator.next().get();
            if (activity == null) {
                iterator.remove();
            } else if (activity == this) {
                iterator.remove();
            }
        }
        finish();
    }

    /**
     * 打开相机
     */
    public void openCamera() {
        try {
            if (camera == null) {
                // Camera.open with no argument opens the first back-facing camera; an exception
                // here, such as one raised without camera permission, is only printed by the outer
                // catch.
                camera = Camera.open();
                cameraOpen = true;
            }
            // A second open without stopTimer in between (permission result, then onResume)
            // cancels the running timer first.
            if (timer != null) {
                stopTimer();
            }

            // A TimerTask can be scheduled only once, so stopTimer or initCamera sets timerTask to
            // null before a new one is scheduled.
            if (timerTask == null) {
                // Each run asks the camera to autofocus and ignores the outcome; initCamera
                // cancels this task when continuous focus is used.
                timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        if (camera != null) {
                            try {
                                camera.autoFocus(new Camera.AutoFocusCallback() {
                                    @Override
                                    public void onAutoFocus(boolean success, Camera camera) {
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                };
            }
            // A new Timer each call runs the task first after 500 ms and then every 2500 ms.
            timer = new Timer();
            timer.schedule(timerTask, 500, 2500);

            // On the first call the surface may not exist yet, so the preview start is left to
            // surfaceCreated; later calls, such as onResume after a pause, start it here.
            if (!cameraStartPending) {
                initCamera(surfaceHolder, previewWidth, previewHeight);
            }
            cameraStartPending = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 摄像头预览监听
     */
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        Log.d(getTag(), "surfaceCreated...");
        // The preview starts only if openCamera already opened a camera; the overlay is then added
        // on top and the mask image is hidden.
        if (camera != null) {
            initCamera(surfaceHolder, previewWidth, previewHeight);
            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout
                    .LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            surfaceView.setLayoutParams(param);
            maskView.setVisibility(View.GONE);
            // An orientation of 90 or 270 means a portrait display, which the overlay's last
            // argument selects.
            if (orientation == 90 || orientation == 270) {
                plateOverlay = new CameraOverlayView(this, screenSize.getWidth(), screenSize.getHeight(), true);
            } else {
                plateOverlay = new CameraOverlayView(this, screenSize.getWidth(), screenSize.getHeight(), false);
            }
            container.addView(plateOverlay);
        }
    }

    /**
     * 摄像头预览
     *
     * @param surfaceHolder
     * @param previewWidth
     * @param previewHeight
     */
    public final void initCamera(SurfaceHolder surfaceHolder, int previewWidth, int previewHeight) {
        Log.d(getTag(), "initCamera...");
        // Chooses the preview size in order: the current size if the list is null, the only size
        // if there is one, an exact previewWidth x previewHeight match, then the last size with
        // the same ratio whose width lies between the screen width and 1920, then the first size
        // with the closest ratio, and finally the current size.
        Camera.Parameters parameters = camera.getParameters();
        Size currentSize;
        List<Camera.Size> spSize = parameters.getSupportedPreviewSizes();
        if (spSize == null) {
            Camera.Size size = parameters.getPreviewSize();
            currentSize = new Size(size.width, size.height);
        } else if (spSize.size() == 1) {
            Camera.Size prSize = spSize.get(0);
            currentSize = new Size(prSize.width, prSize.height);
        } else {
            currentSize = null;

            for (Camera.Size size : spSize) {
                if (size.width == previewWidth && size.height == previewHeight) {
                    currentSize = new Size(size.width, size.height);
                    break;
                }
            }

            if (currentSize == null) {
                float targetRatio = (float) previewWidth / previewHeight;
                Iterator<Camera.Size> ratioIterator = parameters.getSupportedPreviewSizes().iterator();
                while (ratioIterator.hasNext()) {
                    Camera.Size size = ratioIterator.next();
                    float ratio = (float) size.width / size.height;
                    // For example, with target 1920x1080, screen width 1080 and sizes [1280x720,
                    // 1600x900, 640x480], both 16:9 sizes qualify and the later one, 1600x900, is
                    // kept.
                    if (targetRatio == ratio && size.width <= 1920 &&
                            screenSize.getWidth() <= size.width) {
                        currentSize = new Size(size.width, size.height);
                    }
                }

                if (currentSize == null) {
                    float minDiff = Float.MAX_VALUE;
                    // 重新遍历全部尺寸，取比例最接近的
                    ratioIterator = parameters.getSupportedPreviewSizes().iterator();
                    while (ratioIterator.hasNext()) {
                        Camera.Size size = ratioIterator.next();
                        float diff = Math.abs(targetRatio - (float) size.width / size.height);
                        if (diff < minDiff) {
                            currentSize = new Size(size.width, size.height);
                            minDiff = diff;
                        }
                    }

                    if (currentSize == null) {
                        Camera.Size size = parameters.getPreviewSize();
                        currentSize = new Size(size.width, size.height);
                    }
                }
            }
        }

        parameters.setPictureFormat(ImageFormat.JPEG);
        parameters.setPreviewSize(currentSize.getWidth(), currentSize.getHeight());
        List<String> supportedFocusModes = parameters.getSupportedFocusModes();
        // Continuous focus is used when supported and autoFocus is off, and the timer's autofocus
        // task is cancelled; with autoFocus on and AUTO supported, AUTO is set and the timer keeps
        // calling autoFocus; otherwise the focus mode is left as it is.
        if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) && !options.autoFocus) {
            if (timerTask != null) {
                timerTask.cancel();
                timerTask = null;
            }
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else {
            if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO) && options.autoFocus) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
        }
        // With openFlash the torch stays lit and exposure compensation drops by one step.
        if (options.openFlash) {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            parameters.setExposureCompensation(-1); //调节曝光补偿
        }
        flashButton.setBackground(this.getResources().getDrawable(R.mipmap.flash_on));
        camera.setParameters(parameters);
        // This rotates only the on-screen preview; frames given to onPreviewFrame keep the sensor
        // layout, so convertFrameToBitmap rotates them itself.
        camera.setDisplayOrientation(orientation);
        try {
            camera.setPreviewDisplay(surfaceHolder);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Registers onPreviewFrame for every preview frame until closeCamera clears it.
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    /**
     * 摄像头预览销毁
     *
     * @param surfaceHolder
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        Log.d(getTag(), "surfaceDestroyed...");
        // Removing the callback stops this holder from calling surfaceCreated again, then the
        // camera and focus timer are released.
        this.surfaceHolder.removeCallback(this);
        closeCamera();
        stopTimer();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {

    }


    /**
     * 将NV21格式的预览帧转换为旋转90度后的Bitmap，失败时返回null
     *
     * @param frame
     * @return
     */
    public Bitmap convertFrameToBitmap(byte[] frame) {
        Bitmap bitmap = null;
        try {
            //获取当前的预览尺寸
            Camera.Size previewSize = camera.getParameters().getPreviewSize();
            BitmapFactory.Options factoryOptions = new BitmapFactory.Options();
            factoryOptions.inJustDecodeBounds = true;
            final YuvImage image = new YuvImage(frame, ImageFormat.NV21, previewSize.width, previewSize.height, null);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // The full frame is compressed to a JPEG at quality 100, decoded back as RGB_565, then
            // rotated 90 degrees, so a 1920x1080 frame becomes a 1080x1920 bitmap.
            image.compressToJpeg(new Rect(0, 0, previewSize.width, previewSize.height), 100, stream);
            byte[] bytes = stream.toByteArray();
            // 将byte数组转换为bitmap
            factoryOptions = new BitmapFactory.Options();
            factoryOptions.inPreferredConfig = Bitmap.Config.RGB_565; //必需
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, factoryOptions);
            Matrix matrix = new Matrix(); //旋转90度
            matrix.setRotate(90);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, previewSize.width, previewSize.height, matrix, false);
        } catch (Exception e) {
        }
        // An exception returns whatever bitmap was reached, which is null if decoding had not
        // finished.
        return bitmap;
    }

    /**
     * ncnn识别图片后回调的显示方法
     *
     * @param bitmap
     * @param res
     */
    public void showResult(Bitmap bitmap, YoloV5Ncnn.Obj[] res) {

        Log.d(getTag(), "showRes...");

        StringBuilder sb = new StringBuilder();
        // 暂存置信度最大的结果obj
        YoloV5Ncnn.Obj maxobj = null;
        // Keeps the object with the highest prob; the >= test lets a later tie win, so probs
        // [0.82, 0.91, 0.91] select the third object.
        if (res != null && res.length > 0) {
            for (YoloV5Ncnn.Obj obj : res) {
                if (obj.prob >= (maxobj == null ? 0 : maxobj.prob)) {
                    maxobj = obj;
                }
            }
            if (maxobj != null) {
                sb.append("车牌号:" + maxobj.label + "\n");
                sb.append("车牌颜色:" + maxobj.color + "\n");
                // Prob is shown as a percentage with one decimal, so 0.934 becomes "93.4%".
                sb.append("准确率:" + String.format("%.1f", maxobj.prob * 100) + "%\n");
                if (sb.length() > 0) {
                    // The text is posted as message 666 because this runs on the detection thread
                    // and views must change on the UI thread.
                    if (options.showText) {
                        // 求出概率最大的一个输出在result上面
                        Message message = new Message();
                        message.what = 666;
                        message.obj = sb.toString();
                        uiHandler.sendMessage(message);
                    }
                    // 准确率达到设定的阈值
                    if (maxobj.prob >= options.accuracy) {
                        // 车牌识别成功，震动反馈（快速）
                        Vibrator vibrator = (Vibrator) this.getSystemService(Service.VIBRATOR_SERVICE);
                        vibrator.vibrate(80);
                        Message message = new Message();
                        message.what = 888;
                        uiHandler.sendMessage(message);
                        try {
                            // 暂存保存图片地址
                            String bitmapStringPath = "";
                            if (options.saveImage) {
                                // 保存图片
                                bitmapStringPath = saveBitmap(bitmap, this);
                            }
                            // 返回值设定
                            Intent intent = new Intent();
                            //把返回的值添加到intent中
                            intent.putExtra("number", maxobj.label);
                            // image is the saved file path, or an empty string when saveImage is
                            // off or saving failed.
                            intent.putExtra("color", maxobj.color);
                            intent.putExtra("image", bitmapStringPath);
                            //设置返回数据
                            setResult(Activity.RESULT_OK, intent);
                            //关闭Activity
                            finish();
                        } catch (Exception e) {
                            Log.e("回调跳转异常！", e.getMessage());
                            // The toast is posted to the UI thread because this method runs on the
                            // detection thread.
                            runOnUiThread(() -> Toast.makeText(this, "回调跳转异常！", Toast.LENGTH_SHORT).show());
                        }
                    } else {
                        // Below the threshold the text turns grey and scanning continues once
                        // message 200 reopens the gate.
                        runOnUiThread(() -> messageText.setTextColor(Color.GRAY)); // 颜色灰色
                    }
                }
            }
        }
    }

    /**
     * 保存Bitmap位图到本地
     *
     * @param bitmap
     * @param context
     * @return
     */
    public final String saveBitmap(Bitmap bitmap, Context context) {
        Log.d("Save Bitmap", "Ready to save picture");
        // The app's external files folder is used when available and the internal files folder
        // otherwise, with /images/ appended.
        String root = context.getFilesDir().getPath();
        // Without external storage the image goes under the app's own files folder.
        File external = getApplicationContext().getExternalFilesDir("");
        String tmpFile = external == null ? root : external.getPath();

        File externalCache = getApplicationContext().getExternalCacheDir();
        String cache = externalCache == null ? null : externalCache.getPath();
        tmpFile = tmpFile + "/images/";
        Log.d("Save Bitmap", "Save Path = " + tmpFile);
        File dirs = new File(tmpFile);
        // An existing folder has its files deleted first, so only the newest saved image stays
        // there.
        if (!dirs.exists()) {
            Log.d("Save Bitmap", "TargetPath isn't exist");
            dirs.mkdirs();
        } else {
            //先清除之前的图片内容，再保存
            File file = new File(tmpFile);
            for (File listFile : file.listFiles()) {
                listFile.delete();
            }
        }
        // A random UUID name keeps each saved file distinct.
        File f = new File(tmpFile, String.format("%s.jpg", UUID.randomUUID().toString()));
        try (FileOutputStream fos = new FileOutputStream(f)) {
            // options.quality is the JPEG quality, from 0 to 100, passed to Bitmap.compress.
            bitmap.compress(Bitmap.CompressFormat.JPEG, options.quality, fos);
            fos.flush();
            Log.d("Save Bitmap", "The picture is save to your phone!");
        } catch (IOException e) {
            e.printStackTrace();
            // No image was written: the partial file goes and no path is returned.
            f.delete();
            return "";
        }
        // The absolute path goes back to the caller through the image extra.
        return f.getAbsolutePath();
    }
}
