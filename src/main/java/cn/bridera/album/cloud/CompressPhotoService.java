/*
 * Android service that recompresses photos the memo database lists for backup, writing the wide
 * and heavy ones into an album folder on external storage, then hands over to a download sync
 * service. The photo list is loaded once in onCreate, so each start command works on that loaded
 * list. Compression runs on the shared AsyncTask thread pool. When it finishes, the service stops
 * itself and tries to start the sync. With an empty list it stops at once and tries the sync only
 * if the compress extra was nonzero.
 */
package cn.bridera.album.cloud;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import cn.bridera.album.database.BPhotoMemoService;
import cn.bridera.album.domian.BPhoto;
import cn.bridera.album.util.Utils;
import cn.bridera.album.util.bitmap.BitmapUtil;
import cn.bridera.album.util.bitmap.MyBitmapUtil;
import cn.bridera.album.util.bitmap.Size;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CompressPhotoService extends Service {
	private static String TAG = "msgs";

	private BPhotoMemoService bMemoService;
	private List<BPhoto> OSSmemoList;

	private SharedPreferences setting;
	private SharedPreferences cloudSetting;
	private Boolean islogin;
	private android.content.SharedPreferences.Editor editor;

	/**
	 * Last value read from the start intent's "compress" extra. A null intent leaves it unchanged,
	 * and a nonzero value makes an empty-list start still try the sync.
	 */
	int compress = 0;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.e(TAG, "onCreate");

		setting = this.getSharedPreferences("setting", MODE_PRIVATE);

		editor = setting.edit();

		cloudSetting = CloudUtils.getCloudSetting(this);

		bMemoService = new BPhotoMemoService(this);
		OSSmemoList = new ArrayList<BPhoto>();
		OSSmemoList.clear();
		OSSmemoList.addAll(bMemoService.findOSSBMemoBackup());

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) {
			Log.e(TAG, "compress=======intent==null=====");
		} else {
			Log.e(TAG, "compress=======else=====");
			// getInt returns 0 when the extras lack the "compress" key.
			compress = intent.getExtras().getInt("compress");
		}
		Log.e(TAG, "compress============" + compress);
		Log.e(TAG, "开始压缩OSSmemoList.size:" + OSSmemoList.size());
		if (OSSmemoList.size() > 0) {
			CompressPhotoinBackground(OSSmemoList);
		} else {
			stopSelf();
			if (compress != 0) {
				startDownloadService();
			}
		}

		flags = START_FLAG_REDELIVERY;
		return super.onStartCommand(intent, flags, startId);
	}

	private void CompressPhotoinBackground(final List<BPhoto> memoList) {
		// Runs CompressPhoto off the main thread. An exception ends the loop early and is only
		// logged, yet onPostExecute still stops the service and tries the sync.
		new AsyncTask<Void, Double, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					Log.e(TAG, "开始压缩");
					CompressPhoto(memoList);
				} catch (Exception e) {
					Log.e(TAG, "压缩异常");
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				try {
					Log.e(TAG, "doInBackground结束");
					stopSelf();
					startDownloadService();
				} catch (Exception e) {
					Utils.i(e.toString());
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void startDownloadService() {
		Log.e(TAG, "开始DownloadSyncService");
		// The sync service starts only when a network is connected, it is Wi-Fi, and the cloud
		// setting "islogin" is true; otherwise nothing is started.
		if (Utils.isNetworkConnected(this) && Utils.isWifi(this)) {

			islogin = cloudSetting.getBoolean("islogin", false);
			if (islogin) {
				Log.e(TAG, "已经登录了！");
				Intent service = new Intent(CompressPhotoService.this,
						DownloadSyncService.class);
				startService(service);
			} else {
				Log.e(TAG, "没有登录了！");
			}
		}
	}

	private void CompressPhoto(List<BPhoto> memoList) {

		for (int i = 0; i < memoList.size(); i++) {
			String oldPath = memoList.get(i).getPath();
			Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
			// The extension picks the output format. The .jpg, .jpeg, .gif and .bmp endings,
			// matched in any case, and unknown endings give JPEG. Only a lower-case ".png" gives
			// PNG, so "A.PNG" is written as JPEG.
			if (oldPath.toLowerCase().endsWith(".jpg")
					|| oldPath.toLowerCase().endsWith(".jpeg")
					|| oldPath.toLowerCase().endsWith(".gif")
					|| oldPath.toLowerCase().endsWith(".bmp")) {
				format = Bitmap.CompressFormat.JPEG;
			} else {
				if (oldPath.endsWith(".png")) {
					format = Bitmap.CompressFormat.PNG;
				} else {
					format = Bitmap.CompressFormat.JPEG;
				}
			}

			File oldFile = new File(oldPath);
			Log.e(TAG, "文件名字：" + oldFile.getName());
			// Kilobytes come from integer division, so a file of 307199 bytes counts as 299 and
			// misses the 300 KB threshold below.
			Log.e(TAG, "文件大小：" + oldFile.length() / 1024 + "k");
			Size size = MyBitmapUtil
					.getBitMapSize(oldFile.getPath());

			Log.e(TAG, "压缩前文件Width：" + size.getWidth());
			Log.e(TAG, "压缩前文件Height：" + size.getHeight());

			// Only wide and large photos are recompressed into the album folder
			if (size.getWidth() >= 1500 && oldFile.length() / 1024 >= 300) {
				// The target keeps only the original file name, so same-named photos from
				// different folders map to one path. A 2000-pixel-wide, 450 KB photo qualifies;
				// one 1400 pixels wide never does.
				File newFile = new File(Environment
						.getExternalStorageDirectory().getPath()
						+ File.separator + ".bridera" + File.separator
						+ "album" + File.separator + oldFile.getName());
				BitmapUtil.OSScompressPhoto(this, oldPath, newFile.getPath(),
						format);

			} else {
				Log.e(TAG, "不压缩-Width：" + size.getWidth());
			}
			Log.e(TAG, "结束压缩" + "-" + i);

		}
	}

}
