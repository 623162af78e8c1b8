/*
 * Draws a plate-scanning overlay: a translucent mask over everything outside a scan rectangle,
 * plus short strokes marking the rectangle's four corners. The rectangle's edges come from the
 * static ratios applied to the view's current size on every draw. The horizontal flag chooses
 * between two layouts. Each draw also records the height of the masked strip below the rectangle,
 * which getBottomHeight returns; it reads 0 until the first draw.
 */
package com.brivator.lpr.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.brivator.lpr.R;

public class PlateScanRectView extends View {

  public Paint linePaint, maskPaint;
  /**
   * These ratios are static, so changing one moves the rectangle in every instance on its next
   * draw.
   */
  public static double horizontalTopRatio = 0.15;
  public static double verticalTopRatio = 0.26;

  public static double horizontalBottomRatio = 0.8;
  public static double verticalBottomRatio = 0.63;

  public static double horizontalSideRatio = 0.21;

  public boolean horizontal = true;
  /**
   * Set only inside onDraw, so it reflects the size from the most recent draw.
   */
  public int bottomHeight;
  public int lineLength;
  public int lineWidth;

  public PlateScanRectView(Context context) {
    this(context, null);
  }

  public PlateScanRectView(Context context, AttributeSet attrs) {
    this(context, attrs, -1);
  }

  /**
   * Dimension values are truncated to whole pixels. The stroke width is set here, so later changes
   * to lineWidth do not affect linePaint.
   */
  public PlateScanRectView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    int topMargin = (int) getResources().getDimension(R.dimen.camera_top_margin);

    lineLength = (int) getResources().getDimension(R.dimen.camera_rect_line_length);

    lineWidth = (int) getResources().getDimension(R.dimen.camera_rect_lint_width);

    linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    linePaint.setColor(Color.parseColor("#59D4D1"));
    linePaint.setStyle(Paint.Style.STROKE);
    linePaint.setStrokeWidth(lineWidth);

    maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    maskPaint.setColor(Color.parseColor("#66000000"));

    Paint bottomMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    bottomMaskPaint.setColor(Color.parseColor("#99000000"));
  }

  public int getBottomHeight() {
    return bottomHeight;
  }

  @Override public void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    int w = getWidth();
    int h = getHeight();
    int top = 0;
    int right = 0;
    int left = 0;
    int bottom = 0;

    // For a view about 1000 px tall in horizontal mode, top is near 150 and bottom near 780,
    // giving a bottomHeight of about 220. The vertical layout leaves left at 0 and sets right to
    // w, so the side masks draw nothing there.
    if (horizontal) {
      left = (int) (w * horizontalSideRatio);
      top = (int) (h * horizontalTopRatio);
      bottom = (int) (h * (horizontalBottomRatio - 0.02));
      right = w - left;
    } else {
      top = (int) (h * verticalTopRatio);
      bottom = (int) (h * (verticalBottomRatio - 0.01));
      right = w;
    }

    // darken everything outside the scan rectangle
    canvas.drawRect(new Rect(0, 0, w, top), maskPaint);
    canvas.drawRect(new Rect(0, bottom, w, h), maskPaint);
    canvas.drawRect(new Rect(0, top, left, bottom), maskPaint);
    canvas.drawRect(new Rect(right, top, w, bottom), maskPaint);

    bottomHeight = h - bottom;

    // corner markers of the scan rectangle
    canvas.drawLine(left, top, left + lineLength, top, linePaint);
    canvas.drawLine(left, top, left, top + lineLength, linePaint);
    canvas.drawLine(right, top, right - lineLength, top, linePaint);
    canvas.drawLine(right, top, right, top + lineLength, linePaint);
    canvas.drawLine(left, bottom, left + lineLength, bottom, linePaint);
    canvas.drawLine(left, bottom, left, bottom - lineLength, linePaint);
    canvas.drawLine(right, bottom, right - lineLength, bottom, linePaint);
    canvas.drawLine(right, bottom, right, bottom - lineLength, linePaint);
  }

  /**
   * This does not redraw the view, so the new layout appears only on the next draw.
   */
  public void setHorizontal(boolean horizontal) {
    this.horizontal = horizontal;
  }
}
