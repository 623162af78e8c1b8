/*
 * Draws a scanner-style overlay: a translucent black mask over everything outside a rectangular
 * frame, plus blue corner marks along the frame's edges. The frame is recomputed on every draw
 * from the width and height given to the constructor, not from the view's measured size. compact
 * chooses between a wide frame and a centred half-size one. frameRect and the frame fields are
 * public and only hold values after the first draw.
 */
package app.scan.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

public class CameraOverlayView extends View {
	public boolean compact = true;
	public Rect frameRect;
	public final Paint maskPaint = new Paint();
	public int frameWidth;
	public int frameHeight;
	public int frameLeft;
	public int frameTop;
	public int viewWidth;
	public int viewHeight;
	public final Paint cornerPaint = new Paint();
	
	/**
	 * The mask is drawn from 0,0 out to these sizes, so they should match the area the view
	 * actually covers.
	 */
	public CameraOverlayView(Context context, int viewWidth, int viewHeight, boolean compact) {
		super(context);
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		this.compact = compact;
	}
	@Override
	public void onDraw(Canvas canvas) {
		// Example at 1080 by 1920: compact gives left 45, top 384, width 990, height 768, so the
		// rect runs from 45,384 to 1035,1152. Otherwise it gives left 270, top 480, width 540,
		// height 960, which is centred.
		if (compact) {
			frameLeft = viewWidth / 24;
			frameTop = viewHeight / 5;
			frameWidth = viewWidth * 11 / 12;
			frameHeight = (int) (viewHeight * 0.4);
		} else {
			frameLeft = viewWidth / 4;
			frameTop = viewHeight / 4;
			frameWidth = viewWidth / 2;
			frameHeight = viewHeight / 2;	
		}
		frameRect = new Rect(frameLeft, frameTop, frameLeft + frameWidth, frameTop + frameHeight);
		
		// 扫描框外的半透明遮罩
		maskPaint.setColor(Color.argb(100, 0, 0, 0));
		// The four bands (top, left, right, bottom) do not overlap, so the mask alpha is never
		// applied twice and the frame interior stays clear.
		canvas.drawRect(0, 0, viewWidth, frameRect.top, maskPaint);
		canvas.drawRect(0, frameRect.top, frameRect.left, frameRect.bottom, maskPaint);
		canvas.drawRect(frameRect.right, frameRect.top, viewWidth, frameRect.bottom,maskPaint);
		canvas.drawRect(0, frameRect.bottom, viewWidth, viewHeight, maskPaint);
		
		// The lines are inset by 7 px because the 12 px stroke is centred on the line. Its 6 px
		// half-width then keeps each mark inside the frame edge.
		int offset_ = 7;
		cornerPaint.setColor(Color.rgb(30, 144, 255));
		cornerPaint.setStrokeWidth(12);
		cornerPaint.setAntiAlias(true);
		// 角线长度为扫描框左边距的两倍
		int distance_ = frameRect.left;
		
		//上方横线与左侧竖线
		canvas.drawLine(frameRect.left + offset_, frameRect.top + offset_, frameRect.left + distance_ * 2, frameRect.top + offset_, cornerPaint);  //横线
		// Each mark reaches twice the frame's left offset from its corner. That is 90 px in the
		// compact example, but 540 px in the other case. There it equals the frame width, so the
		// two horizontal marks cover the whole edge.
		canvas.drawLine(frameRect.right - distance_ * 2, frameRect.top + offset_, frameRect.right, frameRect.top + offset_, cornerPaint);  //横线
		
		canvas.drawLine(frameRect.left + offset_, frameRect.top + 2, frameRect.left + offset_, frameRect.top + distance_ * 2, cornerPaint);  //竖线
		canvas.drawLine(frameRect.left + offset_, frameRect.bottom - distance_ * 2, frameRect.left + offset_, frameRect.bottom - offset_, cornerPaint);  //竖线
		
		//下方横线与右侧竖线
		canvas.drawLine(frameRect.left + 2, frameRect.bottom - offset_, frameRect.left + distance_ * 2, frameRect.bottom - offset_, cornerPaint);  //横线
		canvas.drawLine(frameRect.right - distance_ * 2, frameRect.bottom - offset_, frameRect.right - offset_, frameRect.bottom - offset_, cornerPaint);  //横线
		
		canvas.drawLine(frameRect.right - offset_, frameRect.top + 2, frameRect.right - offset_, frameRect.top + distance_ * 2, cornerPaint);  //竖线
		canvas.drawLine(frameRect.right - offset_, frameRect.bottom - distance_ * 2, frameRect.right - offset_, frameRect.bottom - 2, cornerPaint);  //竖线
	}
}
