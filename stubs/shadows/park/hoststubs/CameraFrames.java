// Stand-in for the phone's back camera (not on these machines): makes the frames it would deliver
// from an upright picture, turned a quarter back as the camera of an upright phone delivers them,
// as NV21 preview bytes (old Camera API) or as a CameraX ImageProxy with Y, U and V planes.
package park.hoststubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.media.Image;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;

import static org.robolectric.Shadows.shadowOf;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import java.nio.ByteBuffer;
import java.util.concurrent.ThreadPoolExecutor;

public final class CameraFrames {
    private CameraFrames() {
    }

    /** The back camera offers 1920x1080 previews (Robolectric keeps a camera's parameters across opens). */
    public static void offerFullHd(Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        ((ShadowCamera.ShadowParameters) Shadow.extract(parameters)).addSupportedPreviewSize(1920, 1080);
        camera.setParameters(parameters);
    }

    /** Android creates the view's surface: its holder's callbacks hear surfaceCreated. */
    public static void createSurface(SurfaceView view) {
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(view.getHolder());
        }
    }

    /** The camera hands one frame to its preview callback; waits (15 s at most) until the worker has analysed it. */
    public static void deliver(Camera camera, byte[] frame, ThreadPoolExecutor worker) throws InterruptedException {
        long before = worker.getCompletedTaskCount();
        shadowOf(camera).invokePreviewCallback(frame);
        for (int i = 0; i < 300 && worker.getCompletedTaskCount() == before; i++) {
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An upright 1080x1920 street-grey picture with a plate of that colour in its middle. */
    public static Bitmap drawPlate(String number, int plateColor, int textColor) {
        Bitmap picture = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(Color.rgb(90, 90, 90));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(plateColor);
        canvas.drawRoundRect(new RectF(210, 855, 870, 1065), 16, 16, paint);
        paint.setColor(textColor);
        paint.setTextSize(110);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(number, 540, 1000, paint);
        return picture;
    }

    /** The picture as the camera's NV21 preview frame: height x width, a quarter turn back. */
    public static byte[] toNv21(Bitmap upright) {
        int uw = upright.getWidth(), uh = upright.getHeight();
        int[] pixels = new int[uw * uh];
        upright.getPixels(pixels, 0, uw, 0, 0, uw, uh);
        int width = uh, height = uw;
        byte[] nv21 = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = pixels[x * uw + (uw - 1 - y)];
                int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
                nv21[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if (y % 2 == 0 && x % 2 == 0) {
                    int chroma = width * height + (y / 2) * width + x;
                    nv21[chroma] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    nv21[chroma + 1] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        return nv21;
    }

    /** The same frame as CameraX hands it: planes over the NV21 bytes, V and U interleaved. */
    public static ImageProxy toImageProxy(Bitmap upright) {
        byte[] nv21 = toNv21(upright);
        int width = upright.getHeight(), height = upright.getWidth(), ySize = width * height;
        ImageProxy.PlaneProxy[] planes = {
                plane(ByteBuffer.wrap(nv21, 0, ySize), width, 1),
                plane(ByteBuffer.wrap(nv21, ySize + 1, ySize / 2 - 1), width, 2),
                plane(ByteBuffer.wrap(nv21, ySize, ySize / 2 - 1), width, 2)};
        return new ImageProxy() {
            private Rect cropRect = new Rect(0, 0, width, height);

            @Override public void close() { }
            @Override public Rect getCropRect() { return cropRect; }
            @Override public void setCropRect(Rect rect) { cropRect = rect; }
            @Override public int getFormat() { return ImageFormat.YUV_420_888; }
            @Override public int getHeight() { return height; }
            @Override public int getWidth() { return width; }
            @Override public PlaneProxy[] getPlanes() { return planes; }
            @Override public ImageInfo getImageInfo() { return null; }
            @Override public Image getImage() { return null; }
        };
    }

    private static ImageProxy.PlaneProxy plane(ByteBuffer buffer, int rowStride, int pixelStride) {
        ByteBuffer slice = buffer.slice();
        return new ImageProxy.PlaneProxy() {
            @Override public int getRowStride() { return rowStride; }
            @Override public int getPixelStride() { return pixelStride; }
            @Override public ByteBuffer getBuffer() { return slice; }
        };
    }
}
