/*
 * Plays the photos received through "photos" as a full-screen slideshow with looping background
 * music, starting at "index" and switching every six seconds with a randomly chosen pair of in and
 * out animations. A Runnable posted on a Handler advances position and sends it as the message's
 * what; the handler either shows that photo or, once past the last one, ends the slideshow. A tap,
 * the back key and the end of the list each return the photo position under result code
 * PLAY_INDEX, which the browse screen uses to move its pager. Leaving the screen releases the
 * player, stops the timer and finishes the activity.
 */
package cn.bridera.album.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import cn.bridera.album.R;
import cn.bridera.album.domian.NewPhoto;
import cn.bridera.album.util.AlbumApplication;
import cn.bridera.album.util.Utils;
import cn.bridera.album.util.bitmap.MyBitmapLRU;

import java.io.File;
import java.util.List;
import java.util.Random;

public class NewPhotoPlayActivity extends Activity implements ViewSwitcher.ViewFactory{

	private List<NewPhoto> pathList;
	private ImageSwitcher switcher;
	private Handler mHandler;
	private Runnable runnable;
	/**
	 * Index of the photo being shown; the timer increases it by one every tick.
	 */
	private int position = 0;
	private MediaPlayer mediaPlayer;
	private AlbumApplication app;
	
	/**
	 * Parallel to mAnimationOut, so the same index picks a matching in and out pair.
	 */
	private int [] mAnimationIn = { R.anim.photo_play_animation_alpha_in, R.anim.photo_play_animation_scale_alpha_in,R.anim.photo_play_animation_translate_left_in,R.anim.photo_play_animation_translate_up_in,R.anim.photo_play_animation_translate_down_in,R.anim.photo_play_animation_rotate_alpha_in,
			R.anim.photo_play_animation_scale_alpha_center_in,R.anim.photo_play_animation_scale_in,R.anim.photo_play_animation_scale_alpha_lefttop_in,R.anim.photo_play_animation_scale_alpha_righttop_in};
	private int [] mAnimationOut = { R.anim.photo_play_animation_alpha_out, R.anim.photo_play_animation_scale_alpha_out,R.anim.photo_play_animation_translate_left_out,R.anim.photo_play_animation_translate_up_out,R.anim.photo_play_animation_translate_down_out,R.anim.photo_play_animation_rotate_alpha_out,
			R.anim.photo_play_animation_scale_alpha_center_out,R.anim.photo_play_animation_scale_out,R.anim.photo_play_animation_scale_alpha_lefttop_out,R.anim.photo_play_animation_scale_alpha_righttop_out};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setContentView(R.layout.activity_photo_play);
		
		Intent intent = getIntent();
		pathList = (List<NewPhoto>) intent.getSerializableExtra("photos");
		position = intent.getIntExtra("index", 0);
		app = (AlbumApplication) getApplication();

		switcher = (ImageSwitcher) findViewById(R.id.photo_play_imageswitcher);
		switcher.setFactory(this);
		Random mRandom = new Random();
		int location = mRandom.nextInt(mAnimationIn.length);
		// nextInt gives 0 to 9; 1 is moved to 2, so pair 1 is never used and pair 2 comes up for
		// two of the ten values.
		if(location == 1) location += 1;
		switcher.setInAnimation(AnimationUtils.loadAnimation(this, mAnimationIn[location]));
		switcher.setOutAnimation(AnimationUtils.loadAnimation(this, mAnimationOut[location]));
		
		// The first photo is shown at once; the timer changes it only after six seconds.
		switcher.setImageDrawable(new BitmapDrawable(MyBitmapLRU.createBitmap(pathList.get(position).getPath(), app.getWidth(), app.getHeight())));
		// Created on the UI thread without a Looper argument, so its messages and the posted
		// Runnable both run on the main thread and may touch the switcher.
		mHandler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				// what equals size only once position has moved past the last photo; with 3 photos
				// started at 0, ticks 1 and 2 show photos 1 and 2, and tick 3 ends with index 2.
				if(msg.what == pathList.size()){
					mHandler.removeCallbacks(runnable);
					Intent intent = new Intent();
					// position - 1 is the last photo that was actually shown.
					intent.putExtra("index", position - 1 );
					setResult(NewPhotoBrowseActivity.PLAY_INDEX, intent);
					NewPhotoPlayActivity.this.finish();
					overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
				}else{
					Random mRandom = new Random();
					int location = mRandom.nextInt(mAnimationIn.length);
					if(location == 1) location += 1;
					switcher.setInAnimation(AnimationUtils.loadAnimation(NewPhotoPlayActivity.this, mAnimationIn[location]));
					switcher.setOutAnimation(AnimationUtils.loadAnimation(NewPhotoPlayActivity.this, mAnimationOut[location]));
					
					if(new File(pathList.get(position).getPath()).exists()){
						Utils.i("图片存在的...."+pathList.get(position).getPath());
					}
					// Each tick uses a newly drawn animation pair before the next image is swapped
					// in.
					switcher.setImageDrawable(new BitmapDrawable(MyBitmapLRU.createBitmap(pathList.get(msg.what % pathList.size()).getPath(), app.getWidth(), app.getHeight())));
				}
			}
		};
		// 用Handler每隔6秒切换到下一张图片
		runnable = new Runnable() {
			// Increments first, so each message carries the position of the next photo to show.
			public void run() {
				position ++;
				Message msg = new Message();
				msg.what = position;
				mHandler.sendMessage(msg);
				// Reposts itself, so ticks continue every six seconds until removeCallbacks stops
				// them.
				mHandler.postDelayed(runnable, 6000L);
			}
		};
		mHandler.postDelayed(runnable, 6000L);
		
		switcher.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Stops the timer before finishing, so no tick can change the screen or set a
				// result afterwards.
				mHandler.removeCallbacks(runnable);
				Intent intent = new Intent();
				intent.putExtra("index", position % pathList.size());
				setResult(NewPhotoBrowseActivity.PLAY_INDEX, intent);
				NewPhotoPlayActivity.this.finish();
				overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
			}
		});
		
		
		// Points at the raw music resource inside this app's own package.
		String path = "android.resource://" + getPackageName() + "/" + R.raw.photo_music;
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
		}
		mediaPlayer.reset();

		try {
			mediaPlayer.setDataSource(this, Uri.parse(path));
			mediaPlayer.prepare();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Starts the music looping for the whole slideshow; a failure while preparing is only
		// printed.
		mediaPlayer.setLooping(true);
		mediaPlayer.start();
		
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Pausing ends the slideshow rather than holding it, so the player is released and set to
		// null, and the timer is stopped.
		if(mediaPlayer != null){
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		mHandler.removeCallbacks(runnable);// 不再在后台换图
		finish();
	}
	
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			// Sends back the position now shown, the same as a tap on the screen.
			intent.putExtra("index", position % pathList.size());
			setResult(NewPhotoBrowseActivity.PLAY_INDEX, intent);
			NewPhotoPlayActivity.this.finish();
			overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public View makeView() {
		ImageView i = new ImageView(this);
		i.setBackgroundColor(Color.BLACK);
		i.setScaleType(ImageView.ScaleType.FIT_CENTER);
		i.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		return i;
	}

}
