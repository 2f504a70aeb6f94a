/*
 * Shows the finished video's thumbnail and lets the user play or share the video, whose paths
 * arrive as intent extras. Every way of leaving (the back button, the complete button and the back
 * key) returns result code 1025 with a true "compound" extra, which the earlier screens use to
 * close themselves.
 */
package cn.bridera.album.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import cn.bridera.album.R;
import cn.bridera.album.util.Utils;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.core.BitmapSize;

import java.io.File;

/**
 * 合成分享界面. <br>
 *
 */
public class CompoundShareActivity extends BaseActivity {

    private String thumbnail_path;
    private String video;
    private ImageView thumbnailImageView;
    private BitmapUtils mBitmapUtils;
    private BitmapDisplayConfig mDisplayConfig;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compound_share);
        thumbnailImageView = (ImageView) findViewById(R.id.thumbnail);
        //获取路径信息
        Intent intent = getIntent();
        thumbnail_path = intent.getStringExtra("thumbnail");
        video = intent.getStringExtra("video");

        // 获取图片的BitmapUtils对象
        mBitmapUtils = Utils.getBitmapUtils(this);
        // 获取图片的BitmapDisplayConfig加载配置对象
        mDisplayConfig = Utils.getBitmapDisplayConfig();
        // 开启图片自动旋转
        mDisplayConfig.setAutoRotation(true);
        // Caps the decoded thumbnail at 200 by 150 dp, converted to pixels.
        mDisplayConfig.setBitmapMaxSize(new BitmapSize(Utils.dipToPX(this, 200), Utils.dipToPX(this, 150)));
        mBitmapUtils.display(thumbnailImageView, thumbnail_path, mDisplayConfig);
    }

    /**
     * 界面上触发的事件,都到这里来了.
     *
     * @param view
     */
    public void click(View view) {
        switch (view.getId()) {
            case R.id.button_back:
            case R.id.button_complete:
                // Back and complete share this branch, so both report a finished compound.
                Intent intent = new Intent();
                intent.putExtra("compound", true); // 标识为合成
                setResult(1025, intent);
                finish();
                break;
            case R.id.button_play:
            case R.id.thumbnail:
                Intent data = new Intent(Intent.ACTION_VIEW);
                data.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                data.putExtra("oneshot", 0);
                data.putExtra("configchange", 0);
                Uri uri = Uri.fromFile(new File(video));
                data.setDataAndType(uri, "video/*");
                startActivity(data);
                break;
            case R.id.button_share:
                // 分享合成的视频
                Intent intentShare = new Intent(Intent.ACTION_SEND);
                intentShare.putExtra(Intent.EXTRA_SUBJECT, "我制作了一个视频");
                // The stream is a file URI built from the video path.
                intentShare.putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///" + new File(video).getPath()));
                intentShare.setType("application/x-gzip");
                intentShare.setType("image/*");
                intentShare.setType("video/*");
                startActivity(intentShare);
                break;

        }
    }

    // 返回键监听
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key does the same as the back button instead of passing to the base class,
            // so the caller always receives the compound flag.
            Intent intent = new Intent();
            intent.putExtra("compound", true); // 标识为合成
            setResult(1025, intent);
            finish();
            result = true;
        } else {
            result = super.onKeyUp(keyCode, event);
        }
        return result;
    }

    /**
     * Empty: this screen starts its activities with startActivity, so no result comes back here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

}
