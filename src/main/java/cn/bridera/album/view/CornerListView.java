/*
 * ListView clipped to a rounded rectangle the size of the view.
 */
package cn.bridera.album.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 圆角列表
 */
public class CornerListView extends ListView {

	private final Path corner = new Path();
	private final float radius;

	public CornerListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 8 dp in pixels, so 16 px at density 2.
		radius = 8 * getResources().getDisplayMetrics().density;
	}

	@Override
	public void draw(Canvas canvas) {
		corner.reset();
		corner.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), radius, radius, Path.Direction.CW);
		canvas.save();
		// Clipping in draw rather than onDraw also clips children, dividers and scroll bars.
		canvas.clipPath(corner);
		super.draw(canvas);
		canvas.restore();
	}
}
