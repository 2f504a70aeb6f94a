/*
 * A ViewPager whose touch interception catches the IllegalArgumentException the superclass can
 * throw and answers false, so the pager does not take the gesture and the event stays with the
 * child views.
 */
package cn.bridera.album.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 浏览大图的ViewPager：PhotoView 缩放时多点触控可能让 ViewPager 抛出 IllegalArgumentException
 */
public class PhotoViewPager extends ViewPager {

	public PhotoViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
}
