/*
 * Lets the user pick photos from one album, uploads them to an OSS bucket and asks a server to
 * build a music album from the uploaded images. The grid shows the album's photos with checkboxes,
 * and a parallel boolean array records which ones are checked. Each time the screen resumes, a
 * background task compresses large photos and holds the static isundo flag at 1 while it runs; the
 * complete button is refused while that flag is set. Uploads then run one at a time, each started
 * from the previous one's callback, and the last step posts a JSON description of the album to the
 * server.
 */
package cn.bridera.album.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;

import cn.bridera.album.R;
import cn.bridera.album.adapter.PhotoAdapter;
import cn.bridera.album.cloud.CloudUploadUtils;
import cn.bridera.album.cloud.CloudUtils;
import cn.bridera.album.cloud.OSSMusicAlbumservices;
import cn.bridera.album.database.MusicAlbumDatabase;
import cn.bridera.album.database.PhotoDatabase;
import cn.bridera.album.domian.Album;
import cn.bridera.album.domian.Musicalbum;
import cn.bridera.album.domian.Photo;
import cn.bridera.album.util.AlbumApplication;
import cn.bridera.album.util.Utils;
import cn.bridera.album.util.bitmap.BitmapUtil;
import cn.bridera.album.util.bitmap.MyBitmapUtil;
import cn.bridera.album.util.bitmap.Size;

