/*
 * Previews colour filters on the latest bitmap in PhotoEditActivity.BITMAP_CACHE and appends the
 * chosen result to that cache on save. Quick filters run on the UI thread through BitmapUtil,
 * while sketch and blur run in ConvertTask behind a progress dialog. Save shows the dialog, waits
 * 500 ms on a worker thread, then the handler closes the dialog and finishes the activity.
 * tempBitmap holds the current preview, and null means the original.
 */
package cn.bridera.album.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import cn.bridera.album.R;
import cn.bridera.album.util.bitmap.BitmapUtil;

/**
 * 简单照片处理(滤镜效果)
 */
@SuppressLint("HandlerLeak")
public class PhotoColorActivity extends Activity {
	// 界面布局声明
	private ImageView image;
	/**
	 * Current preview; null means "original", and then save appends nothing.
	 */
	private Bitmap tempBitmap;
	private Bitmap bitmap;
	private ProgressDialog dialog;
	// 更新主界面布局
	private static final int UPDATE = 0;
	/**
	 * Created on the main thread during construction, so handleMessage runs there and may touch
	 * the dialog and finish.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case UPDATE:
				dialog.dismiss();
				finish();
				break;
			default:
				break;
			}
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_color);

		image = (ImageView) findViewById(R.id.image);
		// Takes the last cached bitmap; the cache must be non-empty when this screen opens.
		bitmap = PhotoEditActivity.BITMAP_CACHE.get(PhotoEditActivity.BITMAP_CACHE.size() - 1);
		// Starting with the original means a save with no filter chosen appends the same bitmap
		// again.
		tempBitmap = bitmap;
		image.setImageBitmap(bitmap);
		dialog = new ProgressDialog(this);
		dialog.setMessage(getResources().getString(R.string.processing));
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	/**
	 * 触发点击事件--
	 * 
	 * @param view
	 */
	public void click(View view) {
		switch (view.getId()) {
		case R.id.save:
			if (null != tempBitmap) {
				PhotoEditActivity.BITMAP_CACHE.add(tempBitmap);
			}
			dialog.show();
			// The sleep keeps the dialog on screen briefly, and finally sends UPDATE even if the
			// sleep is interrupted.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(500);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						Message msg = new Message();
						msg.what = UPDATE;
						mHandler.sendMessage(msg);
					}
				}
			}).start();
			break;
		case R.id.cancel:
			finish();
			break;
		case R.id.color_original:
			// Set to null instead of bitmap so that save does not append a copy of the original.
			tempBitmap = null;
			image.setImageBitmap(bitmap);
			break;
		case R.id.color_heighten:
			// Each filter reads the untouched original rather than the current preview, so filters
			// replace each other instead of stacking.
			tempBitmap = BitmapUtil.heighten(bitmap);
			image.setImageBitmap(tempBitmap);
			break;
		case R.id.color_sketch: {
			// Type 1 is sketch at level 10; doInBackground passes 10 and 10 / 3 = 3 to
			// BitmapUtil.sketch.
			new ConvertTask().execute(new Integer[] {
					1, // 素描
					10
			});
			break;
		}
		case R.id.color_oldremeber:
			tempBitmap = BitmapUtil.oldRemeber(bitmap);
			image.setImageBitmap(tempBitmap);
			break;
		case R.id.color_pink:
			tempBitmap = BitmapUtil.pink(bitmap);
			image.setImageBitmap(tempBitmap);
			break;
		case R.id.color_cool:
			tempBitmap = BitmapUtil.cool(bitmap);
			image.setImageBitmap(tempBitmap);
			break;
		case R.id.color_yellow:
			tempBitmap = BitmapUtil.yellow(bitmap);
			image.setImageBitmap(tempBitmap);
			break;
		case R.id.color_blur: {
			new ConvertTask().execute(new Integer[] {
					2, // 模糊
					10 });
			break;
		}
		case R.id.color_warm:
			tempBitmap = BitmapUtil.warm(bitmap);
			image.setImageBitmap(tempBitmap);
			break;
		case R.id.color_emboss:
			tempBitmap = BitmapUtil.emboss(bitmap);
			image.setImageBitmap(tempBitmap);
			break;
		case R.id.color_blackwhite:
			tempBitmap = BitmapUtil.blackWhite(bitmap);
			image.setImageBitmap(tempBitmap);
			break;
		case R.id.color_film:
			tempBitmap = BitmapUtil.film(bitmap);
			image.setImageBitmap(tempBitmap);
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * 处理中--
	 */
	private class ConvertTask extends AsyncTask<Integer, Void, Bitmap> {
		@Override
		protected Bitmap doInBackground(Integer... params) {
			Bitmap v = null;
			int type = params[0];
			int level = params[1];
			// An unknown type leaves v null, and onPostExecute then keeps the previous preview.
			switch (type) {
			case 1: {
				v = BitmapUtil.sketch(bitmap, level, level / 3);
			}
				break;
			case 2: {
				v = BitmapUtil.blur(bitmap, level, level / 3);
			}
				break;
			}
			return v;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// The dialog is dismissed before the null check, so it closes whether or not a bitmap
			// came back.
			dialog.dismiss();
			if (null != result) {
				tempBitmap = result;
				image.setImageBitmap(result);
			}
		}

		@Override
		protected void onPreExecute() {
			dialog.show();
		}
	}
}
