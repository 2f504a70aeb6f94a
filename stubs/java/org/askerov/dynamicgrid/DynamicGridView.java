// Replacement for the unserved DynamicGrid library: a GridView with an edit mode in which a drag moves an item to another place.
package org.askerov.dynamicgrid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.GridView;
import android.widget.ListAdapter;

public class DynamicGridView extends GridView {

	public interface OnDragListener {
		void onDragStarted(int position);

		void onDragPositionsChanged(int oldPosition, int newPosition);
	}

	private final int slop;
	private OnDragListener dragListener;
	private boolean editMode;
	private int dragPosition = INVALID_POSITION;
	private int downPosition = INVALID_POSITION;
	private float downX, downY;

	public DynamicGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		slop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnDragListener(OnDragListener listener) {
		dragListener = listener;
	}

	public void startEditMode() {
		startEditMode(INVALID_POSITION);
	}

	// position 是按住的那一项：从它开始拖动
	public void startEditMode(int position) {
		editMode = true;
		if (position != INVALID_POSITION)
			startDrag(position);
	}

	public void stopEditMode() {
		editMode = false;
		dragPosition = INVALID_POSITION;
		invalidateViews();
	}

	public boolean isEditMode() {
		return editMode;
	}

	private void startDrag(int position) {
		dragPosition = position;
		if (dragListener != null)
			dragListener.onDragStarted(position);
		invalidateViews();
	}

	// 被拖动的那一项半透明
	@Override
	protected void layoutChildren() {
		super.layoutChildren();
		// The library hides the dragged cell and draws a floating copy under the finger, but here
		// the cell only dims in place.
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).setAlpha(getFirstVisiblePosition() + i == dragPosition ? 0.5f : 1f);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return drag(ev) || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return drag(ev) || super.onTouchEvent(ev);
	}

	private boolean drag(MotionEvent ev) {
		int x = (int) ev.getX(), y = (int) ev.getY();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = x;
			downY = y;
			downPosition = pointToPosition(x, y);
			return dragPosition != INVALID_POSITION;
		case MotionEvent.ACTION_MOVE:
			if (dragPosition == INVALID_POSITION && editMode && downPosition != INVALID_POSITION
					&& Math.hypot(x - downX, y - downY) > slop) {
				startDrag(downPosition);
				cancel(ev);
			}
			if (dragPosition == INVALID_POSITION)
				return false;
			// Unlike the library, the grid does not scroll when the finger nears its edge, so
			// items move only to cells already visible.
			int to = pointToPosition(x, y);
			if (to != INVALID_POSITION && to != dragPosition) {
				ListAdapter adapter = getAdapter();
				if (adapter instanceof BaseDynamicGridAdapter)
					((BaseDynamicGridAdapter) adapter).reorder(dragPosition, to);
				if (dragListener != null)
					dragListener.onDragPositionsChanged(dragPosition, to);
				dragPosition = to;
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (dragPosition == INVALID_POSITION)
				return false;
			dragPosition = INVALID_POSITION;
			invalidateViews();
			cancel(ev);
			return true;
		}
		return dragPosition != INVALID_POSITION;
	}

	// GridView 自己的点击、长按和滚动在拖动时作废
	private void cancel(MotionEvent ev) {
		MotionEvent c = MotionEvent.obtain(ev);
		c.setAction(MotionEvent.ACTION_CANCEL);
		super.onTouchEvent(c);
		c.recycle();
	}
}
