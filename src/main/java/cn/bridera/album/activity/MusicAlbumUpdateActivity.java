/*
 * Edits a music album: its title, a cover chosen from the album's own image URLs, and a style
 * chosen in a grid. Saving writes the local database first, then posts an operation-3 JSON through
 * CloudUploadUtils. Deleting posts an operation-2 JSON and removes the local record only after the
 * server reports success. The musicalbum field is reloaded in onResume because the music and
 * picture screens change only the database. Both the cover picker and the picture screen get their
 * URLs by parsing imagestring in getImageUrls.
 */
package cn.bridera.album.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import cn.bridera.album.R;
import cn.bridera.album.adapter.MusicAlbumStyleAdapter;
import cn.bridera.album.cloud.CloudUploadUtils;
import cn.bridera.album.cloud.CloudUtils;
import cn.bridera.album.database.MusicAlbumDatabase;
import cn.bridera.album.domian.Musicalbum;
import cn.bridera.album.domian.MusicalbumPicture;
import cn.bridera.album.util.Utils;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 编辑影集：标题、封面、风格，进入音乐和图片的编辑，删除影集
 */
public class MusicAlbumUpdateActivity extends BaseActivity {

	private Musicalbum musicalbum;
	private MusicAlbumDatabase mAlbumDatebase;
	private EditText titleEditText;
	private ImageView coverImageView;
	private MusicAlbumStyleAdapter styleAdapter;
	/**
	 * The cover chosen on this screen; it starts as the album's cover and reaches the database
	 * only on save.
	 */
	private String cover;
	/**
	 * Cell width in pixels, shared by the style grid and the cover picker dialog.
	 */
	private int size;
	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_music_album_update);
		mAlbumDatebase = new MusicAlbumDatabase(this);
		musicalbum = (Musicalbum) getIntent().getSerializableExtra("musicalbum");
		cover = musicalbum.getCover();
		titleEditText = (EditText) findViewById(R.id.musicalbum_title);
		titleEditText.setText(musicalbum.getTitle());
		coverImageView = (ImageView) findViewById(R.id.musicalbum_cover);
		showCover();

		// Four columns after 20dp is taken off the width: on a 720px screen where 20dp is 40px,
		// each cell is (720 - 40) / 4 = 170px.
		size = (Utils.getWidth(this) - Utils.dipToPX(this, 20)) / 4;
		GridView styleGridView = (GridView) findViewById(R.id.musicalbum_style_gridview);
		styleAdapter = new MusicAlbumStyleAdapter(this, Arrays.asList(getResources().getStringArray(
				R.array.musicalbum_style_names)), size, musicalbum.getStyle());
		styleGridView.setAdapter(styleAdapter);
		styleGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter keeps the chosen style; save reads it back through getStyle.
				styleAdapter.setStyle(position);
				styleAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 音乐、图片界面只改数据库，回来时重新读取
		List<Musicalbum> list = mAlbumDatebase.findMuiscAlbumByCreatetime(musicalbum.getCreatetime());
		// If the lookup finds nothing, the album from the intent, or the last one loaded, is kept.
		if (list != null && list.size() > 0) {
			musicalbum = list.get(0);
		}
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.button_back:
			finish();
			break;
		case R.id.button_complete:
			save();
			break;
		case R.id.musicalbum_cover:
			chooseCover();
			break;
		case R.id.musicalbum_music:
			startActivity(new Intent(this, MusicAlbumMusicActivity.class).putExtra("musicalbum", musicalbum));
			break;
		case R.id.musicalbum_picture:
			// musicalbumdrag 只存正在编辑的影集，先换成本影集的图片
			mAlbumDatebase.deleteMusicAlbumDragPicture();
			List<String> urls = getImageUrls();
			// Numbers start at 1 and follow the order in imagestring; for example, three URLs get
			// numbers 1, 2 and 3.
			for (int i = 0; i < urls.size(); i++) {
				MusicalbumPicture picture = new MusicalbumPicture();
				picture.setPath(urls.get(i));
				picture.setNumber(i + 1);
				mAlbumDatebase.insertMusicAlbumDragPicture(picture);
			}
			startActivity(new Intent(this, MusicAlbumPictureActivity.class).putExtra("musicalbum", musicalbum));
			break;
		case R.id.musicalbum_delete:
			new AlertDialog.Builder(this).setTitle(R.string.musicalbum_delete)
					.setMessage(R.string.musicalbum_delete_message)
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Delete sends only the common fields; the local record is removed in
							// send once the server answers with success.
							send(albumJson(2), true);
						}
					}).setNegativeButton(R.string.cancel, null).show();
			break;
		}
	}

	/** 影集的图片地址（imagestring 中的 images_url） */
	private List<String> getImageUrls() {
		List<String> urls = new ArrayList<String>();
		try {
			// A null imagestring becomes an empty string before parsing. If parsing or a missing
			// images_url throws, the URLs gathered before that point are returned.
			JSONArray array = new JSONArray(Utils.convertNullStr(musicalbum.getImagestring()));
			for (int i = 0; i < array.length(); i++) {
				urls.add(array.getJSONObject(i).getString("images_url"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return urls;
	}

	private void showCover() {
		// A null or empty cover leaves the image view unchanged.
		if (!TextUtils.isEmpty(cover)) {
			Picasso.with(this).load(cover).resize(300, 300).centerCrop().into(coverImageView);
		}
	}

	/** 从影集的图片中选一张作封面 */
	private void chooseCover() {
		final List<String> urls = getImageUrls();
		// With no images there is nothing to choose from, so no dialog opens.
		if (urls.isEmpty()) {
			return;
		}
		GridView gridView = new GridView(this);
		gridView.setNumColumns(3);
		gridView.setAdapter(new ArrayAdapter<String>(this, 0, urls) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled view is reused; each cell is sized size by size and filled by Picasso
				// with a center crop.
				ImageView iv = convertView == null ? new ImageView(getContext()) : (ImageView) convertView;
				iv.setLayoutParams(new AbsListView.LayoutParams(size, size));
				Picasso.with(getContext()).load(getItem(position)).resize(size, size).centerCrop().into(iv);
				return iv;
			}
		});
		// Keep the shown dialog so the item click below can dismiss it after a pick.
		final AlertDialog dialog = new AlertDialog.Builder(this).setView(gridView).show();
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only the field and the preview change; nothing is stored until save.
				cover = urls.get(position);
				showCover();
				dialog.dismiss();
			}
		});
	}

	/** 保存到本地，再通知服务器（operation 3）更新影集页面 */
	private void save() {
		final String title = titleEditText.getText().toString().trim();
		final int style = styleAdapter.getStyle();
		if (TextUtils.isEmpty(title)) {
			Utils.toast(this, R.string.musicalbum_title_empty);
			return;
		}
		// Nothing changed, so finish without touching the database or the server; a null cover is
		// compared as an empty string.
		if (title.equals(musicalbum.getTitle()) && Utils.convertNullStr(cover).equals(musicalbum.getCover())
				&& style == musicalbum.getStyle()) {
			finish();
			return;
		}
		// The local writes come before the network call, so they remain even if the request later
		// fails.
		mAlbumDatebase.updateAlbumName(title, cover, musicalbum.getCreatetime());
		// Images and music come unchanged from the album as last reloaded in onResume; only the
		// style is new here.
		mAlbumDatebase.updateMusicAlbumPicMicSty(musicalbum.getImagestring(), musicalbum.getMusic(), style,
				musicalbum.getCreatetime());

		JSONObject obj = albumJson(3);
		try {
			obj.put("title", title);
			obj.put("style", style);
			obj.put("cover", cover);
			obj.put("music", musicalbum.getMusic());
			// The field imagejson is sent as a parsed JSON array, not as the raw string.
			obj.put("imagejson", new JSONArray(Utils.convertNullStr(musicalbum.getImagestring())));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		send(obj, false);
	}

	/** 影集请求的公共字段：用户、手机码、createtime 和操作（2 删除，3 更新） */
	private JSONObject albumJson(int operation) {
		JSONObject obj = new JSONObject();
		String userId = null;
		try {
			// The user id is the "numbers" field of the user_information JSON in the cloud
			// settings; if that is absent or unparsable, the id stays null and convertNullStr
			// handles it below.
			userId = new JSONObject(CloudUtils.getCloudSetting(this).getString("user_information", "")).getString("numbers");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			obj.put("numbers", Utils.convertNullStr(userId));
			obj.put("phonema", Utils.convertNullStr(musicalbum.getPhonema()));
			obj.put("createtime", musicalbum.getCreatetime());
			obj.put("operation", operation);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

	/** 发给服务器；删除在服务器成功后才删本地记录 */
	private void send(JSONObject obj, final boolean delete) {
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("albumjson", obj.toString());
		CloudUploadUtils.getInstance().makeMusicAlbum(paramsMap, new CloudUploadUtils.OnUploadProcessListener() {
			@Override
			public void onPrepareUpload(long fileSize) {
				// The same non-cancellable progress dialog is used for both update and delete.
				progressDialog = new ProgressDialog(MusicAlbumUpdateActivity.this);
				progressDialog.setMessage(getString(R.string.cloud_data_removing));
				progressDialog.setCancelable(false);
				progressDialog.show();
			}

			@Override
			public void onProcessUpload(int uploadSize) {
			}

			@Override
			public void onFinishUpload(int index, int length, int responseCode, String message, File file) {
				progressDialog.dismiss();
				// On failure a toast is shown, but the activity still finishes below; for a
				// delete, the local record is kept.
				if (responseCode != CloudUploadUtils.RESPONSE_SUCCESS) {
					Utils.toast(MusicAlbumUpdateActivity.this, "操作失败，请稍后再试！");
				} else if (delete) {
					mAlbumDatebase.deleteAlbumMuisc(musicalbum.getCreatetime());
				}
				finish();
			}
		});
	}
}
