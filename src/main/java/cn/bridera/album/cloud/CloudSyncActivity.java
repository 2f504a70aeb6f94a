/*
 * Cloud sync screen showing the local photo count from PhotoDatabase, plus the cloud photo count
 * and last sync time kept in the cloud settings preferences, and the user's header image. Tapping
 * the sync view starts a spinner and, after network and Wi-Fi checks, launches
 * CloundEncryptService with a compress flag. The end of a sync comes back as a broadcast with
 * RECEIVER_ACTION, handled by SyncReceiver. The receiver reloads both counts, decides success or
 * failure, records the time, stops the spinner and starts CloundDesEncryptService. The receiver is
 * registered in onCreate and unregistered in onDestroy.
 */
package cn.bridera.album.cloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.bridera.album.R;
import cn.bridera.album.activity.BaseActivity;
import cn.bridera.album.database.BPhotoMemoService;
import cn.bridera.album.database.PhotoDatabase;
import cn.bridera.album.domian.BPhoto;
import cn.bridera.album.domian.Photo;
import cn.bridera.album.util.Utils;
import cn.bridera.album.view.CircleImageView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 云同步界面
 */
public class CloudSyncActivity extends BaseActivity {

	/**
	 * Broadcast action that SyncReceiver listens for; it reads the isFinished and msg extras from
	 * it.
	 */
	public static final String RECEIVER_ACTION = "cn.bridera.calendar.sync.done";

	private SyncReceiver syncReceiver;
	private SharedPreferences cloudSetting;
	private SharedPreferences.Editor cloudEditor;
	private TextView cloudMemoCountTV;
	private TextView localMemoCountTV;
	private TextView updateTimeTV;
	private TextView statusTV;

	private int totalBackupMemoCount;
	private BPhotoMemoService bMemoService;
	private List<BPhoto> OSSmemoList;

	private View syncView;
	private Animation anim;
	private ImageView syncImageView;
	/**
	 * Static handle set to the running screen in onCreate.
	 */
	public static CloudSyncActivity instance = null;

