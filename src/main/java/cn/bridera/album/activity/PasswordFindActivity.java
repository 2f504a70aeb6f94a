/*
 * Lets the user recover a forgotten password by answering the security question kept in the
 * "setting" preferences. A correct answer removes the saved password and opens the text or gesture
 * password screen that "password_type" selects, with a "find" flag. When that screen returns under
 * request code 1110, this activity passes result 1110 with "find" set to true back to its own
 * caller and closes.
 */
package cn.bridera.album.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.bridera.album.R;

/**
 * 找回密码
 */
public class PasswordFindActivity extends BaseActivity {
	// 界面布局声明
	private TextView text_question;
	private EditText edit_answer;
	// 数据保存
	private SharedPreferences setting;
	private SharedPreferences.Editor editor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_password_find);
		// 界面布局初始化
		setting = getSharedPreferences("setting", Context.MODE_PRIVATE);
		// One editor is kept for the activity's lifetime and reused by the click handler.
		editor = setting.edit();
		text_question = (TextView) this.findViewById(R.id.text_question);
		edit_answer = (EditText) this.findViewById(R.id.edit_answer);
		// 界面布局设置
		text_question.setText(setting.getString("question", ""));
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the request code is checked, so any result code from the set screen leads to
		// forwarding and closing.
		if (requestCode == 1110) {
			Intent i = new Intent();
			i.putExtra("find", true);
			setResult(1110, i);
			finish();
		}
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
		case R.id.button_findPsw:
			// Exact, case-sensitive string comparison against the stored answer.
			if (setting.getString("answer", "").equals(edit_answer.getText().toString())) {
				// The password is removed before the set screen opens, so it stays removed even if
				// that screen is left without saving.
				editor.remove("password");
				editor.commit();
				// With no stored type the default 1 picks the gesture screen; values other than 0
				// and 1 open nothing.
				switch (setting.getInt("password_type", 1)) {
				case 0:
					Intent t = new Intent(PasswordFindActivity.this, TextPasswordSetActivity.class);
					t.putExtra("find", true);
					startActivityForResult(t, 1110);
					break;
				case 1:
					Intent g = new Intent(PasswordFindActivity.this, GesturePasswordSetActivity.class);
					g.putExtra("find", true);
					startActivityForResult(g, 1110);
					break;
				default:
					break;
				}
			} else {
				edit_answer.setError(getResources().getString(R.string.wrongAnswer));
			}
			break;
		default:
			break;
		}
	}
}
