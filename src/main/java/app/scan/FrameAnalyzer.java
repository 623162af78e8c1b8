/*
 * Turns each CameraX analysis frame into a cropped, rotated bitmap, runs plate detection on it and
 * reports the outcome to previewHandler. A frame with a non-empty label sends what 0 with the
 * label and clears previewHandler, so later frames are only logged until a new handler is set. A
 * frame with no label sends what 1, and ResultHandler handles both codes.
 */
package app.scan;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;

import com.tencent.yolov5ncnn.PlateRecognition;
import com.tencent.yolov5ncnn.YoloV5Ncnn;
import com.brivator.lpr.scanner.ScannerView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class FrameAnalyzer implements ImageAnalysis.Analyzer {

    public static final String TAG = "FrameAnalyzer";

    /**
     * Supplies the frame rectangle used to crop each bitmap.
     */
    public final ScannerView scannerView;
    /**
     * While null, frames are skipped; it is cleared after the first recognised label.
     */
    public Handler previewHandler;
    public PlateRecognition plateRecognition;

    public FrameAnalyzer(ScannerView scannerView) {
        this.scannerView = scannerView;
    }

    public final Bitmap toBitmap(ImageProxy image) {
        ImageProxy.PlaneProxy[] planes = image.getPlanes();
        ByteBuffer yBuffer = planes[0].getBuffer();
        ByteBuffer uBuffer = planes[1].getBuffer();
        ByteBuffer vBuffer = planes[2].getBuffer();

        int ySize = yBuffer.remaining();
        int uSize = uBuffer.remaining();
        int vSize = vBuffer.remaining();

        // Sized to hold all three planes back to back.
        byte[] nv21 = new byte[ySize + uSize + vSize];
        //U and V are swapped
        yBuffer.get(nv21, 0, ySize);
        // The bytes are laid out Y, then V at offset ySize, then U at offset ySize plus vSize.
        vBuffer.get(nv21, ySize, vSize);
        uBuffer.get(nv21, ySize + vSize, uSize);

        try {
            YuvImage yuvImage = new YuvImage(nv21, ImageFormat.NV21, image.getWidth(), image.getHeight(), null);
            ByteArrayOutputStream out = new ByteArrayOutputStream(nv21.length);
            Rect crop = new Rect(0, 0, yuvImage.getWidth(), yuvImage.getHeight());
            // The frame is encoded as a JPEG at quality 90 and decoded again to get a Bitmap.
            yuvImage.compressToJpeg(crop, 90, out);
            Bitmap bitmap = BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());
            out.close();
            Matrix matrix = new Matrix();
            matrix.setRotate(90);
            crop = scannerView.getFrameRect(bitmap.getWidth(), bitmap.getHeight());
            // The crop's top and height become the x and width, and its left and width become the
            // y and height, so the rectangle is read transposed on the unrotated bitmap, which the
            // matrix then turns 90 degrees.
            return Bitmap.createBitmap(bitmap, crop.top, crop.left, crop.height(), crop.width(), matrix, true);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached when building the bitmap throws an IOException.
        return null;
    }

    @Override
    public void analyze(@NonNull ImageProxy image) {
        try {
            if (previewHandler != null) {
                Bitmap bitmap = toBitmap(image);
                if (bitmap != null) {
                    if (plateRecognition == null) {
                        image.close();
                        return;
                    }
                    //识别是否为车牌
                    YoloV5Ncnn.Obj[] objects = plateRecognition.detect(bitmap, false);
                    String label = "";
                    if (objects != null && objects.length > 0) {
                        //compare obj's prob, get the biggest
                        YoloV5Ncnn.Obj obj = null;
                        for (YoloV5Ncnn.Obj candidate : objects) {
                            // With >= ties go to the later candidate: probabilities 0.6, 0.9, 0.9
                            // pick the third, and a first candidate with probability 0 is still
                            // chosen.
                            float maxFloat = obj == null ? 0.0f : obj.prob;
                            if (candidate.prob >= maxFloat) {
                                obj = candidate;
                            }
                        }
                        if (obj != null) {
                            label = obj.label;
                        }
                    }
                    //识别到车牌字符串后，发送消息处理
                    Message msg;
                    // An empty label means nothing was detected, so the message carries no text.
                    if (!"".equals(label)) {
                        msg = Message.obtain(previewHandler, 0, label);
                        // Clearing the handler means only one result message is sent per handler.
                        previewHandler = null;
                    } else {
                        msg = Message.obtain(previewHandler, 1);
                    }
                    msg.sendToTarget();
                } else {
                    Log.d("analyze", "image is null");
                }
            } else {
                Log.d(TAG, "previewHandler is null");
            }
            // The analysis thread pauses 100 milliseconds after each frame before the image is
            // closed.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
            image.close();
        } catch (Exception e) {
            e.printStackTrace();
            image.close();
        }

        image.close();
    }
}