import com.alibaba.sdk.android.oss.OSSService;
import com.alibaba.sdk.android.oss.callback.SaveCallback;
import com.alibaba.sdk.android.oss.model.OSSException;
import com.alibaba.sdk.android.oss.storage.OSSBucket;
import com.alibaba.sdk.android.oss.storage.OSSData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.askerov.dynamicgrid.DynamicGridView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MusicAlbumChosePhotoActivity extends BaseActivity{
	/**
	 * Chunk size in bytes for reading each photo file into memory before it is uploaded.
	 */
	static final int BUFFER_SIZE = 4096;
	private static String TAG = "msgs";
	private DynamicGridView mGridView;
	private Album album;
	private List<Photo> mPhotoList;
	private PhotoAdapter mPhotoAdapter;
	/**
	 * -1 means the caller asked for no photo to be checked in advance.
	 */
	private int position = -1;
	/**
	 * Holds one entry per photo, in the same order as mPhotoList; the adapter toggles these
	 * entries and click() reads them back through getSelected().
	 */
	private boolean[] selected;
	private AlbumApplication app;
	private List<String> mSelectedPhotoPathList = new ArrayList<String>();
	private boolean isSelected = false;
	private SharedPreferences cloudSetting;
	private PhotoDatabase mPhotoDatabase;
	private OSSMusicAlbumservices oss;
	private OSSService ossService;// OSS服务变量请先声明
	/**
	 * Names the OSS folder for this session's uploads and is sent as the album's createtime, so
	 * every photo in one upload shares it.
	 */
	String createtime;
	private OSSBucket bucket;
	private MusicAlbumDatabase mAlbumDatebase;
	int style_random;
	String szImei="";
	/**
	 * Static, so it is shared by every instance of this activity: 1 while compression runs, 0 once
	 * it has finished.
	 */
	static int isundo=0;
	/**
	 * Public URLs of the photos that uploaded successfully, in upload order; its first entry
	 * becomes the cover.
	 */
	private List<String> OSSPathList = new ArrayList<String>();
	ProgressDialog progressDialog;
	private String userId;
	String[] musicArry={
			"31.mp3",
			"49.mp3",
			"45.mp3",
			"41.mp3",
			"43.mp3",
			"56.mp3",
			"74.mp3" ,
			"33.mp3"
			};
	
	String[] StyleName={
			"春花浪漫",
			"冬日飘雪",
			"海底世界",
			"蓝天白云",
			"绿意盎然",
			"魔幻色彩",
			"午夜繁星",
			"雨天心情"
			};
	 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_music_album_chose_photo);
		cloudSetting = CloudUtils.getCloudSetting(this);
		Intent intent = getIntent();
		album = (Album) intent.getSerializableExtra("album");
		position =intent.getIntExtra("position", -1);
		// Math.random() is below 1, so this gives a whole number from 0 to 6, which later indexes
		// musicArry.
		style_random=(int)(Math.random()*7);
		mAlbumDatebase = new MusicAlbumDatabase(this);
		mPhotoDatabase = new PhotoDatabase(this);
		// Assumes the intent carried an album; the photo list fixes the size of selected and the
		// order the grid shows.
		mPhotoList = mPhotoDatabase.findAllByAlbum(album.getCreatetime());
        selected = new boolean[mPhotoList.size()];
        if (position != -1) {
        	selected[position] = true;
		}
        // 初始化展示的GridView
        mGridView = (DynamicGridView) findViewById(R.id.photo_manage_gridview);
        app = (AlbumApplication) getApplication();
        
        // 设置数据
        mPhotoAdapter = new PhotoAdapter(this, mPhotoList, selected, app
				.getSize(), 3);
		mGridView.setAdapter(mPhotoAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				CheckBox cb = (CheckBox) view.findViewById(R.id.image_list_checkbox);
				// The new state is the opposite of what the checkbox shows now, so a tap flips the
				// stored flag.
				mPhotoAdapter.setSelected(position, !cb.isChecked());
				mPhotoAdapter.notifyDataSetChanged();
			}
		});
		initdate();
	}

	private void initdate() {
		// The device ID is read only while szImei is still empty, so later calls reuse it.
		if(szImei==null||szImei.length()<=0){
		TelephonyManager TelephonyMgr = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);   
		szImei = TelephonyMgr.getDeviceId();
		}
		String message = cloudSetting.getString("user_information", "");
		try {
			// If the stored user JSON cannot be parsed, userId stays null and is later turned into
			// a safe string by convertNullStr.
			userId =new JSONObject(message).getString("numbers");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		int random=(int) (1+Math.random()*10);
		 // The millisecond time and a number from 1 to 10 are joined as text, for example 123456
		 // and 10 give "12345610".
		 createtime = ""+System.currentTimeMillis()+random;
		oss = new OSSMusicAlbumservices();
		oss.initOssService(MusicAlbumChosePhotoActivity.this);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Runs the compression pass again on every resume, not only on the first start.
		UndoloadPhoto();
	}
	        private void UndoloadPhoto() {
			final AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>(){
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
				}
				@Override
				protected Void doInBackground(Void... params) {
					try {
						Log.e(TAG, "开始压缩");
						// Set before compressing so that click() refuses to upload until
						// onPostExecute clears the flag on the main thread.
						isundo=1;
						CompressPhoto(mPhotoList);
					} catch (Exception e) {
						Log.e(TAG, "压缩异常");
					}
					return null;
				}
				@Override
				protected void onPostExecute(Void result) {
					isundo=0;
					super.onPostExecute(result);
				}
			};
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); 
		}
	public void click(View v) {
		switch (v.getId()) {
		case R.id.button_back:
			finish();
			break;
		case R.id.button_complete:
			int count = mPhotoList.size();
			mSelectedPhotoPathList.clear();
			// Collects the paths of checked photos in grid order; that order sets the upload order
			// and which photo becomes the cover.
			for (int i = 0; i < count; i++) {
				if (mPhotoAdapter.getSelected()[i]) {
					mSelectedPhotoPathList.add(mPhotoList.get(i).getPath());
					isSelected = true;
				}
			}
			if (isSelected) {
				// Twenty or more selected photos are rejected, so at most 19 can be uploaded
				// together.
				if (mSelectedPhotoPathList.size() >= 20) {
					Utils.toast(this, R.string.compound_max_selected);
				} else {
					// The break leaves the switch early, so the flag is reset here as well.
					if(isundo==1){
					Utils.toast(this, "数据加载中，请稍后再试！");
					isSelected = false;
					break;
					}
					UploadPhoto();
				}
			} else {
				Utils.toast(this, R.string.select_no_photos);
			}
			isSelected = false;
			break;
		default:
			break;
		}
	}

	private void  UploadPhoto(){
		progressDialog = new ProgressDialog(MusicAlbumChosePhotoActivity.this);
		progressDialog.setMessage(getString(R.string.cloud_data_removing));
		// The dialog cannot be cancelled. It is dismissed only in makeWebMusicAlbum: when no
		// photo was uploaded, or in the server callback.
		progressDialog.setCancelable(false);
		progressDialog.show();
		OSSPathList.clear();
		final AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>(){
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}
			@Override
			protected Void doInBackground(Void... params) {
				// Looks up the shared service and bucket off the main thread, then starts the
				// upload chain at index 0.
				ossService = OSSMusicAlbumservices.ossService;
				bucket = ossService.getOssBucket(oss.bucketName);
				asyncUpload(0, mSelectedPhotoPathList);
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
			}
		};
		asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); 
	}

	/**
	 * Uploads the photo at index and continues with index + 1 from the upload callback, so the
	 * uploads run strictly one after another. Once index reaches the list size it calls
	 * makeWebMusicAlbum.
	 */
	public void asyncUpload(final int index, final List<String> OSSmemoList) {
		Log.e(TAG, "异步上传图片数据"+OSSmemoList.size());
		if (index == OSSmemoList.size()) {
			//全部上传完成后，调用接口文件，存入照片信息到服务器
			makeWebMusicAlbum();
		} else {
			// Reads the path from mSelectedPhotoPathList, not from the parameter; the two are the
			// same list when called from UploadPhoto.
			File file = new File(mSelectedPhotoPathList.get(index));
			// Object key is device ID / createtime / file name, for example
			// "<imei>/12345610/a.jpg".
			OSSData ossdata = ossService.getOssData(bucket, szImei+"/"+createtime+"/"+file.getName());
			FileInputStream fileInputStream = null;
			try {
				fileInputStream = new FileInputStream(file.getPath());
			} catch (FileNotFoundException e1) {
				// 打不开的照片像上传失败一样跳过
				e1.printStackTrace();
				// Skipping a photo here recurses on the same thread, so a run of unreadable files
				// is passed over right away.
				asyncUpload(index + 1, OSSmemoList);
				return;
			}
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			byte[] data = new byte[BUFFER_SIZE];
			int count = -1;
			try {
				// Copies the whole file into memory in BUFFER_SIZE chunks before the upload
				// starts.
				while ((count = fileInputStream.read(data, 0, BUFFER_SIZE)) != -1)
					outStream.write(data, 0, count);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			data = outStream.toByteArray();
			ossdata.setData(data, "text/plain"); // 设置要上传的byte[]
			ossdata.uploadInBackground(new SaveCallback() {
				@Override
				public void onSuccess(String objectKey) {
					Log.e(TAG, "[onSuccess] - " + objectKey + " upload success!");
					// Only successful uploads add a URL, so OSSPathList can end up shorter than
					// the selection.
					OSSPathList.add("http://album-bucket.oss.example/"+objectKey);
					asyncUpload(index + 1, OSSmemoList);
				}
				@Override
				public void onFailure(String objectKey, OSSException ossException) {
					Log.e(TAG,
							"[onFailure] - upload " + objectKey + " failed!\n"
									+ ossException.toString());
					// A failed upload is dropped and the chain moves on, so one bad photo does not
					// stop the rest.
					asyncUpload(index + 1, OSSmemoList);

				}
				@Override
				public void onProgress(String objectKey, int byteCount,
						int totalSize) {
				}
			});
		}
	}
	
	private void makeWebMusicAlbum() {
		// With no uploaded photos there is nothing to send, so the dialog is closed on the UI
		// thread and no request is made.
		if (OSSPathList.isEmpty()) { // 一张也没传上去：不做影集
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressDialog.dismiss();
					Utils.toast(MusicAlbumChosePhotoActivity.this,"操作失败，请稍后再试！");
				}
			});
			return;
		}
		JSONObject obj = new JSONObject();
			try {
				obj.put("numbers", Utils.convertNullStr(userId));		   
				obj.put("phonema", Utils.convertNullStr(szImei));
				obj.put("createtime", createtime);
				obj.put("title", "相册管家");
				obj.put("style", 5);
				obj.put("cover", OSSPathList.get(0));
				// The background music is picked by the random index chosen in onCreate.
				obj.put("music", musicArry[style_random]);
				obj.put("operation", 1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		JSONArray array = new JSONArray();
		try {
			for (int i = 0; i < OSSPathList.size(); i++) {
				Log.e("album", "url:" + OSSPathList.get(i));
				JSONObject childObj = new JSONObject();
				childObj.put("images_url", OSSPathList.get(i));
				array.put(childObj);
			}
			obj.put("imagejson", array);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Map<String,String> paramsMap = new HashMap<String, String>();
		// The whole album description goes to the server as one form field holding a JSON string.
		paramsMap.put("albumjson", obj.toString());
		CloudUploadUtils uploadUtils = CloudUploadUtils.getInstance();
		uploadUtils.makeMusicAlbum(paramsMap, new CloudUploadUtils.OnUploadProcessListener() {
			@Override
			public void onProcessUpload(int uploadSize) {
			}
			@Override
			public void onPrepareUpload(long fileSize) {
			}
			@Override
			public void onFinishUpload(int index,int length, int responseCode,
					final String message,File file) {
				Log.e(TAG, "成功后返回来的值message："+message);
				try {
					JSONObject obj = new JSONObject(message);
					String msg = obj.getString("message");
					Log.e(TAG, "成功后返回来的值："+obj.toString());
					// Only a "success" message from the server creates and stores the album; any
					// other message shows the failure toast.
					if (msg.equals("success")) {
						progressDialog.dismiss();
						final Musicalbum album =new Musicalbum();
						album.setPhonema(obj.getString("phonema"));
						album.setTitle(obj.getString("title"));
						album.setCreatetime(obj.getString("createtime"));
						album.setStyle(obj.getInt("style"));
						album.setMusic(obj.getString("music"));
						album.setCover(obj.getString("cover"));
						// If the response lacks any of these fields, getString throws and the
						// catch below closes the dialog and shows the failure toast.
						album.setUrl(obj.getString("url"));
						album.setImagestring(obj.getString("imagestring"));
						//插入数据库
						mAlbumDatebase.insertMusicAlbum(album);
						Intent intent = new Intent(MusicAlbumChosePhotoActivity.this,MusicAlbumShowWebActivity.class);
						intent.putExtra("musicalbum", album);
						startActivity(intent);
						MusicAlbumChosePhotoActivity.this.finish();
						// Closes the add screen as well, through its static instance, so going
						// back does not return to it.
						MusicAlbumAddActivity.instance.finish();
					} else {
						progressDialog.dismiss();
						Utils.toast(MusicAlbumChosePhotoActivity.this,"操作失败，请稍后再试！");
					}
				} catch (Exception e) {
					progressDialog.dismiss();
					Utils.toast(MusicAlbumChosePhotoActivity.this,"操作失败，请稍后再试！");
				}
			}
		});
	}
	/*
	 * 压缩图片
	 */
	private void CompressPhoto(List<Photo> mPhotoList) {
		for (int i = 0; i < mPhotoList.size(); i++) {
			String oldPath = mPhotoList.get(i).getPath();
			Bitmap.CompressFormat outFormat = null;
			// JPEG, JPEG-named, GIF and BMP files are all written as JPEG, and this check ignores
			// case.
			if (oldPath.toLowerCase().endsWith(".jpg")
					|| oldPath.toLowerCase().endsWith(".jpeg")
					|| oldPath.toLowerCase().endsWith(".gif")
					|| oldPath.toLowerCase().endsWith(".bmp")) {
				outFormat = Bitmap.CompressFormat.JPEG;
			} else if (oldPath.endsWith(".png")) {
				outFormat = Bitmap.CompressFormat.PNG;
			} else {
				outFormat = Bitmap.CompressFormat.JPEG;
			}
			File oldFile = new File(oldPath);
			Log.e(TAG, "文件名字：" + oldFile.getName());
			Log.e(TAG, "文件大小：" + (oldFile.length() / 1024) + "k");
			Size size = MyBitmapUtil.getBitMapSize(oldFile.getPath());
			
			//判断压缩
			Log.e(TAG, "压缩前文件Width：" + size.getWidth());
			Log.e(TAG, "压缩前文件Height：" + size.getHeight());
			// Both limits must hold; kilobytes are found by integer division, so a 1600-pixel-wide
			// file of 307199 bytes counts as 299 and is not compressed.
			if (size.getWidth() >= 1500&&oldFile.length() / 1024>=300) {
				// The compressed copy keeps the original file name and goes into the app's hidden
				// album folder on external storage.
				File newFile = new File(Environment.getExternalStorageDirectory().getPath()
						+ File.separator
						+ ".albumapp"
						+ File.separator
						+ "album"
						+ File.separator
						+ oldFile.getName());
				BitmapUtil.OSScompressPhoto(this, oldPath,
						newFile.getPath(), outFormat);
			}else{
				Log.e(TAG, "不压缩-Width：" + size.getWidth());
			}
			Log.e(TAG, "结束压缩-" + i);
		}
	}
}
