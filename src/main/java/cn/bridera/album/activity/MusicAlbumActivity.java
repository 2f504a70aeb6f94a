/*
 * Shows the saved music albums in a grid, always followed by an "add album" placeholder entry, and
 * opens either the album creator or the album viewer on tap. On each resume the list is reloaded
 * from MusicAlbumDatabase, and while the cloud flag "ISgetMusicAlbun" is 0 a background task posts
 * the device IMEI as JSON to the server. The upload listener saves each returned album locally,
 * sets the flag to 1 and rebuilds the grid. onCreate also starts X5 web core pre-initialisation
 * and FirstLoadingX5Service.
 */
package cn.bridera.album.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import cn.bridera.album.R;
import cn.bridera.album.adapter.MusicAlbumAdapter;
import cn.bridera.album.cloud.CloudUploadUtils;
import cn.bridera.album.cloud.CloudUtils;
import cn.bridera.album.database.MusicAlbumDatabase;
import cn.bridera.album.domian.Musicalbum;
import cn.bridera.album.service.FirstLoadingX5Service;
import cn.bridera.album.util.AlbumApplication;
import cn.bridera.album.util.Utils;

import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.WebView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MusicAlbumActivity extends BaseActivity {

	private GridView albumGridView;
	private MusicAlbumAdapter albumAdapter;
	/**
	 * Pixel sizes filled in by compute() and handed to the adapter, so they must be set before the
	 * adapter is built.
	 */
	private int album_height;
	private int image_height;
	private int image_width;
	/**
	 * Shared by the adapter and the upload listener; its last element is always the placeholder
	 * added after each reload.
	 */
	private List<Musicalbum> musicalbum_list;
	private AlbumApplication app;
	private MusicAlbumDatabase mAlbumDatebase;
	Musicalbum musicalbum;
	
	String szImei="";
	
	private SharedPreferences cloudSetting;
	private SharedPreferences.Editor cloudEditor;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_music_album);
		// Must run before the adapter is created, because the adapter receives album_height,
		// image_height and image_width by value.
		compute();
		cloudSetting = CloudUtils.getCloudSetting(this);
		cloudEditor = CloudUtils.getCloudEditor(this);
		
		
		musicalbum_list = new ArrayList<Musicalbum>();
		albumGridView = (GridView) findViewById(R.id.music_album_gridview);
		albumAdapter = new MusicAlbumAdapter(this, musicalbum_list, album_height, image_height, image_width);
		albumGridView.setAdapter(albumAdapter);
		

		albumGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The last position is the placeholder; 21 entries means 20 real albums plus the
				// placeholder, so creation is refused at that point.
				if (position == musicalbum_list.size() - 1) {
					if (musicalbum_list.size() >= 21) {
						 Utils.toast(MusicAlbumActivity.this,
						 "抱歉，影集不得超过20个！");
					}else{
						// 制作影集界面
						Intent album = new Intent(MusicAlbumActivity.this, MusicAlbumAddActivity.class).putExtra("jumps", 1);
						startActivity(album);
					}
				} else {
					// 展示影集界面
					Intent album = new Intent(MusicAlbumActivity.this, MusicAlbumShowWebActivity.class).putExtra("musicalbum", musicalbum_list.get(position));
					startActivity(album);
				}
			}

		});
		// szImei starts as "", so the device ID is read on every onCreate.
		if (szImei ==null || szImei.length()<=0){
	    	TelephonyManager TelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
	   		szImei = TelephonyMgr.getDeviceId();
		}
		
		preinitX5WebCore();
		preinitX5WithService();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Re-created on each resume; the upload listener writes through this field, so it must be
		// assigned before getWebMusicAlbum runs.
		mAlbumDatebase = new MusicAlbumDatabase(this);
		musicalbum_list.clear();
		musicalbum_list.addAll(mAlbumDatebase.findAllMuiscAlbum());
		musicalbum = new Musicalbum();
		musicalbum.setTitle("添加影集");
		musicalbum.setCover("img");
		musicalbum.setUrl("url");
		// Appended last so that the click handler's last-position test finds it.
		musicalbum_list.add(musicalbum);
		albumAdapter.notifyDataSetChanged();
		//进入界面即获取音乐影集，并将存入本地数据库
		if (cloudSetting.getInt("ISgetMusicAlbun", 0) == 0) {
			// The flag only becomes 1 after a success response, so a failed or unanswered request
			// is retried on the next resume.
			getWebMusicAlbum(szImei);
		}
		
		
	}
	
	/**
     * 进入界面即获取音乐影集，并将存入本地数据库
     * @param szImei
     */	
	public void getWebMusicAlbum(final String szImei) {

		// doInBackground always returns "", so onPostExecute only logs "result".
		AsyncTask<Void, Void, String> mTask = new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPostExecute(String result) {
				Utils.i("result" + result);
			}

			@Override
			protected String doInBackground(Void... params) {
				MakeMusicAlbum(szImei);
				return "";
			}

		};
		// Uses the shared thread pool rather than the default serial executor, so this request is
		// not queued behind other AsyncTasks.
		mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}


	
	

	private CloudUploadUtils.OnUploadProcessListener MusicAlbumListener = new CloudUploadUtils.OnUploadProcessListener() {
		@Override
		public void onFinishUpload(int index, int length, int responseCode, String message, File file) {
			
			switch (responseCode) {
			case CloudUploadUtils.RESPONSE_SUCCESS:
				Log.e("msgs", "message==" + message);
				// The flag is committed before parsing, so a reply that fails to parse still stops
				// further fetches.
				cloudEditor.putInt("ISgetMusicAlbun", 1);
				cloudEditor.commit();
				try {
					JSONObject filejson = null;
					JSONArray json_array = null;
					// Expects {"MusicAlbumJson":[...]}; if any element lacks one of the eight
					// fields, getString/getInt throws, albums already inserted stay saved, and the
					// grid refresh below is skipped.
					json_array = new JSONObject(message).getJSONArray("MusicAlbumJson");
					for (int i = 0; i < json_array.length(); i++) {
						filejson = (JSONObject) json_array.get(i);
						Musicalbum musicalbum = new Musicalbum();
						musicalbum.setPhonema(filejson.getString("phonema")); //手机码
						musicalbum.setTitle(filejson.getString("title")); //标题
						musicalbum.setCreatetime(filejson.getString("createtime"));
						musicalbum.setStyle(filejson.getInt("style"));
						musicalbum.setMusic(filejson.getString("music"));
						musicalbum.setCover(filejson.getString("cover"));
						musicalbum.setUrl(filejson.getString("url"));
						musicalbum.setImagestring(filejson.getString("imagestring"));
						mAlbumDatebase.YuninsertMusicAlbum(musicalbum);
					}
					// Same rebuild as in onResume, so the placeholder stays last.
					musicalbum_list.clear();
					musicalbum_list.addAll(mAlbumDatebase.findAllMuiscAlbum());
					musicalbum = new Musicalbum();
					musicalbum.setTitle("添加影集");
					musicalbum.setCover("img");
					musicalbum.setUrl("url");
					musicalbum_list.add(musicalbum);
					albumAdapter.notifyDataSetChanged();
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				break;
			default:
				break;
			}
		}

		@Override
		public void onPrepareUpload(long totalfilesize) {

		}

		@Override
		public void onProcessUpload(int percent) {

		}
	};
	private static final String SCBZ_SELECT_PHONEMA_URL = "http://album.example:8088/AlbumSystem/GetMusicAlbumByPhoneMaServlet";
	private static final String SCBZ_PHONEMA_PARAMS_KEY = "MusicAlbumPhoneMa";

	/**
	 * Sends {"phonema": imei} as the form value under MusicAlbumPhoneMa; a JSONException is only
	 * printed, and the request is still sent.
	 */
	private void MakeMusicAlbum(String szImei){
		JSONObject json = new JSONObject();
			try {
				json.put("phonema", ""+Utils.convertNullStr(szImei));//手机标识
			} catch (JSONException e) {
				e.printStackTrace();
			}
		
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put(SCBZ_PHONEMA_PARAMS_KEY, json.toString());
		CloudUploadUtils uploadUtils = CloudUploadUtils.getInstance();
		uploadUtils.upload(0, 0, null, null, SCBZ_SELECT_PHONEMA_URL, paramsMap, MusicAlbumListener);
	}
	

	
	public void click(View v) {
		switch (v.getId()) {
		case R.id.button_back:
			finish();
			break;
		}
	}

	/**
	 * 初始化一些参数
	 */
	private void compute() {
		app = (AlbumApplication) getApplication();
		int actionbar = (int) getResources().getDimension(R.dimen.abs__action_bar_default_height);//标题高度
		int status = Utils.getStatusHeight(MusicAlbumActivity.this);
		// Half of the screen height left after twice the action bar height and the status bar,
		// minus 190; e.g. 1920 high, bar 96, status 48: (1920-192-48)/2-190 = 650.
		album_height = (app.getHeight() - actionbar * 2 - status)/ 2 -190;
		image_height = (int) (album_height * 0.88);
		// Keeps a 130:170 width-to-height ratio; with album_height 650, image_height =
		// (int)(650*0.88) = 572 and image_width = 130*572/170 = 437.
		image_width = ( 130 * image_height) / 170;
	}
	
	//X5
	private volatile boolean isX5WebViewEnabled = false;
    private void preinitX5WithService() {
        Intent intent = new Intent(this, FirstLoadingX5Service.class);
        this.startService(intent);
        
    }
    private QbSdk.PreInitCallback myCallback = new QbSdk.PreInitCallback() {

		@Override
		public void onViewInitFinished() {

			// x5内核初始化完成的回调
			new WebView(MusicAlbumActivity.this);
			// Set only after a WebView has been constructed once the view init finishes.
			isX5WebViewEnabled = true;
		}

		@Override
		public void onCoreInitFinished() {

		}
	};

	 /**
	  * Skips preInit when the TBS core is already initialised, so the callback is registered at
	  * most once per core load.
	  */
	 private void preinitX5WebCore() {
	        // 当前没使用X5
	        if (!QbSdk.isTbsCoreInited()) {
	            // preinit只需要调一次
	            QbSdk.preInit(this, myCallback);// 设置X5初始化完成的回调接口
	        }
	    }
}
