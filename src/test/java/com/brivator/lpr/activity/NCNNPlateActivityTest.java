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
import android.view.SurfaceHolder;
import android.view.View;

import app.crash.CrashLogger;

import com.android.hx.park.BuildConfig;
import com.brivator.lpr.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
        shadowOf(app).grantPermissions(PERMISSIONS);
        NCNNPlateActivity activity = Robolectric.buildActivity(NCNNPlateActivity.class,
                new Intent(app, NCNNPlateActivity.class).putExtra("options", options)).setup().get();
        Camera.Parameters parameters = activity.camera.getParameters();
        ((ShadowCamera.ShadowParameters) Shadow.extract(parameters)).addSupportedPreviewSize(1920, 1080);
        activity.camera.setParameters(parameters);
        for (SurfaceHolder.Callback callback : shadowOf(activity.surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(activity.surfaceHolder);
        }
        return activity;
    }

    /** The camera delivers one frame of the picture once the interval has passed; waits for its analysis. */
    private static void deliver(NCNNPlateActivity activity, Bitmap picture) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread.sleep(activity.options.interval + 1);
        long before = activity.detectExecutor.getCompletedTaskCount();
        shadowOf(activity.camera).invokePreviewCallback(CameraFrames.toNv21(picture));
        for (int i = 0; i < 300 && activity.detectExecutor.getCompletedTaskCount() == before; i++) {
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPlateAboveAccuracyReturnsNumberColourAndSavedImage() throws Exception {
        NCNNPlateActivity activity = open("{}");
        assertEquals(1920, activity.camera.getParameters().getPreviewSize().width);
        assertEquals(View.GONE, activity.maskView.getVisibility());
        deliver(activity, PLATE);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("苏E12345", result.getStringExtra("number"));
        assertEquals("蓝色", result.getStringExtra("color"));
        File image = new File(result.getStringExtra("image"));
        assertEquals(new File(app.getExternalFilesDir(""), "images"), image.getParentFile());
        byte[] jpeg = Files.readAllBytes(image.toPath());
        Bitmap saved = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(1080, saved.getWidth());
        assertEquals(1920, saved.getHeight());
        assertTrue(activity.messageText.getText().toString().contains("苏E12345"));
        assertEquals(app.getColor(R.color.blue), activity.messageText.getCurrentTextColor());
    }
}
