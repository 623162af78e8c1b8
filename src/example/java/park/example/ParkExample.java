/*
 * Runs the plug-ins end to end under Robolectric, playing the host side and printing what each
 * step yields instead of asserting it. Each test gets its module from module(), which rebuilds the
 * UniSDKEngine registry and binds a fresh UniSDKInstance to a host activity. The plate test reads
 * the intent that startPlate started, builds NCNNPlateActivity from it and feeds it frames from
 * picture() until it finishes, then hands its result back to the module. The printer test maps the
 * print-service intent to PrinterServiceStandIn before printing, and the scanner-view test feeds
 * ImageProxy frames to a FrameAnalyzer; system properties pick the options, picture and printed
 * text.
 */
package park.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;

import app.scan.FrameAnalyzer;
import app.scan.ResultHandler;

import com.alibaba.fastjson.JSONObject;
import com.brivator.lpr.activity.NCNNPlateActivity;
import com.brivator.lpr.scanner.ScannerView;
import com.example.handheldprint.NewpasPrintModule;
import com.jalvarex.iposprinterservice.PrinterServiceStandIn;
import com.jalvarex.iposprinterservice.ThreadPoolManager;
import com.tencent.yolov5ncnn.PlateRecognition;

import uni.dcloud.io.uniplugin_lpr.PlateModule;

import io.dcloud.feature.uniapp.UniSDKEngine;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import park.hoststubs.CameraFrames;

/**
 * Plays the hosts' part (the uni-app runtime, JS, Android, the camera) around the
 * plug-ins. -Dplate.options='{...}' (default {}), -Dplate.picture=FILE (default: a drawn blue
 * plate), -Dprint.text=TEXT.
 */
@RunWith(RobolectricTestRunner.class)
public class ParkExample {
    /**
     * Caps the frame loops in both scanning tests, so a picture that never yields an accepted
     * plate still lets the test end after 20 frames.
     */
    private static final int MAX_FRAMES = 20;
    private final Application app = RuntimeEnvironment.getApplication();

    /** As the uni-app runtime: load the plug-ins, then make a module for a page of a host activity. */
    private UniModule module(String name, Activity host) throws Exception {
        // Clearing first leaves the map holding only what this loadPlugins call registers, even
        // when an earlier test in the same JVM loaded plug-ins.
        UniSDKEngine.getModules().clear();
        UniSDKEngine.loadPlugins(app);
        System.out.println("registered modules: " + UniSDKEngine.getModules().keySet());
        // The module class is looked up by its registered name and made through its no-argument
        // constructor; a name that was never registered gives null from get and so fails here with
        // a NullPointerException.
        UniModule module = (UniModule) UniSDKEngine.getModules().get(name).getDeclaredConstructor().newInstance();
        // The bound instance carries the host activity, which is where the plate test later finds
        // the scanner screen that was started for a result.
        module.bindInstance(new UniSDKInstance(host));
        return module;
    }

    /** The camera's view: the picture file, or a drawn plate, fitted upright into 1080x1920. */
    private static Bitmap picture() throws Exception {
        // An absent or empty property selects the drawn plate.
        String file = System.getProperty("plate.picture", "");
        if (file.isEmpty()) {
            return CameraFrames.drawPlate("苏E12345", Color.rgb(20, 60, 200), Color.WHITE);
        }
        byte[] bytes = Files.readAllBytes(Paths.get(file));
        Bitmap given = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // Fits the given picture to the full 1080 width, keeping its aspect ratio, and centres it
        // vertically on a grey 1080x1920 canvas. For a 4000x3000 photo, height = 3000*1080/4000 =
        // 810, so it is drawn into rows 555 to 1365.
        Bitmap upright = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        upright.eraseColor(Color.rgb(90, 90, 90));
        int height = given.getHeight() * 1080 / given.getWidth();
        new Canvas(upright).drawBitmap(given, null, new Rect(0, (1920 - height) / 2, 1080, (1920 + height) / 2), null);
        return upright;
    }

    @Test
    public void scanAPlateFromJs() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        UniModule plateModule = module("PlateModule", host);
        UniJSCallback js = answer -> System.out.println("JS callback got: " + JSONObject.toJSONString(answer));
        String options = System.getProperty("plate.options", "{}");
        // startPlate is reached by reflection because module() returns the base UniModule type;
        // the property is parsed as JSON first, so a malformed value fails before the call.
        plateModule.getClass().getMethod("startPlate", JSONObject.class, UniJSCallback.class)
                .invoke(plateModule, JSONObject.parseObject(options), js);

