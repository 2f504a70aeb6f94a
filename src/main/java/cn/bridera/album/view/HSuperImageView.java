/*
 * Shows one sticker bitmap placed by point, degree and scale. onTouchEvent changes these fields:
 * one finger moves point, and two fingers multiply scale by the change in their distance and add
 * the change in their angle. onDraw applies the fields as translate, rotate, scale. sticker()
 * builds the text-bearing bitmap lazily, and each setter that changes image or text clears it.
 * getSaveBitmap bakes the same scale and rotation into a new bitmap.
 */
package cn.bridera.album.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 贴图：一个手指拖动，两个手指旋转和缩放；可在图上写字（对话气泡）
 */
public class HSuperImageView extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Bitmap bitmap;
	// 贴图（含文字），图或文字改变时重画
	private Bitmap sticker;
	private String text;
	/**
	 * Sticker center in view coordinates; setters copy the given Point, so a caller's object is
	 * not shared.
	 */
	private Point point = new Point();
	private float degree;
	private float scale = 1;
	// 上一次触摸的位置、两指距离和角度
	private float lastX, lastY, lastDistance, lastAngle;

	public HSuperImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		textPaint.setColor(Color.BLACK);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(16 * getResources().getDisplayMetrics().density);
	}

	public void setCPoint(Point point) {
		this.point = new Point(point);
		invalidate();
	}

	public void setText(String text) {
		this.text = text;
		// Cleared so the next draw rebuilds it with the new text.
		sticker = null;
		invalidate();
	}

	public int getPointX() {
		return point.x;
	}

	public int getPointY() {
		return point.y;
	}

	public float getDegree() {
		return degree;
	}

	public float getScale() {
		return scale;
	}

	public void setImageBitmap(Bitmap bitmap, Point point, float degree, float scale) {
		this.bitmap = bitmap;
		this.sticker = null;
		this.point = new Point(point);
		this.degree = degree;
		this.scale = scale;
		invalidate();
	}

	public void setImageBitmap(int resId, Point point, float degree, float scale) {
		setImageBitmap(BitmapFactory.decodeResource(getResources(), resId), point, degree, scale);
	}

	// 贴图（含文字）
	private Bitmap sticker() {
		if (sticker == null) {
			// Without text the original bitmap is used as is, with no copy.
			sticker = bitmap;
			if (text != null && text.length() > 0) {
				sticker = bitmap.copy(Bitmap.Config.ARGB_8888, true);
				// A baseline at (h − ascent − descent)/2 centers the glyphs: h=100, ascent −15 and
				// descent 4 give 55.5, and the text spans 40.5 to 59.5.
				new Canvas(sticker).drawText(text, sticker.getWidth() / 2f,
						(sticker.getHeight() - textPaint.ascent() - textPaint.descent()) / 2f, textPaint);
			}
		}
		return sticker;
	}

	/**
	 * 旋转、缩放后的贴图，中心在 (getPointX(), getPointY())；没有贴图时为 null
	 */
	public Bitmap getSaveBitmap() {
		if (bitmap == null) {
			return null;
		}
		Matrix matrix = new Matrix();
		// Scale and rotation are about the origin; createBitmap sizes the result to the
		// transformed bounds, so the result's center is the sticker's center.
		matrix.postScale(scale, scale);
		matrix.postRotate(degree);
		Bitmap sticker = sticker();
		return Bitmap.createBitmap(sticker, 0, 0, sticker.getWidth(), sticker.getHeight(), matrix, true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (bitmap == null) {
			return;
		}
		Bitmap sticker = sticker();
		canvas.save();
		// Canvas transforms apply to later drawing in reverse order, so the bitmap is centered on
		// the origin, scaled, rotated, then moved to point.
		canvas.translate(point.x, point.y);
		canvas.rotate(degree);
		canvas.scale(scale, scale);
		canvas.drawBitmap(sticker, -sticker.getWidth() / 2f, -sticker.getHeight() / 2f, paint);
		canvas.restore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (bitmap == null) {
			// Returning false without a bitmap leaves the touch to other views.
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			lastDistance = distance(event);
			lastAngle = angle(event);
			break;
		case MotionEvent.ACTION_MOVE:
			if (event.getPointerCount() == 1) {
				// Only the change since the last event is added, because lastX and lastY are
				// updated each time.
				point.offset((int) (event.getX() - lastX), (int) (event.getY() - lastY));
				lastX = event.getX();
				lastY = event.getY();
			} else if (lastDistance > 0) {
				scale *= distance(event) / lastDistance;
				degree += angle(event) - lastAngle;
				lastDistance = distance(event);
				lastAngle = angle(event);
			}
			invalidate();
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// 剩下的手指继续拖动
			int index = event.getActionIndex() == 0 ? 1 : 0;
			lastX = event.getX(index);
			lastY = event.getY(index);
			break;
		}
		return true;
	}

	private float distance(MotionEvent event) {
		// Reads pointers 0 and 1, so it needs at least two pointers.
		return (float) Math.hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
	}

	private float angle(MotionEvent event) {
		// The angle is in degrees to match canvas.rotate.
		return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
	}
}
