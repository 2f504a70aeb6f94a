/*
 * Lets the user pick a slide-switch animation for one album and stores it. The album arrives as a
 * serialized intent extra. The select field holds the list row, which is the stored value plus
 * one. The complete button writes select minus one back through AlbumDatabase and finishes.
 */
package cn.bridera.album.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.bridera.album.R;
import cn.bridera.album.adapter.MusicAdapter;
import cn.bridera.album.database.AlbumDatabase;
import cn.bridera.album.domian.Album;

import java.util.Arrays;

/**
 * 切换动画设置：R.array.animation 第 0 项是随机（存 -1），第 i 项存 i-1，即 PhotoPlayActivity 的动画序号
 */
public class AnimationActivity extends BaseActivity {

	private Album album;
	private MusicAdapter mAdapter;
	private int select;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_animation);
		album = (Album) getIntent().getSerializableExtra("album");
		// Shift by one so a stored -1 (random) maps to row 0; for example, a stored 2 selects row
		// 3.
		select = album.getAnimation() + 1;

		ListView listView = (ListView) findViewById(R.id.animation_listview);
		mAdapter = new MusicAdapter(this, Arrays.asList(getResources().getStringArray(R.array.animation)), select);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only the in-memory choice and the highlighted row change here; nothing is saved
				// until the complete button.
				select = position;
				mAdapter.setSelect(select);
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	public void click(View view) {
		switch (view.getId()) {
		case R.id.button_complete:
			// PlaySettingActivity 在 onResume 中重新读取相册
			new AlbumDatabase(this).updateAlbumAnimation(album.getCreatetime(), select - 1, album.getId());
			finish();
			break;
		}
	}
}