        // As Android: the permissions, the started activity, its surface.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.VIBRATE, Manifest.permission.CAMERA);
        // Robolectric records a startActivityForResult rather than launching it, so the intent and
        // request code come from the host's shadow and the scanner screen is built from that
        // intent by hand.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        System.out.println("started " + started.intent.getComponent().getClassName() + " for request "
                + started.requestCode + " with options " + started.intent.getStringExtra("options"));
        NCNNPlateActivity scanner = Robolectric.buildActivity(NCNNPlateActivity.class, started.intent).setup().get();
        // The camera is offered its 1920-wide preview size before the surface is created, because
        // the preview size is chosen when the surface appears.
        CameraFrames.offerFullHd(scanner.camera);
        CameraFrames.createSurface(scanner.surfaceView);

        // As the camera: preview frames of the picture until the screen finishes.
        byte[] frame = CameraFrames.toNv21(picture());
        // The loop ends when the screen finishes after accepting a plate, or after MAX_FRAMES
        // frames.
        for (int i = 0; i < MAX_FRAMES && !scanner.isFinishing(); i++) {
            // Both the main looper's clock and real time move one millisecond past
            // options.interval before each frame, so no frame arrives sooner than the scan
            // interval by either clock; for an interval of 300 each frame waits 301 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(scanner.options.interval + 1));
            Thread.sleep(scanner.options.interval + 1);
            // The frame is delivered along with the screen's detectExecutor so its analysis has
            // finished before messageText is read on the next line.
            CameraFrames.deliver(scanner.camera, frame, scanner.detectExecutor);
            // Newlines are replaced so each frame prints on one line.
            System.out.println("frame " + (i + 1) + ", on screen: " + scanner.messageText.getText().toString().replace('\n', ' '));
        }

        Intent data = shadowOf(scanner).getResultIntent();
        // Returns the scanner's result code and intent to the module with the original request
        // code, as Android does on return. If the loop ran out without the screen finishing, data
        // may be null, hence the check below.
        plateModule.onActivityResult(started.requestCode, shadowOf(scanner).getResultCode(), data);
        if (data != null) {
            System.out.println("saved image: " + data.getStringExtra("image"));
        }
    }

    @Test
    public void printOnTheHandheldPrinter() throws Exception {
        Intent intent = new Intent().setPackage("com.jalvarex.iposprinterservice")
                .setAction("com.jalvarex.iposprinterservice.IPosPrintService");
        // Robolectric has no service for the printer package, so the module's bind intent is
        // mapped to PrinterServiceStandIn, which writes what it prints to System.out.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.jalvarex.iposprinterservice", "IPosPrintService"),
                new PrinterServiceStandIn(System.out));
        NewpasPrintModule printer = (NewpasPrintModule) module("NewpasPrintModule",
                Robolectric.buildActivity(Activity.class).setup().get());

        // Called before newPrint, so the module has no printer service yet; the toast printed next
        // shows how it answers.
        printer.printerPerformPrint();
        System.out.println("before newPrint, toast: " + ShadowToast.getTextOfLatestToast());
        printer.newPrint(answer -> System.out.println("JS callback got: " + JSONObject.toJSONString(answer)));
        // Idling the main looper lets the service connection from newPrint arrive before the print
        // calls.
        shadowOf(Looper.getMainLooper()).idle();

        printer.printSpecFormatText(System.getProperty("print.text", "停车费: 5元"), 24, 0);
        printer.printBlankLines(1, 8);
        printer.printBarCode("20261216001", 8, 10, 2, 80, 2);
        printer.printQRCode("https://park.example/pay/20261216001", 6, 2, 3);
        Bitmap logo = Bitmap.createBitmap(48, 24, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.BLACK);
        // The logo goes through PlateModule.bitmapToBase64 because printBitmap takes the picture
        // as a Base64 string.
        printer.printBitmap(1, 384, PlateModule.bitmapToBase64(logo));
        printer.printerPerformPrint();
        printer.printTest();
        // Queues a countdown behind the print tasks on ThreadPoolManager and waits up to 30
        // seconds for it, so that work is out before the test ends; the await result is ignored.
        CountDownLatch done = new CountDownLatch(1);
        ThreadPoolManager.getInstance().executeTask(done::countDown);
        done.await(30, TimeUnit.SECONDS);
    }

    @Test
    public void scanWithTheScannerView() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        ScannerView scannerView = new ScannerView(screen, null);
        screen.setContentView(scannerView);
        FrameAnalyzer analyzer = new FrameAnalyzer(scannerView);
        // The recognizer and result handler are set on the analyzer's fields by hand, where a
        // CameraX screen would set them itself.
        analyzer.plateRecognition = new PlateRecognition();
        System.out.println("recognizer ready: " + analyzer.plateRecognition.init(screen, screen.getAssets()));
        ResultHandler handler = new ResultHandler();
        handler.callback = plate -> System.out.println("scanner view read: " + plate);
        analyzer.previewHandler = handler;

        Bitmap picture = picture();
        // analyzer.previewHandler turns null once a plate has been read, which ends the loop
        // early.
        for (int i = 0; i < MAX_FRAMES && analyzer.previewHandler != null; i++) {
            analyzer.analyze(CameraFrames.toImageProxy(picture));
            // Idling delivers the handler's messages, so the callback prints before the status
            // line.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("CameraX frame " + (i + 1) + (analyzer.previewHandler == null ? ": plate read" : ": no plate"));
        }
    }
}
