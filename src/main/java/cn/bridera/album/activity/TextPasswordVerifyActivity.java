/*
 * Checks a typed password against the one stored under password in the setting preferences. On a
 * match it forwards to a screen chosen by the launching intent's action. verify does the
 * comparison and calls pass itself, so a true return means the next screen has already started and
 * this one is finishing. The forget button opens PasswordFindActivity for request 1110. If that
 * screen returns with the boolean extra find set, pass runs without any password check.
 */
package cn.bridera.album.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import cn.bridera.album.R;

/**
 * 文本密码验证，通过后按 action 进入：0 主界面，1 相册，2 密码管理，3 相册编辑
 */
public class TextPasswordVerifyActivity extends BaseActivity {
	// 界面布局声明
	private EditText edit_password;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_text_password_verify);
		edit_password = (EditText) findViewById(R.id.edit_password);
	}

	/**
	 * 触发点击事件--
	 * 
	 * @param view
	 */
	public void click(View view) {
		switch (view.getId()) {
		case R.id.button_back:
			finish();
			break;
		case R.id.button_confirm:
			// A wrong or empty input clears the field and flags it, while a correct one has
			// already been forwarded inside verify.
			if (!verify(this, edit_password.getText().toString())) {
				edit_password.setText("");
				edit_password.setError(getResources().getString(R.string.lock_password_wrong));
			}
			break;
		case R.id.button_forget:
			startActivityForResult(new Intent(this, PasswordFindActivity.class), 1110);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 找回密码并重设后直接放行
		if (requestCode == 1110 && data != null && data.getBooleanExtra("find", false)) {
			pass(this);
		}
	}

	/**
	 * 与设置中的密码比对，正确则放行--
	 */
	static boolean verify(Activity activity, String input) {
		String password = activity.getSharedPreferences("setting", Context.MODE_PRIVATE).getString("password", "");
		// An empty input never passes, whatever is stored.
		if (TextUtils.isEmpty(input) || !input.equals(password)) {
			return false;
		}
		pass(activity);
		return true;
	}

	/**
	 * 按 action 进入相应界面并关闭验证界面--
	 */
	static void pass(Activity activity) {
		Intent from = activity.getIntent();
		Intent intent = null;
		// String.valueOf turns a null action into the text null, which falls to default, so the
		// switch never sees a null. With no known action the verifier just finishes.
		switch (String.valueOf(from.getAction())) {
		case "0":
			intent = new Intent(activity, MainActivity.class);
			break;
		case "1":
			intent = new Intent(activity, AlbumActivity.class);
			break;
		case "2":
			intent = new Intent(activity, PasswordManagerActivity.class);
			break;
		case "3":
			intent = new Intent(activity, AlbumEditActivity.class);
			break;
		default:
			break;
		}
		if (intent != null) {
			// The album extra is copied only when present. For example, action 1 with an album
			// extra hands that album to AlbumActivity.
			if (from.hasExtra("album")) {
				intent.putExtra("album", from.getSerializableExtra("album"));
			}
			activity.startActivity(intent);
		}
		activity.finish();
	}
}
