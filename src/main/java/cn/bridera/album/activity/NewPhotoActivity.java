/*
 * Holds two fragments, one browsing by time and one by place, in the same container. It switches
 * tabs by hiding one fragment and showing the other. Both are added once in onCreate with the
 * place fragment hidden, so the time tab shows first.
 */
package cn.bridera.album.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;

import cn.bridera.album.R;
import cn.bridera.album.fragment.sub.PlaceFragment;
import cn.bridera.album.fragment.sub.TimeFragment;

/**
 * 新照片：手机里的照片按时间、按地点两个标签浏览
 */
public class NewPhotoActivity extends BaseActivity {

	private FragmentManager fm;
	private TimeFragment timeFragment;
	private PlaceFragment placeFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_photo);
		fm = getSupportFragmentManager();
		timeFragment = new TimeFragment();
		placeFragment = new PlaceFragment();
		// 两个标签都先加上，切换时只隐藏和显示，各自保留状态
		fm.beginTransaction().add(R.id.new_photo_content, timeFragment).add(R.id.new_photo_content, placeFragment).hide(placeFragment).commit();
	}

	public void click(View view) {
		switch (view.getId()) {
		case R.id.button_back:
			finish();
			break;
		case R.id.new_photo_tab_time:
			// Showing a fragment that is already visible has no effect, so tapping the current tab
			// changes nothing.
			fm.beginTransaction().hide(placeFragment).show(timeFragment).commit();
			break;
		case R.id.new_photo_tab_place:
			fm.beginTransaction().hide(timeFragment).show(placeFragment).commit();
			break;
		default:
			break;
		}
	}
}
