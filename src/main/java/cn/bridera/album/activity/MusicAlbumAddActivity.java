/*
 * Lists the local photo albums so the user can pick a source for a new album. Tapping an album
 * opens the music album photo picker when "jumps" is 1 (also the default), or the picture-text
 * picker otherwise, passing the chosen Album. Encrypted albums are blocked while a password is set
 * and applies to albums. The static instance is set to the latest created activity.
 */
package cn.bridera.album.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.bridera.album.R;
import cn.bridera.album.adapter.MusicAlbumAddAdapter;
import cn.bridera.album.database.AlbumDatabase;
import cn.bridera.album.domian.Album;
import cn.bridera.album.util.AlbumApplication;
import cn.bridera.album.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 制作影集
 */

public class MusicAlbumAddActivity extends BaseActivity {
	/** 唯一实例对象 */
	public static MusicAlbumAddActivity instance = null;

	/**
	 * Holds album_list by reference, so the click handler's positions index the same list.
	 */
	MusicAlbumAddAdapter mAdapter; // ListView的适配器
	private List<Album> album_list; // 相册数据
	private AlbumDatabase mAlbumDatebase;
	private ListView mListView;
	private AlbumApplication app;

	private SharedPreferences setting;
	int jumps;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_music_album_add);

		setting = getSharedPreferences("setting", MODE_PRIVATE);
		mListView = (ListView) findViewById(R.id.choose_musicalbum_photo_listview);

		app = (AlbumApplication) getApplication();
		instance = this;
		// Defaults to 1 when the extra is absent, which selects the music album picker.
		jumps = getIntent().getIntExtra("jumps", 1);

		mAlbumDatebase = new AlbumDatabase(this);
		album_list = new ArrayList<Album>();
		album_list.clear();
		album_list.addAll(mAlbumDatebase.findAllAlbum());

		mAdapter = new MusicAlbumAddAdapter(MusicAlbumAddActivity.this, album_list, app.getSize());
		mListView.setAdapter(mAdapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Allowed if no password is stored, password_object is anything but 0, or the
				// album's password flag is not 1; blocked only when all three hold.
				Album album = album_list.get(position);
				// 设置了密码且相册已加密时不能制作影集
				if (TextUtils.isEmpty(setting.getString("password", "")) || setting.getInt("password_object", 1) != 0
						|| album_list.get(position).getPassword() != 1) {

					Intent intent;
					if (jumps == 1) {
						// 制作影集选照片界面
						intent = new Intent(MusicAlbumAddActivity.this, MusicAlbumChosePhotoActivity.class);
					} else {
						// 制作图文影集选照片界面
						intent = new Intent(MusicAlbumAddActivity.this, MusicAlbumPicChosePhotoActivity.class);
					}
					// The Album is passed as an extra, so its class must be Parcelable or
					// Serializable.
					intent.putExtra("album", album);
					startActivity(intent);
				} else {
					Utils.toast(MusicAlbumAddActivity.this, "加密的图片不能制作音乐影集！");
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
}
