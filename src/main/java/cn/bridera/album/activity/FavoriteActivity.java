/*
 * Only inflates its layout; everything the favorites screen does comes from what that layout
 * holds.
 */
package cn.bridera.album.activity;

import android.os.Bundle;

import cn.bridera.album.R;

/**
 * 收藏的照片：布局里放FavoriteFragment（列表/网格切换和返回按钮都在它里面）
 */
public class FavoriteActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favorite);
	}
}
