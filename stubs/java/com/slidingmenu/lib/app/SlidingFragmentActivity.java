// Replacement for the unserved SlidingMenu library: a support FragmentActivity whose content sits in a SlidingMenu above its menu view.
package com.slidingmenu.lib.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends FragmentActivity {

	private SlidingMenu menu;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		menu = new SlidingMenu(this);
	}

	public SlidingMenu getSlidingMenu() {
		return menu;
	}

	public void setBehindContentView(int layoutId) {
		menu.setMenu(layoutId);
	}

	@Override
	public void setContentView(int layoutId) {
		setContentView(getLayoutInflater().inflate(layoutId, menu, false));
	}

	@Override
	public void setContentView(View view) {
		setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		menu.setContent(view, params);
		// Unlike the library, which throws IllegalStateException in onPostCreate when the behind
		// view or content is missing, this stub checks neither.
		if (menu.getParent() == null)
			super.setContentView(menu);
	}
}
