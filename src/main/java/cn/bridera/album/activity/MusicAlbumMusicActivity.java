/*
 * Lets the user pick a background song for one music album and, on leaving, saves the choice to
 * the cloud and the local database. The song catalogue comes from an HTTP GET as JSON with three
 * category arrays. It is cached in the "setting" preferences and re-parsed whenever a category
 * radio button is checked. Tapping a row streams that song on a looping MediaPlayer. On back,
 * `music` is compared with `First_music`: if they are equal the screen just closes, otherwise
 * `UpdateWebMusicAlbum` uploads the album with the new song behind a blocking progress dialog.
 */
package cn.bridera.album.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;

import cn.bridera.album.R;
import cn.bridera.album.adapter.MusicAlbumSongAdapter;
import cn.bridera.album.cloud.CloudUploadUtils;
import cn.bridera.album.cloud.CloudUtils;
import cn.bridera.album.database.MusicAlbumDatabase;
import cn.bridera.album.domian.Musicalbum;
import cn.bridera.album.domian.MusicalbumSong;
import cn.bridera.album.util.Utils;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MusicAlbumMusicActivity extends Activity {
	private MediaPlayer mediaPlayer;
	private RadioButton chinese_song, english_song, child_song;
	private List<MusicalbumSong> song_list;
	ListView mListView;
	MusicAlbumSongAdapter mAdapter;
	private SharedPreferences setting, cloudSetting;
	private SharedPreferences.Editor editor;
	/**
	 * Category selector read by parseJson: 2 shows English songs, 3 shows children's songs, and 1
	 * or any other value shows Chinese songs.
	 */
	int Checked_postion = 1;
	Musicalbum musicalbum;
	/**
	 * `music` is the currently chosen song file name and `First_music` is its value on entry; only
	 * a difference between them triggers the cloud update on exit.
	 */
	String music, First_music;
	private MusicAlbumDatabase mAlbumDatebase;
	private String userId;
	ProgressDialog progressDialog;
	/**
	 * Becomes true once the upload reports it is preparing, so later back presses do not open a
	 * second dialog or send a second upload.
	 */
	boolean isduring = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_music_album_music);
		setting = getSharedPreferences("setting", MODE_PRIVATE);
		editor = setting.edit();
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		mAlbumDatebase = new MusicAlbumDatabase(this);
		// The launching intent must carry the album under "musicalbum"; its stored song becomes
		// the initial selection.
		musicalbum = (Musicalbum) getIntent().getSerializableExtra("musicalbum");
		music = musicalbum.getMusic();
		First_music = music;
		chinese_song = (RadioButton) findViewById(R.id.radiobutton_chinese_song);
		english_song = (RadioButton) findViewById(R.id.radiobutton_english_song);
		child_song = (RadioButton) findViewById(R.id.radiobutton_child_song);
		mListView = (ListView) findViewById(R.id.musicalbum_music_listview);
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
		}
		song_list = new ArrayList<MusicalbumSong>();
		// The adapter receives this same list instance, so parseJson can refill it in place and
		// call notifyDataSetChanged to redraw.
		mAdapter = new MusicAlbumSongAdapter(this, song_list, music);
		mListView.setAdapter(mAdapter);
		chinese_song.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					Checked_postion = 1;
					// Tabs re-parse the cached JSON without fetching; with an empty cache the
					// JSONObject constructor throws, and the current list stays on screen.
					parseJson(setting.getString("song_list_cache", ""));
				}
			}
		});
		english_song.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					Checked_postion = 2;
					parseJson(setting.getString("song_list_cache", ""));
				}
			}
		});
		child_song.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					Checked_postion = 3;
					parseJson(setting.getString("song_list_cache", ""));
				}
			}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A row's postion value is the file name appended to the media base URL, and it
				// also becomes the new selection that the adapter highlights.
				music = song_list.get(position).getPostion();
				mAdapter.setMuisc(music);
				mAdapter.notifyDataSetChanged();
				PlayMusic("http://www.media-host.example/AlbumMovie/musics/" + music);
			}
		});
		// Shows the cached list at once, then replaces it when the network response arrives.
		getMusicData();
		// 获取序列号跟用户信息
		cloudSetting = CloudUtils.getCloudSetting(this);
		String message = cloudSetting.getString("user_information", "");

		try {
			// If the stored user information is empty or lacks "numbers", userId stays null and is
			// later passed through Utils.convertNullStr.
			userId = new JSONObject(message).getString("numbers");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void PlayMusic(String music_url) {
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
		}
		// reset returns the player to idle, so a new source can be set even while another song is
		// playing.
		mediaPlayer.reset();
		try {
			mediaPlayer.setDataSource(this, Uri.parse(music_url));
			// The stream buffers in the background; the song starts once it is prepared.
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mp.start();
				}
			});
			// Returns immediately; playback begins in the prepared listener above, and errors
			// during preparation are not handled here.
			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
		}
		mediaPlayer.setLooping(true);
	}

	// 获取音乐
	private void getMusicData() {
		// An empty response leaves both cache and list untouched, and a failed request is ignored,
		// so offline users keep the cached catalogue.
		getDataCache();
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.GET, "http://www.media-host.example/PM2D5/song.txt", new RequestCallBack<String>() {
			@Override
			public void onStart() {}

			@Override
			public void onLoading(long total, long current, boolean isUploading) {}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String result = responseInfo.result;
				if (!TextUtils.isEmpty(result)) {
					Log.e("msgs", "result：" + result);
					// Saved before parsing, so tab switches later re-parse this newest body.
					saveDataCache(result);
					parseJson(result);
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {}
		});
	}

	/**
	 * Builds all three category lists on every call but publishes only the selected one. The JSON
	 * needs the arrays ChineseJson, ChildJson and EnglishJson; each item needs its category's name
	 * key and "postion". A missing key throws before song_list is cleared, so a bad document
	 * leaves the shown list unchanged.
	 */
	private void parseJson(String json) {
		MusicalbumSong musicalbum_song;
		List<MusicalbumSong> ChineseJsonData = new ArrayList<MusicalbumSong>();
		List<MusicalbumSong> ChildJsonData = new ArrayList<MusicalbumSong>();
		List<MusicalbumSong> EnglishJsonData = new ArrayList<MusicalbumSong>();
		try {
			JSONObject object = new JSONObject(json);
			JSONArray chinese_array = object.getJSONArray("ChineseJson");
			for (int j = 0; j < chinese_array.length(); j++) {
				musicalbum_song = new MusicalbumSong();
				JSONObject Obj = chinese_array.getJSONObject(j);
				musicalbum_song.setName(Obj.getString("chinesesong"));
				musicalbum_song.setPostion(Obj.getString("postion"));
				ChineseJsonData.add(musicalbum_song);
			}
			JSONArray child_array = object.getJSONArray("ChildJson");
			for (int j = 0; j < child_array.length(); j++) {
				musicalbum_song = new MusicalbumSong();
				JSONObject Obj = child_array.getJSONObject(j);
				musicalbum_song.setName(Obj.getString("childsong"));
				musicalbum_song.setPostion(Obj.getString("postion"));
				ChildJsonData.add(musicalbum_song);
			}
			JSONArray english_array = object.getJSONArray("EnglishJson");
			for (int j = 0; j < english_array.length(); j++) {
				musicalbum_song = new MusicalbumSong();
				JSONObject Obj = english_array.getJSONObject(j);
				musicalbum_song.setName(Obj.getString("englishsong"));
				musicalbum_song.setPostion(Obj.getString("postion"));
				EnglishJsonData.add(musicalbum_song);
			}
			// Cleared and refilled rather than replaced, because the adapter holds this exact list
			// object.
			song_list.clear();
			if (Checked_postion == 2) {
				song_list.addAll(EnglishJsonData);
			} else if (Checked_postion == 3) {
				song_list.addAll(ChildJsonData);
			} else {
				song_list.addAll(ChineseJsonData);
			}
			mAdapter.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// 缓存数据
	private void saveDataCache(String json) {
		editor.putString("song_list_cache", json);
		// commit writes synchronously, so the cache is stored before the caller parses the same
		// text.
		editor.commit();
	}

	// 获取缓存
	private void getDataCache() {
		if (!TextUtils.isEmpty(setting.getString("song_list_cache", ""))) {
			parseJson(setting.getString("song_list_cache", ""));
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean success = true;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// An unchanged song needs no upload; the player is stopped only if playing, and
				// onDestroy releases it otherwise.
				if (First_music.equals(music)) {
					if (mediaPlayer.isPlaying()) {
						mediaPlayer.stop();
						mediaPlayer.release();
						mediaPlayer = null;
					}
					finish();
				} else {
					// While an upload is running the back key does nothing; the upload callback
					// finishes the activity.
					if (!isduring) {
						progressDialog = new ProgressDialog(this);
						progressDialog.setMessage(getString(R.string.cloud_data_removing));
						progressDialog.setCancelable(false);
						progressDialog.show();
						UpdateWebMusicAlbum(music);
					}
				}
				break;
			default:
				// Other keys keep the default Activity handling, and that result is returned.
				success = super.onKeyUp(keyCode, event);
				break;
		}
		return success;
	}

	public void click(View v) {
		switch (v.getId()) {
			case R.id.button_back:
				if (First_music.equals(music)) {
					// Same exit flow as the back key, except that this path checks for a null
					// player instead of whether it is playing.
					if (mediaPlayer != null) {
						mediaPlayer.stop();
						mediaPlayer.release();
						mediaPlayer = null;
					}
					finish();
				} else {
					if (!isduring) {
						progressDialog = new ProgressDialog(this);
						progressDialog.setMessage(getString(R.string.cloud_data_removing));
						progressDialog.setCancelable(false);
						progressDialog.show();
						UpdateWebMusicAlbum(music);
					}
				}
				break;
		}
	}

	/**
	 * Sends the full album as "albumjson" with operation 3: user id, phonema, createtime, title,
	 * style, cover, the new song name and the images parsed from the stored image string. On a
	 * reply whose "message" is "success", the local record is updated with the new song and the
	 * screen closes; any other reply or an unparsable one shows a toast and also closes. Every
	 * outcome dismisses the dialog.
	 */
	private void UpdateWebMusicAlbum(final String musicName) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("numbers", Utils.convertNullStr(userId));
			obj.put("phonema", Utils.convertNullStr(musicalbum.getPhonema()));
			obj.put("createtime", musicalbum.getCreatetime());
			obj.put("title", musicalbum.getTitle());
			obj.put("style", musicalbum.getStyle());
			obj.put("cover", musicalbum.getCover());
			obj.put("music", musicName);
			obj.put("operation", 3);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Kept in its own try so a malformed image string only drops "imagejson" while the other
		// fields are still sent.
		try {
			JSONArray array = new JSONArray(musicalbum.getImagestring());
			obj.put("imagejson", array);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("albumjson", obj.toString());
		// 单例模式  得到一个唯一的CloudUploadUtils实例
		final CloudUploadUtils uploadUtils = CloudUploadUtils.getInstance();
		uploadUtils.makeMusicAlbum(paramsMap, new CloudUploadUtils.OnUploadProcessListener() {

			@Override
			public void onProcessUpload(int uploadSize) {}

			@Override
			public void onPrepareUpload(long uploadSum) {
				isduring = true;
			}

			@Override
			public void onFinishUpload(int index, int length, int responseCode, String message, File file) {
				Log.e("msgs", "成功后返回来的值message：" + message);
				try {
					if (new JSONObject(message).getString("message").equals("success")) {
						progressDialog.dismiss();
						mAlbumDatebase.updateMusicAlbumPicMicSty(musicalbum.getImagestring(), music, musicalbum.getStyle(), musicalbum.getCreatetime());
						if (mediaPlayer.isPlaying()) {
							mediaPlayer.stop();
							mediaPlayer.release();
							mediaPlayer = null;
						}
						finish();
					} else {
						progressDialog.dismiss();
						Utils.toast(MusicAlbumMusicActivity.this, "操作失败，请稍后再试！");
						finish();
					}
				} catch (Exception e) {
					progressDialog.dismiss();
					Utils.toast(MusicAlbumMusicActivity.this, "操作失败，请稍后再试！");
					finish();
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the player if no exit path already did, so the stream stops when the screen is
		// destroyed.
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		finish();
	}
}