	private CircleImageView headerImg;
	private static final String ROOT_URL = "http://www.cloud.example/AlbumSystem/";
	private static final String HEADER_URL = "/headphoto/";
	private PhotoDatabase photodatabse;
	private List<Photo> photoList;
	private String userId;
	private String headerImgUrl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cloud_sync);

		cloudSetting = CloudUtils.getCloudSetting(this);
		cloudEditor = CloudUtils.getCloudEditor(this);

		instance = this;
		initReceiver();
		initDatas();

		// The spinner starts before the checks, so startMemoBackupService must stop it again on
		// every early return.
		syncView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startAnimation();
				startMemoBackupService();
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();

		String clzName1 = "cn.bridera.album.cloud.CloundEncryptService";
		String clzName2 = "cn.bridera.album.cloud.CompressPhotoService";
		String clzName3 = "cn.bridera.album.cloud.DownloadSyncService";
		// If any of the three sync services is still running when the screen returns, the spinner
		// is restarted to show that a sync is in progress.
		if (CloudUtils.isServiceRunning(this, clzName1) || CloudUtils.isServiceRunning(this, clzName2) || CloudUtils.isServiceRunning(this, clzName3)) {
			startAnimation();
		}
		showHeader();

	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;

		case R.id.edit:
			Intent intent = new Intent(this, CloudInfoActivity.class);
			startActivity(intent);
			break;

		}
	}

	/**
	 * Loads the photo list and the saved user JSON before the views are set up, because
	 * updateViews reads photoList and the header code reads userId and headerImgUrl. If the stored
	 * JSON cannot be parsed or lacks a field, the error is only logged and the missing values stay
	 * null.
	 */
	private void initDatas() {

		bMemoService = new BPhotoMemoService(this);
		OSSmemoList = new ArrayList<BPhoto>();

		photodatabse = new PhotoDatabase(this);
		photoList = new ArrayList<Photo>();
		photoList.clear();
		photoList.addAll(photodatabse.findAllPhotos());

		// 获取头像图片地址
		String message = cloudSetting.getString("user_information", "");
		try {
			JSONObject obj = new JSONObject(message);
			userId = obj.getString("numbers");
			headerImgUrl = obj.getString("photo");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		initViews();
	}

	private void initViews() {
		anim = AnimationUtils.loadAnimation(this, R.anim.sync_animation);
		headerImg = (CircleImageView)findViewById(R.id.header_img);
		syncView = findViewById(R.id.sync);
		statusTV = (TextView) findViewById(R.id.status);
		syncImageView = (ImageView) findViewById(R.id.loading);
		cloudMemoCountTV = (TextView) findViewById(R.id.cloud_memo_count);
		localMemoCountTV = (TextView) findViewById(R.id.local_memo_count);
		updateTimeTV = (TextView) findViewById(R.id.last_update_time);
		updateViews();
	}
	
	private void updateViews() {
		// The count text is the number followed by the sync_count string; for example, 12 photos
		// gives "12" plus that suffix.
		localMemoCountTV.setText(photoList.size()+ getString(R.string.sync_count));
		cloudMemoCountTV.setText(cloudSetting.getInt(
				"cloud_memo_count", 0) + getString(R.string.sync_count));

		long updateTime = cloudSetting.getLong("cloud_update_time", 0);
		// A stored time of 0 means no sync has been recorded, so the label is hidden instead of
		// showing a date.
		if (updateTime == 0) {
			updateTimeTV.setVisibility(View.GONE);
		} else {
			updateTimeTV.setVisibility(View.VISIBLE);
			Date date = new Date(updateTime);
			updateTimeTV.setText(Utils.yyyy_MM_dd_HH_mm_ss.format(date));
		}

		showHeader();
	}
	
/**
 * Picks the header image in priority order: a local file at Utils.PATH_HEADER, then a remote image
 * at ROOT_URL + userId + "/headphoto/" + the photo name, and finally the default drawable. Picasso
 * also falls back to the default if loading fails.
 */
private void showHeader(){
	File file = new File(Utils.PATH_HEADER);
	if(!file.exists()){
		if(TextUtils.isEmpty(headerImgUrl)){
			headerImg.setImageResource(R.drawable.default_header);			
		}else{
			Picasso.with(this).load(ROOT_URL + userId + HEADER_URL + headerImgUrl)
			.error(R.drawable.default_header).into(headerImg);}
	}else{
		headerImg.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
	}
}

	private void startAnimation() {
		// Disabling clicks while the spinner runs stops a second sync from being started;
		// stopAnimation turns them back on.
		syncView.setClickable(false);
		syncImageView.setVisibility(View.VISIBLE);
		syncImageView.startAnimation(anim);
		statusTV.setVisibility(View.GONE);
	}

	private void stopAnimation() {
		syncView.setClickable(true);
		syncImageView.clearAnimation();
		syncImageView.setVisibility(View.GONE);
		statusTV.setVisibility(View.VISIBLE);
	}

	private void startMemoBackupService() {

		if (!Utils.isNetworkConnected(this)) {
			Utils.toast(this, R.string.sync_no_network);
			stopAnimation();
			return;
		}
		if (!Utils.isWifi(this)) {
			Utils.toast(this, R.string.sync_no_wifinetwork);
			stopAnimation();
			return;
		}


		// One-time notice flag: the first sync shows the long notice and stores 1, so later syncs
		// skip it.
		int isImportantNoted = cloudSetting.getInt(
				"cloud_important_notice", 0);
		if (isImportantNoted == 0) {

			Toast.makeText(this, R.string.important_notice, Toast.LENGTH_LONG).show();
			cloudEditor.putInt("cloud_important_notice", 1);
			cloudEditor.commit();
		}

		// 启动service执行同步
		Intent serive = new Intent(this, CloundEncryptService.class);
		serive.putExtra("compress", 1);
		startService(serive);

	}
	
	private void initReceiver() {
		syncReceiver = new SyncReceiver();
		IntentFilter intentFilter = new IntentFilter(RECEIVER_ACTION);
		registerReceiver(syncReceiver, intentFilter);
	}

	private void destroyReceiver() {
		unregisterReceiver(syncReceiver);
	}

	
	/**
	 * Rebuilds the list from a new database object so the local count includes photos changed
	 * during the sync.
	 */
	private void updateLocalView(){
		photodatabse = new PhotoDatabase(this);
		photoList = new ArrayList<Photo>();
		photoList.clear();
		photoList.addAll(photodatabse.findAllPhotos());
		localMemoCountTV.setText(photoList.size()+ getString(R.string.sync_count));
	}
	class SyncReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(RECEIVER_ACTION)) {

				// Broadcasts without isFinished=true are ignored.
				if (intent.getBooleanExtra("isFinished", false)) {
					OSSmemoList.clear();
					OSSmemoList.addAll(bMemoService.findOSSBMemoBackup());
					updateViews();
					updateLocalView();
					// 刷新界面之后，判断是否成功
					if (intent.getStringExtra("msg").equals(
							"success")) {
						// Failure here means the cloud backup list is not empty and the local
						// count differs from the stored cloud count. For example, 3 backup
						// entries, 10 local photos and a cloud count of 8 give a failure. An empty
						// backup list always counts as success and clears the backup table.
						if (OSSmemoList.size() != 0
								&& photoList.size() != cloudSetting.getInt("cloud_memo_count", 0)) {
							Utils.toast(CloudSyncActivity.this, "同步失败,请稍后再试！");
						} else {
							Utils.toast(CloudSyncActivity.this,
									R.string.sync_success);
							// 同步成功，清空同步表
							bMemoService.clearAllOssPhotoBackup();
						}
					}
					// 无论成功与否，记录更新时间
					cloudEditor.putLong("cloud_update_time",
							System.currentTimeMillis());
					// The time is saved for every finished broadcast, even when msg is not
					// "success".
					cloudEditor.commit();
					// Runs updateViews again so the label shows the time just saved.
					updateViews();
					// 结束动画
					stopAnimation();
					
					/*启动解密服务 	*/
					Intent serive = new Intent(CloudSyncActivity.this, CloundDesEncryptService.class);
					// The decrypt service starts after every finished broadcast, whatever the
					// result.
					startService(serive);

				}
			}
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the registration made in onCreate.
		destroyReceiver();
	}
}
