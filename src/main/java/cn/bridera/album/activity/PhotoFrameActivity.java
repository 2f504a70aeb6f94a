/*
 * Previews frame styles over the newest image in PhotoEditActivity.BITMAP_CACHE and pushes the
 * chosen result onto that list. Each frame button rebuilds tempBitmap from the unframed bitmap, so
 * picking another style replaces the frame rather than stacking it. Save appends tempBitmap at
 * once and shows a progress dialog; a worker thread then posts UPDATE after a one-second pause so
 * the handler dismisses the dialog and finishes.
 */
package cn.bridera.album.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import cn.bridera.album.R;
import cn.bridera.album.util.bitmap.BitmapUtil;

@SuppressLint("HandlerLeak")
public class PhotoFrameActivity extends Activity
{

	private Bitmap bitmap;// 原始图片
	private Bitmap tempBitmap;// 相框图片
	private static final int UPDATE = 0;

	private ProgressDialog dialog;
	private ImageView image;

	/**
	 * Created during construction on the main thread with the default constructor, so it runs on
	 * that thread's looper and can dismiss the dialog and finish.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);

			switch (msg.what)
			{
				case UPDATE:
					dialog.dismiss();
					finish();
					break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_frame);
		image = (ImageView)findViewById(R.id.image);
		bitmap = PhotoEditActivity.BITMAP_CACHE.get(PhotoEditActivity.BITMAP_CACHE.size() - 1);
		// Starts as the unframed image, so saving without picking a frame appends the same bitmap
		// again.
		tempBitmap = bitmap;
		image.setImageBitmap(tempBitmap);
		dialog = new ProgressDialog(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	public void click(View view)
	{
		switch (view.getId())
		{
			case R.id.save:
				PhotoEditActivity.BITMAP_CACHE.add(tempBitmap);
				dialog.setMessage(getResources().getString(R.string.processing));
				dialog.show();
				new Thread(new Runnable()
				{

					@Override
					public void run()
					{
						try
						{
							Thread.sleep(1000);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
						finally
						{
							// Sending from finally means the dialog is dismissed and the activity
							// finishes even if the sleep is interrupted.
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

			case R.id.frame_normal:
				tempBitmap = BitmapUtil.getBitmapNormalFrame(bitmap);
				image.setImageBitmap(tempBitmap);
				break;

			case R.id.frame_flower:
				tempBitmap = BitmapUtil.getBitmapFlowerFrame(bitmap);
				image.setImageBitmap(tempBitmap);
				break;

			case R.id.frame_semicircle:
				tempBitmap = BitmapUtil.getBitmapSemicircleFrame(bitmap);
				image.setImageBitmap(tempBitmap);
				break;

			case R.id.frame_film:
				tempBitmap = BitmapUtil.getBitmapFilmFrame(bitmap);
				image.setImageBitmap(tempBitmap);
				break;

			case R.id.frame_stamp:
				tempBitmap = BitmapUtil.getBitmapStampFrame(bitmap);
				image.setImageBitmap(tempBitmap);
				break;
		}
	}
}
