/*
 * Lets the user pick background music for an album from two lists. Each list starts with the same
 * four built-in entries (none and three bundled tracks), followed by audio found in the internal
 * or the external media store. initData builds both lists and shows the one that holds the album's
 * current music. data and names hold the visible list, the source button swaps their contents, a
 * tap plays the chosen row, and the complete button saves the choice to the album row keyed by its
 * create time.
 */
package cn.bridera.album.activity;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Audio.Media;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;

import cn.bridera.album.R;
import cn.bridera.album.adapter.MusicAdapter;
import cn.bridera.album.database.AlbumDatabase;
import cn.bridera.album.domian.Album;
import cn.bridera.album.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MusicActivity extends BaseActivity {

	private ListView mListView;
	private Button button_source;
	private MusicAdapter mMusicAdapter;
	private AlbumDatabase mAlbumDatabase;
	private Album album;
	/**
	 * data holds the playable URI or path of each visible row, and names holds its label. The
	 * source button refills both in place, so the lists handed to the adapter stay the same
	 * objects.
	 */
	private List<String> data;
	private List<String> inData;
	private List<String> exData;
	private List<String> names;
	private List<String> inNames;
	private List<String> exNames;
	/**
	 * select is the highlighted row of the visible list. inSelect and exSelect remember the row
	 * for each source and stay -1 when no row matches.
	 */
	private int select = 0;
	private int inSelect = -1;
	private int exSelect = -1;
	/**
	 * Its parity gives the visible source: even is internal, odd is external. Each press of the
	 * source button increments it.
	 */
	private int count = 0;
	private MediaPlayer mediaPlayer;
	private String music_none;
	private String music_daybyday;
	private String music_bird;
	private String music_breeze;
	private String music_internal;
	private String music_external;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_music);

		button_source = (Button) findViewById(R.id.button_source);
		mListView = (ListView) findViewById(R.id.music_listview);
		album = (Album) getIntent().getSerializableExtra("album");
		mAlbumDatabase = new AlbumDatabase(this);

		initData();

		mMusicAdapter = new MusicAdapter(this, names, select);
		mListView.setAdapter(mMusicAdapter);
		// Scrolls so the selected row sits five rows below the top. A select of 5 or less,
		// including -1, scrolls to the top; for example, select 12 gives setSelection(7).
		mListView.setSelection(select - 5 <= 0 ? 0 : select - 5);

		button_source.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 奇 exSelect
				// 偶 inSelect
				if (count % 2 == 0) { // 偶 内部
					// 切换到外部
					button_source.setText(music_external);
					data.clear();
					data.addAll(exData);
					names.clear();
					names.addAll(exNames);
					select = exSelect;
				} else { // 奇 外部
					// 切换到内部
					button_source.setText(music_internal);
					data.clear();
					data.addAll(inData);
					names.clear();
					names.addAll(inNames);
					select = inSelect;
				}
				mMusicAdapter.setSelect(select);
				mMusicAdapter.notifyDataSetChanged();
				mListView.setSelection(select - 5 <= 0 ? 0 : select - 5);
				count++;
			}
		});

		mListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				select = position;
				if (count % 2 == 0) {
					// 偶
					inSelect = position;
				} else {
					// 奇
					exSelect = position;
				}
				mMusicAdapter.setSelect(position);
				mMusicAdapter.notifyDataSetChanged();
				if (mediaPlayer == null) {
					mediaPlayer = new MediaPlayer();
				}
				mediaPlayer.reset();
				try {
					// Row 0's data is an empty string. A failure in setDataSource or prepare is
					// only logged, and start is still called.
					mediaPlayer.setDataSource(MusicActivity.this, Uri.parse(data.get(position)));
					mediaPlayer.prepare();

				} catch (Exception e) {
					e.printStackTrace();
				}
				mediaPlayer.start();
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	public void click(View view) {
		int id = view.getId();
		switch (id) {
		case R.id.button_complete:
			// Rows above 3 are media files and save their path. Rows 0 to 3 save the display name,
			// which initData matches back to the built-in index. A select of -1 saves nothing.
			if (select > 3) {
				mAlbumDatabase.updateAlbumMusic(album.getCreatetime(), data.get(select));
			} else if (select >= 0) {
				mAlbumDatabase.updateAlbumMusic(album.getCreatetime(), names.get(select));
			}
			finish();
			break;

		default:
			break;
		}
	}

	@SuppressLint("InlinedApi")
	private void initData() {
		music_none = getResources().getString(R.string.music_none);
		music_daybyday = getResources().getString(R.string.music_daybyday);
		music_bird = getResources().getString(R.string.music_bird);
		music_breeze = getResources().getString(R.string.music_breeze);
		music_internal = getResources().getString(R.string.music_internal);
		music_external = getResources().getString(R.string.music_external);
		// The built-in tracks are addressed as android.resource URIs by numeric resource id.
		String daybyday = "android.resource://" + getPackageName() + "/2131034114";
		String bird = "android.resource://" + getPackageName() + "/2131034115";
		String breeze = "android.resource://" + getPackageName() + "/2131034113";
		String music = album.getMusic();
		// An empty value or a resource URI falls back to the daybyday name, so it selects row 1.
		if (TextUtils.isEmpty(music) || music.contains("resource://")) {
			music = music_daybyday;
		}
		Utils.e("装载数据：" + album.getId() + album.getMusic());
		data = new ArrayList<String>();
		names = new ArrayList<String>();
		inData = new ArrayList<String>();
		exData = new ArrayList<String>();
		inNames = new ArrayList<String>();
		exNames = new ArrayList<String>();
		// Both lists begin with the same four built-ins, so indexes 0 to 3 mean the same thing in
		// either list and media rows start at 4. This is why 4 is added to the match index below.
		inData.add("");
		inData.add(daybyday);
		inData.add(bird);
		inData.add(breeze);
		inNames.add(music_none);
		inNames.add(music_daybyday);
		inNames.add(music_bird);
		inNames.add(music_breeze);
		exData.add("");
		exData.add(daybyday);
		exData.add(bird);
		exData.add(breeze);
		exNames.add(music_none);
		exNames.add(music_daybyday);
		exNames.add(music_bird);
		exNames.add(music_breeze);
		int i = 0;
		Cursor inCursor = getContentResolver().query(Audio.Media.INTERNAL_CONTENT_URI, new String[] { Media.DATA }, null, null, null);
		Cursor exCursor = getContentResolver().query(Audio.Media.EXTERNAL_CONTENT_URI, new String[] { Media.DATA }, null, null, null);
		if (inCursor != null) {
			while (inCursor.moveToNext()) {
				String data = inCursor.getString(inCursor.getColumnIndex(Media.DATA));
				// Internal rows must equal the saved value, while external rows only need to end
				// with it. A match also sets count to pick that list. Example: the third internal
				// track (i = 2) gives inSelect 6.
				if (data.equals(music)) {
					count = 0;
					inSelect = i;
					inSelect += 4;
				}
				inData.add(data);
				// Display name is the file name without its extension, e.g. "/a/song.mp3" gives
				// "song"; a name with no extension is shown whole.
				String name = data.substring(data.lastIndexOf(File.separator) + 1);
				inNames.add(name.contains(".") ? name.substring(0, name.lastIndexOf(".")) : name);
				i++;
			}
			inCursor.close();
		}
		i = 0;
		if (exCursor != null) {
			while (exCursor.moveToNext()) {
				String data = exCursor.getString(exCursor.getColumnIndex(Media.DATA));
				if (data.endsWith(music)) {
					count = 1;
					exSelect = i;
					exSelect += 4;
				}
				exData.add(data);
				String name = data.substring(data.lastIndexOf(File.separator) + 1);
				exNames.add(name.contains(".") ? name.substring(0, name.lastIndexOf(".")) : name);
				i++;
			}
			exCursor.close();
		} else {
			// Without an external cursor the source button is hidden, leaving the internal list
			// only.
			button_source.setVisibility(View.GONE);
		}

		// A built-in name overrides any media match: count goes back to internal and both lists
		// select the same built-in index.
		if (music_none.equals(music)) {
			count = 0;
			exSelect = 0;
			inSelect = 0;
		} else if (music_daybyday.equals(music)) {
			count = 0;
			exSelect = 1;
			inSelect = 1;
		} else if (music_bird.equals(music)) {
			count = 0;
			exSelect = 2;
			inSelect = 2;
		} else if (music_breeze.equals(music)) {
			count = 0;
			exSelect = 3;
			inSelect = 3;
		}
		if (count % 2 == 0) {
			data.addAll(inData);
			names.addAll(inNames);
			select = inSelect;
			button_source.setText(music_internal);
		} else {
			data.addAll(exData);
			names.addAll(exNames);
			select = exSelect;
			button_source.setText(music_external);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The player exists only if a row was tapped; it is stopped and released here.
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

}
