/*
 * Logs in to the cloud account. click checks the email and password fields, builds a JSON login
 * request and passes it to the shared CloudUploadUtils instance with this activity as listener.
 * onPrepareUpload shows a progress dialog and onFinishUpload closes it. On success, the reply's
 * fields are copied into a user_information JSON string, islogin is set in the cloud preferences,
 * the account's space plan is fetched in the background, and CloudSyncActivity opens. Failures
 * only show a toast and leave this screen open.
 */
package cn.bridera.album.cloud;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import cn.bridera.album.R;
import cn.bridera.album.activity.BaseActivity;
import cn.bridera.album.util.Utils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 云账号登录：成功后保存登录状态和用户信息，进入云同步界面
 */
public class CloudLoginActivity extends BaseActivity implements
		CloudUploadUtils.OnUploadProcessListener {

	private static final String STRING_URL = "http://www.cloud.example:8088/AlbumSystem/LoginServlet";
	// 用户信息中除 numbers、type 以外的字段（CloudInfoActivity 都要读）
	private static final String[] USER_KEYS = { "photo", "name", "gender", "birthday", "telephone", "address" };

	private EditText userIdEditText;
	private EditText passwordEditText;
	/**
	 * The trimmed id is kept for onFinishUpload, where it fills numbers if the reply lacks that
	 * field.
	 */
	private String userId;
	/**
	 * Created in onPrepareUpload and dismissed in onFinishUpload, so the prepare callback must
	 * come before the finish callback.
	 */
	private ProgressDialog mDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cloud_login);
		userIdEditText = (EditText) findViewById(R.id.userId);
		passwordEditText = (EditText) findViewById(R.id.password);
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.regist:
			startActivity(new Intent(this, CloudRegistActivity.class));
			break;
		case R.id.find_password:
			// Passes the raw, untrimmed field text.
			startActivity(new Intent(this, CloudFindPasswordActivity.class).putExtra("userId",
					userIdEditText.getText().toString()));
			break;
		case R.id.login:
			userId = userIdEditText.getText().toString().trim();
			String password = passwordEditText.getText().toString();
			// Checks run in this order and stop at the first failure: empty id, empty password,
			// then email format.
			if (TextUtils.isEmpty(userId)) {
				Utils.toast(this, R.string.sync_register_account_not_null);
				break;
			}
			if (TextUtils.isEmpty(password)) {
				Utils.toast(this, R.string.sync_register_psw_not_null);
				break;
			}
			if (!Utils.isEmail(userId)) {
				Utils.toast(this, R.string.sync_email_format_wrong);
				break;
			}
			JSONObject obj = new JSONObject();
			try {
				obj.put("numbers", userId);
				// The password goes out only as its MD5 hex digest.
				obj.put("pwd", CloudUtils.MD5(password));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Map<String, String> paramsMap = new HashMap<String, String>();
			// The whole JSON text is sent as one form value under the key login.
			paramsMap.put("login", obj.toString());
			// The reply comes back through this activity's listener callbacks.
			CloudUploadUtils.getInstance().upload(0, 0, null, null, STRING_URL, paramsMap, this);
			break;
		}
	}

	@Override
	public void onPrepareUpload(long fileSize) {
		mDialog = new ProgressDialog(this);
		mDialog.setMessage(getString(R.string.sync_logining));
		mDialog.setCancelable(false);
		mDialog.show();
	}

	@Override
	public void onProcessUpload(int uploadSize) {
	}

	@Override
	public void onFinishUpload(int index, int length, int responseCode, String message, File file) {
		mDialog.dismiss();
		if (responseCode != CloudUploadUtils.RESPONSE_SUCCESS) {
			// A null message gets the error text and any other message the fail text.
			Utils.toast(this, message == null ? R.string.sync_login_error : R.string.sync_login_fail);
			return;
		}
		JSONObject info = new JSONObject();
		try {
			JSONObject reply = new JSONObject(message);
			// numbers falls back to the typed id, and type falls back to 1, when the reply lacks
			// them.
			String numbers = reply.optString("numbers", userId);
			info.put("numbers", numbers);
			info.put("type", reply.optInt("type", 1));
			for (String key : USER_KEYS) {
				// A missing key or a JSON null is stored as an empty string, so every key in
				// USER_KEYS is present in the saved info.
				info.put(key, reply.isNull(key) ? "" : reply.getString(key));
			}
		} catch (JSONException e) {
			// A reply that is not valid JSON ends here, with nothing saved and the screen left
			// open.
			e.printStackTrace();
			Utils.toast(this, R.string.sync_login_error);
			return;
		}
		// Written only after the reply has parsed fully, so islogin and user_information change
		// together.
		CloudUtils.getCloudEditor(this).putBoolean("islogin", true)
				.putString("user_information", info.toString()).commit();
		Utils.toast(this, R.string.sync_login_success);
		// 顺便取回该账号的空间套餐
		final Context context = getApplicationContext();
		CloudUploadUtils.getInstance().getCloudSpace(info.optString("numbers"),
				new CloudUploadUtils.OnUploadProcessListener() {
					@Override
					public void onFinishUpload(int index, int length, int responseCode, String message, File file) {
						if (responseCode == CloudUploadUtils.RESPONSE_SUCCESS) {
							// Only a successful reply is saved; on failure any earlier stored plan
							// is left as it was.
							SpaceBuyActivity.saveCloudSpace(context, message);
						}
					}

					@Override
					public void onPrepareUpload(long fileSize) {
					}

					@Override
					public void onProcessUpload(int uploadSize) {
					}
				});
		startActivity(new Intent(this, CloudSyncActivity.class));
		finish();
	}
}
