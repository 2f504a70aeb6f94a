/*
 * Displays a music album page by loading its URL into a WebView built in code, with the album's
 * title shown above it. The WebView fills a frame layout from the activity's layout and is
 * destroyed when the activity is destroyed.
 */
package cn.bridera.album.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.bridera.album.R;
import cn.bridera.album.domian.Musicalbum;

import com.tencent.smtt.sdk.WebView;

/**
 * 展示影集：在 X5 WebView 里打开服务器做好的影集页面
 */
public class MusicAlbumShowWebActivity extends BaseActivity {

	private WebView mWebView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_music_album_show_web);
		Musicalbum musicalbum = (Musicalbum) getIntent().getSerializableExtra("musicalbum");
		((TextView) findViewById(R.id.music_album_title)).setText(musicalbum.getTitle());
		// WebView 在代码里创建（X5 已在 MusicAlbumActivity 预加载）
		mWebView = new WebView(this);
		// JavaScript is enabled so pages that depend on scripts can render.
		mWebView.getSettings().setJavaScriptEnabled(true);
		((FrameLayout) findViewById(R.id.music_album_web_layout)).addView(mWebView, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mWebView.loadUrl(musicalbum.getUrl());
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.button_back:
			finish();
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// The WebView is created here rather than inflated from the layout, so this activity must
		// destroy it itself; this happens before super.onDestroy.
		mWebView.destroy();
		super.onDestroy();
	}
}
