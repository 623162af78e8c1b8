/*
 * Checks the CameraX scanning path and the two scan-frame overlays under Robolectric. analyzerWith
 * builds a FrameAnalyzer on a ScannerView with an initialised PlateRecognition and a ResultHandler
 * whose callback adds each plate to the shared plates list. The first two tests feed a single
 * frame, then idle the main looper, and check what reached the list and whether the handler was
 * dropped. The last two draw the views into bitmaps and check pixels inside and outside the scan
 * frame.
 */
package app.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;

import com.brivator.lpr.scanner.ScannerView;
import com.brivator.lpr.view.PlateScanRectView;
import com.tencent.yolov5ncnn.PlateRecognition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import park.hoststubs.CameraFrames;

@RunWith(RobolectricTestRunner.class)
public class ScanViewsTest {
    private final Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> plates = new ArrayList<>();

    private FrameAnalyzer analyzerWith(ResultHandler handler) {
        FrameAnalyzer analyzer = new FrameAnalyzer(new ScannerView(screen, null));
        analyzer.plateRecognition = new PlateRecognition();
        // Asserting init makes every test fail at once when the recognizer cannot load, instead of
        // reporting a missed plate.
        assertTrue(analyzer.plateRecognition.init(screen, screen.getAssets()));
        handler.callback = plates::add;
        analyzer.previewHandler = handler;
        return analyzer;
    }

    @Test
    public void aPlateInTheScanFrameReachesTheCallbackOnce() {
        ResultHandler handler = new ResultHandler();
        FrameAnalyzer analyzer = analyzerWith(handler);
        analyzer.analyze(CameraFrames.toImageProxy(
                CameraFrames.drawPlate("苏E12345", Color.rgb(20, 60, 200), Color.WHITE)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("苏E12345"), plates);
        // The analyzer drops its handler after a read, which is what keeps the plate from reaching
        // the callback a second time.
        assertNull(analyzer.previewHandler);
    }

    @Test
    public void aFrameWithoutPlateSendsAMissAndKeepsTheHandler() {
        ResultHandler handler = new ResultHandler();
        FrameAnalyzer analyzer = analyzerWith(handler);
        Bitmap street = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        street.eraseColor(Color.rgb(90, 90, 90));
        analyzer.analyze(CameraFrames.toImageProxy(street));
        // The miss is already queued as message 1 before the looper runs, so it is sent from the
        // analyzing call itself.
        assertTrue(handler.hasMessages(1));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(plates.isEmpty());
        // Keeping the same handler after a miss lets the next frame still report.
        assertSame(handler, analyzer.previewHandler);
    }

    @Test
    public void theScanFrameLiesInsideThePictureAndTheOverlayMasksAroundIt() {
        ScannerView view = new ScannerView(screen, null);
        // Width 1920 and height 1080 are passed in, so left and right scale by 1080/320 and top
        // and bottom by 1920/470: left 16 gives 16*1080/320 = 54, right 304 gives 1026, top 187
        // gives 187*1920/470 = 763, bottom 283 gives 1156.
        Rect crop = view.getFrameRect(1920, 1080);
        // 320x470 screen: frame 16,187 288x96, seen on the 1920x1080 picture turned a quarter
        assertEquals(new Rect(54, 763, 1026, 1156), crop);
        // Top and height run along the picture's 1920 width and left and width along its 1080
        // height, matching how FrameAnalyzer crops.
        assertTrue(crop.top + crop.height() <= 1920 && crop.left + crop.width() <= 1080);

        ScanOverlayView overlay = view.overlayView;
        Bitmap shown = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        // The overlay needs a layout of the bitmap's size before draw.
        overlay.layout(0, 0, 320, 470);
        overlay.draw(new Canvas(shown));
        // (5,5) and (160,300) lie outside the frame's rows 187 to 283 and take the mask colour;
        // (160,235) lies inside and stays fully transparent.
        assertEquals(overlay.maskColor, shown.getPixel(5, 5));
        assertEquals(overlay.maskColor, shown.getPixel(160, 300));
        assertEquals(0, shown.getPixel(160, 235));
    }

    @Test
    public void plateScanRectViewMasksOutsideAndMarksTheCorners() {
        PlateScanRectView view = new PlateScanRectView(screen);
        view.layout(0, 0, 1080, 1920);
        Bitmap shown = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shown));
        // horizontal: left 226, top 288, right 854, bottom 1497
        assertEquals(Color.parseColor("#66000000"), shown.getPixel(100, 100));
        assertEquals(Color.parseColor("#66000000"), shown.getPixel(1000, 1000));
        assertEquals(0, shown.getPixel(540, 900));
        // Corner marks: 10 px right of the frame's left edge on its top row, and 10 px above its
        // bottom edge on its right column.
        assertEquals(Color.parseColor("#59D4D1"), shown.getPixel(236, 288));
        assertEquals(Color.parseColor("#59D4D1"), shown.getPixel(854, 1487));
        // 1920 - 1497 = 423, the screen height below the frame.
        assertEquals(1920 - 1497, view.getBottomHeight());

        // The vertical layout moves the frame's bottom to 1190, so the height below it becomes
        // 730.
        view.setHorizontal(false);
        view.draw(new Canvas(shown));
        assertEquals(1920 - 1190, view.getBottomHeight());
    }
}
