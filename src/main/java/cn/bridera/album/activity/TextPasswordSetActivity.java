/*
 * Lets the user type a text password twice and stores it once both entries are non-empty and
 * match. On confirm, next picks the route. If the launching intent carries the boolean extra find,
 * save writes the password at once. Otherwise PasswordHintActivity starts with request code 1302,
 * and the password waits in a field until onActivityResult sees result 1302. save writes password
 * and password_type (0 for text) to the setting preferences, returns result 1110 and finishes.
 * next and save are static and act on whichever activity is passed in.
 */
package cn.bridera.album.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import cn.bridera.album.R;

/**
 * 设置文本密码：输入两次一致后保存；首次设置（无 find）先设置密码提示
 */
public class TextPasswordSetActivity extends BaseActivity {
	// 界面布局声明
	private EditText edit_password;
	private EditText edit_confirm;
	// 两次输入一致的密码
	private String password;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_text_password_set);
		edit_password = (EditText) findViewById(R.id.edit_password);
		edit_confirm = (EditText) findViewById(R.id.edit_confirm);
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
			String psw = edit_password.getText().toString();
			if (TextUtils.isEmpty(psw)) {
				edit_password.setError(getResources().getString(R.string.sync_register_psw_not_null));
			} else if (!psw.equals(edit_confirm.getText().toString())) {
				edit_confirm.setError(getResources().getString(R.string.sync_register_dif_psw));
			} else {
				password = psw;
				next(this, password, 0);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1302 && resultCode == 1302) {// 密码提示已设置
			save(this, password, 0);
		}
	}

	/**
	 * 找回密码或更换方式（find）时直接保存，首次设置先去设置密码提示--
	 */
	static void next(Activity activity, String password, int type) {
		// find defaults to false, so a plain launch goes through the hint screen first.
		if (activity.getIntent().getBooleanExtra("find", false)) {
			save(activity, password, type);
		} else {
			activity.startActivityForResult(new Intent(activity, PasswordHintActivity.class), 1302);
		}
	}

	/**
	 * 保存密码与方式，返回 1110 并关闭--
	 */
	static void save(Activity activity, String password, int type) {
		SharedPreferences.Editor editor = activity.getSharedPreferences("setting", Context.MODE_PRIVATE).edit();
		editor.putString("password", password);
		editor.putInt("password_type", type);
		// commit writes synchronously, so the value is stored before the result is set and the
		// activity closes.
		editor.commit();
		activity.setResult(1110);
		activity.finish();
	}
}
