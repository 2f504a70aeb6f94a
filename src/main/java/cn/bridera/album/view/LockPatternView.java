/*
 * 3x3 pattern input: touches add dots to pattern in the order they are reached, each dot once.
 * ACTION_UP hands the string to the listener if any dot was hit. onDraw reads the same pattern to
 * draw connecting lines, plus a line from the last dot to the finger while drawing, and marks
 * chosen dots larger and colored.
 */
package cn.bridera.album.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 手势密码九宫格：手指依次划过的点（0-8，从左上按行编号）在抬起时以字符串（如"0124"）交给监听
 */
public class LockPatternView extends View {

	public interface OnPatternListener {
		void onPattern(String pattern);
	}

	private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final StringBuilder pattern = new StringBuilder();
	private OnPatternListener listener;
	private float touchX, touchY;
	private boolean drawing;

	public LockPatternView(Context context, AttributeSet attrs) {
		super(context, attrs);
		linePaint.setColor(Color.rgb(0x33, 0xB5, 0xE5));
		linePaint.setStrokeWidth(8);
	}

	public void setOnPatternListener(OnPatternListener listener) {
		this.listener = listener;
	}

	/** 每格边长 */
	private float cell() {
		// Cells are square and sized from the shorter side; x and y center the grid, with column
		// i%3 and row i/3.
		return Math.min(getWidth(), getHeight()) / 3f;
	}

	private float x(int i) {
		return (getWidth() - 3 * cell()) / 2 + (i % 3 + 0.5f) * cell();
	}

	private float y(int i) {
		return (getHeight() - 3 * cell()) / 2 + (i / 3 + 0.5f) * cell();
	}

	/** 把触点落在的点加入手势；跨过中间未选的点时一并加入 */
	private void touch(float tx, float ty) {
		for (int i = 0; i < 9; i++) {
			// Hit radius is cell/3 and dots are one cell apart, so hit circles never overlap and
			// one touch adds at most one dot.
			if (Math.hypot(tx - x(i), ty - y(i)) < cell() / 3 && pattern.indexOf(String.valueOf(i)) < 0) {
				if (pattern.length() > 0) {
					int last = pattern.charAt(pattern.length() - 1) - '0';
					int mid = (last + i) / 2;
					// Even row and column sums mean the dots are two steps apart in a row, column
					// or diagonal, with dot (last+i)/2 between them. So 0 to 2 adds 1, 0 to 8 adds
					// 4 and 2 to 6 adds 4, while 0 to 5 adds nothing.
					if ((last % 3 + i % 3) % 2 == 0 && (last / 3 + i / 3) % 2 == 0
							&& pattern.indexOf(String.valueOf(mid)) < 0) {
						pattern.append(mid);
					}
				}
				pattern.append(i);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		touchX = event.getX();
		touchY = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Each new touch starts an empty pattern.
			pattern.setLength(0);
			drawing = true;
			touch(touchX, touchY);
			break;
		case MotionEvent.ACTION_MOVE:
			touch(touchX, touchY);
			break;
		case MotionEvent.ACTION_UP:
			touch(touchX, touchY);
			drawing = false;
			if (listener != null && pattern.length() > 0) {
				listener.onPattern(pattern.toString());
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			// Cancel keeps the dots but stops the trailing line, and reports nothing.
			drawing = false;
			break;
		}
		invalidate();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		for (int i = 0; i < pattern.length(); i++) {
			int p = pattern.charAt(i) - '0';
			if (i > 0) {
				int q = pattern.charAt(i - 1) - '0';
				canvas.drawLine(x(q), y(q), x(p), y(p), linePaint);
			}
			if (drawing && i == pattern.length() - 1) {
				canvas.drawLine(x(p), y(p), touchX, touchY, linePaint);
			}
		}
		for (int i = 0; i < 9; i++) {
			boolean on = pattern.indexOf(String.valueOf(i)) >= 0;
			dotPaint.setColor(on ? linePaint.getColor() : Color.GRAY);
			// Chosen dots use radius cell/6 in the line color, the others cell/8 in gray.
			canvas.drawCircle(x(i), y(i), cell() / (on ? 6 : 8), dotPaint);
		}
	}
}
