/*
 * Collects a security question and its answer and saves both to the "setting" preferences under
 * "question" and "answer", the keys the recovery screen reads. An empty field gets an inline error
 * instead. On success it returns result 1302 and closes.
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
 * 设置密码提示
 */
public class PasswordHintActivity extends Activity {
	// 界面布局声明
	private EditText edit_question;
	private EditText edit_answer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_password_hint);
		// 布局初始化
		edit_question = (EditText) findViewById(R.id.edit_question);
		edit_answer = (EditText) findViewById(R.id.edit_answer);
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
			// The question is checked first, so only one error shows per tap.
			if (TextUtils.isEmpty(edit_question.getText().toString())) {
				edit_question.setError(getResources().getString(R.string.question_can_not_be_blank));
			} else if (TextUtils.isEmpty(edit_answer.getText().toString())) {
				edit_answer.setError(getResources().getString(R.string.answer_can_not_be_blank));
			} else {
				SharedPreferences setting = getSharedPreferences("setting", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = setting.edit();
				editor.putString("question", edit_question.getText().toString());
				editor.putString("answer", edit_answer.getText().toString());
				// commit writes synchronously, so the values are stored before the caller receives
				// 1302.
				editor.commit();
				Intent i = new Intent();
				// The intent carries no extras; callers can tell success only by result code 1302.
				setResult(1302, i);
				finish();
			}
			break;
		default:
			break;
		}
	}
}
