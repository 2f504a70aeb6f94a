/*
 * Shows the playback settings of the album passed in the "album" extra, as a list built from
 * R.array.play_setting. Row 0 opens the music screen and row 1 opens the animation screen, each
 * given the same album; row 2 toggles the loop checkbox in place. onResume reloads the album from
 * the database by its createtime and refreshes the adapter, so changes made in those screens
 * appear on return.
 */
package cn.bridera.album.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import cn.bridera.album.R;
import cn.bridera.album.adapter.PlaySettingAdapter;
import cn.bridera.album.database.AlbumDatabase;
import cn.bridera.album.domian.Album;

/**
 * 播放设置activity
 */
public class PlaySettingActivity extends BaseActivity {
	private ListView mListView;
	private AlbumDatabase mAlbumDatabase;
	private PlaySettingAdapter mAdapter;
	private Album album; // 当前相册

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_play_setting);
		mListView = (ListView) findViewById(R.id.play_setting_listview);
		album = (Album) getIntent().getSerializableExtra("album");
		mAlbumDatabase = new AlbumDatabase(this);
		mAdapter = new PlaySettingAdapter(this,
				getResources().getStringArray(R.array.play_setting), album);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				switch (position) {
				case 0:// 音乐设置
					Intent music = new Intent(PlaySettingActivity.this,
							MusicActivity.class);
					music.putExtra("album", album);
					startActivity(music);
					break;
				case 1:// 动画设置
					Intent animation = new Intent(PlaySettingActivity.this,
							AnimationActivity.class);
					animation.putExtra("album", album);
					startActivity(animation);
					break;
				case 2:// 循环
					// Flips the checkbox inside the tapped row's own view rather than going
					// through the adapter.
					CheckBox loop = (CheckBox) view
							.findViewById(R.id.setting_list_checkbox);
					loop.setChecked(!loop.isChecked());
					break;
				}
			}

		});
	}

	public void click(View view) {
		switch (view.getId()) {
		case R.id.button_back:
			finish();
			break;

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onResume also runs right after onCreate, so even the first display uses the stored album
		// rather than only the copy from the intent.
		album=mAlbumDatabase.findAlbumById(album.getCreatetime());
		mAdapter.setAlbum(album);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

}
