/*
 * Registration screen that checks the entered e-mail and the two password fields, then sends them
 * to the server through the shared CloudUploadUtils instance. The account is posted as JSON in a
 * single "register" form field, with the password MD5-hashed and type 1. The upload utility
 * reports back through this activity as listener: onPrepareUpload creates and shows the progress
 * dialog, and onFinishUpload later dismisses it and shows a toast for the response code.
 * onFinishUpload therefore relies on onPrepareUpload having run first.
 */
package cn.bridera.album.cloud;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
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

public class CloudRegistActivity extends BaseActivity implements
		CloudUploadUtils.OnUploadProcessListener {

	private EditText userIdEditText;
	private EditText passwordEditText;
	private EditText repeatPasswordEditText;

	private String userId;
	private String password;
	private String repeatPassword;

	// 进度条对话框
	private ProgressDialog mDialog;
	private static final String STRING_URL = "http://www.cloud.example:8088/AlbumSystem/RegisterServlet";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cloud_regist);

		initViews();
	}

	private void initViews() {
		userIdEditText = (EditText) findViewById(R.id.userId);
		passwordEditText = (EditText) findViewById(R.id.password);
		repeatPasswordEditText = (EditText) findViewById(R.id.repeat_password);
	}

	/**
	 * Handles both buttons by view id. For register, the checks run in a fixed order, and the
	 * first one that fails shows its toast and breaks out, so one tap shows at most one error.
	 */
	public void click(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.regist:
			userId = userIdEditText.getText().toString();
			password = passwordEditText.getText().toString();
			repeatPassword = repeatPasswordEditText.getText().toString();
			if (TextUtils.isEmpty(userId)) {
				Utils.toast(this, R.string.sync_register_account_not_null);
				break;

			}
			if (TextUtils.isEmpty(password)) {
				Utils.toast(this, R.string.sync_register_psw_not_null);
				break;
			}
			if (TextUtils.isEmpty(repeatPassword)) {
				Utils.toast(this, R.string.sync_register_psw_not_null);
				break;
			}
			if (!password.equals(repeatPassword)) {
				Utils.toast(this, R.string.sync_register_dif_psw);
				break;
			}
			// The e-mail format is checked last, so empty fields and mismatched passwords are
			// reported before a badly formed address.
			if(!Utils.isEmail(userId)){
				Utils.toast(this, R.string.sync_email_format_wrong);
				break;
			}

			Map<String, String> paramsMap = new HashMap<String, String>();

			JSONObject obj = new JSONObject();
			// A JSONException is only logged, so the request is still sent with whatever fields
			// were added.
			try {
				obj.put("numbers", userId);
				obj.put("pwd", CloudUtils.MD5(password));
				obj.put("type", 1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			paramsMap.put("register", obj.toString());

			CloudUploadUtils uploadUtils = CloudUploadUtils.getInstance();
			// The zero indexes and null file arguments mean no file is attached; only paramsMap is
			// posted, and this activity receives the callbacks.
			uploadUtils.upload(0, 0, null, null, STRING_URL, paramsMap, this);

			break;
		}
	}

	@Override
	public void onFinishUpload(int index, int length, int responseCode,
			String message, File file) {
		mDialog.dismiss();
		// RESPONSE_EXIST gets its own message; every other non-success code falls to the generic
		// failure toast.
		switch (responseCode) {
		case CloudUploadUtils.RESPONSE_SUCCESS:
			Utils.toast(this, R.string.sync_register_success);
	
			// On success the screen closes 1000 ms after the toast is posted, rather than at once.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					finish();	
				}
			}, 1000);
			break;
		case CloudUploadUtils.RESPONSE_EXIST:
			Utils.toast(this, R.string.sync_register_account_exist);
			break;
		default:
			Utils.toast(this, R.string.sync_register_fail);
			break;
		}
	}

	@Override
	public void onPrepareUpload(long fileSize) {

		mDialog = new ProgressDialog(this);
		mDialog.setMessage(getString(R.string.sync_registering));
		mDialog.show();
	}

	/* 回调监听 */

	@Override
	public void onProcessUpload(int progress) {

	}
}
