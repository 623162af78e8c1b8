/*
 * Draws a translucent mask around a centred scanning frame. getFrameRect builds the frame from
 * screenSize on its first call and caches it, so screenSize must be set before that call. onDraw
 * paints four rectangles around frameRect and draws nothing until the rectangle exists.
 */
package app.scan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

public final class ScanOverlayView extends View {
    @Nullable
    public Rect frameRect;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public int lineWidth = 0;
    /**
     * ARGB black with alpha 0xb0, about 69 percent opaque.
     */
    public int maskColor = 0xb0000000;
    public boolean showGrid = true;

    public Point screenSize;

    public ScanOverlayView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public Rect getFrameRect() {
        if (frameRect == null) {
            //计算扫码框的宽高
            int width = screenSize.x * 9 / 10;
            int height = width / 3;
            if (height > 300) {
                height = 300;
            }
            //扫描框左上角开始的点
            int left = (screenSize.x - width) / 2;
            int top = (screenSize.y - height) / 2;
            frameRect = new Rect(left, top, left + width, top + height);
        }

        return frameRect;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (frameRect != null) {
            // 扫描框外的半透明遮罩
            paint.setColor(maskColor);
            int width = getWidth();
            int height = getHeight();
            // Four bands cover above, left of, right of and below the frame without overlapping,
            // leaving the frame itself clear.
            canvas.drawRect(0, 0, width, frameRect.top, paint);
            canvas.drawRect(0, frameRect.top, frameRect.left, frameRect.bottom, paint);
            canvas.drawRect(frameRect.right, frameRect.top, width, frameRect.bottom, paint);
            canvas.drawRect(0, frameRect.bottom, width, height, paint);
        }
    }
}
