/*
 * Runs a full-screen slideshow over the photo list passed in the "photos" extra, starting at the
 * "index" extra, with background music. onCreate reads the animation, music and loop settings of
 * the first photo's album from the database, resolves the music choice to a URI, shows the
 * starting image and posts a Runnable. Every 6000 ms that Runnable advances position and sends it
 * to the Handler, which picks an animation and shows the photo at position modulo the list size. A
 * tap, the back key, or the end of a non-looping pass returns the current index through setResult
 * and finishes. onPause stops the timer, releases the player and finishes, so the slideshow never
 * resumes after the screen is left.
 */
package cn.bridera.album.activity;

import android.annotation.SuppressLint;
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
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import cn.bridera.album.R;
import cn.bridera.album.database.AlbumDatabase;
import cn.bridera.album.domian.Album;
import cn.bridera.album.domian.Photo;
import cn.bridera.album.util.AlbumApplication;
import cn.bridera.album.util.Utils;
import cn.bridera.album.util.bitmap.MyBitmapLRU;

import java.util.List;
import java.util.Random;

public class PhotoPlayActivity extends Activity implements ViewSwitcher.ViewFactory {
	private ImageSwitcher switcher;
	private Handler mHandler;
	private Runnable runnable;
	private List<Photo> pathList;
	private AlbumDatabase mAlbumDatabase;
	/**
	 * Index into both animation arrays, or -1 to pick a new random pair on every switch.
	 */
	private int animation;
	private String music;
	/**
	 * 0 closes the slideshow after the last photo; any other value wraps around to the first
	 * photo.
	 */
	private int isloop;
	private MediaPlayer mediaPlayer;
	/**
	 * Index of the photo on screen; the Runnable increments it without wrapping, so code that
	 * reports or displays it takes it modulo pathList.size().
	 */
	private int position=0;
	private AlbumApplication app;
	// 动画
	private int[] mAnimationIn = new int[] {
			R.anim.photo_play_animation_alpha_in,
			R.anim.photo_play_animation_scale_alpha_in,
			R.anim.photo_play_animation_translate_left_in,
			R.anim.photo_play_animation_translate_up_in,
			R.anim.photo_play_animation_translate_down_in,
			R.anim.photo_play_animation_rotate_alpha_in,
			R.anim.photo_play_animation_scale_alpha_center_in,
			R.anim.photo_play_animation_scale_in,
			R.anim.photo_play_animation_scale_alpha_lefttop_in,
			R.anim.photo_play_animation_scale_alpha_righttop_in };
	/**
	 * Paired by index with mAnimationIn, since one index selects both the in and the out
	 * animation; both arrays must keep the same length and order.
	 */
	private int[] mAnimationOut = new int[] {
			R.anim.photo_play_animation_alpha_out,
			R.anim.photo_play_animation_scale_alpha_out,
			R.anim.photo_play_animation_translate_left_out,
			R.anim.photo_play_animation_translate_up_out,
			R.anim.photo_play_animation_translate_down_out,
			R.anim.photo_play_animation_rotate_alpha_out,
			R.anim.photo_play_animation_scale_alpha_center_out,
			R.anim.photo_play_animation_scale_out,
			R.anim.photo_play_animation_scale_alpha_lefttop_out,
			R.anim.photo_play_animation_scale_alpha_righttop_out };

