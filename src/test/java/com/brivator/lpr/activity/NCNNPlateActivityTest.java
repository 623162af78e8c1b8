/*
 * Drives NCNNPlateActivity, the Camera1 plate scanner, under Robolectric as Android and the camera
 * would. open grants the four permissions, starts the screen with an options JSON extra, offers a
 * 1920-wide preview size and then creates the surface. deliver advances the looper and real time
 * past the scan interval and hands one NV21 frame to the camera, waiting on detectExecutor. The
 * tests read the screen's fields to check the result intent, option parsing, the permission flow,
 * preview-size choice, flash and zoom controls, and crash logging.
 */
package com.brivator.lpr.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;

import app.crash.CrashLogger;

import com.android.hx.park.BuildConfig;
import com.brivator.lpr.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import park.hoststubs.CameraFrames;

@RunWith(RobolectricTestRunner.class)
public class NCNNPlateActivityTest {
    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.VIBRATE, Manifest.permission.CAMERA};
    private static final Bitmap PLATE = CameraFrames.drawPlate("苏E12345", Color.rgb(20, 60, 200), Color.WHITE);

    private final Application app = RuntimeEnvironment.getApplication();

    /** The screen as Android starts it for startPlate: created, resumed, its surface created. */
    private NCNNPlateActivity open(String options) {
        // Granting before the build lets the screen go straight to the camera instead of asking
        // for permissions.
        shadowOf(app).grantPermissions(PERMISSIONS);
        NCNNPlateActivity activity = Robolectric.buildActivity(NCNNPlateActivity.class,
                new Intent(app, NCNNPlateActivity.class).putExtra("options", options)).setup().get();
        CameraFrames.offerFullHd(activity.camera);
        CameraFrames.createSurface(activity.surfaceView);
        return activity;
    }

    /** The camera delivers one frame of the picture once the interval has passed; waits for its analysis. */
    private static void deliver(NCNNPlateActivity activity, Bitmap picture) throws InterruptedException {
        // A full second of looper time runs any pending timer work, whatever the interval is.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Real time must also pass the interval, or the screen would skip the frame.
        Thread.sleep(activity.options.interval + 1);
        CameraFrames.deliver(activity.camera, CameraFrames.toNv21(picture), activity.detectExecutor);
    }

    @Test
    public void aPlateAboveAccuracyReturnsNumberColourAndSavedImage() throws Exception {
        NCNNPlateActivity activity = open("{}");
        // The 1920-wide size offered by open is the one the preview takes.
        assertEquals(1920, activity.camera.getParameters().getPreviewSize().width);
        assertEquals(View.GONE, activity.maskView.getVisibility());
        deliver(activity, PLATE);

        // An accepted plate finishes the screen with RESULT_OK and the number, colour and image
        // path as extras.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("苏E12345", result.getStringExtra("number"));
        // The plate drawn blue on white is reported with this colour name.
        assertEquals("蓝色", result.getStringExtra("color"));
        File image = new File(result.getStringExtra("image"));
        // Saved images go to the images folder under the app's external files directory.
        assertEquals(new File(app.getExternalFilesDir(""), "images"), image.getParentFile());
        byte[] jpeg = Files.readAllBytes(image.toPath());
        Bitmap saved = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The saved JPEG is portrait, 1080 wide and 1920 tall.
        assertEquals(1080, saved.getWidth());
        assertEquals(1920, saved.getHeight());
        assertTrue(activity.messageText.getText().toString().contains("苏E12345"));
        // Accepted plates show in the blue colour resource.
        assertEquals(app.getColor(R.color.blue), activity.messageText.getCurrentTextColor());
    }

    @Test
    public void belowAccuracyShowsGreyTextAndKeepsScanning() throws Exception {
        // Accuracy 0.99 is more than this drawn plate reaches, so the read is shown but refused:
        // grey text and detecting stays true.
        NCNNPlateActivity activity = open("{\"accuracy\":0.99}");
        deliver(activity, PLATE);
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, activity.messageText.getVisibility());
        assertTrue(activity.messageText.getText().toString().contains("苏E12345"));
        assertEquals(Color.GRAY, activity.messageText.getCurrentTextColor());
        assertTrue(activity.detecting);
    }

    @Test
    public void missingOptionsKeepDefaultsAndNoImageIsSavedWhenAskedNot() throws Exception {
        // quality "high" is not a number, so quality keeps its default of 80, and the absent
        // showText and accuracy keep true and 0.8.
        NCNNPlateActivity activity = open("{\"interval\":300,\"saveImage\":false,\"quality\":\"high\"}");
        assertEquals(300, activity.options.interval);
        assertFalse(activity.options.saveImage);
        assertTrue(activity.options.showText);
        assertEquals(0.8f, activity.options.accuracy, 0);
        assertEquals(80, activity.options.quality);
        deliver(activity, PLATE);
        // With saveImage false the image extra is an empty string rather than missing.
        assertEquals("", shadowOf(activity).getResultIntent().getStringExtra("image"));
    }

    @Test
    public void aMissingPermissionRequestsAllFourAndOnlyTheCameraGrantMatters() {
        // Denying only CAMERA is enough to make the screen request all four permissions.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        ActivityController<NCNNPlateActivity> screen = Robolectric.buildActivity(NCNNPlateActivity.class).setup();
        NCNNPlateActivity activity = screen.get();
        CameraFrames.offerFullHd(activity.camera);
        assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // No recognizer is made until the camera permission arrives.
        assertNull(activity.recognizer);

        int[] refused = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        // Pausing first, as the dialog does, makes the later resume open the camera again.
        screen.pause(); // the permission dialog covers the screen
        // With every permission refused, the screen only shows the toast and still has no
        // recognizer.
        activity.onRequestPermissionsResult(1, PERMISSIONS, refused);
        assertNull(activity.recognizer);
        assertEquals("you refused the camera function", ShadowToast.getTextOfLatestToast());

        // VIBRATE and CAMERA granted, both storage permissions refused.
        int[] cameraOnly = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED}; // storage is refused on newer Android
        activity.onRequestPermissionsResult(1, PERMISSIONS, cameraOnly);
        // Resuming after the camera grant makes the recognizer and starts the preview.
        screen.resume();
        assertTrue(activity.recognizer.initSuccess);
        Camera camera = activity.camera;
        assertTrue(shadowOf(camera).isPreviewing());
        // The camera held at this point must be released on pause, not only the first one opened.
        screen.pause(); // the camera opened again is released again
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void backButtonClosesCameraAndTimerAndFinishes() {
        NCNNPlateActivity activity = open("{}");
        Camera camera = activity.camera;
        // The back button stops the preview, releases the camera and clears both camera and timer
        // before finishing.
        activity.backCameraButton.performClick();
        assertTrue(activity.isFinishing());
        assertNull(activity.camera);
        assertFalse(shadowOf(camera).isPreviewing());
        assertTrue(shadowOf(camera).isReleased());
        assertNull(activity.timer);
    }

    @Test
    public void withoutA16By9SizeThePreviewTakesTheClosestRatio() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        // Built without open, so no preview size has been offered yet.
        NCNNPlateActivity activity = Robolectric.buildActivity(NCNNPlateActivity.class).setup().get();
        Camera.Parameters parameters = activity.camera.getParameters();
        ShadowCamera.ShadowParameters sizes = Shadow.extract(parameters);
        // Replaces the offered sizes with 640x480 (4:3) and 800x480 (5:3). With no 16:9 size,
        // 800/480 = 1.67 lies closer to 16/9 = 1.78 than 640/480 = 1.33 does, so 800 is picked
        // once the surface exists.
        sizes.initSupportedPreviewSizes();
        sizes.addSupportedPreviewSize(640, 480);
        sizes.addSupportedPreviewSize(800, 480);
        activity.camera.setParameters(parameters);
        CameraFrames.createSurface(activity.surfaceView);
        assertEquals(800, activity.camera.getParameters().getPreviewSize().width);
        assertTrue(shadowOf(activity.camera).isPreviewing());
    }

    private static int flashImageColour(View button) {
        // The button's state shows as the colour at the centre of its background bitmap.
        Bitmap image = ((BitmapDrawable) button.getBackground()).getBitmap();
        return image.getPixel(image.getWidth() / 2, image.getHeight() / 2);
    }

    @Test
    public void flashButtonTogglesTorchExposureAndImage() {
        NCNNPlateActivity activity = open("{}");
        activity.flashButton.performClick();
        // Without FEATURE_CAMERA_FLASH the click only shows the no_flash toast and leaves the
        // torch off.
        assertEquals(app.getString(R.string.no_flash), ShadowToast.getTextOfLatestToast());
        assertFalse(Camera.Parameters.FLASH_MODE_TORCH.equals(activity.camera.getParameters().getFlashMode()));

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        activity.flashButton.performClick();
        Camera.Parameters on = activity.camera.getParameters();
        // Turning the torch on also lowers exposure compensation to -1 and turns the button image
        // yellow.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, on.getFlashMode());
        assertEquals(-1, on.getExposureCompensation());
        assertEquals(Color.rgb(255, 200, 0), flashImageColour(activity.flashButton));

        activity.flashButton.performClick();
        Camera.Parameters off = activity.camera.getParameters();
        // A second click turns the flash off, restores exposure 0 and the grey image, and leaves
        // the preview running.
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, off.getFlashMode());
        assertEquals(0, off.getExposureCompensation());
        assertEquals(Color.rgb(150, 150, 150), flashImageColour(activity.flashButton));
        assertTrue(shadowOf(activity.camera).isPreviewing());
    }

    @Test
    public void zoomBarScalesToTheCamerasMaxZoomOrSaysItHasNone() {
        NCNNPlateActivity activity = open("{}");
        activity.zoomSeekBar.setProgress(40);
        // The camera starts with no zoom support, so moving the bar only shows the toast.
        assertEquals("不支持调焦", ShadowToast.getTextOfLatestToast());

        Camera.Parameters parameters = activity.camera.getParameters();
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", "30");
        activity.camera.setParameters(parameters);
        activity.zoomSeekBar.setProgress(50);
        // With max-zoom 30, progress 50 gives zoom 15, half of the maximum.
        assertEquals(15, activity.camera.getParameters().getZoom());
    }

    @Test
    public void anUncaughtExceptionIsLoggedToTheDailyFile() throws Exception {
        open("{}");
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Opening the screen installs CrashLogger.instance as the default uncaught-exception
        // handler.
        assertEquals(CrashLogger.instance, handler);
        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("scanner broke"));

        String day = new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date());
        // The log is one file per day, named by the date in yyyyMMdd form, under logs in the
        // external files directory.
        File log = new File(app.getExternalFilesDir(""), "logs/log-" + day + ".txt");
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        // Version name and code are each written on their own line, followed by the stack trace
        // and message of the exception.
        assertTrue(text.contains("versionName=" + BuildConfig.VERSION_NAME + "\n"));
        assertTrue(text.contains("versionCode=" + BuildConfig.VERSION_CODE + "\n"));
        assertTrue(text.contains("NCNNPlateActivityTest.anUncaughtExceptionIsLoggedToTheDailyFile"));
        assertTrue(text.contains("scanner broke"));
    }
}
