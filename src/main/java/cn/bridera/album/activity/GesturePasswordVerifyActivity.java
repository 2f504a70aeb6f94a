/*
 * Checks a drawn gesture of at least four points with TextPasswordVerifyActivity.verify and shows
 * a wrong-password hint when it fails. What happens on success is left to verify. The forget
 * button opens PasswordFindActivity for a result. If that screen returns the "find" flag, the user
 * is let through with TextPasswordVerifyActivity.pass.
 */
package cn.bridera.album.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.bridera.album.R;
import cn.bridera.album.view.LockPatternView;

/**
 * 手势密码验证，通过后的去向同 TextPasswordVerifyActivity
 */
public class GesturePasswordVerifyActivity extends BaseActivity {
	// 界面布局声明
	private TextView text_hint;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gesture_password_verify);
		text_hint = (TextView) findViewById(R.id.text_hint);
		((LockPatternView) findViewById(R.id.lock_pattern)).setOnPatternListener(new LockPatternView.OnPatternListener() {
			@Override
			public void onPattern(String pattern) {
				if (pattern.length() < 4) {
					text_hint.setText(R.string.lock_pattern_short);
				} else if (!TextPasswordVerifyActivity.verify(GesturePasswordVerifyActivity.this, pattern)) {
					text_hint.setText(R.string.lock_password_wrong);
				}
			}
		});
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
		case R.id.button_forget:
			// Request code 1110 is what onActivityResult matches to recognise this screen's reply.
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
			TextPasswordVerifyActivity.pass(this);
		}
	}
}
