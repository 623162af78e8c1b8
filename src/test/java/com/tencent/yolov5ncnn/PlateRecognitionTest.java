/*
 * Runs the plate recognizer under Robolectric on drawn pictures. Each test builds a fresh
 * PlateRecognition, initialises it from the app's assets, and checks what detect returns: the
 * number, colour name, confidence and box of each plate. A separate test checks that a recognizer
 * never initialised returns null.
 */
package com.tencent.yolov5ncnn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import park.hoststubs.CameraFrames;

@RunWith(RobolectricTestRunner.class)
public class PlateRecognitionTest {

    /**
     * Asserts that init succeeds before detect, so a failed model load shows up here and not as a
     * null array further on.
     */
    private static YoloV5Ncnn.Obj[] read(Bitmap picture) {
        Context context = RuntimeEnvironment.getApplication();
        PlateRecognition recognition = new PlateRecognition();
        assertTrue(recognition.init(context, context.getAssets()));
        return recognition.detect(picture, false);
    }

    @Test
    public void readsBlueAndYellowPlatesWithTheirColourAndBox() {
        YoloV5Ncnn.Obj[] blue = read(CameraFrames.drawPlate("苏E12345", Color.rgb(20, 60, 200), Color.WHITE));
        assertEquals(1, blue.length);
        assertEquals("苏E12345", blue[0].label);
        assertEquals("蓝色", blue[0].color);
        assertTrue(blue[0].prob > 0 && blue[0].prob <= 1);
        // drawPlate paints the plate over x 210..870 and y 855..1065, so the expected box is x
        // 210, y 855, width 660, height 210, each within 3 pixels.
        assertArrayEquals(new float[]{210, 855, 660, 210},
                new float[]{blue[0].x, blue[0].y, blue[0].w, blue[0].h}, 3);

        YoloV5Ncnn.Obj[] yellow = read(CameraFrames.drawPlate("京B6789D", Color.rgb(240, 190, 20), Color.BLACK));
        assertEquals("京B6789D", yellow[0].label);
        assertEquals("黄色", yellow[0].color);
    }

    @Test
    public void noPlateColourGivesNoObject() {
        Bitmap grey = Bitmap.createBitmap(480, 640, Bitmap.Config.RGB_565);
        grey.eraseColor(Color.GRAY);
        // A picture with no plate colour gives an empty array, not null.
        assertEquals(0, read(grey).length);
    }

    @Test
    public void detectBeforeInitReturnsNull() {
        assertNull(new PlateRecognition().detect(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), false));
    }
}