	@SuppressLint("HandlerLeak")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(getWindow().FEATURE_NO_TITLE); // 隐藏标题栏
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);// 隐藏通知栏
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setContentView(R.layout.activity_photo_play);
		Intent intent = getIntent();
		pathList = (List<Photo>) intent.getSerializableExtra("photos");
		position=intent.getIntExtra("index", 0);
		mAlbumDatabase = new AlbumDatabase(this);

		// The list must be non-empty, because the album to read settings from is found through the
		// first photo.
		Album album = mAlbumDatabase.findAlbumById(pathList.get(0).getAlbum());
		animation = album.getAnimation();
		music = album.getMusic();
		isloop = album.getIsloop();
		String music_none = this.getResources().getString(R.string.music_none);
		String music_bird = this.getResources().getString(R.string.music_bird);
		String music_daybyday = this.getResources().getString(
				R.string.music_daybyday);
		String music_breeze = this.getResources().getString(
				R.string.music_breeze);
		// Builds android.resource URIs for the three bundled tracks from the package name and
		// fixed resource ids.
		String daybyday = "android.resource://" + getPackageName() + "/2131034114";
		String bird = "android.resource://" + getPackageName() + "/2131034115";
		String breeze = "android.resource://" + getPackageName() + "/2131034113";
		// An empty stored value, or one already holding a resource URI, falls back to the daybyday
		// track; the localized "none" name becomes "" and the other names become their URIs; any
		// other string is kept and parsed as a URI later.
		if (TextUtils.isEmpty(music) || music.contains("resource://")) {
			music = daybyday;
		} else {
			if (music_none.equals(music)) {
				music = "";
			} else if (music_daybyday.equals(music)) {
				music = daybyday;
			} else if (music_bird.equals(music)) {
				music = bird;
			} else if (music_breeze.equals(music)) {
				music = breeze;
			} 
		}
		Utils.e("播放。。。。动画：" + animation + "音乐：" + music + "是否循环"
				+ isloop);
		app=(AlbumApplication) getApplication();
		// 1.取得实例，存放图片的容器
		switcher = (ImageSwitcher) findViewById(R.id.photo_play_imageswitcher);
		switcher.setFactory(this);// 设置视图工厂
		// With no fixed animation, nextInt gives 0..9 and a draw of 1 is moved to 2, so pair 1 is
		// never chosen at random and pair 2 is chosen twice as often; for example a draw of 1
		// plays the translate-left pair.
		int i;
		if (animation != -1) {
			i = animation;
		} else {
			Random random = new Random();
			i = random.nextInt(mAnimationIn.length);
			if (i == 1) {
				i += 1;
			}
		}
		Animation in = AnimationUtils.loadAnimation(this, mAnimationIn[i]);
		Animation out = AnimationUtils.loadAnimation(this, mAnimationOut[i]);
		switcher.setInAnimation(in);
		switcher.setOutAnimation(out);
		// 2. 给ImageSwitcher加载一张图片
		switcher.setImageDrawable(new BitmapDrawable(MyBitmapLRU
				.createBitmap(pathList.get(position).getPath(),app.getWidth(),app.getHeight())));
		mHandler = new Handler() {// 定义一个handler 对象，用来显示图片

					@Override
					public void handleMessage(Message msg) {// 处理消息就这里执行
						super.handleMessage(msg);
						// msg.what equals the list size only on the tick after the last photo;
						// with 5 photos started at index 0, the fifth tick sends 5 and the screen
						// closes.
						if (isloop==0&&msg.what==pathList.size()) {
							// run() reposts itself right after sending this message, so the next
							// tick is already queued and must be cancelled here.
							mHandler.removeCallbacks(runnable);
							Intent data=new Intent();
							// position now equals the list size, so position-1 is the last photo
							// shown, 4 in the 5-photo example.
							data.putExtra("index", position-1);
							setResult(PhotoBrowseActivity.PLAY_INDEX, data);
							finish();
							overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
						} else {
							int i;
							if (animation != -1) {
								i = animation;
							} else {
								Random random = new Random();
								i = random.nextInt(mAnimationIn.length);
								if (i == 1) {
									i += 1;
								}
							}
							Animation in = AnimationUtils.loadAnimation(
									PhotoPlayActivity.this, mAnimationIn[i]);
							Animation out = AnimationUtils.loadAnimation(
									PhotoPlayActivity.this, mAnimationOut[i]);
							switcher.setInAnimation(in);
							switcher.setOutAnimation(out);
							// The modulo wraps looping playback, so with 5 photos a message of 7
							// shows photo 2.
							switcher.setImageDrawable(new BitmapDrawable(
									MyBitmapLRU.createBitmap(
											pathList.get(
													msg.what
															% pathList.size())
													.getPath(),app.getWidth(),app.getHeight())));
						}

					};
				};
				// Each run advances position, sends it to the Handler, then reposts itself; the
				// chain continues until removeCallbacks cancels it.
				runnable= new Runnable() {
					@Override
					public void run() {
						// 每隔6秒切换到下一张
						position=position + 1;
						Message msg = new Message();
						msg.what = position;
						mHandler.sendMessage(msg);
						mHandler.postDelayed(runnable, 6000);
					}
				};
				// The first switch comes 6000 ms after the starting image is shown.
				mHandler.postDelayed(runnable, 6000);
		switcher.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mHandler.removeCallbacks(runnable);
				Intent data=new Intent();
				// Reports the photo on screen, wrapped into range, so the caller can continue
				// browsing from it.
				data.putExtra("index", position%pathList.size());
				setResult(PhotoBrowseActivity.PLAY_INDEX, data);
				finish();
				overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
			}
		} );
		// A failure to set or prepare the source, such as the "" chosen for no music, is only
		// printed and does not stop onCreate.
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
		}
		mediaPlayer.reset();
		try {
			mediaPlayer.setDataSource(PhotoPlayActivity.this,
					Uri.parse(music));
			mediaPlayer.prepare();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The music loops for the whole slideshow whatever isloop says.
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
		if (mHandler != null) {
			mHandler.removeCallbacks(runnable);
		}
		// Setting the field to null after release means a later call never touches the released
		// player.
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		// Leaving the screen ends the slideshow, without a result being set here.
		finish();

	}
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:// 返回并退出浏览
			Intent data=new Intent();
			data.putExtra("index", position%pathList.size());
			setResult(PhotoBrowseActivity.PLAY_INDEX, data);
			finish();
			overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
			break;
		default:
			break;
		}
		return super.onKeyUp(keyCode, event);
	}
	@Override
	public View makeView() {
		ImageView i = new ImageView(this);
		i.setBackgroundColor(Color.BLACK);
		i.setScaleType(ImageView.ScaleType.FIT_CENTER);
		i.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		return i;
	}

}
