/*
 * Base screen that adds a left sliding menu with a transparent behind view, so swiping the content
 * sideways reveals nothing and finishes the activity, acting as swipe-to-dismiss. Subclasses call
 * super.onCreate and then set their own layout. On every resume, the view with id main gets as its
 * background the image file whose path is stored under "bg" in the "setting" preferences, or a
 * built-in drawable. A back-key release finishes the activity once and is always consumed.
 */
package cn.bridera.album.activity;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import cn.bridera.album.R;

import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingFragmentActivity;

import java.io.File;

public class BaseActivity extends SlidingFragmentActivity {

	public SlidingMenu sm;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base);
		setBehindContentView(R.layout.fragment_transparent);

		// Armed here so the first back-key release finishes the activity.
		flag = true;

		sm = getSlidingMenu();
		sm.setMode(SlidingMenu.LEFT);
		sm.setShadowWidthRes(R.dimen.swiptodismiss_shadow_width);
		sm.setMenu(R.layout.fragment_transparent);
		sm.setFadeDegree(0F);
		sm.setShadowDrawable(R.drawable.shadow);
		sm.setBehindOffsetRes(R.dimen.swiptodismiss_offset_left);
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

		sm.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {

			@Override
			public void onOpened() {
				// Only opening the primary left menu finishes the screen; a secondary menu does
				// not.
				if (!sm.isSecondaryMenuShowing()) {
					finish();
				}
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		setBackground();
	}

	private void setBackground() {
		// The current content layout must contain a view with id main, because its background is
		// set without a null check.
		View view = findViewById(R.id.main);
		String bg = getSharedPreferences("setting",
				Context.MODE_PRIVATE).getString("bg", "");
		File file = new File(bg);
		// When no file exists at the stored path, the built-in background is used instead.
		if (file.exists()) {
			view.setBackgroundDrawable(new BitmapDrawable(BitmapFactory.decodeFile(bg)));
		} else {
			view.setBackgroundResource(R.drawable.activity_bg);
		}
	}

	/**
	 * Cleared after the first back-key release, so later releases during finishing do not call
	 * finish again.
	 */
	private boolean flag;

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (flag) {
				finish();
				flag = false;
			}
			// The back key is consumed whether or not finish ran, so the default back handling
			// never runs.
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
}
