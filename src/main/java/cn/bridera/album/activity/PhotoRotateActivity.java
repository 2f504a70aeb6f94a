/*
 * Rotates by 90 degrees or mirrors the last bitmap in PhotoEditActivity.BITMAP_CACHE, previewing
 * each step. Save appends the result to that cache and finishes. Cancel finishes and leaves the
 * cache as it was. The cache must hold at least one bitmap when this screen opens.
 */
package cn.bridera.album.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import cn.bridera.album.R;

/**
 * 旋转、翻转：取 PhotoEditActivity.BITMAP_CACHE 最后一张，保存时把结果加到末尾
 */
public class PhotoRotateActivity extends Activity
{
	private Bitmap tempBitmap;// 旋转后的图片
	private ImageView image;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_rotate);
		image = (ImageView)findViewById(R.id.image);
		tempBitmap = PhotoEditActivity.BITMAP_CACHE.get(PhotoEditActivity.BITMAP_CACHE.size() - 1);
		image.setImageBitmap(tempBitmap);
	}

	public void click(View view)
	{
		// A new matrix for each click, so each button applies one transform on top of the current
		// tempBitmap.
		Matrix matrix = new Matrix();
		switch (view.getId())
		{
			case R.id.save:
				PhotoEditActivity.BITMAP_CACHE.add(tempBitmap);
				finish();
				// Returning here skips the createBitmap below, so save and cancel never transform.
				return;

			case R.id.cancel:
				finish();
				return;

			case R.id.rotate_left:
				matrix.postRotate(-90);
				break;

			case R.id.rotate_right:
				// A quarter turn swaps the sides; for example, a 400 by 300 bitmap becomes 300 by
				// 400.
				matrix.postRotate(90);
				break;

			case R.id.flip_horizontal:
				matrix.postScale(-1, 1);
				break;

			case R.id.flip_vertical:
				matrix.postScale(1, -1);
				break;
		}
		// 每次在上一次的结果上继续变换
		tempBitmap = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, true);
		// An id with no case reaches this point with an identity matrix, which yields a copy of
		// the same size.
		image.setImageBitmap(tempBitmap);
	}
}
