/*
 * Asks the user to draw a gesture of at least four points twice. The first valid drawing is kept
 * in first. A matching second drawing hands off to TextPasswordSetActivity.next, and when that
 * screen returns with code 1302, the gesture in first is saved through
 * TextPasswordSetActivity.save. A mismatch clears first, so the user starts over.
 */
package cn.bridera.album.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.bridera.album.R;
import cn.bridera.album.view.LockPatternView;

/**
 * 设置手势密码：绘制两次一致后保存，流程同 TextPasswordSetActivity
 */
public class GesturePasswordSetActivity extends BaseActivity {
	// 界面布局声明
	private TextView text_hint;
	// 第一次绘制的手势
	private String first;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gesture_password_set);
		text_hint = (TextView) findViewById(R.id.text_hint);
		((LockPatternView) findViewById(R.id.lock_pattern)).setOnPatternListener(new LockPatternView.OnPatternListener() {
			@Override
			public void onPattern(String pattern) {
				// A short pattern is rejected without touching first, so a short second attempt
				// keeps the first drawing.
				if (pattern.length() < 4) {
					text_hint.setText(R.string.lock_pattern_short);
				} else if (first == null) {
					first = pattern;
					text_hint.setText(R.string.lock_pattern_again);
				} else if (first.equals(pattern)) {
					TextPasswordSetActivity.next(GesturePasswordSetActivity.this, pattern, 1);
				} else {
					// With first cleared, the next valid drawing is taken as a new first attempt.
					first = null;
					text_hint.setText(R.string.lock_pattern_differ);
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
		if (view.getId() == R.id.button_back) {
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1302 && resultCode == 1302) {// 密码提示已设置
			// The field first still holds the confirmed pattern here, because it is only cleared
			// on a mismatch; the same mode value 1 is passed as in next.
			TextPasswordSetActivity.save(this, first, 1);
		}
	}
}
