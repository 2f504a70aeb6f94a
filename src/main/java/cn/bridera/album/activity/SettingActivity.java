/*
 * Settings screen whose avatar opens cloud sync when the user is logged in and cloud login
 * otherwise. The login flag and the user JSON come from the cloud SharedPreferences. onResume
 * re-reads "islogin" and redraws the avatar each time the screen is shown, so returning from login
 * updates it. The avatar is a local file under Utils.DIR_HEADER if present; if not, it is fetched
 * with Picasso when the network is connected; otherwise it is the default image.
 */
package cn.bridera.album.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import cn.bridera.album.R;
import cn.bridera.album.cloud.CloudLoginActivity;
import cn.bridera.album.cloud.CloudSyncActivity;
import cn.bridera.album.cloud.CloudUtils;
import cn.bridera.album.util.Utils;
import cn.bridera.album.view.CircleImageView;

import com.squareup.picasso.Picasso;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends BaseActivity {
	private static final String ROOT_URL = "http://photos.example/AlbumSystem/";
	private static final String HEADER_URL = "/headphoto/";
	private CircleImageView headerImg;// 头像
	/**
	 * Assigned only in onResume, which runs before any click can arrive; click unboxes it.
	 */
	private Boolean islogin;// 是否登录
	private SharedPreferences cloudSetting; // 云相册的配置文件信息

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		cloudSetting = CloudUtils.getCloudSetting(SettingActivity.this);
		headerImg = (CircleImageView) findViewById(R.id.setting_head_photo);
	}

	public void click(View view) {
		switch (view.getId()) {
		case R.id.button_back:
			finish();
			break;
		case R.id.setting_head_photo:
			if (islogin) {
				Intent intent = new Intent(SettingActivity.this,
						CloudSyncActivity.class);
				startActivity(intent);
			} else {
				Intent intent = new Intent(SettingActivity.this,
						CloudLoginActivity.class);
				startActivity(intent);
			}
			break;
		default:
			break;
		}
	}

	public void showHeaderImage(Boolean isLogin) {
		if (isLogin) {
			// Stored user JSON with "numbers" and "photo" keys; invalid JSON or a missing key
			// leaves headerImgUrl null, which shows the default image.
			String message = cloudSetting.getString("user_information", "");
			String userId=null;
			String headerImgUrl=null;
			try {
				JSONObject obj = new JSONObject(message);
			    userId = obj.getString("numbers");
			    headerImgUrl = obj.getString("photo");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Default look: no border, transparent border colour and the default drawable; the
			// same three calls appear in every fallback branch.
			if (TextUtils.isEmpty(headerImgUrl)) {
				headerImg.setBorderWidth(0);
				headerImg.setBorderColor(getResources().getColor(R.color.transparent));
				headerImg.setImageResource(R.drawable.default_header);
			} else {
				// The local copy is stored under the same file name as the server's photo field.
				File file = new File(Utils.DIR_HEADER + File.separator + headerImgUrl);
				if (file.exists()) {
					// Real avatars get a white 1.5 dp border, converted to pixels for the current
					// density.
					headerImg.setBorderWidth(Utils.dipToPX(SettingActivity.this, 1.5f));
					headerImg.setBorderColor(getResources().getColor(R.color.white));
					headerImg.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
				} else {
					if (Utils.isNetworkConnected(SettingActivity.this)) {
						headerImg.setBorderWidth(Utils.dipToPX(SettingActivity.this, 1.5f));
						headerImg.setBorderColor(getResources().getColor(R.color.white));
						// The address is the root, then the user number, then the header path,
						// then the photo name; for number "123" and photo "a.jpg" the tail is
						// "123/headphoto/a.jpg", and a failed load shows the default image.
						Picasso.with(SettingActivity.this)
								.load(ROOT_URL+userId + HEADER_URL + headerImgUrl)
								.error(R.drawable.default_header)
								.into(headerImg);
					} 
					else {
						headerImg.setBorderWidth(0);
						headerImg.setBorderColor(getResources().getColor(R.color.transparent));
						headerImg.setImageResource(R.drawable.default_header);
					}
				}
			}
		} else {
			headerImg.setBorderWidth(0);
			headerImg.setBorderColor(getResources().getColor(R.color.transparent));
			headerImg.setImageResource(R.drawable.default_header);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Defaults to false when the flag was never stored, so a fresh install shows the default
		// avatar and opens login.
		islogin = cloudSetting.getBoolean("islogin", false);
		showHeaderImage(islogin);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
}
