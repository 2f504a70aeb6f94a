/*
 * Shows the about screen from one instruction string whose text from index 5 to the end is
 * underlined, blue and clickable. Tapping that part opens a mail app through an ACTION_SENDTO
 * intent with a mailto address.
 */
package cn.bridera.album.activity;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import cn.bridera.album.R;

/**
 * 关于我们
 *
 */
public class AboutUsActivity extends BaseActivity {
    private TextView mTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        mTextView = (TextView) findViewById(R.id.about_us_textview_2);
        String instruction = getResources().getString(R.string.about_us_instruction2);
        // All three spans cover index 5 to the end, so the string must have at least 5 characters
        // or setSpan throws.
        SpannableString ss = new SpannableString(instruction);
        // 添加下划线
        ss.setSpan(new UnderlineSpan(), 5, instruction.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // 更改字体颜色
        ss.setSpan(new ForegroundColorSpan(Color.BLUE), 5, instruction.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Uri uri = Uri.parse("mailto:support@mail.example");
                // ACTION_SENDTO with a mailto URI is answered only by apps that handle sending
                // mail.
                Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                startActivity(intent);
            }
        }, 5, instruction.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mTextView.setText(ss);
        // Without LinkMovementMethod, taps on the text would not reach the ClickableSpan.
        mTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Only the back button id is handled; it closes the screen.
     */
    public void click(View v) {
        switch (v.getId()) {
        case R.id.button_back:
            finish();
            break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
