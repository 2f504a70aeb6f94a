// Replacement for the unserved SlidingMenu library: the content lies above a menu view, and a swipe to the right slides it aside to open the menu.
package com.slidingmenu.lib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends ViewGroup {

	public static final int LEFT = 0;
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;

	public interface OnOpenedListener {
		void onOpened();
	}

	private final FrameLayout behind;
	private final FrameLayout above;
	private final int slop;
	private final int fling;
	private final int margin;
	private VelocityTracker tracker;
	private int touchMode = TOUCHMODE_MARGIN;
	private int shadowWidth;
	private int behindOffset;
	private float fadeDegree;
	private Drawable shadow;
	private OnOpenedListener openedListener;
	private float downX, downY, lastX;
	private boolean canDrag, dragging, open;

	public SlidingMenu(Context context) {
		super(context);
		behind = new FrameLayout(context);
		above = new FrameLayout(context);
		addView(behind);
		addView(above);
		behind.setVisibility(INVISIBLE);
		slop = ViewConfiguration.get(context).getScaledTouchSlop();
		fling = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
		margin = (int) (20 * getResources().getDisplayMetrics().density);
	}

	// 菜单只在左边（LEFT）
	public void setMode(int mode) {
	}

	/**
	 * Any value other than TOUCHMODE_FULLSCREEN acts as margin mode here, so 2, which the library
	 * defines as TOUCHMODE_NONE and uses to turn dragging off, still lets the menu be dragged.
	 */
	public void setTouchModeAbove(int mode) {
		touchMode = mode;
	}

	public void setShadowWidthRes(int resId) {
		shadowWidth = getResources().getDimensionPixelSize(resId);
		invalidate();
	}

	public void setShadowDrawable(int resId) {
		shadow = getContext().getDrawable(resId);
		invalidate();
	}

	public void setFadeDegree(float degree) {
		fadeDegree = degree;
		invalidate();
	}

	public void setBehindOffsetRes(int resId) {
		behindOffset = getResources().getDimensionPixelSize(resId);
		requestLayout();
	}

	public void setMenu(int layoutId) {
		behind.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutId, behind, true);
	}

	public void setContent(View view, ViewGroup.LayoutParams params) {
		above.removeAllViews();
		above.addView(view, params);
	}

	public void setOnOpenedListener(OnOpenedListener listener) {
		openedListener = listener;
	}

	// 没有右边的第二个菜单
	public boolean isSecondaryMenuShowing() {
		return false;
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		int w = getDefaultSize(0, widthSpec), h = getDefaultSize(0, heightSpec);
		setMeasuredDimension(w, h);
		above.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		behind.measure(MeasureSpec.makeMeasureSpec(openX(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		above.layout(0, 0, r - l, b - t);
		behind.layout(0, 0, behind.getMeasuredWidth(), b - t);
		if (open)
			setOffset(openX());
	}

	private int openX() {
		return Math.max(0, getMeasuredWidth() - behindOffset);
	}

	private void setOffset(float x) {
		above.setTranslationX(x);
		behind.setVisibility(x > 0 ? VISIBLE : INVISIBLE);
		invalidate();
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long time) {
		boolean more = super.drawChild(canvas, child, time);
		float x = above.getTranslationX();
		if (child == behind && x > 0) {
			int alpha = (int) (255 * fadeDegree * (1 - x / Math.max(1, openX())));
			if (alpha > 0)
				canvas.drawColor(Color.argb(alpha, 0, 0, 0));
			if (shadow != null && shadowWidth > 0) {
				shadow.setBounds((int) x - shadowWidth, 0, (int) x, getHeight());
				shadow.draw(canvas);
			}
		}
		return more;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return drag(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return drag(ev) || ev.getActionMasked() == MotionEvent.ACTION_DOWN && canDrag;
	}

	// 手指向右滑动打开菜单，向左滑动关上
	private boolean drag(MotionEvent ev) {
		float x = ev.getX(), y = ev.getY();
		if (tracker == null)
			tracker = VelocityTracker.obtain();
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
			tracker.clear();
		tracker.addMovement(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = x;
			downY = y;
			dragging = false;
			canDrag = open || touchMode == TOUCHMODE_FULLSCREEN || x < margin;
			return false;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && canDrag) {
				float dx = x - downX;
				if (Math.abs(dx) > slop && Math.abs(dx) > Math.abs(y - downY) && (dx > 0) != open
						&& !(dx > 0 && scrollsLeft(above, (int) x, (int) y))) {
					dragging = true;
					lastX = x;
				}
			}
			if (dragging) {
				setOffset(Math.max(0, Math.min(openX(), above.getTranslationX() + x - lastX)));
				lastX = x;
			}
			return dragging;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (!dragging)
				return false;
			dragging = false;
			tracker.computeCurrentVelocity(1000);
			float v = tracker.getXVelocity();
			settle(Math.abs(v) > fling ? v > 0 : above.getTranslationX() > openX() / 2f);
			return true;
		}
		return dragging;
	}

	// 触点下的子 View 自己还能向左滚动（如 ViewPager 不在第一页）时，手势留给它
	private static boolean scrollsLeft(View v, int x, int y) {
		if (v.canScrollHorizontally(-1))
			return true;
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = g.getChildCount() - 1; i >= 0; i--) {
				View c = g.getChildAt(i);
				int cx = x + v.getScrollX() - c.getLeft(), cy = y + v.getScrollY() - c.getTop();
				if (c.getVisibility() == VISIBLE && cx >= 0 && cy >= 0 && cx < c.getWidth() && cy < c.getHeight()
						&& scrollsLeft(c, cx, cy))
					return true;
			}
		}
		return false;
	}

	private void settle(final boolean toOpen) {
		ValueAnimator anim = ValueAnimator.ofFloat(above.getTranslationX(), toOpen ? openX() : 0);
		anim.setDuration(200);
		anim.addUpdateListener(a -> setOffset((Float) a.getAnimatedValue()));
		anim.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator a) {
				boolean wasOpen = open;
				open = toOpen;
				if (open && !wasOpen && openedListener != null)
					openedListener.onOpened();
			}
		});
		anim.start();
	}
}
