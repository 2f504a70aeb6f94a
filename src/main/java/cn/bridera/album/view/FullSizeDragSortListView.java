/*
 * Drag-sort list measured to the full height of its rows.
 */
package cn.bridera.album.view;

import android.content.Context;
import android.util.AttributeSet;

import com.mobeta.android.dslv.DragSortListView;

/**
 * 可拖动排序的列表，在ScrollView里显示全部行
 */
public class FullSizeDragSortListView extends DragSortListView {

	public FullSizeDragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// AT_MOST with a huge size lets the list take the height all rows need; the size is
		// shifted by 2 because a MeasureSpec keeps its mode in the top two bits.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
